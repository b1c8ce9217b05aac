package app.export;

import android.view.View;
import android.widget.TextView;
import kotlin.jvm.internal.Ref;

/** Toggles the expanded state on click. */
public final class ToggleClickListener implements View.OnClickListener {
    public final Ref.BooleanRef expanded;
    public final Ref.BooleanRef dismissed;
    public final TracedButton view;
    public final TextView textView;

    public ToggleClickListener(Ref.BooleanRef expanded, Ref.BooleanRef dismissed, TracedButton view, TextView textView) {
        this.expanded = expanded;
        this.dismissed = dismissed;
        this.view = view;
        this.textView = textView;
    }

    @Override
    public final void onClick(View it) {
        // Requests the inverse of expanded's current value; setExpandedState applies the change.
        FixtureViews.setExpandedState(dismissed, expanded, view,
                textView, !expanded.element, "click");
    }
}
