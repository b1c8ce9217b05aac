package app.report;

import kotlin.collections.CollectionsKt;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters, a queue of capacity 8192, a log of dropped record ids capped at {@code capacity}
 * entries and recording-disabled intervals; {@link #stats()} reads them together under one lock.
 */
public final class StatsCollector {
    public final int capacity;
    public final java.util.concurrent.ArrayBlockingQueue<ReportEntry> queue;
    public final AtomicLong submitted;
    public final AtomicLong enqueued;
    public final AtomicLong droppedFull;
    public final AtomicLong droppedClosed;
    public final AtomicLong droppedOutOfMemory;
    public final AtomicInteger highWater;
    public final AtomicBoolean accepting;
    public final Object lock;
    public final java.util.ArrayList droppedRecordIds;
    public final java.util.ArrayList disabledIntervals;

    public StatsCollector() {
        // capacity caps only the dropped-id log; the queue is bounded separately at 8192.
        this.capacity = 1000;
        this.queue = new java.util.concurrent.ArrayBlockingQueue<>(8192);
        this.submitted = new AtomicLong();
        this.enqueued = new AtomicLong();
        this.droppedFull = new AtomicLong();
        this.droppedClosed = new AtomicLong();
        this.droppedOutOfMemory = new AtomicLong();
        this.highWater = new AtomicInteger();
        this.accepting = new AtomicBoolean(true);
        this.lock = new Object();
        this.droppedRecordIds = new java.util.ArrayList();
        this.disabledIntervals = new java.util.ArrayList();
    }

    public final void logDrop(String recordId) {
        synchronized (lock) {
            // Once 1000 ids are held, later ones are dropped silently; the drop counters are
            // raised by the caller either way.
            if (droppedRecordIds.size() < capacity) droppedRecordIds.add(recordId);
        }
    }

    /**
     * Each atomic is read separately, so the values agree with one another only against writers
     * that also hold lock.
     */
    public final QueueStats stats() {
        synchronized (lock) {
            long submitted = this.submitted.get();
            long enqueued = this.enqueued.get();
            long droppedFull = this.droppedFull.get();
            long droppedClosed = this.droppedClosed.get();
            int highWater = this.highWater.get();
            long droppedOutOfMemory = this.droppedOutOfMemory.get();
            // The queue is not part of the snapshot.
            java.util.List droppedRecordIds = CollectionsKt.toList(this.droppedRecordIds);
            java.util.ArrayList disabledIntervals = new java.util.ArrayList(CollectionsKt.collectionSizeOrDefault(this.disabledIntervals, 10));
            // Each long[] is cloned, so a snapshot does not change with later edits to the
            // recorded intervals.
            for (long[] interval : (java.util.ArrayList<long[]>) this.disabledIntervals) disabledIntervals.add(interval.clone());
            return new QueueStats(submitted, enqueued, droppedFull, droppedClosed, highWater,
                    droppedOutOfMemory, droppedRecordIds, disabledIntervals);
        }
    }
}
