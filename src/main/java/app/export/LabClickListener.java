package app.export;

import android.content.Intent;
import android.view.View;

import dev.zalmetro.CompleteActivity;
import dev.zalmetro.LabActivity;

// Responds to the matching view click.

public final class LabClickListener implements r.b_2 {
    public final int kind;
    public final LabActivity activity;

    public LabClickListener(LabActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    // Handles the view click.
    @Override // r.b_2
    public Object c(Object it) {
        l.b_2 obj = l.b_2.a;
        LabActivity activity = this.activity;

        switch (this.kind) {
            case 0: {
                int i = LabActivity.DEFAULT_CODE;
                s.a_2.e((View) it, "it");

                // The current target is finished with this reason before advancing, so the record
                // is closed against the old target, not the next one.
                InputTraceRecorder.finishTarget(activity.currentTarget(), "finished_by_button");
                activity.advanceTarget();
                return obj;
            }
            default: {
                int i2 = LabActivity.DEFAULT_CODE;
                s.a_2.e((View) it, "it");

                activity.getClass();
                // Open sessions are closed before CompleteActivity opens, because its report reads
                // the sessions and trials.
                InputTraceRecorder.closeOpenSessions();
                activity.startActivity(new Intent(activity, CompleteActivity.class));
                activity.finish();
                return obj;
            }
        }
    }
}
