/*
 * On a long click, shows the label and records a long_press_recognized outcome for the
 * fix_longpress fixture, using a shared press-time holder to tell whether the press came with a
 * recorded start time.
 */
package app.export;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import report.ReportBuilder;

public final class LongPressReporter implements View.OnLongClickListener {
    public final TextView label;
    public final TouchCanvasView view;
    public final kotlin.jvm.internal.Ref.LongRef pressTime;

    public LongPressReporter(TextView label, TouchCanvasView view, kotlin.jvm.internal.Ref.LongRef pressTime) {
        this.label = label;
        this.view = view;
        this.pressTime = pressTime;
    }

    @Override
    public final boolean onLongClick(View v) {
        this.label.setVisibility(View.VISIBLE);
        // A negative pressTime gives a null recognitionTimeMs and viaTouch false; otherwise the
        // time is uptime now minus pressTime, e.g. pressed at 1000 and handled at 1500 gives 500.
        InputTraceRecorder.recordFixtureOutcome("fix_longpress", ReportBuilder.displayIdOf(this.view), "long_press_recognized", true, ReportBuilder.pairsToMap(new kotlin.Pair[]{new kotlin.Pair("recognitionTimeMs", this.pressTime.element >= 0L ? Long.valueOf(SystemClock.uptimeMillis() - this.pressTime.element) : null), new kotlin.Pair("menuDisplayed", Boolean.TRUE), new kotlin.Pair("viaTouch", Boolean.valueOf(this.pressTime.element >= 0L))}));
        // Returning true consumes the long click.
        return true;
    }
}
