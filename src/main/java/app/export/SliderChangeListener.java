package app.export;

import android.os.Handler;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public final class SliderChangeListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView valueLabel;
    public final ArrayList trajectory;
    public final s.b_2 anyFromUser;
    public final Handler handler;
    public final TracedSeekBar view;
    public final s.e_2 lastValue;

    public SliderChangeListener(TextView valueLabel, ArrayList trajectory, s.b_2 anyFromUser, Handler handler, TracedSeekBar view, s.e_2 lastValue) {
        this.valueLabel = valueLabel;
        this.trajectory = trajectory;
        this.anyFromUser = anyFromUser;
        this.handler = handler;
        this.view = view;
        this.lastValue = lastValue;
    }

    @Override
    public final void onProgressChanged(SeekBar sb, int value, boolean fromUser) {
        s.a_2.e(sb, "sb");
        this.valueLabel.setText("value: " + value);
        // Every step is kept until the delayed report clears the list.
        this.trajectory.add(Integer.valueOf(value));
        // The flag is sticky: once any step in a burst came from the user, it stays true until
        // reported.
        this.anyFromUser.a = this.anyFromUser.a || fromUser;
        // Dropping all pending callbacks debounces reporting, so only the last change after 300 ms
        // of quiet is reported. This also drops any other message on this handler.
        this.handler.removeCallbacksAndMessages(null);
        this.handler.postDelayed(new SliderReportTask(this.view, value, this.lastValue, this.trajectory, this.anyFromUser), 300L);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar sb) {
        s.a_2.e(sb, "sb");
    }

    @Override
    public final void onStopTrackingTouch(SeekBar sb) {
        s.a_2.e(sb, "sb");
    }
}
