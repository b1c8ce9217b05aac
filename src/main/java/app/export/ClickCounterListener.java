/*
 * Counts taps on a shared counter, shows the running total on the button and records each tap as a
 * "button_click" fixture outcome.
 */
package app.export;

import android.view.View;
import kotlin.Pair;
import report.ReportBuilder;
import kotlin.jvm.internal.Ref;

public final class ClickCounterListener implements View.OnClickListener {
    public final Ref.IntRef counter;
    public final TracedButton label;

    public ClickCounterListener(Ref.IntRef counter, TracedButton label) {
        this.counter = counter;
        this.label = label;
    }

    @Override
    public final void onClick(View it) {
        TracedButton lbl = label;
        // Pre-increment means the first tap shows and records 1; the count lives in the IntRef, so
        // it persists across calls and is shared with whoever holds that ref.
        String msg = "TAP TARGET\nclicks: " + (++counter.element);

        lbl.setText(msg);
        InputTraceRecorder.recordFixtureOutcome("fix_button", ReportBuilder.displayIdOf(lbl), "button_click", true,
                ReportBuilder.pairsToMap(new Pair("clickCount", counter.element)));
    }
}
