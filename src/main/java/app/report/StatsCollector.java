package app.report;

import kotlin.collections.CollectionsKt;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters, a queue of capacity 8192, a message log capped at {@code capacity}
 * entries and recorded samples; {@link #snapshot()} reads them together under one lock.
 */
public final class StatsCollector {
    public final int capacity;
    public final java.util.concurrent.ArrayBlockingQueue queue;
    public final AtomicLong eventCount;
    public final AtomicLong droppedCount;
    public final AtomicLong frameCount;
    public final AtomicLong errorCount;
    public final AtomicLong lastEventTime;
    public final AtomicInteger sequence;
    public final AtomicBoolean enabled;
    public final Object lock;
    public final java.util.ArrayList messages;
    public final java.util.ArrayList samples;

    public StatsCollector() {
        // capacity caps only the message log; the queue is bounded separately at 8192.
        this.capacity = 1000;
        this.queue = new java.util.concurrent.ArrayBlockingQueue(8192);
        this.eventCount = new AtomicLong();
        this.droppedCount = new AtomicLong();
        this.frameCount = new AtomicLong();
        this.errorCount = new AtomicLong();
        this.lastEventTime = new AtomicLong();
        this.sequence = new AtomicInteger();
        this.enabled = new AtomicBoolean(true);
        this.lock = new Object();
        this.messages = new java.util.ArrayList();
        this.samples = new java.util.ArrayList();
    }

    public final void log(String message) {
        synchronized (lock) {
            // Once 1000 messages are held, later ones are dropped silently and droppedCount is not
            // touched.
            if (messages.size() < capacity) messages.add(message);
        }
    }

    /**
     * Each atomic is read separately, so the values agree with one another only against writers
     * that also hold lock.
     */
    public final QueueStats snapshot() {
        synchronized (lock) {
            long eventCount = this.eventCount.get();
            long droppedCount = this.droppedCount.get();
            long frameCount = this.frameCount.get();
            long errorCount = this.errorCount.get();
            int sequence = this.sequence.get();
            long lastEventTime = this.lastEventTime.get();
            // The queue is not part of the snapshot.
            java.util.List messages = CollectionsKt.toList((Iterable) this.messages);
            java.util.ArrayList samples = new java.util.ArrayList(CollectionsKt.collectionSizeOrDefault(this.samples, 10));
            // Each long[] is cloned, so a snapshot does not change with later edits to the
            // recorded samples.
            for (long[] s : (java.util.ArrayList<long[]>) this.samples) samples.add(s.clone());
            return new QueueStats(eventCount, droppedCount, frameCount, errorCount, sequence,
                    lastEventTime, messages, samples);
        }
    }
}
