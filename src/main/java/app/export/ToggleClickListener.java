package app.export;

import android.view.View;
import android.widget.TextView;
import kotlin.jvm.internal.Ref;

/** Toggles the expanded state on click. */
public final class ToggleClickListener implements View.OnClickListener {
    public final Ref.BooleanRef refFlag;
    public final Ref.BooleanRef prevFlag;
    public final TracedButton view;
    public final TextView textView;

    public ToggleClickListener(Ref.BooleanRef refFlag, Ref.BooleanRef prevFlag, TracedButton view, TextView textView) {
        this.refFlag = refFlag;
        this.prevFlag = prevFlag;
        this.view = view;
        this.textView = textView;
    }

    @Override
    public final void onClick(View it) {
        // Requests the inverse of refFlag's current value; setExpandedState applies the change.
        FixtureViews.setExpandedState(prevFlag, refFlag, view,
                textView, !refFlag.element, "click");
    }
}
