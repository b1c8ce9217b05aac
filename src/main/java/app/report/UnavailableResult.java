package app.report;

import kotlin.jvm.internal.Intrinsics;
import report.ReportBuilder;

/** Result that carries the reason a value is unavailable. */
public final class UnavailableResult extends ReportBuilder {
    public final String reason;

    /**
     * A reason is mandatory, and a null reason is rejected here.
     */
    public UnavailableResult(String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }
}
