package app.export;

import android.app.Activity;
import android.widget.LinearLayout;

import dev.zalmetro.LabActivity;
import dev.zalmetro.MainActivity;

import report.ReportBuilder;

// Deferred action or layout value for an activity, selected by kind.

public final class ActivityProvider implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Activity activity;

    public ActivityProvider(Activity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    // Runs the action or builds the layout params for this kind.
    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        // Kind 0 and the default kind return obj; only kind 1 returns a different value.
        kotlin.Unit obj = kotlin.Unit.INSTANCE;
        Activity activity = this.activity;

        switch (this.kind) {
            case 0: {
                int i = LabActivity.DEFAULT_CODE;

                ((LabActivity) activity).advanceTarget();
                return obj;
            }
            case 1: {
                int i2 = LabActivity.DEFAULT_CODE;
                LabActivity labActivity = (LabActivity) activity;

                labActivity.getClass();
                // Width 0 with weight 1.0 lets this child take its share of the row's spare width
                // by weight; height -2 is WRAP_CONTENT.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1.0f);

                // The same 4 dp margin goes on all four sides.
                lp.setMargins(
                        ReportBuilder.dpToPx(labActivity, 4),
                        ReportBuilder.dpToPx(labActivity, 4),
                        ReportBuilder.dpToPx(labActivity, 4),
                        ReportBuilder.dpToPx(labActivity, 4)
                );

                return lp;
            }
            // Every kind other than 0 and 1 casts to MainActivity, so a LabActivity here throws
            // ClassCastException.
            default: {
                int i3 = MainActivity.DEFAULT_CODE;

                ((MainActivity) activity).updateStatus();
                return obj;
            }
        }
    }
}
