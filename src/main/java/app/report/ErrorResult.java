package app.report;

import report.ReportBuilder;

public final class ErrorResult extends ReportBuilder {
    public final TrialDeclaration cause;
    /**
     * cause is stored without a null check.
     */
    public ErrorResult(TrialDeclaration cause) { this.cause = cause; }
}
