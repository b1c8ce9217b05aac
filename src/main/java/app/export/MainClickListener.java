package app.export;

import android.content.Context;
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

    public MainClickListener(MainActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    // Handles the view click or toggle change.
    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object it) {
        kotlin.Unit obj = kotlin.Unit.INSTANCE;
        MainActivity activity = this.activity;

        // Kinds 0, 1, 2 and 4 receive a Boolean toggle state; all other kinds receive the clicked
        // View. The wrong type throws ClassCastException.
        switch (this.kind) {
            case 0: {
                boolean value = ((Boolean) it).booleanValue();
                int i = MainActivity.DEFAULT_CODE;

                Context appContext = InputTraceRecorder.appContext;
                // apply() updates the in-memory prefs at once and writes to disk later, so
                // updateStatus right after already sees the new value.
                InputTraceRecorder.getPrefs().edit().putBoolean("deep", value).apply();
                activity.updateStatus();
                return obj;
            }
            case 1: {
                boolean value2 = ((Boolean) it).booleanValue();
                int i2 = MainActivity.DEFAULT_CODE;

                Context appContext2 = InputTraceRecorder.appContext;
                InputTraceRecorder.getPrefs().edit().putBoolean("verify", value2).apply();
                activity.updateStatus();
                return obj;
            }
            case 2: {
                boolean value3 = ((Boolean) it).booleanValue();
                int i3 = MainActivity.DEFAULT_CODE;

                Context appContext3 = InputTraceRecorder.appContext;
                InputTraceRecorder.getPrefs().edit().putBoolean("testText", value3).apply();
                activity.updateStatus();
                return obj;
            }
            case 3: {
                int i4 = MainActivity.DEFAULT_CODE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");

                Context appContext4 = InputTraceRecorder.appContext;
                InputTraceRecorder.beginSession();
                activity.updateStatus();
                return obj;
            }
            case 4: {
                boolean value5 = ((Boolean) it).booleanValue();
                int i5 = MainActivity.DEFAULT_CODE;

                // The upload flag is kept in Telemetry's prefs, not in the recorder prefs used by
                // kinds 0 to 2.
                Telemetry.uploadPrefs().edit().putBoolean("enabled", value5).apply();
                activity.updateStatus();
                return obj;
            }
            case 5: {
                int i6 = MainActivity.DEFAULT_CODE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");

                // Removes only the stored token; the enabled flag is left as it is.
                Telemetry.uploadPrefs().edit().remove("token").apply();
                Toast.makeText(activity, "Token removed", 0).show();
                activity.updateStatus();
                return obj;
            }
            case 6: {
                int i7 = MainActivity.DEFAULT_CODE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");

                // Opens LabActivity with the button fixture preset through the view_fixture extra.
                activity.startActivity(new Intent(activity, LabActivity.class).putExtra("view_fixture", "fix_button"));
                return obj;
            }
            case 7: {
                int i8 = MainActivity.DEFAULT_CODE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");

                activity.startActivity(new Intent(activity, ToolPlanActivity.class));
                return obj;
            }
            case 8: {
                int i9 = MainActivity.DEFAULT_CODE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");

                // The native lab opens only when native capture reports it is available; otherwise
                // a long toast explains why.
                if (NativeCapture.INSTANCE.getAvailable()) {
                    activity.startActivity(new Intent(activity, NativeLabActivity.class));
                } else {
                    Toast.makeText(activity, "Native module not built in this APK (NDK not installed at build time).", 1).show();
                }

                return obj;
            }
            case 9: {
                int i10 = MainActivity.DEFAULT_CODE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");

                TextView sessionNote = activity.sessionNote;
                if (sessionNote == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("exportView");
                    throw null; // Never reached; satisfies the compiler.
                }

                sessionNote.setText("Exporting...");
                // BackgroundWorker kind 2 exports on this thread and posts UiUpdateTask kind 2,
                // which rewrites sessionNote.
                new Thread(new BackgroundWorker(2, activity)).start();
                return obj;
            }
            default: {
                int i11 = MainActivity.DEFAULT_CODE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((View) it, "it");

                Context appContext5 = InputTraceRecorder.appContext;
                // Sessions are closed before CompleteActivity reads them. This activity is not
                // finished, so back returns here.
                InputTraceRecorder.closeOpenSessions();
                activity.startActivity(new Intent(activity, CompleteActivity.class));
                return obj;
            }
        }
    }
}
