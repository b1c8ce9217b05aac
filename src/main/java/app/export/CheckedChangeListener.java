package app.export;

import android.content.Context;
import android.widget.CompoundButton;
import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import report.ReportBuilder;

/**
 * Kind 0 records a checkbox outcome for refCard; other kinds pass isChecked to refCard, which must
 * then be a Function1.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object refCard;

    public CheckedChangeListener(int kind, Object refCard) {
        this.kind = kind;
        this.refCard = refCard;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0: {
                Context context = InputTraceRecorder.appContext;
                InputTraceRecorder.recordFixtureOutcome("fix_checkbox", ReportBuilder.displayIdOf((TracedCheckBox) refCard), "checkbox_toggled", true,
                        ReportBuilder.pairsToMap(new Pair("before", !isChecked), new Pair("after", isChecked)));
                break;
            }
            default:
                ((Function1) refCard).invoke(isChecked);
                break;
        }
    }
}
