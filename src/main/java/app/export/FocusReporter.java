/*
 * Records a focus_changed outcome for the fix_focus fixture when the target button gains focus,
 * tagged with the numeric target id given at construction.
 */
package app.export;

import android.view.View;

import report.ReportBuilder;

public final class FocusReporter implements View.OnFocusChangeListener {
    public final TracedButton target;
    public final int targetId;

    public FocusReporter(TracedButton target, int targetId) {
        this.target = target;
        this.targetId = targetId;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Losing focus is ignored, so each report marks a gain only.
        if (hasFocus) {
            InputTraceRecorder.recordFixtureOutcome("fix_focus", ReportBuilder.displayIdOf(this.target), "focus_changed", true, ReportBuilder.pairsToMap(new kotlin.Pair[]{new kotlin.Pair("target", Integer.valueOf(this.targetId))}));
        }
    }
}
