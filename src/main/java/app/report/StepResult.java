package app.report;

/**
 * One availability row of a motion record: a field, whether it was captured, and why not.
 */
public final class StepResult {
    public final String field;
    public final String status;
    public final String reason;

    public StepResult(String field, String status, String reason) {
        this.field = field;
        this.status = status;
        this.reason = reason;
    }
}
