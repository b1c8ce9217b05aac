/*
 * Shows an export outcome on the activity that asked for it, and is posted through runOnUiThread.
 * Kind 0 targets CompleteActivity, kind 1 LabActivity, and any other kind MainActivity. A null
 * result means the export failed. A success shows the saved path and, for kinds other than 1,
 * opens a share intent for the file.
 */
package app.export;

import android.app.Activity;
import android.widget.TextView;

import dev.zalmetro.CompleteActivity;
import dev.zalmetro.LabActivity;
import dev.zalmetro.MainActivity;

/**
 * kind picks the activity cast in run; an activity of the wrong type fails with
 * ClassCastException.
 */
public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final ExportResult result;
    public final Activity activity;

    public UiUpdateTask(ExportResult result, Activity activity, int kind) {
        this.kind = kind;
        this.result = result;
        this.activity = activity;
    }

    /**
     * Shortcut used by LabTask; it always sets kind 1.
     */
    public UiUpdateTask(LabActivity activity, ExportResult result) {
        this.kind = 1;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        // This is the text kind 1 shows when result is null.
        String msg = "Export failed";

        Activity activity = this.activity;
        ExportResult result = this.result;
        switch (this.kind) {
            case 0: {
                CompleteActivity completeActivity = (CompleteActivity) activity;
                // A null result shows Export failed and skips the share intent.
                if (result == null) {
                    TextView exportView = completeActivity.exportStatus;
                    if (exportView == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("exportInfo");
                        throw null; // Never reached; satisfies the compiler.
                    }

                    exportView.setText("Export failed");
                    return;
                }

                TextView exportView = completeActivity.exportStatus;
                if (exportView == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("exportInfo");
                    throw null; // Never reached; satisfies the compiler.
                }

                // The path is set first, then the share intent for the saved file is started from
                // this activity.
                exportView.setText("Saved " + result.file.getAbsolutePath());
                completeActivity.startActivity(BundleExporter.createShareIntent(completeActivity, result.file));
                return;
            }
            case 1: {
                if (result != null) {
                    msg = "Exported " + result.file.getAbsolutePath();
                }

                ((LabActivity) activity).showMessage(msg);
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) activity;
                if (result == null) {
                    TextView sessionNote = mainActivity.sessionNote;
                    if (sessionNote == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("exportView");
                        throw null; // Never reached; satisfies the compiler.
                    }

                    sessionNote.setText("Export failed or no session.");
                    return;
                }

                TextView sessionNote = mainActivity.sessionNote;
                if (sessionNote == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("exportView");
                    throw null; // Never reached; satisfies the compiler.
                }

                String absolutePath = result.file.getAbsolutePath();
                // Size is whole KB by integer division, e.g. 2047 bytes shows 1 KB and 500 bytes
                // shows 0 KB. INCOMPLETE is appended only when the result is flagged.
                long size = result.sizeBytes / 1024;
                String incomplete = result.incomplete ? ", INCOMPLETE" : "";

                sessionNote.setText("Saved " + absolutePath + " (" + size + " KB, " + result.trialCount + " trial folders" + incomplete + ")");
                mainActivity.startActivity(BundleExporter.createShareIntent(mainActivity, result.file));
                return;
            }
        }
    }
}
