package app.report;

/** Base of the trial verdicts: passed, warned, failed, skipped, unavailable, error and wrapped. */
public abstract class TrialVerdict {
}
