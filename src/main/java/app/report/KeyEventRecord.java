package app.report;

import app.export.SessionStore;
import model.KeyValue;
import report.ReportBuilder;

import java.util.LinkedHashMap;

/**
 * Immutable snapshot of one key event plus its trial and snapshot references; toMap turns it into
 * one report record.
 */
public final class KeyEventRecord implements ReportEntry {
    public final String trialId;
    public final long sequence;
    public final long observationNanos;
    public final String thread;
    public final int action;
    public final int keyCode;
    public final int scanCode;
    public final int repeatCount;
    public final int flags;
    public final int metaState;
    public final int deviceId;
    public final int source;
    public final long eventTimeMs;
    public final long downTimeMs;
    public final String environmentSnapshotId;
    public final String deviceSnapshotId;
    /**
     * Boxed so it can be null; toMap writes whatever value is held.
     */
    public final Boolean dispatchHandled;

    public KeyEventRecord(String trialId, long sequence, long observationNanos, String thread, int action, int keyCode, int scanCode, int repeatCount, int flags, int metaState, int deviceId, int source, long eventTimeMs, long downTimeMs, String environmentSnapshotId, String deviceSnapshotId, Boolean dispatchHandled) {
        this.trialId = trialId;
        this.sequence = sequence;
        this.observationNanos = observationNanos;
        this.thread = thread;
        this.action = action;
        this.keyCode = keyCode;
        this.scanCode = scanCode;
        this.repeatCount = repeatCount;
        this.flags = flags;
        this.metaState = metaState;
        this.deviceId = deviceId;
        this.source = source;
        this.eventTimeMs = eventTimeMs;
        this.downTimeMs = downTimeMs;
        this.environmentSnapshotId = environmentSnapshotId;
        this.deviceSnapshotId = deviceSnapshotId;
        this.dispatchHandled = dispatchHandled;
    }

    @Override
    public long getTimestamp() {
        // The timestamp is the sequence number, not a clock reading, so records sort by capture
        // order.
        return sequence;
    }

    @Override
    public String getDetail() {
        return "key";
    }

    @Override
    public String getId() {
        // Fixed producer id, also written as "producerId" in toMap.
        return "target-java";
    }

    @Override
    public String getStatus() {
        // The status slot carries the trial id.
        return trialId;
    }

    @Override
    public LinkedHashMap toMap(SessionStore store) {
        String actionName;
        // Only 0 and 1 are named; every other action value, including unexpected ones, is reported
        // as "MULTIPLE".
        if (action == 0) {
            actionName = "DOWN";
        } else if (action == 1) {
            actionName = "UP";
        } else {
            actionName = "MULTIPLE";
        }
        // Insertion order here is the field order of the output. schemaVersion and sessionId come
        // from the store, not the record. observationTime is boottime nanoseconds, while
        // eventTimeMs and downTimeMs are uptime milliseconds, so the two clocks must not be
        // compared directly. eventTimeNanos is always reported as unavailable. metaState and
        // source are expanded into named bits, and flags keeps its raw value next to its hex form.
        return ReportBuilder.pairsToMap(new KeyValue("schemaVersion", store.schemaVersion),
                new KeyValue("sessionId", store.sessionId),
                new KeyValue("trialId", trialId),
                new KeyValue("producerId", getId()),
                new KeyValue("sequence", this.sequence),
                new KeyValue("recordId", ReportBuilder.getTrialKey(this)),
                new KeyValue("kind", "key"),
                new KeyValue("captureStage", "activity_key_dispatch"),
                new KeyValue("observationTime", TrialReportKt.timedValue(this.observationNanos, "ns", "boottime")),
                new KeyValue("environmentSnapshotId", this.environmentSnapshotId),
                new KeyValue("payload", ReportBuilder.pairsToMap(new KeyValue("action", this.action),
                        new KeyValue("actionName", actionName),
                        new KeyValue("keyCode", this.keyCode),
                        new KeyValue("scanCode", this.scanCode),
                        new KeyValue("repeatCount", this.repeatCount),
                        new KeyValue("flags", ReportBuilder.pairsToMap(new KeyValue("value", this.flags),
                                new KeyValue("hex", TrialReportKt.hexBits(this.flags)),
                                new KeyValue("status", "captured"))),
                        new KeyValue("metaState", InputConstants.describeFlags(this.metaState, InputConstants.metaStateNames)),
                        new KeyValue("deviceId", this.deviceId),
                        new KeyValue("source", InputConstants.describeFlags(this.source, InputConstants.sourceNames)),
                        new KeyValue("deviceSnapshotId", this.deviceSnapshotId),
                        new KeyValue("eventTimeMs", TrialReportKt.timedValue(this.eventTimeMs, "ms", "uptime")),
                        new KeyValue("downTimeMs", TrialReportKt.timedValue(this.downTimeMs, "ms", "uptime")),
                        new KeyValue("eventTimeNanos", TrialReportKt.unavailableField("no_public_nanosecond_accessor_on_KeyEvent", null, "ns", "uptime", 2)),
                        new KeyValue("dispatchHandled", ReportBuilder.pairsToMap(new KeyValue("value", this.dispatchHandled), new KeyValue("status", "captured"))),
                        new KeyValue("thread", this.thread))));
    }
}
