/*
 * A stateless TrialVerdict subtype exposing one shared instance as INSTANCE.
 */
package app.report;

public final class FailedOutcome extends TrialVerdict {
    public static final FailedOutcome INSTANCE = new FailedOutcome();
}
