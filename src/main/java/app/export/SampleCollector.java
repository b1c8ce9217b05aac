/*
 * Holds everything gathered while one declared trial runs: the arm-time clocks and display,
 * thread-safe lists of event, view, native and outcome records, volatile end-of-trial fields, and
 * named numeric samples. addValue and snapshotValues share one lock on valuesByKey, so samples can
 * be added from any thread while a reader takes a consistent copy.
 */
package app.export;

import app.report.MotionRecord;
import app.report.RecordedEvent;
import app.report.TrialDeclaration;
import app.report.TrialResult;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Runtime state of one declared trial: synchronized lists and per-key numeric samples.
 */
public final class SampleCollector {
    public final String captureMode;
    public final String startedUtc;
    public final TrialDeclaration declaration;
    public final int displayId;
    public final long elapsedRealtimeNsAtArm;
    public final long uptimeMsAtArm;
    public final List<MotionRecord> events;
    public final List<MotionRecord> viewRecords;
    public volatile String endedUtc;
    public volatile String finishReason;
    public volatile String windowSnapshotId;
    public volatile int memoryCapped;
    public volatile int overlapCount;
    public volatile int[] bounds;
    public final List<MotionRecord> nativeRecords;
    /**
     * Maps each key to a growing list of Long; it is a plain HashMap, so every access goes through
     * addValue or snapshotValues, which hold its lock.
     */
    public final HashMap valuesByKey;
    public volatile TrialResult result;
    public final List<RecordedEvent> outcomes;

    /**
     * Each list is wrapped with Collections.synchronizedList, so single calls are thread-safe but
     * iterating one still needs a lock on that list.
     */
    public SampleCollector(TrialDeclaration declaration, int displayId, String captureMode, String startedUtc, long elapsedRealtimeNsAtArm, long uptimeMsAtArm) {
        this.declaration = declaration;
        this.displayId = displayId;
        this.captureMode = captureMode;
        this.startedUtc = startedUtc;
        this.elapsedRealtimeNsAtArm = elapsedRealtimeNsAtArm;
        this.uptimeMsAtArm = uptimeMsAtArm;
        List synchronizedEvents = Collections.synchronizedList(new ArrayList());
        Intrinsics.checkNotNullExpressionValue(synchronizedEvents, "synchronizedList(...)");
        this.events = synchronizedEvents;
        List synchronizedViewRecords = Collections.synchronizedList(new ArrayList());
        Intrinsics.checkNotNullExpressionValue(synchronizedViewRecords, "synchronizedList(...)");
        this.viewRecords = synchronizedViewRecords;
        List synchronizedNativeRecords = Collections.synchronizedList(new ArrayList());
        Intrinsics.checkNotNullExpressionValue(synchronizedNativeRecords, "synchronizedList(...)");
        this.nativeRecords = synchronizedNativeRecords;
        this.valuesByKey = new HashMap();
        List synchronizedOutcomes = Collections.synchronizedList(new ArrayList());
        Intrinsics.checkNotNullExpressionValue(synchronizedOutcomes, "synchronizedList(...)");
        this.outcomes = synchronizedOutcomes;
    }

    /**
     * The first value for a key creates its list; later ones append in call order, so
     * addValue("latency", 5) then addValue("latency", 7) yields [5, 7].
     */
    public final void addValue(String key, long value) {
        synchronized (valuesByKey) {
            HashMap hm = valuesByKey;
            Object values = hm.get(key);
            if (values == null) {
                values = new ArrayList();
                hm.put(key, values);
            }
            ((List) values).add(Long.valueOf(value));
        }
    }

    /**
     * Each list is copied with toList under the lock, so the returned lists do not change when
     * addValue runs later.
     */
    public final LinkedHashMap<String, List<Long>> snapshotValues() {
        Map snapMap;
        synchronized (valuesByKey) {
            HashMap hm = valuesByKey;
            // Key order in the result follows the HashMap's iteration order, not insertion order;
            // mapCapacity sizes the map to hold all entries without resizing.
            LinkedHashMap snap = new LinkedHashMap(MapsKt.mapCapacity(hm.size()));
            Iterator iterator = hm.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                snap.put(entry.getKey(), CollectionsKt.toList((Iterable<Long>) entry.getValue()));
            }
            snapMap = snap;
        }
        return (LinkedHashMap) snapMap;
    }
}
