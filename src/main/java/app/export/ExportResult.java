/*
 * A value returned after an export: the constructor stores its four arguments in public final
 * fields without checking them, so callers read the fields directly.
 */
package app.export;

import java.io.File;

/** What one export produced: the zip, its size, the trial folders in it and the incomplete label. */
public final class ExportResult {
    public final File file;
    public final long sizeBytes;
    public final int trialCount;
    public final boolean incomplete;

    public ExportResult(File file, long sizeBytes, int trialCount, boolean incomplete) {
        this.file = file;
        this.sizeBytes = sizeBytes;
        this.trialCount = trialCount;
        this.incomplete = incomplete;
    }
}
