/*
 * Holds one captured Android key event together with its trial, capture sequence, thread and
 * snapshot references, and turns it into an ordered map for a report. The constructor only stores
 * values, so the record never changes after it is built. toMap reads the schema version and
 * session id from the session manifest. It passes the formatting of timed values, hex bits, named
 * flags and unavailable fields to TrialReportKt, InputConstants and ReportBuilder.
 */
package app.report;

import android.view.KeyEvent;

import app.export.SessionManifest;
import kotlin.Pair;
import report.ReportBuilder;

import java.util.LinkedHashMap;

/**
 * All fields are public and final and are set once by the constructor, which stores each argument
 * without checks, so null strings are accepted as given.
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
    /**
     * Both times are Android uptime milliseconds; for a key held down, eventTimeMs minus
     * downTimeMs is how long it has been held, e.g. 1250 - 1000 = 250 ms.
     */
    public final long eventTimeMs;
    public final long downTimeMs;
    public final String environmentSnapshotId;
    public final String deviceSnapshotId;
    /**
     * Boxed so that null can mean no dispatch result was recorded; toMap then writes an
     * unavailable entry instead of a captured value.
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
    public long getSequence() {
        // A sequence number, not a clock reading, so records sort by capture order.
        return sequence;
    }

    @Override
    public String getKind() {
        // The same literal is written as kind by toMap, which does not call this method, so the
        // two must be changed together.
        return "key";
    }

    @Override
    public String getProducerId() {
        // Fixed for every key record; toMap calls this method to fill the producerId entry.
        return "target-java";
    }

    @Override
    public String getTrialId() {
        return trialId;
    }

    /**
     * Builds a top-level map whose payload entry is itself a map, and whose flags and
     * dispatchHandled entries are maps one level further down. dispatchHandled becomes a value
     * plus status captured when it is set, and an unavailable entry marked not_applicable when it
     * is null.
     */
    @Override
    public LinkedHashMap toMap(SessionManifest manifest) {
        // Only ACTION_DOWN and ACTION_UP get their own names; every other action value falls
        // through to MULTIPLE, so an unexpected code such as 7 is also labelled MULTIPLE, while
        // the raw number is still written as action.
        String actionName;
        if (action == KeyEvent.ACTION_DOWN) {
            actionName = "DOWN";
        } else if (action == KeyEvent.ACTION_UP) {
            actionName = "UP";
        } else {
            actionName = "MULTIPLE";
        }
        // Insertion order here is the field order of the output. schemaVersion and sessionId come
        // from the manifest, not the record. observationTime is boottime nanoseconds, while
        // eventTimeMs and downTimeMs are uptime milliseconds, so the two clocks must not be
        // compared directly. eventTimeNanos is always reported as unavailable. metaState and
        // source are expanded into named bits, and flags keeps its raw value next to its hex form.
        return ReportBuilder.pairsToMap(new Pair("schemaVersion", manifest.schemaVersion),
                new Pair("sessionId", manifest.sessionId),
                new Pair("trialId", trialId),
                new Pair("producerId", getProducerId()),
                new Pair("sequence", this.sequence),
                new Pair("recordId", ReportBuilder.toRecordId(this)),
                new Pair("kind", "key"),
                new Pair("captureStage", "activity_key_dispatch"),
                new Pair("observationTime", TrialReportKt.timedValue(this.observationNanos, "ns", "boottime")),
                new Pair("environmentSnapshotId", this.environmentSnapshotId),
                new Pair("payload", ReportBuilder.pairsToMap(new Pair("action", this.action),
                        new Pair("actionName", actionName),
                        new Pair("keyCode", this.keyCode),
                        new Pair("scanCode", this.scanCode),
                        new Pair("repeatCount", this.repeatCount),
                        new Pair("flags", ReportBuilder.pairsToMap(new Pair("value", this.flags),
                                new Pair("hex", TrialReportKt.hexBits(this.flags)),
                                new Pair("status", "captured"))),
                        new Pair("metaState", InputConstants.describeFlags(this.metaState, InputConstants.metaStateNames)),
                        new Pair("deviceId", this.deviceId),
                        new Pair("source", InputConstants.describeFlags(this.source, InputConstants.sourceNames)),
                        new Pair("deviceSnapshotId", this.deviceSnapshotId),
                        new Pair("eventTimeMs", TrialReportKt.timedValue(this.eventTimeMs, "ms", "uptime")),
                        new Pair("downTimeMs", TrialReportKt.timedValue(this.downTimeMs, "ms", "uptime")),
                        new Pair("eventTimeNanos", TrialReportKt.unavailableField("no_public_nanosecond_accessor_on_KeyEvent", null, "ns", "uptime", 2)),
                        new Pair("dispatchHandled", this.dispatchHandled != null
                                ? ReportBuilder.pairsToMap(new Pair("value", this.dispatchHandled), new Pair("status", "captured"))
                                : TrialReportKt.unavailableField("not_applicable_or_not_returned", "not_applicable", null, null, 12)),
                        new Pair("thread", this.thread))));
    }
}
