/*
 * Wraps one native method that copies a MotionEvent into a flat long array, and turns that array
 * into a MotionRecord tied to an existing Java record of the same event. The static initializer
 * tries to load the native library when the class is first initialized. It records either that the
 * library is available or a load error naming the exception class. copy returns null when the
 * library is unavailable, when the native call throws, or when it returns null. parse reads the
 * array by fixed positions and running offsets, reusing the trial id, display id and sequence of
 * the linked record.
 */
package dev.zalmetro;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import app.report.HistorySample;
import app.report.MotionRecord;
import app.report.PointerSample;
import app.report.StepResult;

import kotlin.collections.CollectionsKt;

import report.ReportBuilder;

// JNI copy of a MotionEvent: the native library returns a flat long[] that is parsed here into a
// record linked to the Java record of the same event. Load or call failures leave it unavailable.
public final class NativeCapture {
    /**
     * Single shared instance created in the static block. Other classes, such as the main panel,
     * reach the status methods through it.
     */
    public static final NativeCapture INSTANCE;

    /**
     * Set to true only after loadLibrary succeeds. copy checks it before any native call.
     */
    private static volatile boolean available = false;

    private static volatile String loadError = null;

    private NativeCapture() {
    }

    /**
     * Implemented in the native library. Calling it before a successful load throws, which is why
     * copy checks available first.
     */
    public static final native long[] nativeCopy(MotionEvent ev, boolean deep);

    /**
     * Plain narrowing cast that keeps the low 32 bits of the slot; no range check is made.
     */
    private static int intAt(long[] raw, int index) {
        return (int) raw[index];
    }

    public final MotionRecord copy(MotionEvent ev, boolean deep, MotionRecord java,
            long sequence, long observationTimeNanos, long callbackEntryNanos, String thread,
            String environmentSnapshotId, String windowSnapshotId, String deviceSnapshotId) {
        // Returns null when the library did not load, so callers must be ready for an event with
        // no native record.
        if (!available) {
            return null;
        }

        long[] raw = null;
        try {
            raw = nativeCopy(ev, deep);
        } catch (Throwable e) {
            // A failed native call leaves the event with its Java record only.
            raw = null;
        }

        if (raw != null) {
            return parse(raw, java, sequence, observationTimeNanos, callbackEntryNanos, thread,
                    environmentSnapshotId, windowSnapshotId, deviceSnapshotId);
        }
        return null;
    }

    public final boolean getAvailable() {
        return available;
    }

    public final String getLoadError() {
        return loadError;
    }

    /**
     * Layout of raw: [0] status, [1] event-released flag (1 means true), [2]-[16] event fields,
     * [11] pointer count, [12] history size, [17] axis count, then axis ids, then pointers, then
     * history. The array must be as long as these counts imply, or indexing throws. java must be
     * non-null.
     */
    public final MotionRecord parse(long[] raw, MotionRecord java, long sequence,
            long observationTimeNanos, long callbackEntryNanos, String thread, String environmentSnapshotId,
            String windowSnapshotId, String deviceSnapshotId) {
        // Any nonzero status becomes a code string; status 3, for example, gives
        // conversion_failed_code_3. Zero gives ok.
        String code = raw[0] == 0L ? "ok" : ("conversion_failed_code_" + raw[0]);
        boolean eventReleased = raw[1] == 1L;

        // On a nonzero status only the header slots are used. The record gets zeros and nulls,
        // empty pointer and history lists, and one error step carrying the code.
        if (raw[0] != 0L) {
            return new MotionRecord("target-jni", "jni_copy", java.trialId,
                    sequence, null, observationTimeNanos, callbackEntryNanos, thread, 0, 0, 0, 0, 0, 0,
                    null, null, 0, 0, 0, 0, 0, null, null, null, null, null, java.displayId,
                    environmentSnapshotId, windowSnapshotId, deviceSnapshotId, CollectionsKt.emptyList(), CollectionsKt.emptyList(),
                    CollectionsKt.listOf(new StepResult("nativeCopy", "error", code)),
                    java.sequence, code, eventReleased);
        }

        int pointerCount = intAt(raw, 11);
        int historySize = intAt(raw, 12);
        int axisCount = intAt(raw, 17);

        // Axis ids sit right after slot 17, so with 2 axes they fill slots 18 and 19 and the first
        // pointer block starts at 20.
        int[] axes = new int[axisCount];
        for (int i = 0; i < axisCount; i++) {
            axes[i] = intAt(raw, 18 + i);
        }
        int offset = 18 + axisCount;

        ArrayList pointers = new ArrayList(pointerCount);

        // Each pointer block is 13 fixed slots followed by one value per axis. With 2 axes a block
        // spans 15 slots, so the second pointer starts at 35 when the first starts at 20.
        for (int i = 0; i < pointerCount; i++) {
            int[] pAxes = new int[axisCount];
            for (int j = 0; j < axisCount; j++) {
                pAxes[j] = intAt(raw, offset + 13 + j);
            }
            pointers.add(new PointerSample(i, intAt(raw, offset), intAt(raw, offset + 1),
                    intAt(raw, offset + 2), intAt(raw, offset + 3),
                    Integer.valueOf(intAt(raw, offset + 4)), Integer.valueOf(intAt(raw, offset + 5)),
                    null, intAt(raw, offset + 6), intAt(raw, offset + 7), intAt(raw, offset + 8),
                    intAt(raw, offset + 9), intAt(raw, offset + 10), intAt(raw, offset + 11),
                    intAt(raw, offset + 12), axes, pAxes));
            offset += 13 + axisCount;
        }

        // Pointer ids and tool types are collected once so that every history sample can reuse
        // them, because history blocks carry neither field.
        List<Number> pointerIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(pointers, 10));

