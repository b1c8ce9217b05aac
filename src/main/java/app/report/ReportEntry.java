package app.report;

import app.export.SessionManifest;

import java.util.LinkedHashMap;

/**
 * A report row that renders itself to a map for a session manifest.
 */
public interface ReportEntry {
    String getId();

    long getTimestamp();

    String getStatus();

    LinkedHashMap toMap(SessionManifest manifest);

    String getDetail();
}
