/*
 * Periodically sweeps the per-display action states and finishes the trial of any state whose
 * input wait, settle or idle limit has passed. Each state is measured against its own clock. The
 * sweep runs over a copy of the map and reposts itself on the recorder's main handler, so once
 * started it keeps running.
 */
package app.export;

import java.util.Map;

import app.report.ActionState;
import kotlin.collections.MapsKt;

public final class TimeoutCheckTask implements Runnable {
    // Every 500 ms, finishes trials that timed out or went idle, or that settled after their expected
    // outcome once contact ended.
    @Override
    public final void run() {
        // Loops over a copy, so finishTrial can change targetsByDisplay without disturbing the
        // iteration.
        for (Map.Entry entry : MapsKt.toMap(InputTraceRecorder.targetsByDisplay).entrySet()) {
            ActionState actionState = (ActionState) entry.getValue();
            String targetId = actionState.getTargetId();
            String timeoutReason = null;
            if (actionState.getTargetId() != null) {
                long now = ((Number) actionState.clock.invoke()).longValue();
                String reason;
                // Conditions are tried in order. For example, with stepTimeoutMs 300, runTimeoutMs
                // 2000 and 500 ms since last seen, a closed trial with no contact settles as
                // "expected_outcome_settled" rather than idling.
                if (actionState.state == 2 && now - actionState.startedAtMs > actionState.current.inputTimeout) {
                    reason = "timeout_no_input";
                } else if (actionState.state == 3 && !actionState.inContact && actionState.closed && now - actionState.lastSeenMs > actionState.stepTimeoutMs) {
                    reason = "expected_outcome_settled";
                } else if (actionState.state == 3 && !actionState.inContact && now - actionState.lastSeenMs > actionState.runTimeoutMs) {
                    reason = "timeout_idle";
                } else {
                    reason = null;
                }
                if (reason != null) {
                    if (actionState.getTargetId() != null) {
                        // State 4 is set here, before finishTrial runs for this target.
                        actionState.state = 4;
                    }
                    timeoutReason = reason;
                }
            }
            // targetId was read before the checks, so finishTrial gets the id seen at the start of
            // this pass.
            if (timeoutReason != null && targetId != null) {
                InputTraceRecorder.finishTrial(targetId, timeoutReason);
            }
        }
        // Reposts itself, so a single initial post keeps the check running every 500 ms.
        InputTraceRecorder.mainHandler.postDelayed(this, 500L);
    }
}
