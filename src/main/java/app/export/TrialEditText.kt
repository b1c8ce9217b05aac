/*
 * An EditText that reports its input to InputTraceRecorder. Touch events are captured before
 * normal handling and completed after it with the consumed flag. The input connection is wrapped
 * in LoggingInputConnection. Selection changes on attached views tagged with a fixture id are
 * logged both as raw text input and as a fixture outcome.
 */
package app.export

import android.content.Context
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import report.ReportBuilder.displayIdOf
import report.ReportBuilder.pairsToMap

class TrialEditText(context: Context) : EditText(context) {
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        // When the base view offers no input connection, nothing is wrapped and null is returned.
        val actualConnection = super.onCreateInputConnection(outAttrs) ?: return null
        return LoggingInputConnection(actualConnection, this)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Captured before super runs so the record shows the event as delivered; recordEvent then
        // adds whether the view consumed it.
        val recorded = InputTraceRecorder.captureEvent(event, stage = "view", viewId = tag as? String, displayId = displayIdOf(this), null, false)
        val consumed = super.onTouchEvent(event)
        InputTraceRecorder.recordEvent(recorded, consumed)
        return consumed
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // Only views tagged with a String (the outcome's fixture id) and attached to a window are
        // traced. super has already applied the new selection.
        if (isAttachedToWindow && this.tag is String) {
            // 1. Keep the raw system observation
            InputTraceRecorder.recordTextInput(
                displayIdOf(this),
                "selection_change",
                pairsToMap(
                    "fixtureId" to this.tag,
                    "selectionStart" to selStart,
                    "selectionEnd" to selEnd,
                    "textLength" to (this.text?.length ?: 0)
                )
            )

            // 2. Also record it as a fixture outcome
            val fixtureId = this.tag as String
            // Every traced selection change is recorded with valid = true, and only the two
            // offsets go into the detail.
            InputTraceRecorder.recordFixtureOutcome(
                fixtureId = fixtureId,
                displayId = displayIdOf(this),
                eventName = "selection_changed",
                valid = true,
                detail = pairsToMap(
                    "selectionStart" to selStart,
                    "selectionEnd" to selEnd
                )
            )
        }
    }
}
