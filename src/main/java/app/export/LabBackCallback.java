/*
 * On a back gesture, logs a back_invoked lifecycle event with empty details for the activity's
 * current display, then finishes the LabActivity.
 */
package app.export;

import android.window.OnBackInvokedCallback;

import dev.zalmetro.LabActivity;

/**
 * Registered as an OnBackInvokedCallback, which Android calls on back navigation.
 */
public final class LabBackCallback implements OnBackInvokedCallback {
    public final LabActivity activity;

    public LabBackCallback(LabActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        LabActivity activity = this.activity;

        // Logged before finish(), while currentDisplayId() still comes from the running activity.
        InputTraceRecorder.recordLifecycle(activity.currentDisplayId(), "back_invoked", kotlin.collections.MapsKt.emptyMap());
        activity.finish();
    }
}
