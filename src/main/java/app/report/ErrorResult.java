/*
 * A TrialVerdict subtype holding one TrialDeclaration, stored unchecked as cause.
 */
package app.report;

public final class ErrorResult extends TrialVerdict {
    public final TrialDeclaration cause;
    public ErrorResult(TrialDeclaration cause) { this.cause = cause; }
}
