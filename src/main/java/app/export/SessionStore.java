/*
 * Builds session ids and writes each session's manifest. newId joins a kind, a UTC timestamp to
 * the second and a random hex suffix, drawing on the store's one SecureRandom. writeManifest is
 * static and uses only the RunContext it is given, not root or current. It puts ten fixed fields
 * into a map through ReportBuilder, merges the extras, turns the map into JSON and writes
 * session.json through a temporary file.
 */
package app.export;

import java.io.File;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import kotlin.Pair;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import report.ReportBuilder;

/**
 * Session bookkeeping: creates session ids and writes the session.json manifest.
 * Built from a root directory, which it creates; current is the session being recorded.
 */
public final class SessionStore {
    public final File root;
    /**
     * One generator serves every newId call on this store.
     */
    public final SecureRandom random;
    /**
     * Stays null until the first session begins.
     */
    public volatile RunContext current;

    /**
     * An existing directory is kept as it is, and the result of mkdirs is not checked.
     */
    public SessionStore(File directory) {
        this.root = directory;
        this.random = new SecureRandom();
        directory.mkdirs();
    }

    public static void writeManifest(RunContext s, String status, String appVersion, String captureMode, LinkedHashMap extra) {
        Intrinsics.checkNotNullParameter(s, "s");
        Pair[] pairs = new Pair[10];
        pairs[0] = new Pair("schemaVersion", "1.0");
        pairs[1] = new Pair("sessionId", s.id);
        pairs[2] = new Pair("createdUtc", s.createdUtc);
        pairs[3] = new Pair("status", status);
        // True only for status "closed"; a null status throws NullPointerException.
        pairs[4] = new Pair("cleanTermination", status.equals("closed"));
        pairs[5] = new Pair("incomplete", s.incomplete);
        pairs[6] = new Pair("recovered", s.recovered);
        pairs[7] = new Pair("appVersion", appVersion);
        pairs[8] = new Pair("captureMode", captureMode);
        // Only this field changes when the manifest is rewritten; createdUtc always comes from the
        // context.
        pairs[9] = new Pair("updatedUtc", Instant.now().toString());
        LinkedHashMap manifest = ReportBuilder.pairsToMap(pairs);
        if (extra != null) {
            // Extra entries are applied last and can overwrite any standard key.
            manifest.putAll(extra);
        }
        File file = new File(s.directory, "session.json");
        StringBuilder builder = new StringBuilder();
        ReportBuilder.appendJsonValue(builder, manifest);
        String json = builder.toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        // Creates the session directory if it is missing, so the temporary write can succeed.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // write to a temporary file first, then move it into place
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        FilesKt.writeText(tmp, json, Charsets.UTF_8);
        // If the rename fails, the file is written in place, which is not atomic, and the
        // temporary file is removed.
        if (!tmp.renameTo(file)) {
            FilesKt.writeText(file, json, Charsets.UTF_8);
            tmp.delete();
        }
    }

    public String newId(String kind) {
        // A formatter built from a pattern needs a zone to format an Instant; UTC keeps ids the
        // same in any device zone, so 13:05:09 UTC gives "130509".
        String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC)
                .format(Instant.now());
        // A suffix of 0 to 65535 as unpadded hex has 1 to 4 digits; 255 gives "ff".
        String suffix = Integer.toHexString(random.nextInt(65536));
        // Ids of the same kind made in the same second differ only in the suffix.
        return kind + "-" + stamp + "-" + suffix;
    }
}
