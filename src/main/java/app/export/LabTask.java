/*
 * Runs work for LabActivity. Kind 0 calls refresh. Any other kind exports the bundle on the
 * calling thread and posts the outcome back with runOnUiThread.
 */
package app.export;

import android.content.Context;

import dev.zalmetro.LabActivity;

public final class LabTask implements Runnable {
    public final int kind;
    public final LabActivity activity;

    public LabTask(LabActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        LabActivity activity = this.activity;

        switch (this.kind) {
            case 0: {
                activity.refresh();
                return;
            }
            default: {
                ExportResult res = null;

                try {
                    Context appContext = activity.getApplicationContext();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
                    // On failure res stays null. The two-argument UiUpdateTask constructor fixes
                    // kind 1, which shows Export failed or the exported path through showMessage.
                    res = BundleExporter.exportBundle(appContext);
                } catch (Throwable t) {
                }
                activity.runOnUiThread(new UiUpdateTask(activity, res));
                return;
            }
        }
    }
}
