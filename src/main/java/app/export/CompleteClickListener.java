/*
 * Handles CompleteActivity's buttons. Kind 0 starts a bundle export on a new thread, kind 1 begins
 * a fresh session and returns to MainActivity, and any other kind returns to MainActivity without
 * one. Each branch rejects a null view and returns Unit.
 */
package app.export;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import dev.zalmetro.CompleteActivity;
import dev.zalmetro.MainActivity;

// Responds to the matching view click.

public final class CompleteClickListener implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final CompleteActivity activity;

    public CompleteClickListener(CompleteActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    // Handles the view click.
    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object it) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        CompleteActivity activity = this.activity;

        switch (this.kind) {
            case 0: {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");
                TextView exportView = activity.exportStatus;
                if (exportView == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("exportInfo");
                    throw null; // Never reached; satisfies the compiler.
                }

                // The text is set here on the click's thread. CompleteReportTask kind 1 runs its
                // default export branch, which posts the final result back through UiUpdateTask
                // kind 0.
                exportView.setText("Exporting...");
                new Thread(new CompleteReportTask(activity, 1)).start();
                return unit;
            }
            case 1: {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");

                // The session begins before the activity switch, so it is already started when
                // MainActivity opens.
                InputTraceRecorder.beginSession();
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
                return unit;
            }
            default: {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");

                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
                return unit;
            }
        }
    }
}
