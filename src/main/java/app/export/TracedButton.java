/*
 * Button that traces its touches: each event is captured with the view's fixture tag and display
 * id before the button handles it. The capture is then recorded along with whether the button
 * consumed the event.
 */
package app.export;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.Button;

import app.report.MotionRecord;
import report.ReportBuilder;

public final class TracedButton extends Button {
    public TracedButton(Context context) {
        super(context);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // A tag that is not a String gives a null fixture id.
        MotionRecord record = InputTraceRecorder.captureEvent(e, "view", getTag() instanceof String ? (String) getTag() : null, ReportBuilder.displayIdOf(this), null, false);
        boolean handled = super.onTouchEvent(e);
        InputTraceRecorder.recordEvent(record, handled);
        return handled;
    }
}
