package app.report;

import report.ReportBuilder;

/** Result that wraps another result. */
public final class WrappedResult extends ReportBuilder {
    public final ReportBuilder inner;

    /**
     * inner is stored exactly as passed, without any null check.
     */
    public WrappedResult(ReportBuilder inner) {
        this.inner = inner;
    }
}
