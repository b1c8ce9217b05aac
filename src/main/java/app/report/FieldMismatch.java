package app.report;

/**
 * One field as read on the Java side and on the native side, matching or not. Both values are kept
 * as strings with their classification.
 */
public final class FieldMismatch {
    public final String field;
    public final String javaValue;
    public final String nativeValue;
    public final String classification;
    public final long javaSequence;

    /**
     * The Java sequence comes first here, ahead of the string fields.
     */
    public FieldMismatch(long javaSequence, String field, String javaValue, String nativeValue, String classification) {
        this.javaSequence = javaSequence;
        this.field = field;
        this.javaValue = javaValue;
        this.nativeValue = nativeValue;
        this.classification = classification;
    }
}
