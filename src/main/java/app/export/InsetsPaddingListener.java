/*
 * Applied whenever window insets are dispatched to the view, it reads the combined system-bar and
 * cutout insets and resets all four paddings from them.
 */
package app.export;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import report.ReportBuilder;
import kotlin.jvm.internal.Intrinsics;

/** Pads the view by the system-bar and display-cutout insets plus a fixed extra amount. */
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final int paddingDimen;

    public InsetsPaddingListener(int paddingDimen) {
        this.paddingDimen = paddingDimen;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets ins) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(ins, "ins");
        Insets sb = ins.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
        );
        Intrinsics.checkNotNullExpressionValue(sb, "getInsets(...)");
        // The extra amount comes from ReportBuilder.dpToPx applied to paddingDimen and is added
        // equally on every side.
        int extra = ReportBuilder.dpToPx(v.getContext(),
                paddingDimen);
        // Padding is replaced, not added to: a top inset of 24 with an extra of 16 gives a top
        // padding of 40 on every call.
        v.setPadding(sb.left + extra, sb.top + extra,
                sb.right + extra, sb.bottom + extra);
        // The insets are returned as received.
        return ins;
    }
}
