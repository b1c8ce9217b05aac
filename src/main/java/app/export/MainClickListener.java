/*
 * Handles MainActivity's controls, with kind choosing the action. Kinds 0, 1, 2 and 4 are toggles
 * whose argument is the new Boolean state, which is stored in preferences. The other kinds are
 * clicks with a non-null View that start a session, remove the upload token, open another screen
 * or start an export. Most branches call updateStatus afterwards so the status shows the change.
 */
package app.export;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import dev.zalmetro.CompleteActivity;
import dev.zalmetro.LabActivity;
import dev.zalmetro.MainActivity;
import dev.zalmetro.NativeCapture;
import dev.zalmetro.NativeLabActivity;
import dev.zalmetro.ToolPlanActivity;

// Responds to the matching view click or toggle change.

public final class MainClickListener implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    // Handles the view click or toggle change.
    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object it) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        MainActivity activity = this.activity;

        switch (this.kind) {
            case 0: {
                // Passing a non-Boolean to a toggle kind fails the cast. apply() saves
                // asynchronously but changes the in-memory value at once, so updateStatus already
                // sees it.
                boolean value = ((Boolean) it).booleanValue();

                InputTraceRecorder.getPrefs().edit().putBoolean("deep", value).apply();
                activity.updateStatus();
                return unit;
            }
            case 1: {
                boolean value = ((Boolean) it).booleanValue();

                InputTraceRecorder.getPrefs().edit().putBoolean("verify", value).apply();
                activity.updateStatus();
                return unit;
            }
            case 2: {
                boolean value = ((Boolean) it).booleanValue();

                InputTraceRecorder.getPrefs().edit().putBoolean("testText", value).apply();
                activity.updateStatus();
                return unit;
            }
            case 3: {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");

                InputTraceRecorder.beginSession();
                activity.updateStatus();
                return unit;
            }
            case 4: {
                boolean value = ((Boolean) it).booleanValue();

                // Kind 4 writes the enabled flag to the upload preferences, not the recorder's, so
                // it is kept apart from deep, verify and testText.
                Telemetry.uploadPrefs().edit().putBoolean("enabled", value).apply();
                activity.updateStatus();
                return unit;
            }
            case 5: {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");

                // Only the token entry is removed; the enabled flag keeps its value.
                Telemetry.uploadPrefs().edit().remove("token").apply();
                Toast.makeText(activity, "Token removed", Toast.LENGTH_SHORT).show();
                activity.updateStatus();
                return unit;
            }
            case 6: {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");

                // The intent carries the extra view_fixture=fix_button. MainActivity is not
                // finished, so back returns to it.
                activity.startActivity(new Intent(activity, LabActivity.class).putExtra("view_fixture", "fix_button"));
                return unit;
            }
            case 7: {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");

                activity.startActivity(new Intent(activity, ToolPlanActivity.class));
                return unit;
            }
            case 8: {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");

                // If the native module is unavailable, a long toast explains it and no activity
                // opens.
                if (NativeCapture.INSTANCE.getAvailable()) {
                    activity.startActivity(new Intent(activity, NativeLabActivity.class));
                } else {
                    Toast.makeText(activity, "Native module not built in this APK (NDK not installed at build time).", Toast.LENGTH_LONG).show();
                }

                return unit;
            }
            case 9: {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");

                // A missing sessionNote throws with the name exportView.
                TextView sessionNote = activity.sessionNote;
                if (sessionNote == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("exportView");
                    throw null; // Never reached; satisfies the compiler.
                }

                // The label shows Exporting... until BackgroundWorker kind 2 finishes on its own
                // thread and posts the result text through UiUpdateTask.
                sessionNote.setText("Exporting...");
                new Thread(new BackgroundWorker(2, activity)).start();
                return unit;
            }
            default: {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");

                // Unlike LabActivity's matching button, this one does not finish MainActivity.
                InputTraceRecorder.closeOpenSessions();
                activity.startActivity(new Intent(activity, CompleteActivity.class));
                return unit;
            }
        }
    }
}
