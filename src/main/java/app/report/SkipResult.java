package app.report;

import kotlin.jvm.internal.Intrinsics;
import report.ReportBuilder;

public final class SkipResult extends ReportBuilder {
    public final String reason;
    public final String detail;

    /**
     * reason is required; detail may be null.
     */
    public SkipResult(String reason, String detail) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
        this.detail = detail;
    }
}
