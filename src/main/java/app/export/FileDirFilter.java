/*
 * Accepts only directories. Every kind value gives the same isDirectory result, so kind does not
 * change what a listing returns.
 */
package app.export;

import java.io.File;
import java.io.FileFilter;

// Filters directories.

public final class FileDirFilter implements FileFilter {
    /**
     * Kept from construction; accept ignores it.
     */
    public final int kind;

    // Accepts directories.
    @Override // java.io.FileFilter
    public boolean accept(File pathname) {
        switch (this.kind) {
            case 0: {
                return pathname.isDirectory();
            }
            case 1: {
                return pathname.isDirectory();
            }
            default: {
                return pathname.isDirectory();
            }
        }
    }

    public FileDirFilter(int kind) {
        this.kind = kind;
    }
}
