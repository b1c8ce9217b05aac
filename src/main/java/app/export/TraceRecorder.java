/*
 * Routes serialized records for a run into JSONL chunk files, one writer per run, trial and output
 * stream, and numbers records per key and trial. appendRecord chooses the stream from the record's
 * type and producer, lazily creates the writer in the trial's directory and writes under the
 * writers lock. The constructor starts a daemon writer thread that receives this recorder;
 * awaitFlush registers a latch in flushWaiters and waits for it to be released.
 */
package app.export;

import app.report.KeyEventRecord;
import app.report.MotionRecord;
import app.report.ReportEntry;
import app.report.StatsCollector;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import kotlin.jvm.internal.Intrinsics;

/**
 * Run-scoped recorder. Hands out per-trial sequence numbers and routes JSON lines to one chunk writer
 * per (run, trial, stream). A daemon writer thread is started on construction.
 */
public final class TraceRecorder {
    public final ValueSupplier currentSession;
    public final StatsCollector buffer = new StatsCollector();
    /**
     * Keys are "<key>|<trialKey>", and each counter starts at 0.
     */
    public final java.util.concurrent.ConcurrentHashMap<String, AtomicLong> counters =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Plain HashMap; every access holds the map's own lock, as appendRecord does.
     */
    public final HashMap<String, JsonlChunkWriter> writers = new HashMap<>();
    public final CopyOnWriteArrayList<CountDownLatch> flushWaiters = new CopyOnWriteArrayList<>();
    public final ProjectionFunction rangeResolver;
    public volatile boolean running = true;
    public volatile long recordsWritten = 0;
    public volatile long maxSerializeNs = 0;
    public volatile long writeErrors = 0;
    /**
     * Passed to every JsonlChunkWriter as its roll-over size.
     */
    public final long maxBytes;

    public TraceRecorder(ValueSupplier currentSession, ProjectionFunction rangeResolver) {
        this.currentSession = currentSession;
        this.rangeResolver = rangeResolver;
        this.maxBytes = 1_000_000L;

        // writer thread
        Thread writerThread = new Thread(new BackgroundWorker(3, this), "zalmetro-writer");
        // As a daemon thread it does not keep the process alive; it is started last, after every
        // field has been set, so the worker sees them initialized.
        writerThread.setDaemon(true);
        writerThread.start();
    }

    /**
     * Returns when the latch is counted down or after 5000 ms, whichever comes first; both cases
     * return normally.
     */
    public static void awaitFlush(TraceRecorder recorder) {
        CountDownLatch latch = new CountDownLatch(1);
        recorder.flushWaiters.add(latch);
        try {
            latch.await(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // the interrupt propagates unchecked
            throw TraceRecorder.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * The first call for a key and trial returns 1, later ones 2, 3 and so on.
     */
    public final long nextSequence(String key, String trialKey) {
        Intrinsics.checkNotNullParameter(trialKey, "trialKey");
        ConcurrentHashMap<String, AtomicLong> cm = counters;
        String counterKey = key + "|" + trialKey;

        Object existing = cm.get(counterKey);
        if (existing == null) {
            AtomicLong counter = new AtomicLong(0);
            // putIfAbsent settles a race between two threads creating the same counter: both end
            // up using one AtomicLong, so they get 1 and 2 rather than both 1.
            Object prev = cm.putIfAbsent(counterKey, counter);
            existing = prev != null ? prev : counter;
        }
        return ((AtomicLong) existing).incrementAndGet();
    }

    /**
     * Routing order: a MotionRecord captured at "jni_copy" goes to receiver_native, other motion
     * or key records to receiver_java, then producer "target-native-queue" to receiver_native,
     * "target-a11y" to accessibility, "target-text" to text_input, "lab-controller" with kind
     * "declared_plan" to injector, "target-verify" to receiver_java, and anything else to
     * outcomes.
     */
    public final void appendRecord(RunContext run, ReportEntry record, String json) throws IOException {
        String stream =
            (record instanceof MotionRecord && ((MotionRecord) record).captureStage.equals("jni_copy"))
                ? "receiver_native"
                : ((record instanceof MotionRecord) || (record instanceof KeyEventRecord)
                    ? "receiver_java"
                    : (Intrinsics.areEqual(record.getProducerId(), "target-native-queue")
                        ? "receiver_native"
                        : (Intrinsics.areEqual(record.getProducerId(), "target-a11y")
                            ? "accessibility"
                            : (Intrinsics.areEqual(record.getProducerId(), "target-text")
                                ? "text_input"
                                : (Intrinsics.areEqual(record.getProducerId(), "lab-controller") && Intrinsics.areEqual(record.getKind(), "declared_plan")
                                    ? "injector"
                                    : (!Intrinsics.areEqual(record.getProducerId(), "target-verify") ? "outcomes" : "receiver_java"))))));
        // The trial id is part of the key, so each run, trial and stream gets its own writer,
        // and the stream name becomes the file prefix.
        String key = run.id + "|" + record.getTrialId() + "|" + stream;

        HashMap<String, JsonlChunkWriter> hm = writers;
        // One lock covers lookup, creation and the write itself, so writes to all streams are
        // serialized and lines never interleave within a file.
        synchronized (hm) {
            JsonlChunkWriter w = hm.get(key);
            if (w == null) {
                // The stream name is the file prefix, giving files such as
                // trials/<trialId>/receiver_java.0.jsonl.
                w = new JsonlChunkWriter(run.trialDir(record.getTrialId()), stream, maxBytes);
                hm.put(key, w);
            }
            // An IOException from the write propagates to the caller after the lock is released.
            w.writeLine(json);
        }
    }

    /**
     * The unchecked cast to T lets a checked exception be thrown without declaring it; the
     * RuntimeException return type lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
