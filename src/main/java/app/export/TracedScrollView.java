/*
 * ScrollView that traces its touches: each event is captured with the fixture tag and display id
 * before scrolling handles it. The capture is then recorded with whether the view consumed the
 * event.
 */
package app.export;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

import app.report.MotionRecord;
import report.ReportBuilder;

public final class TracedScrollView extends ScrollView {
    public TracedScrollView(Context context) {
        super(context);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // For list fixtures the tag comes from configureView; a tag that is not a String gives
        // null.
        MotionRecord record = InputTraceRecorder.captureEvent(e, "view", getTag() instanceof String ? (String) getTag() : null, ReportBuilder.displayIdOf(this), null, false);
        boolean handled = super.onTouchEvent(e);
        InputTraceRecorder.recordEvent(record, handled);
        return handled;
    }
}
