/*
 * Runs recorder and export jobs, with kind choosing which. Kind 0 writes a device snapshot for the
 * current session and logs each input device. Kind 1 closes a session by writing its manifest with
 * recorder stats. Kind 2 exports the bundle for MainActivity and posts the outcome back. Any other
 * kind is the record writer loop: it drains the TraceRecorder queue, serializes each record as
 * JSON through a per-session manifest, updates the recorder's counters, and releases flush waiters
 * once the queue is empty.
 */
package app.export;

import android.content.Context;

import dev.zalmetro.MainActivity;

import app.report.QueueStats;
import app.report.ReportEntry;

import report.ReportBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * kind picks the branch of run, and payload must match it: an EnvSnapshotter for 0, a Pair of
 * session and trial count for 1, a MainActivity for 2, and a TraceRecorder for any other value. A
 * mismatched payload fails with ClassCastException.
 */
public final class BackgroundWorker implements Runnable {
    public final int kind;
    public final Object payload;

    public BackgroundWorker(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        ExportResult res = null;

        switch (this.kind) {
            case 0: {
                EnvSnapshotter snapshotter = (EnvSnapshotter) this.payload;
                // Nothing is written when the provider returns no session.
                RunContext session = snapshotter.sessionProvider.invoke();

                if (session != null) {
                    File deviceFile = new File(session.environmentDir(), "device.json");
                    LinkedHashMap environmentSnapshot = snapshotter.buildEnvironmentSnapshot();
                    StringBuilder sb = new StringBuilder();

                    ReportBuilder.appendJsonValue(sb, environmentSnapshot);

                    String jsonStr = sb.toString();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(jsonStr, "toString(...)");

                    File parentFile = deviceFile.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }

                    // The JSON goes to device.json.tmp first and is then renamed over device.json.
                    // If renameTo fails, the text is written straight to device.json and the temp
                    // file is deleted.
                    String tempName = deviceFile.getName() + ".tmp";
                    File tempFile = new File(deviceFile.getParentFile(), tempName);

                    kotlin.io.FilesKt.writeText(tempFile, jsonStr, kotlin.text.Charsets.UTF_8);
                    if (!tempFile.renameTo(deviceFile)) {
                        kotlin.io.FilesKt.writeText(deviceFile, jsonStr, kotlin.text.Charsets.UTF_8);
                        tempFile.delete();
                    }

                    // After the snapshot, each input device id present now gets a session_start
                    // record, with null as the third argument.
                    int[] inputDeviceIds = snapshotter.inputManager.getInputDeviceIds();
                    for (int id : inputDeviceIds) {
                        snapshotter.recordInputDevice(id, "session_start", null);
                    }
                }
                return;
            }
            case 1: {
                // The flush wait comes before stats(), so the counts below are read only after
                // that wait returns.
                TraceRecorder.awaitFlush(InputTraceRecorder.getRecorder());

                QueueStats stats = InputTraceRecorder.getRecorder().buffer.stats();
                boolean hasDrops = stats.hasDrops();
                // The payload pairs the session with its trial count, taken when the close was queued.
                kotlin.Pair closing = (kotlin.Pair) this.payload;
                RunContext session = (RunContext) closing.getFirst();
                // Any drop marks the session incomplete before writeManifest receives it.
                if (hasDrops) {
                    session.incomplete = true;
                }

                InputTraceRecorder.getSessions();
                String captureMode = InputTraceRecorder.captureMode();

                kotlin.Pair[] pairs = new kotlin.Pair[2];
                pairs[0] = new kotlin.Pair("recorder", stats.toMap());
                Integer trialCount = (Integer) closing.getSecond();
                pairs[1] = new kotlin.Pair("trialCount", trialCount);
                // The manifest gets status closed, version string 0.1.0, the capture mode, and an
                // extra map with the stats under recorder and the count under trialCount.
                SessionStore.writeManifest(session, "closed", "0.1.0", captureMode, ReportBuilder.pairsToMap(pairs));
                InputTraceRecorder.postRefresh();
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.payload;

                try {
                    Context appContext = activity.getApplicationContext();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
                    // If the export throws, res stays null and UiUpdateTask kind 2 takes its
                    // MainActivity branch to show the failure text. The result is posted with
                    // runOnUiThread because this runs on the thread MainClickListener started.
                    res = BundleExporter.exportBundle(appContext);
                } catch (Throwable t) {
                }
                activity.runOnUiThread(new UiUpdateTask(res, activity, 2));
                return;
            }
            default: {
                TraceRecorder recorder = (TraceRecorder) this.payload;
                String currentSessionId = null;
                SessionManifest manifest = null;

                // The loop runs until running is cleared. The 150 ms poll timeout means the flag
                // is rechecked at least that often even on an empty queue, and an interrupt just
                // leaves report null for one pass.
                while (recorder.running) {
                    ReportEntry report = null;
                    try {
                        report = recorder.buffer.queue.poll(150L, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ex) {
                    }

                    if (report != null) {
                        // A record polled while currentSession returns null is neither written nor
                        // counted.
                        RunContext session = (RunContext) recorder.currentSession.invoke();

                        if (session != null) {
                            // The manifest is rebuilt whenever the session id changes, so a record
                            // never goes through the previous session's manifest.
                            if (manifest == null || !kotlin.jvm.internal.Intrinsics.areEqual(currentSessionId, session.id)) {
                                // Example: records from session A and then from session B build
                                // A's manifest once, then a new one at B's first record.
                                manifest = new SessionManifest(session.id, recorder.rangeResolver);
                                currentSessionId = session.id;
                            }

                            // Serialize in-thread for timing, then persist via appendRecord.
                            try {
                                long startTime = System.nanoTime();
                                LinkedHashMap mapData = report.toMap(manifest);
                                StringBuilder sb = new StringBuilder();

                                ReportBuilder.appendJsonValue(sb, mapData);
                                String jsonStr = sb.toString();
                                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(jsonStr, "toString(...)");

                                // Only serialization time is measured; maxSerializeNs keeps the
                                // largest value seen, for example 2 ms stays after a later 1 ms.
                                long serializeNs = System.nanoTime() - startTime;
                                if (serializeNs > recorder.maxSerializeNs) {
                                    recorder.maxSerializeNs = serializeNs;
                                }

                                // maxSerializeNs is updated before appendRecord, so a record whose
                                // append throws still counts toward the maximum.
                                recorder.appendRecord(session, report, jsonStr);
                                // recordsWritten counts records appended successfully, and
                                // writeErrors counts failures.
                                recorder.recordsWritten += 1;
                            } catch (Throwable ignored) {
                                recorder.writeErrors += 1;
                            }
                        }
                    }

                    // Release flush waiters once the queue has drained.
                    if (recorder.buffer.queue.size() == 0 && !recorder.flushWaiters.isEmpty()) {
                        try {
                            // Flushing happens while holding the writers lock. A failed flush adds
                            // one to writeErrors, but the waiters are still released.
                            synchronized (recorder.writers) {
                                Collection writerCollection = recorder.writers.values();
                                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(writerCollection, "<get-values>(...)");

                                for (JsonlChunkWriter writer : (Iterable<JsonlChunkWriter>) writerCollection) {
                                    BufferedWriter innerWriter = writer.writer;
                                    if (innerWriter != null) {
                                        innerWriter.flush();
                                    }
                                }
                            }
                        } catch (Throwable ignored) {
                            recorder.writeErrors += 1;
                        }

                        // The waiters are copied first and only that copy is removed, so a latch
                        // added during this pass stays for the next drain.
                        List waitersAsList = kotlin.collections.CollectionsKt.toList(recorder.flushWaiters);
                        recorder.flushWaiters.removeAll(kotlin.collections.CollectionsKt.toSet(waitersAsList));

                        for (Object waiter : waitersAsList) {
                            ((CountDownLatch) waiter).countDown();
                        }
                    }
                }
                return;
            }
        }
    }
}