        for (Object item : pointers) {
            PointerSample it = (PointerSample) item;
            pointerIds.add(Integer.valueOf(it.id));
        }

        List<Number> toolTypes = new ArrayList(CollectionsKt.collectionSizeOrDefault(pointers, 10));

        for (Object item : pointers) {
            PointerSample it = (PointerSample) item;
            toolTypes.add(Integer.valueOf(it.toolType));
        }

        ArrayList historyList = new ArrayList(historySize);
        // Each history entry is one time slot followed by, for each pointer, 11 fixed slots plus
        // one per axis. With 2 pointers and 2 axes, one entry spans 1 + 2 * 13 = 27 slots.
        for (int h = 0; h < historySize; h++) {
            long hTime = raw[offset];
            offset++;

            ArrayList histPointers = new ArrayList(pointerCount);
            for (int i = 0; i < pointerCount; i++) {
                int[] hAxes = new int[axisCount];
                for (int j = 0; j < axisCount; j++) {
                    hAxes[j] = intAt(raw, offset + 11 + j);
                }
                histPointers.add(new PointerSample(i,
                        pointerIds.get(i).intValue(),
                        toolTypes.get(i).intValue(),
                        intAt(raw, offset), intAt(raw, offset + 1), Integer.valueOf(intAt(raw, offset + 2)),
                        Integer.valueOf(intAt(raw, offset + 3)), null, intAt(raw, offset + 4),
                        intAt(raw, offset + 5), intAt(raw, offset + 6), intAt(raw, offset + 7),
                        intAt(raw, offset + 8), intAt(raw, offset + 9), intAt(raw, offset + 10),
                        axes, hAxes));
                offset += 11 + axisCount;
            }
            historyList.add(new HistorySample(h, null, null, Long.valueOf(hTime), histPointers));
        }

        List unavailable = CollectionsKt.listOf(new StepResult("javaTimes",
                "not_applicable", "java_ms_values_live_in_linked_java_record"));

        // A value of -1 in slot 9 or 10 is stored as null in the record; any other value is kept
        // as is.
        int actionButton = intAt(raw, 9);
        int edgeFlags = intAt(raw, 10);

        return new MotionRecord("target-jni", "jni_copy", java.trialId, sequence, null,
                observationTimeNanos, callbackEntryNanos, thread, intAt(raw, 2), intAt(raw, 3), intAt(raw, 5),
                intAt(raw, 6), intAt(raw, 7), intAt(raw, 8),
                edgeFlags == -1 ? null : Integer.valueOf(edgeFlags),
                actionButton == -1 ? null : Integer.valueOf(actionButton), intAt(raw, 4),
                pointerCount, historySize, intAt(raw, 13), intAt(raw, 14), null, null, null,
                raw[15], raw[16], java.displayId, environmentSnapshotId, windowSnapshotId, deviceSnapshotId, pointers,
                historyList, unavailable, java.sequence, code, eventReleased);
    }

    public final void setLoadError(String error) {
        loadError = error;
    }

    public final String statusText() {
        // Reports either the loaded state or the stored load error after a fixed prefix.
        return available ? "built and loaded" : ("not available: " + loadError);
    }

    static {
        INSTANCE = new NativeCapture();
        available = false;
        loadError = null;
        // Loading is tried once, when the class is initialized. Any Throwable, not only a link
        // error, leaves the flag false and stores the simple class name of the exception.
        try {
            System.loadLibrary("keeltestnative");
            available = true;
        } catch (Throwable e) {
            String simpleName = e.getClass().getSimpleName();
            loadError = "load_failed:" + simpleName;
        }
    }
}
