/*
 * Checks that every record offered to the recorder's queue is counted as accepted, dropped while
 * full, or dropped while disabled. The test holds the recorder's writers lock so the writer thread
 * stalls after taking one record. It then fills the queue, offers one record past capacity and one
 * with accepting switched off. Finally it compares the stats deltas against a snapshot taken
 * before the session's traffic.
 */
package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.report.QueueStats;
import app.report.SessionEvent;
import app.report.StatsCollector;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The recorder's queue: each record offered is accepted or counted and logged as dropped. */
@RunWith(RobolectricTestRunner.class)
public class QueueDropTest {
    /**
     * The sequence number ends up in the record id, so a dropped record shows up as
     * "lab-controller:queue-trial:<seq>" in droppedRecordIds.
     */
    static SessionEvent record(long seq) {
        return new SessionEvent("lab-controller", "queue-trial", seq, "probe", 0L, "test", "env", new LinkedHashMap<>());
    }

    @Test
    public void recordsOfferedToAFullOrClosedQueueAreCountedAndLogged() throws Exception {
        InputTraceRecorder.beginSession();
        TraceRecorder recorder = InputTraceRecorder.getRecorder();
        StatsCollector buffer = recorder.buffer;
        QueueStats before = buffer.stats();
        long seq = 0;
        // The writer blocks on its writers lock after taking the first record, so the queue fills.
        synchronized (recorder.writers) {
            InputTraceRecorder.enqueueRecord(record(++seq));
            // Waits up to 5 s (500 rounds of 10 ms) until the writer has taken record 1, so the
            // queue starts empty before it is filled.
            for (int i = 0; i < 500 && !buffer.queue.isEmpty(); i++) Thread.sleep(10);
            while (seq <= 8193) InputTraceRecorder.enqueueRecord(record(++seq));
            InputTraceRecorder.enqueueRecord(record(++seq));
            // With accepting off, record 8196 is counted in droppedWhileDisabled, not in dropped;
            // the flag is turned back on before the lock is released.
            buffer.accepting.set(false);
            InputTraceRecorder.enqueueRecord(record(++seq));
            buffer.accepting.set(true);
        }
        QueueStats after = buffer.stats();
        // Trace: 8196 offered; 8193 accepted (record 1 plus 2..8193); 8194 and 8195 dropped while
        // full; 8196 dropped while disabled.
        assertEquals(8196, after.offered - before.offered);
        assertEquals(8193, after.accepted - before.accepted);
        assertEquals(2, after.dropped - before.dropped);
        assertEquals(1, after.droppedWhileDisabled - before.droppedWhileDisabled);
        assertEquals(8192, after.queueHighWaterMark);
        assertTrue(after.droppedRecordIds.containsAll(java.util.Arrays.asList(
                "lab-controller:queue-trial:8194", "lab-controller:queue-trial:8195", "lab-controller:queue-trial:8196")));
        Map<?, ?> map = after.toMap();
        assertEquals(true, map.get("incomplete"));
    }
}
