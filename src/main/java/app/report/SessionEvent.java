/*
 * Holds one recorded event of a trial and turns it into an ordered map for the report. toMap
 * merges the schema version and session id from the given SessionManifest with the event's own
 * fields, a record id from report.ReportBuilder.toRecordId, a nested observation-time block and
 * the payload, so the key order of the output is fixed by insertion order.
 */
package app.report;

import app.export.SessionManifest;
import java.util.LinkedHashMap;

public final class SessionEvent implements ReportEntry {
    public final String trialId;
    public final String producerId;
    public final long sequence;
    public final String kind;
    public final long observedNanos;
    public final String captureStage;
    public final String environmentSnapshotId;
    public final LinkedHashMap payload;

    /**
     * Takes producerId before trialId, the reverse of the field order, so callers must pass them
     * in this order; the payload map is stored by reference, not copied.
     */
    public SessionEvent(String producerId, String trialId, long sequence, String kind, long observedNanos, String captureStage, String environmentSnapshotId, LinkedHashMap payload) {
        this.trialId = trialId;
        this.producerId = producerId;
        this.sequence = sequence;
        this.kind = kind;
        this.observedNanos = observedNanos;
        this.captureStage = captureStage;
        this.environmentSnapshotId = environmentSnapshotId;
        this.payload = payload;
    }

    @Override
    public final String getProducerId() {
        return this.producerId;
    }

    @Override
    public final String getKind() {
        return this.kind;
    }

    @Override
    public final String getTrialId() {
        return this.trialId;
    }

    @Override
    public final long getSequence() {
        return this.sequence;
    }

    @Override
    public final LinkedHashMap toMap(SessionManifest sessionManifest) {
        // Keys go into a LinkedHashMap in this exact order, so the output always starts with
        // schemaVersion and sessionId and ends with environmentSnapshotId and payload, the same
        // payload instance this event holds.
        kotlin.Pair schemaVersionPair = new kotlin.Pair("schemaVersion", sessionManifest.schemaVersion);
        kotlin.Pair sessionIdPair = new kotlin.Pair("sessionId", sessionManifest.sessionId);
        kotlin.Pair trialIdPair = new kotlin.Pair("trialId", this.trialId);
        kotlin.Pair producerIdPair = new kotlin.Pair("producerId", this.producerId);
        kotlin.Pair sequencePair = new kotlin.Pair("sequence", Long.valueOf(this.sequence));
        kotlin.Pair recordIdPair = new kotlin.Pair("recordId", report.ReportBuilder.toRecordId(this));
        kotlin.Pair kindPair = new kotlin.Pair("kind", this.kind);
        kotlin.Pair captureStagePair = new kotlin.Pair("captureStage", this.captureStage);
        kotlin.Pair[] observationTimePairs = new kotlin.Pair[4];
        // The nanosecond time is written as a decimal string, so 1234567890123 becomes
        // "1234567890123"; its unit, clock and status are fixed to ns, boottime and captured.
        observationTimePairs[0] = new kotlin.Pair("value", String.valueOf(this.observedNanos));
        observationTimePairs[1] = new kotlin.Pair("unit", "ns");
        observationTimePairs[2] = new kotlin.Pair("clock", "boottime");
        observationTimePairs[3] = new kotlin.Pair("status", "captured");
        return kotlin.collections.MapsKt.linkedMapOf(schemaVersionPair, sessionIdPair, trialIdPair, producerIdPair, sequencePair, recordIdPair, kindPair, captureStagePair, new kotlin.Pair("observationTime", kotlin.collections.MapsKt.linkedMapOf(observationTimePairs)), new kotlin.Pair("environmentSnapshotId", this.environmentSnapshotId), new kotlin.Pair("payload", this.payload));
    }
}
