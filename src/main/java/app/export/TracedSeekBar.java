/*
 * SeekBar that traces its touches: each event is captured with the fixture tag and display id
 * before the seek bar handles it. The capture is then recorded with whether the seek bar consumed
 * the event.
 */
package app.export;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.SeekBar;

import app.report.MotionRecord;
import report.ReportBuilder;

public final class TracedSeekBar extends SeekBar {
    public TracedSeekBar(Context context) {
        super(context);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // A tag that is not a String leaves the fixture id null.
        MotionRecord record = InputTraceRecorder.captureEvent(e, "view", getTag() instanceof String ? (String) getTag() : null, ReportBuilder.displayIdOf(this), null, false);
        boolean handled = super.onTouchEvent(e);
        InputTraceRecorder.recordEvent(record, handled);
        return handled;
    }
}
