/*
 * Holds statistics from a record capture queue and writes them into an ordered map for a report.
 * hasDrops combines the loss counters. toMap writes every counter, turns each recording-disabled
 * interval into a pair of strings, and marks the result incomplete when hasDrops is true.
 */
package app.report;

import kotlin.Pair;
import report.ReportBuilder;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class QueueStats {
    public final long offered;
    public final long accepted;
    public final long dropped;
    public final long droppedWhileDisabled;
    public final int queueHighWaterMark;
    public final long allocationFailures;
    public final List<String> droppedRecordIds;
    public final ArrayList recordingDisabledIntervals;

    public QueueStats(long offered, long accepted, long dropped, long droppedWhileDisabled, int queueHighWaterMark, long allocationFailures, List<String> droppedRecordIds, ArrayList recordingDisabledIntervals) {
        this.offered = offered;
        this.accepted = accepted;
        this.dropped = dropped;
        this.droppedWhileDisabled = droppedWhileDisabled;
        this.queueHighWaterMark = queueHighWaterMark;
        this.allocationFailures = allocationFailures;
        this.droppedRecordIds = droppedRecordIds;
        this.recordingDisabledIntervals = recordingDisabledIntervals;
    }

    /**
     * True when any loss counter is positive, e.g. dropped 0, droppedWhileDisabled 0 and
     * allocationFailures 1 gives true; offered, accepted and droppedRecordIds are not consulted.
     */
    public final boolean hasDrops() {
        return this.dropped > 0 || this.droppedWhileDisabled > 0 || this.allocationFailures > 0;
    }

    public final LinkedHashMap toMap() {
        // Presizes the output list to the number of intervals; collectionSizeOrDefault falls back
        // to 10 only when the argument is not a Collection.
        ArrayList intervals = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.recordingDisabledIntervals, 10));
        // Each entry must be a long[] of at least two elements; any other type throws
        // ClassCastException and a shorter array throws ArrayIndexOutOfBoundsException.
        for (Object entry : this.recordingDisabledIntervals) {
            // Each interval is [start, end]; a negative end is written as null.
            long[] interval = (long[]) entry;
            // Both ends become decimal strings, e.g. [1500, -1] becomes ["1500", null] and [1500,
            // 2000] becomes ["1500", "2000"]; the start is not checked, so a negative start is
            // written as its digits.
            String startStr = String.valueOf(interval[0]);
            long end = interval[1];
            intervals.add(CollectionsKt.listOf(new String[]{startStr, end < 0 ? null : String.valueOf(end)}));
        }
        // queueCapacity is written as the constant 8192 rather than read from this object, and
        // incomplete is the result of hasDrops at the moment toMap runs.
        return ReportBuilder.pairsToMap(new Pair("offered", this.offered), new Pair("accepted", this.accepted), new Pair("dropped", this.dropped), new Pair("droppedWhileDisabled", this.droppedWhileDisabled), new Pair("queueHighWaterMark", this.queueHighWaterMark), new Pair("queueCapacity", 8192), new Pair("allocationFailures", this.allocationFailures), new Pair("droppedRecordIds", this.droppedRecordIds), new Pair("recordingDisabledIntervalsNs", intervals), new Pair("incomplete", hasDrops()));
    }
}
