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
     * producerId comes before trialId here, unlike the field order, so swapped arguments still
     * compile.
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
    public final String getDetail() {
        return this.kind;
    }

    /**
     * Several events of one trial share this id, so it does not identify a single event.
     */
    @Override
    public final String getId() {
        return this.trialId;
    }

    /**
     * The timestamp is the sequence number, not observedNanos. Anything ordering entries by
     * timestamp therefore orders them by sequence.
     */
    @Override
    public final long getTimestamp() {
        return this.sequence;
    }

    @Override
    public final LinkedHashMap toMap(SessionManifest sessionManifest) {
        l.a_2 schemaVersionPair = new l.a_2("schemaVersion", sessionManifest.schemaVersion);
        l.a_2 sessionIdPair = new l.a_2("sessionId", sessionManifest.sessionId);
        l.a_2 trialIdPair = new l.a_2("trialId", this.trialId);
        l.a_2 producerIdPair = new l.a_2("producerId", this.producerId);
        l.a_2 sequencePair = new l.a_2("sequence", Long.valueOf(this.sequence));
        l.a_2 recordIdPair = new l.a_2("recordId", c.a_2.t(this));
        l.a_2 kindPair = new l.a_2("kind", this.kind);
        l.a_2 captureStagePair = new l.a_2("captureStage", this.captureStage);
        // Same shape as timedValue(observedNanos, "ns", "boottime"), with the nanoseconds written
        // as a string.
        l.a_2[] observationTimePairs = new l.a_2[4];
        observationTimePairs[0] = new l.a_2("value", String.valueOf(this.observedNanos));
        observationTimePairs[1] = new l.a_2("unit", "ns");
        observationTimePairs[2] = new l.a_2("clock", "boottime");
        observationTimePairs[3] = new l.a_2("status", "captured");
        return c.a_2.w(schemaVersionPair, sessionIdPair, trialIdPair, producerIdPair, sequencePair, recordIdPair, kindPair, captureStagePair, new l.a_2("observationTime", c.a_2.w(observationTimePairs)), new l.a_2("environmentSnapshotId", this.environmentSnapshotId), new l.a_2("payload", this.payload));
    }
}
