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

    public ActivityProvider(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    // Runs the action or builds the layout params for this kind.
    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        // Kind 0 and the default kind return unit; only kind 1 returns a different value.
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        Activity activity = this.activity;

        switch (this.kind) {
            case 0: {
                ((LabActivity) activity).advanceTarget();
                return unit;
            }
            case 1: {
                LabActivity labActivity = (LabActivity) activity;

                labActivity.getClass();
                // Width 0 with weight 1.0 lets this child take its share of the row's spare width
                // by weight.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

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
                ((MainActivity) activity).updateStatus();
                return unit;
            }
        }
    }
}
