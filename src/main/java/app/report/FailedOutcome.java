package app.report;

import report.ReportBuilder;

public final class FailedOutcome extends ReportBuilder {
    /**
     * A shared instance with no state of its own.
     */
    public static final FailedOutcome INSTANCE = new FailedOutcome();
}
