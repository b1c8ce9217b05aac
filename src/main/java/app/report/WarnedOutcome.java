/*
 * A stateless TrialVerdict subtype exposing one shared instance as INSTANCE.
 */
package app.report;

public final class WarnedOutcome extends TrialVerdict {
    public static final WarnedOutcome INSTANCE = new WarnedOutcome();
}
