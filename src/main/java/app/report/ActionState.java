package app.report;

import app.export.ValueSupplier;

/** Tracks the armed trial's wait state on one display. */
public final class ActionState {
    public final int displayId;
    public final ValueSupplier clock;
    public final long stepTimeoutMs;
    public final long runTimeoutMs;
    // 1 initially; in states 2 and 3 the current declaration's target is exposed; 3 once fired
    public int state;
    public TrialDeclaration current;
    public long startedAtMs;
    public long lastSeenMs;
    public boolean inContact;
    public boolean closed;


    public ActionState(int displayId, ValueSupplier clock) {
        this.displayId = displayId;
        this.clock = clock;
        // Both timeouts are fixed here: 1500 ms per step and 10000 ms per run.
        this.stepTimeoutMs = 1500L;
        this.runTimeoutMs = 10000L;
        this.state = 1;
    }

    public final String getTargetId() {
        if (state == 2 || state == 3) {
            // Even in states 2 and 3 the result is null while no declaration is set.
            return current == null ? null : current.trialId;
        }
        return null;
    }

    /**
     * Without a target it returns null and changes nothing. A null inContact keeps the previous
     * inContact value.
     */
    public final String markFired(Boolean inContact) {
        String tid = getTargetId();
        if (tid == null) return null;
        state = 3;
        // clock.invoke() must return a Number, or the cast throws ClassCastException.
        lastSeenMs = ((Number) clock.invoke()).longValue();
        if (inContact != null) this.inContact = inContact.booleanValue();
        return tid;
    }
}
