/*
 * Contract for the entries held in StatsCollector's queue, each rendered to a map against a
 * manifest.
 */
package app.report;

import app.export.SessionManifest;

import java.util.LinkedHashMap;

public interface ReportEntry {
    String getProducerId();

    long getSequence();

    String getTrialId();

    LinkedHashMap toMap(SessionManifest manifest);

    String getKind();
}
