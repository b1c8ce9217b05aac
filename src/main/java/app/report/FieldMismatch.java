package app.report;

/**
 * One field whose Java-side and native-side readings differ. Both values are kept as strings with
 * their source tag.
 */
public final class FieldMismatch {
    public final String field;
    public final String javaValue;
    public final String nativeValue;
    public final String sourceTag;
    public final long timestampNanos;

    /**
     * The timestamp comes first here, ahead of the string fields.
     */
    public FieldMismatch(long timestampNanos, String field, String javaValue, String nativeValue, String sourceTag) {
        this.timestampNanos = timestampNanos;
        this.field = field;
        this.javaValue = javaValue;
        this.nativeValue = nativeValue;
        this.sourceTag = sourceTag;
    }
}
