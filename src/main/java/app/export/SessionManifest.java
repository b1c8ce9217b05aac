package app.export;

import java.io.File;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import kotlin.Pair;
import report.ReportBuilder;
import kotlin.jvm.internal.Intrinsics;

/**
 * Session bookkeeping: creates session ids and writes the session.json manifest.
 * Built either from a session id and a projection, or from a root directory, which it creates.
 */
public final class SessionManifest {
    /**
     * Holds a String session id or a File root, depending on the constructor; collaborator is then
     * a ProjectionFunction or a SecureRandom.
     */
    public final Object subject;
    public final Object collaborator;
    /**
     * Stays null when built from a directory.
     */
    public Object schemaVersion;

    public SessionManifest(String sessionId, ProjectionFunction projection) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        this.subject = sessionId;
        this.schemaVersion = "1.0";
        this.collaborator = projection;
    }

    public SessionManifest(File directory) {
        this.subject = directory;
        this.collaborator = new SecureRandom();
        directory.mkdirs();
    }

    public static void writeSessionJson(RunContext s, String status, String appVersion, String captureMode, LinkedHashMap extra) {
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
        pairs[9] = new Pair("updatedUtc", Instant.now().toString());
        LinkedHashMap manifest = ReportBuilder.pairsToMap(pairs);
        if (extra != null) {
            // Extra entries are applied last and can overwrite any standard key.
            manifest.putAll(extra);
        }
        File file = new File(s.directory, "session.json");
        StringBuilder builder = new StringBuilder();
        ReportBuilder.appendJson(builder, manifest);
        String json = builder.toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // write to a temporary file first, then move it into place
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        ReportBuilder.writeText(tmp, json);
        // If the rename fails, the file is written in place, which is not atomic, and the
        // temporary file is removed.
        if (!tmp.renameTo(file)) {
            ReportBuilder.writeText(file, json);
            tmp.delete();
        }
    }

    /**
     * Works only on an instance built from a directory; otherwise the SecureRandom cast throws.
     */
    public String newSessionId(String kind) {
        String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC)
                .format(Instant.now());
        // A suffix of 0 to 65535 as unpadded hex has 1 to 4 digits; 255 gives "ff".
        String suffix = Integer.toHexString(((java.security.SecureRandom) collaborator).nextInt(65536));
        return kind + "-" + stamp + "-" + suffix;
    }
}
