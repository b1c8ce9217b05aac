package app.report;

/**
 * What the tester declared when arming a trial: the fixture, the pathway label, the action and the
 * optional start point, end point and duration of the arm link. Coordinates are screen pixels.
 */
public final class TrialDeclaration {
    public final String trialId;
    public final String fixtureId;
    public final String pathway;
    public final String action;
    public final String note;
    public final Float x;
    public final Float y;
    public final Float x2;
    public final Float y2;
    public final Long durationMs;
    /** Milliseconds without input after arming before the trial times out. */
    public final long inputTimeout;

    public TrialDeclaration(String trialId, String fixtureId, String pathway, String action, String note,
                            Float x, Float y, Float x2, Float y2, Long durationMs, long inputTimeout) {
        this.trialId = trialId;
        this.fixtureId = fixtureId;
        this.pathway = pathway;
        this.action = action;
        this.note = note;
        this.x = x;
        this.y = y;
        this.x2 = x2;
        this.y2 = y2;
        this.durationMs = durationMs;
        this.inputTimeout = inputTimeout;
    }
}
