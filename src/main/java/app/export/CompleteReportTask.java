/*
 * Produces CompleteActivity's summary or its export. Kind 0 reads the current session, the
 * recorded trials and the recorder's queue stats, and writes a text summary into finishingText.
 * Any other kind exports the bundle and hands the result to UiUpdateTask kind 0 on the UI thread.
 * Kind 0 sets the view directly, so under Android's view rules it needs the UI thread.
 */
package app.export;

import android.content.Context;
import android.widget.TextView;

import dev.zalmetro.CompleteActivity;

import app.report.QueueStats;
import app.report.TrialDeclaration;
import app.report.TrialResult;

import java.util.Collection;
import java.util.List;

// Builds the completion report (kind 0) or exports the session bundle.

public final class CompleteReportTask implements Runnable {
    public final int kind;
    public final CompleteActivity activity;

    public CompleteReportTask(CompleteActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    // Builds and shows the report, or runs the export, depending on kind.
    @Override // java.lang.Runnable
    public void run() {
        ExportResult res = null;
        CompleteActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                activity.getClass();

                RunContext session = InputTraceRecorder.getSessions().current;
                Collection trialValues = InputTraceRecorder.trials.values();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(trialValues, "<get-values>(...)");
                // The values are copied to a list, so the trial count and the loop below see the
                // same trials.
                List trialValuesAsList = kotlin.collections.CollectionsKt.toList(trialValues);


                StringBuilder bodyBuilder = new StringBuilder();
                // The header falls back to none when there is no session or its id is null, e.g.
                // Session none followed by 3 trials.
                String sessionId = "none";
                if (session != null) {
                    sessionId = session.id;
                    if (sessionId == null) {
                        sessionId = "none";
                    }
                }
                bodyBuilder.append("Session " + sessionId + "\n" + trialValuesAsList.size() + " trials\n");
                QueueStats stats = InputTraceRecorder.getRecorder().buffer.stats();

                // The label appears when the session was marked incomplete or the queue reports
                // drops. The figure adds both drop counters, so 3 dropped plus 2 dropped while
                // disabled prints dropped 5 records.
                if ((session != null && session.incomplete) || stats.hasDrops()) {
                    bodyBuilder.append("\nLABELLED INCOMPLETE: dropped " + (stats.dropped + stats.droppedWhileDisabled) + " records.\n");
                }
                bodyBuilder.append('\n');
                for (Object next : trialValuesAsList) {
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                    SampleCollector trial = (SampleCollector) next;
                    TrialResult tResult = trial.result;

                    // A trial with no result is unfinished; only its declaration fields are listed.
                    if (tResult == null) {
                        TrialDeclaration decl = trial.declaration;
                        bodyBuilder.append(decl.trialId + ": " + decl.pathway + "/" + decl.action + " (not finished)\n");

                    } else {
                        // A null recognition result prints n/a; any other value is printed through
                        // string concatenation.
                        Object isTrialRecognized = InputTraceRecorder.isTrialRecognized(tResult);
                        TrialDeclaration decl = trial.declaration;
                        String pathway = decl.pathway;
                        String action = decl.action;
                        String fixtureId = decl.fixtureId;
                        // An invalid input sequence prints INVALID.
                        String sequence = tResult.report.isInputSequenceValid() ? "valid" : "INVALID";

                        Object recognized = "n/a";
                        if (isTrialRecognized != null) {
                            recognized = isTrialRecognized;
                        }

                        String quality = tResult.report.overallStatus();
                        bodyBuilder.append(pathway + " / " + action + " on " + fixtureId + ": sequence " + sequence + ", fixture recognized " + recognized + ", quality " + quality + "\n");
                    }
                }

                // If finishingText was never set, the throw reports it under the name body.
                TextView finishingTextView = activity.finishingText;
                if (finishingTextView == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("body");
                    throw null; // Never reached; satisfies the compiler.
                }

                finishingTextView.setText(bodyBuilder.toString());
                return;
            }
            default: {
                try {
                    Context appContext = activity.getApplicationContext();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
                    // A thrown export leaves res null, which UiUpdateTask kind 0 shows as Export
                    // failed.
                    res = BundleExporter.exportBundle(appContext);
                } catch (Throwable t) {
                }
                activity.runOnUiThread(new UiUpdateTask(res, activity, 0));
                return;
            }
        }
    }
}
