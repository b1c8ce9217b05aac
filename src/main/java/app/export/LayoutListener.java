/*
 * Forwards each global layout pass of the view tree to the LabActivity's onLayoutChanged, so the
 * activity can react once layout changes.
 */
package app.export;

import android.view.ViewTreeObserver;

import dev.zalmetro.LabActivity;

public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LabActivity activity;

    public LayoutListener(LabActivity labActivity) {
        this.activity = labActivity;
    }

    @Override
    public final void onGlobalLayout() {
        this.activity.onLayoutChanged();
    }
}
