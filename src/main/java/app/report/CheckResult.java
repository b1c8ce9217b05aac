package app.report;

import checks.Checks;
import collection.Absent;

/**
 * One fixture check: id, status (pass/fail/warn), detail, plus the record ids
 * backing the status.
 */
public final class CheckResult {
    public final String fixtureId;
    public final String status;
    public final String detail;
    public final java.util.List recordRefs;

    public CheckResult(String fixtureId, String status, String detail) {
        // The three-argument form uses Absent.EMPTY as recordRefs.
        this(fixtureId, status, detail, Absent.EMPTY);
    }

    public CheckResult(String fixtureId, String status, String detail, java.util.List recordRefs) {
        // detail and recordRefs are required, but fixtureId and status are not. TrialReport treats
        // any status other than "fail" or "warn" as a pass.
        Checks.requireNonNull(detail, "detail");
        Checks.requireNonNull(recordRefs, "recordRefs");
        this.fixtureId = fixtureId;
        this.status = status;
        this.detail = detail;
        this.recordRefs = recordRefs;
    }
}
