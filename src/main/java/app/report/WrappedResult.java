package app.report;

/** Result that wraps another result. */
public final class WrappedResult extends TrialVerdict {
    public final TrialVerdict inner;

    /**
     * inner is stored exactly as passed, without any null check.
     */
    public WrappedResult(TrialVerdict inner) {
        this.inner = inner;
    }
}
