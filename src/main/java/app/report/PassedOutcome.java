package app.report;

import report.ReportBuilder;

public final class PassedOutcome extends ReportBuilder {
    /**
     * A shared instance with no state of its own.
     */
    public static final PassedOutcome INSTANCE = new PassedOutcome();
}
