package app.report;

import kotlin.jvm.internal.Intrinsics;

/** Result that carries the reason a value is unavailable. */
public final class UnavailableResult extends TrialVerdict {
    public final String reason;

    /**
     * A reason is mandatory, and a null reason is rejected here.
     */
    public UnavailableResult(String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }
}
