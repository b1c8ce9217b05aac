/*
 * Runs once a slider has settled: records a slider_changed outcome comparing the settled value
 * with the last reported one, then starts a fresh batch.
 */
package app.export;

import java.util.ArrayList;

import report.ReportBuilder;

public final class SliderReportTask implements Runnable {
    public final TracedSeekBar view;
    public final int value;
    public final kotlin.jvm.internal.Ref.IntRef lastValue;
    public final ArrayList trajectory;
    public final kotlin.jvm.internal.Ref.BooleanRef anyFromUser;

    public SliderReportTask(TracedSeekBar view, int value, kotlin.jvm.internal.Ref.IntRef lastValue, ArrayList trajectory, kotlin.jvm.internal.Ref.BooleanRef anyFromUser) {
        this.view = view;
        this.value = value;
        this.lastValue = lastValue;
        this.trajectory = trajectory;
        this.anyFromUser = anyFromUser;
    }

    @Override
    public final void run() {
        // Success means the value differs from the last report: moving 40 to 60 and back to 40
        // reports false with trajectory [60, 40]. The reported trajectory holds at most its first
        // 200 entries, while trajectoryCount gives the full size.
        InputTraceRecorder.recordFixtureOutcome("fix_slider", ReportBuilder.displayIdOf(this.view), "slider_changed", this.value != this.lastValue.element, ReportBuilder.pairsToMap(new kotlin.Pair[]{new kotlin.Pair("startValue", Integer.valueOf(this.lastValue.element)), new kotlin.Pair("finalValue", Integer.valueOf(this.value)), new kotlin.Pair("trajectoryCount", Integer.valueOf(this.trajectory.size())), new kotlin.Pair("anyFromUser", Boolean.valueOf(this.anyFromUser.element)), new kotlin.Pair("trajectory", kotlin.collections.CollectionsKt.take(this.trajectory, 200))}));
        // The settled value becomes the next start value, and the trajectory and user flag reset
        // for the next batch.
        this.lastValue.element = this.value;
        this.trajectory.clear();
        this.anyFromUser.element = false;
    }
}
