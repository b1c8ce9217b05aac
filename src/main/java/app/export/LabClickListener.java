/*
 * Handles LabActivity's two buttons. Kind 0 ends the current target with reason finished_by_button
 * and moves to the next one. Any other kind closes open sessions, switches to CompleteActivity and
 * finishes this activity.
 */
package app.export;

import android.content.Intent;
import android.view.View;

import dev.zalmetro.CompleteActivity;
import dev.zalmetro.LabActivity;

// Responds to the matching view click.

public final class LabClickListener implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final LabActivity activity;

    public LabClickListener(LabActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    // Handles the view click.
    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object it) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        LabActivity activity = this.activity;

        switch (this.kind) {
            case 0: {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");

                // The target is finished before advanceTarget runs, so the display id passed is
                // the one read before advancing.
                InputTraceRecorder.finishTarget(activity.currentDisplayId(), "finished_by_button");
                activity.advanceTarget();
                return unit;
            }
            default: {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");

                activity.getClass();
                // Open sessions are closed first; finish() then removes the lab screen from the
                // back stack.
                InputTraceRecorder.closeOpenSessions();
                activity.startActivity(new Intent(activity, CompleteActivity.class));
                activity.finish();
                return unit;
            }
        }
    }
}
