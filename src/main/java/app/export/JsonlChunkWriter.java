/*
 * Appends text lines to files named "<prefix>.<index>.jsonl" in one directory, rolling to a new
 * index once the current file passes maxBytes; the first writeLine opens the file lazily.
 */
package app.export;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import kotlin.text.Charsets;

/**
 * Writes JSON Lines into size-limited chunk files.
 * On open, it skips past chunk files that already exist.
 */
public final class JsonlChunkWriter {
    public final File dir;
    public final String prefix;
    public final long maxBytes;
    public int fileIndex = 0;
    public BufferedWriter writer;
    public long bytesWritten = 0L;

    public JsonlChunkWriter(File dir, String prefix, long maxBytes) {
        this.dir = dir;
        this.prefix = prefix;
        this.maxBytes = maxBytes;
    }

    public final String fileNameFor(int idx) {
        return prefix + "." + String.valueOf(idx) + ".jsonl";
    }

    public final void openNextFile() throws FileNotFoundException {
        // open next available index
        while (new File(dir, fileNameFor(fileIndex)).exists()) fileIndex++;
        // Append mode only matters if a file appears between the existence check and this open,
        // since existing indexes were skipped.
        File f = new File(dir, fileNameFor(fileIndex));
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, true), Charsets.UTF_8), 32 * 1024);
        bytesWritten = 0;
    }

    public final void writeLine(String line) throws IOException {
        if (writer == null) openNextFile();
        // The size check runs before the write, so a file is closed only after it has already
        // passed maxBytes and can exceed it by the last line written.
        if (bytesWritten > maxBytes) {
            if (writer != null) writer.close();
            fileIndex++; openNextFile();
        }
        // The count adds the string's length plus one for the newline, e.g. 41 for a 40-character
        // line.
        writer.write(line); writer.write("\n"); bytesWritten += (line.length()+1);
    }
}
