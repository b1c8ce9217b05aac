package app.export;

import java.util.ArrayList;

import report.ReportBuilder;

public final class SliderReportTask implements Runnable {
    public final TracedSeekBar view;
    public final int value;
    public final s.e_2 lastValue;
    public final ArrayList trajectory;
    public final s.b_2 anyFromUser;

    public SliderReportTask(TracedSeekBar view, int value, s.e_2 lastValue, ArrayList trajectory, s.b_2 anyFromUser) {
        this.view = view;
        this.value = value;
        this.lastValue = lastValue;
        this.trajectory = trajectory;
        this.anyFromUser = anyFromUser;
    }

    @Override
    public final void run() {
        // This reports changed only when the final value differs from the value at the last
        // report. Dragging away and back to the same value therefore reports false.
        Telemetry.recordFixture("fix_slider", ReportBuilder.displayIdOf(this.view), "slider_changed", this.value != this.lastValue.a, ReportBuilder.mapOf(new l.a_2[]{new l.a_2("startValue", Integer.valueOf(this.lastValue.a)), new l.a_2("finalValue", Integer.valueOf(this.value)), new l.a_2("trajectoryCount", Integer.valueOf(this.trajectory.size())), new l.a_2("anyFromUser", Boolean.valueOf(this.anyFromUser.a)), new l.a_2("trajectory", m.h.c0(this.trajectory, 200))}));
        // The shared state is reset after reporting. The next burst then starts from this value
        // with an empty trajectory and the user flag cleared.
        this.lastValue.a = this.value;
        this.trajectory.clear();
        this.anyFromUser.a = false;
    }
}
