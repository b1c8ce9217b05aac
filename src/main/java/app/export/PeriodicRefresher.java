/*
 * Calls updateStatus, then reposts the same instance on the activity's handler after 1000 ms, so
 * it repeats until it is removed from that handler.
 */
package app.export;

import dev.zalmetro.MainActivity;

// Refreshes the status and reschedules itself every second.
public final class PeriodicRefresher implements Runnable {
    public final MainActivity activity;

    public PeriodicRefresher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;

        activity.updateStatus();
        activity.handler.postDelayed(this, 1000L);
    }
}
