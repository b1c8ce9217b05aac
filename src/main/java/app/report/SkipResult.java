/*
 * A TrialVerdict subtype carrying a required non-null reason and an optional, possibly null,
 * detail.
 */
package app.report;

import kotlin.jvm.internal.Intrinsics;

public final class SkipResult extends TrialVerdict {
    public final String reason;
    public final String detail;

    public SkipResult(String reason, String detail) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
        this.detail = detail;
    }
}
