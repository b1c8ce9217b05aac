package app.export;

import java.io.File;
import java.io.FileFilter;

// Accepts .jsonl files whose name starts with the prefix and a dot.

public final class SessionFileFilter implements FileFilter {
    public final String prefix;

    // Accepts the expected file type.
    @Override // java.io.FileFilter
    public boolean accept(File file) {
        String name = file.getName();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(name, "getName(...)");

        // The dot is appended to prefix before the check; both the prefix check and the .jsonl
        // check must pass.
        if (kotlin.text.StringsKt.startsWith(name, this.prefix + ".", false)) {
            String fileName = file.getName();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(fileName, "getName(...)");

            // Any other extension is rejected, even when the prefix matches.
            if (fileName.endsWith(".jsonl")) {
                return true;
            }
        }

        return false;
    }

    public SessionFileFilter(String prefix) {
        this.prefix = prefix;
    }
}
