/*
 * Debounces slider movement: each progress change updates the value label, appends to a shared
 * trajectory and reschedules a single report task 300 ms out, so a report is made only once the
 * value has stayed put that long. The trajectory, user flag and last reported value are shared
 * with that task, which resets them after reporting.
 */
package app.export;

import android.os.Handler;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public final class SliderChangeListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView valueLabel;
    public final ArrayList trajectory;
    public final kotlin.jvm.internal.Ref.BooleanRef anyFromUser;
    public final Handler handler;
    public final TracedSeekBar view;
    public final kotlin.jvm.internal.Ref.IntRef lastValue;

    public SliderChangeListener(TextView valueLabel, ArrayList trajectory, kotlin.jvm.internal.Ref.BooleanRef anyFromUser, Handler handler, TracedSeekBar view, kotlin.jvm.internal.Ref.IntRef lastValue) {
        this.valueLabel = valueLabel;
        this.trajectory = trajectory;
        this.anyFromUser = anyFromUser;
        this.handler = handler;
        this.view = view;
        this.lastValue = lastValue;
    }

    @Override
    public final void onProgressChanged(SeekBar sb, int value, boolean fromUser) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sb, "sb");
        this.valueLabel.setText("value: " + value);
        this.trajectory.add(Integer.valueOf(value));
        // Sticky: once any change in the batch came from the user, this stays true until the
        // report resets it.
        this.anyFromUser.element = this.anyFromUser.element || fromUser;
        // This drops everything queued on this handler, not only the pending report.
        this.handler.removeCallbacksAndMessages(null);
        this.handler.postDelayed(new SliderReportTask(this.view, value, this.lastValue, this.trajectory, this.anyFromUser), 300L);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar sb) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sb, "sb");
    }

    @Override
    public final void onStopTrackingTouch(SeekBar sb) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sb, "sb");
    }
}
