package app.report;

import report.ReportBuilder;

public final class WarnedOutcome extends ReportBuilder {
    /**
     * A shared instance with no state of its own.
     */
    public static final WarnedOutcome INSTANCE = new WarnedOutcome();
}
