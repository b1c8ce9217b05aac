/*
 * Receives checkbox state changes and, depending on kind, either records a "checkbox_toggled"
 * fixture outcome through InputTraceRecorder or passes the new state to a callback.
 */
package app.export;

import android.widget.CompoundButton;
import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import report.ReportBuilder;

/**
 * Kind 0 records a checkbox outcome for target; other kinds pass isChecked to target, which must
 * then be a Function1.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public CheckedChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0: {
                // Only the new state arrives, so "before" is derived as its negation: unchecking
                // gives before=true, after=false.
                InputTraceRecorder.recordFixtureOutcome("fix_checkbox", ReportBuilder.displayIdOf((TracedCheckBox) target), "checkbox_toggled", true,
                        ReportBuilder.pairsToMap(new Pair("before", !isChecked), new Pair("after", isChecked)));
                break;
            }
            default:
                ((Function1) target).invoke(isChecked);
                break;
        }
    }
}
