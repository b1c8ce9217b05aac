/*
 * Holds a recording session's id, root directory, creation time and completion flags, and resolves
 * its environment and per-trial subdirectories.
 */
package app.export;

import java.io.File;
import kotlin.jvm.internal.Intrinsics;

/**
 * Directory layout and state of one recording session: an environment folder and one folder per trial.
 */
public final class RunContext {
    public final String id;
    public final File directory;
    public final String createdUtc;
    public boolean incomplete;
    public final boolean recovered;

    public RunContext(String id, File directory, String createdUtc, boolean incomplete, boolean recovered) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.directory = directory;
        this.createdUtc = createdUtc;
        this.incomplete = incomplete;
        this.recovered = recovered;
    }

    /**
     * Each call runs mkdirs, so repeated calls are harmless and the directory exists afterwards
     * unless creation failed; the mkdirs result is not checked.
     */
    public final File environmentDir() {
        File f = new File(directory, "environment");
        f.mkdirs(); return f;
    }

    public final File trialDir(String trialKey) {
        Intrinsics.checkNotNullParameter(trialKey, "trialKey");
        // A trialKey of "t1" resolves to <directory>/trials/t1, creating "trials" too if needed.
        File f = new File(new File(directory, "trials"), trialKey);
        f.mkdirs(); return f;
    }
}
