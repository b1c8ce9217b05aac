/*
 * A stateless TrialVerdict subtype exposing one shared instance as INSTANCE.
 */
package app.report;

public final class PassedOutcome extends TrialVerdict {
    public static final PassedOutcome INSTANCE = new PassedOutcome();
}
