/*
 * Holds one captured motion event from a Java or native stage and turns it into a nested report
 * map. The constructor stores the fields. callbackExitNanos and dispatchHandled stay null until a
 * caller sets them, and toMap reports whatever they hold when it runs. toMap decodes the flag
 * words and the action through InputConstants, formats times with msTimeMap and nanosTimeMap, and
 * converts each current and historical pointer with pointerToMap. It then wraps the payload in an
 * envelope that carries session and record identity.
 */
package app.report;

import android.view.MotionEvent;

import app.export.SessionManifest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.jvm.functions.Function3;
import report.ReportBuilder;

/**
 * A motion event record from a Java or native capture stage.
 */
public final class MotionRecord implements ReportEntry {
    public final String producerId;
    public final String captureStage;
    public final String trialId;
    public final long sequence;
    public final String viewId;
    public final long observationTimeNanos;
    public final long callbackEntryNanos;
    public final String threadName;
    /**
     * Not final and not a constructor argument, so it starts null and is set after construction.
     * If it is still null when toMap runs, the callback exit is reported as unavailable with
     * reason callback_did_not_return_before_enqueue.
     */
    public Long callbackExitNanos;
    /**
     * Also set after construction. When it is null, toMap emits an unavailable object with status
     * not_applicable instead of a captured value.
     */
    public Boolean dispatchHandled;
    public final String environmentSnapshotId;
    public final String windowSnapshotId;
    public final String deviceSnapshotId;
    public final int deviceId;
    public final int source;
    public final int flags;
    public final int metaState;
    public final int buttonState;
    public final int edgeFlags;
    public final int action;
    /**
     * Null means no action button was read. toMap then emits an unavailable object instead of
     * decoded button flags.
     */
    public final Integer actionButton;
    public final Long eventTimeMs;
    public final Long downTimeMs;
    public final Long eventTimeNanosJava;
    public final Long eventTimeNanosNative;
    public final Long downTimeNanosNative;
    public final Integer classification;
    public final int xPrecision;
    public final int yPrecision;
    public final int pointerCount;
    public final int historySize;
    public final Integer displayId;
    /**
     * toMap iterates this list and the history list directly, so both must be non-null by the time
     * it runs.
     */
    public final List<PointerSample> pointers;
    public final List<HistorySample> history;
    public final List<StepResult> availability;
    /** For the jni_copy stage, the Java producer sequence of the same event. */
    public final Long linkedJavaSequence;
    public final String nativeStatus;
    public final Boolean nativeEventReleased;

    /**
     * The parameter order differs from the field order, for example classification comes before
     * action and eventTimeNanosJava before downTimeMs, so positional callers must follow this
     * signature. callbackExitNanos and dispatchHandled are not parameters and start null.
     */
    public MotionRecord(String producerId, String captureStage, String trialId, long sequence, String viewId, long observationTimeNanos,
            long callbackEntryNanos, String threadName, int deviceId, int source, int flags, int metaState, int buttonState,
            int edgeFlags, Integer actionButton, Integer classification, int action, int pointerCount, int historySize, int xPrecision,
            int yPrecision, Long eventTimeMs, Long eventTimeNanosJava, Long downTimeMs, Long eventTimeNanosNative,
            Long downTimeNanosNative, Integer displayId, String environmentSnapshotId, String windowSnapshotId,
            String deviceSnapshotId, List<PointerSample> pointers, List<HistorySample> history, List<StepResult> availability,
            Long linkedJavaSequence, String nativeStatus, Boolean nativeEventReleased) {
        Intrinsics.checkNotNullParameter(threadName, "threadName");
        this.producerId = producerId;
        this.captureStage = captureStage;
        this.trialId = trialId;
        this.sequence = sequence;
        this.viewId = viewId;
        this.observationTimeNanos = observationTimeNanos;
        this.callbackEntryNanos = callbackEntryNanos;
        this.threadName = threadName;
        this.deviceId = deviceId;
        this.source = source;
        this.flags = flags;
        this.metaState = metaState;
        this.buttonState = buttonState;
        this.edgeFlags = edgeFlags;
        this.actionButton = actionButton;
        this.classification = classification;
        this.action = action;
        this.pointerCount = pointerCount;
        this.historySize = historySize;
        this.xPrecision = xPrecision;
        this.yPrecision = yPrecision;
        this.eventTimeMs = eventTimeMs;
        this.eventTimeNanosJava = eventTimeNanosJava;
        this.downTimeMs = downTimeMs;
        this.eventTimeNanosNative = eventTimeNanosNative;
        this.downTimeNanosNative = downTimeNanosNative;
        this.displayId = displayId;
        this.environmentSnapshotId = environmentSnapshotId;
        this.windowSnapshotId = windowSnapshotId;
        this.deviceSnapshotId = deviceSnapshotId;
        this.pointers = pointers;
        this.history = history;
        this.availability = availability;
        this.linkedJavaSequence = linkedJavaSequence;
        this.nativeStatus = nativeStatus;
        this.nativeEventReleased = nativeEventReleased;
    }

    /**
     * The ReportEntry accessors return stored identity. getKind's constant is the same kind string
     * that toMap writes into the envelope.
     */
    @Override
    public String getProducerId() {
        return producerId;
    }

    @Override
    public long getSequence() {
        return sequence;
    }

    @Override
    public String getTrialId() {
        return trialId;
    }

    @Override
    public String getKind() {
        return "motion";
    }

    public List<PointerSample> getPointers() {
        return pointers;
    }

    public List<HistorySample> getHistory() {
        return history;
    }

    public Long getEventTimeMs() {
        return eventTimeMs;
    }

    /**
     * Masks off the pointer-index bits held in the upper byte of action. For example, a second
     * finger going down at index 1 gives action 0x0105, which masks to 5, ACTION_POINTER_DOWN.
     */
    public int actionMasked() {
        return action & MotionEvent.ACTION_MASK;
    }

    /**
     * Builds the payload first, then adds the stage-specific, pointer, history and availability
     * sections, and finally wraps it in the envelope. The same session supplies the schema
     * version, the session id and the per-axis range resolver used while converting pointers.
     */
    @Override
    public LinkedHashMap<String, Object> toMap(SessionManifest session) {
        // Only jni_copy and native_queue count as native stages. Every other stage is treated as a
        // Java stage when choosing reasons for missing native times.
        boolean isNative = captureStage.equals("jni_copy") || captureStage.equals("native_queue");
        // Null for native stages, where missing native times use native_getter_not_read instead.
        // For a Java stage, a missing native time is explained by pointing to the linked jni_copy
        // record.
        String nativeUnavailableReason =
                isNative ? null : "java_stage_record_native_values_in_linked_jni_copy_record";

        // The last argument of unavailableField is the mask of parameters left at their defaults.
        LinkedHashMap<String, Object> actionButtonMap;
        // describeFlags decodes the button bits. The map it returns then gets an applicability
        // note added before it is placed in the payload.
        if (actionButton != null) {
            actionButtonMap = InputConstants.describeFlags(actionButton, InputConstants.buttonStateNames);
            actionButtonMap.put("applicability", "meaningful_only_for_BUTTON_PRESS_RELEASE");
        } else {
            actionButtonMap = TrialReportKt.unavailableField("not_applicable_for_this_action_or_stage", "not_applicable", null, null, 12);
        }

        String classificationName = null;
        if (classification != null) {
            // A value absent from classificationNames still gets a name: a classification of 9
            // with no entry becomes UNKNOWN_9, so the name is non-null whenever classification is.
            classificationName = (String) ((Map) InputConstants.classificationNames).get(classification);
            if (classificationName == null) {
                classificationName = "UNKNOWN_" + classification;
            }
        }

        // Each optional field becomes either a captured object or an unavailable object that
        // carries a reason. indexMeaningful is true only for ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP, the actions whose index bits name a specific pointer.
        LinkedHashMap<String, Object> map = ReportBuilder.pairsToMap(
                new Pair<>("deviceId", deviceId),
                new Pair<>("source", InputConstants.describeFlags(source, InputConstants.sourceNames)),
                new Pair<>("flags", InputConstants.describeFlags(flags, InputConstants.windowFlagNames)),
                new Pair<>("metaState", InputConstants.describeFlags(metaState, InputConstants.metaStateNames)),
                new Pair<>("buttonState", InputConstants.describeFlags(buttonState, InputConstants.buttonStateNames)),
                new Pair<>("actionButton", actionButtonMap),
                new Pair<>("edgeFlags", InputConstants.describeFlags(edgeFlags, InputConstants.edgeFlagNames)),
                new Pair<>("classification", classification != null
                        ? ReportBuilder.pairsToMap(
                                new Pair<>("value", classification),
                                new Pair<>("name", classificationName),
                                new Pair<>("status", "captured"))
                        : TrialReportKt.unavailableField("api_unavailable_or_not_read_in_this_stage", null, null, null, 14)),
                new Pair<>("eventId", TrialReportKt.unavailableField("InputEvent_getId_is_hidden_api_not_used", null, null, null, 14)),
                new Pair<>("action", ReportBuilder.pairsToMap(
                        new Pair<>("full", action),
                        new Pair<>("masked", actionMasked()),
                        new Pair<>("index", InputConstants.getActionIndex(action)),
                        new Pair<>("name", InputConstants.actionName(action)),
                        new Pair<>("indexMeaningful", actionMasked() == MotionEvent.ACTION_POINTER_DOWN
                                || actionMasked() == MotionEvent.ACTION_POINTER_UP))),
                new Pair<>("pointerCount", pointerCount),
                new Pair<>("historySize", historySize),
                new Pair<>("xPrecision", TrialReportKt.encodeFloatBits(xPrecision)),
                new Pair<>("yPrecision", TrialReportKt.encodeFloatBits(yPrecision)),
                new Pair<>("eventTimeMs", msTimeMap(eventTimeMs)),
                new Pair<>("eventTimeNanosJava", eventTimeNanosJava != null
                        ? TrialReportKt.timedValue(eventTimeNanosJava, "ns", "uptime")
                        : TrialReportKt.unavailableField("public_java_api_below_34_or_not_read", null, "ns", "uptime", 2)),
                new Pair<>("downTimeMs", msTimeMap(downTimeMs)),
                new Pair<>("downTimeNanosJava", TrialReportKt.unavailableField("no_public_java_nanosecond_down_time", null, "ns", "uptime", 2)),
                new Pair<>("eventTimeNanosNative",
                        nanosTimeMap(eventTimeNanosNative, isNative ? "native_getter_not_read" : nativeUnavailableReason)),
                new Pair<>("downTimeNanosNative",
                        nanosTimeMap(downTimeNanosNative, isNative ? "native_getter_not_read" : nativeUnavailableReason)),
                new Pair<>("callback", ReportBuilder.pairsToMap(
                        new Pair<>("entry", TrialReportKt.timedValue(callbackEntryNanos, "ns", "boottime")),
                        new Pair<>("exit", callbackExitNanos != null
                                ? TrialReportKt.timedValue(callbackExitNanos, "ns", "boottime")
                                : TrialReportKt.unavailableField("callback_did_not_return_before_enqueue", null, null, null, 14)),
                        new Pair<>("thread", threadName))),
                new Pair<>("displayId", displayId.intValue()),
                new Pair<>("windowSnapshotId", windowSnapshotId),
                new Pair<>("deviceSnapshotId", deviceSnapshotId),
                new Pair<>("viewId", viewId),
                new Pair<>("captureStage", captureStage),
                new Pair<>("dispatchHandled", dispatchHandled != null
                        ? ReportBuilder.pairsToMap(
                                new Pair<>("value", dispatchHandled),
                                new Pair<>("status", "captured"))
                        : TrialReportKt.unavailableField("not_applicable_or_not_returned", "not_applicable", null, null, 12))
        );

        // A jni_copy record is a copy of an already delivered Java event and links back to it.
        if (captureStage.equals("jni_copy")) {
            // These four keys appear only for jni_copy. native_queue and Java-stage records omit
            // them.
            map.put("linkedJavaSequence", linkedJavaSequence);
            map.put("nativeStatus", nativeStatus);
            map.put("nativeEventReleased", nativeEventReleased);
            map.put("independenceNote", "native copy of an already delivered Java event; not an independent observation and not counted twice");
        }

        // `captured` reports what was measured; values the stage could not measure are emitted as
        // explicit unavailable objects rather than silently disappearing.
        List<LinkedHashMap<String, Object>> pointerMaps = new ArrayList<>();
        // Each pointer goes through pointerToMap, which calls the session's range resolver once
        // per queried axis.
        for (PointerSample pointer : pointers) {
            pointerMaps.add(pointerToMap(pointer, session));
        }
        map.put("pointers", pointerMaps);

        List<LinkedHashMap<String, Object>> historyMaps = new ArrayList<>();
        // Each historical sample becomes its own row, with its pointers converted the same way as
        // current ones. A missing Java nanosecond time always gets the below-34 reason, while the
        // native time follows the same stage rule as the event itself.
        for (HistorySample sample : history) {
            List<LinkedHashMap<String, Object>> samplePointers = new ArrayList<>();
            for (PointerSample pointer : sample.pointers) {
                samplePointers.add(pointerToMap(pointer, session));
            }
            // The enclosing id is built with the same toRecordId call as the envelope's recordId,
            // so a history row can be joined back to its event.
            historyMaps.add(ReportBuilder.pairsToMap(
                    new Pair<>("recordType", "historical_sample"),
                    new Pair<>("enclosingEventRecordId", ReportBuilder.toRecordId(this)),
                    new Pair<>("historyIndex", sample.index),
                    new Pair<>("eventTimeMs", msTimeMap(sample.eventTimeMs)),
                    new Pair<>("eventTimeNanosJava", nanosTimeMap(sample.eventTimeNanosJava, "public_java_api_below_34_or_not_read")),
                    new Pair<>("eventTimeNanosNative", nanosTimeMap(sample.eventTimeNanosNative, isNative ? "native_getter_not_read" : nativeUnavailableReason)),
                    new Pair<>("rawCoordinatesNote", "raw history only where a supported accessor exists; local coordinates are never presented as raw"),
                    new Pair<>("pointers", samplePointers)
            ));
        }
        map.put("history", historyMaps);

        // Adds one row per availability step, copying field, status and reason as stored.
        List<LinkedHashMap<String, Object>> availabilityRows = new ArrayList<>();
        for (StepResult step : availability) {
            availabilityRows.add(ReportBuilder.pairsToMap(
                    new Pair<>("field", step.field),
                    new Pair<>("status", step.status),
                    new Pair<>("reason", step.reason)));
        }
        map.put("availability", availabilityRows);

        // The envelope repeats captureStage alongside the payload. observationTime is written as a
        // string on the boottime clock, so 987654321 becomes "987654321".
        return ReportBuilder.pairsToMap(
                new Pair<>("schemaVersion", (String) session.schemaVersion),
                new Pair<>("sessionId", session.sessionId),
                new Pair<>("trialId", trialId),
                new Pair<>("producerId", producerId),
                new Pair<>("sequence", sequence),
                new Pair<>("recordId", ReportBuilder.toRecordId(this)),
                new Pair<>("kind", "motion"),
                new Pair<>("captureStage", captureStage),
                new Pair<>("observationTime", ReportBuilder.pairsToMap(
                        new Pair<>("value", String.valueOf(observationTimeNanos)),
                        new Pair<>("unit", "ns"),
                        new Pair<>("clock", "boottime"),
                        new Pair<>("status", "captured"))),
                new Pair<>("environmentSnapshotId", environmentSnapshotId),
                new Pair<>("payload", map)
        );
    }

    /**
     * Formats a millisecond uptime stamp. For example, 1500 becomes a captured object with value
     * "1500", while null becomes an unavailable object with the fixed reason
     * not_read_in_this_stage, unit ms and clock uptime.
     */
    public static LinkedHashMap<String, Object> msTimeMap(Long ms) {
        return ms != null
                ? ReportBuilder.pairsToMap(
                        new Pair<>("value", String.valueOf(ms)),
                        new Pair<>("unit", "ms"),
                        new Pair<>("clock", "uptime"),
                        new Pair<>("status", "captured"))
                : TrialReportKt.unavailableField("not_read_in_this_stage", null, "ms", "uptime", 2);
    }

    /**
     * Same shape as msTimeMap but for nanoseconds, except that the caller supplies the reason used
     * when ns is null. The clock is labelled uptime, unlike the callback times, which toMap labels
     * boottime.
     */
    public static LinkedHashMap<String, Object> nanosTimeMap(Long ns, String unavailableReason) {
        return ns != null
                ? ReportBuilder.pairsToMap(
                        new Pair<>("value", String.valueOf(ns)),
                        new Pair<>("unit", "ns"),
                        new Pair<>("clock", "uptime"),
                        new Pair<>("status", "captured"))
                : TrialReportKt.unavailableField(unavailableReason, null, "ns", "uptime", 2);
    }

    /**
     * axes and axisValues are parallel arrays, and axisValues needs at least axes.length
     * entries. An axis missing from axisNames gets a null name.
     */
    public LinkedHashMap<String, Object> pointerToMap(PointerSample pointer, SessionManifest session) {
        // Presized to the number of queried axes, with one row added per axis.
        List<LinkedHashMap<String, Object>> axisMaps = new ArrayList<>(pointer.axes.length);
        for (int i = 0; i < pointer.axes.length; i++) {
            int axis = pointer.axes[i];
            // The encoded value, hex bits and non-finite kind are each copied out of this map into
            // the axis row.
            LinkedHashMap<String, Object> bits = TrialReportKt.encodeFloatBits(pointer.axisValues[i]);
            axisMaps.add(ReportBuilder.pairsToMap(
                    new Pair<>("axis", axis),
                    new Pair<>("name", InputConstants.axisNames.get(axis)),
                    new Pair<>("value", bits.get("value")),
                    new Pair<>("float32BitsHex", bits.get("float32BitsHex")),
                    new Pair<>("nonFiniteKind", bits.get("nonFiniteKind")),
                    new Pair<>("status", "captured"),
                    new Pair<>("advertisedRangeRef", ((Function3) session.rangeResolver).invoke(deviceId, source, axis))
            ));
        }
        // coordinateSpace depends only on the stage: native_queue is labelled
        // native_window_surface, while jni_copy and Java stages are labelled view-local. rawX and
        // rawY fall back to the pointer's own reason, or to raw_accessor_unavailable when it has
        // none. axesQueriedRange uses the first and last array entries as they stand, so axes [0,
        // 1, 8] give 0..8 and an empty array gives none.
        return ReportBuilder.pairsToMap(
                new Pair<>("index", pointer.index),
                new Pair<>("id", pointer.id),
                new Pair<>("toolType", ReportBuilder.pairsToMap(
                        new Pair<>("value", pointer.toolType),
                        new Pair<>("name", InputConstants.toolTypeName(pointer.toolType)))),
                new Pair<>("x", TrialReportKt.encodeFloatBits(pointer.x)),
                new Pair<>("y", TrialReportKt.encodeFloatBits(pointer.y)),
                new Pair<>("coordinateSpace", captureStage.equals("native_queue") ? "native_window_surface" : "view_local_as_returned_by_getX_getY"),
                new Pair<>("rawX", pointer.rawX != null
                        ? TrialReportKt.encodeFloatBits(pointer.rawX)
                        : TrialReportKt.unavailableField(pointer.rawUnavailableReason != null ? pointer.rawUnavailableReason : "raw_accessor_unavailable", null, null, null, 14)),
                new Pair<>("rawY", pointer.rawY != null
                        ? TrialReportKt.encodeFloatBits(pointer.rawY)
                        : TrialReportKt.unavailableField(pointer.rawUnavailableReason != null ? pointer.rawUnavailableReason : "raw_accessor_unavailable", null, null, null, 14)),
                new Pair<>("pressure", TrialReportKt.encodeFloatBits(pointer.pressure)),
                new Pair<>("size", TrialReportKt.encodeFloatBits(pointer.size)),
                new Pair<>("touchMajor", TrialReportKt.encodeFloatBits(pointer.touchMajor)),
                new Pair<>("touchMinor", TrialReportKt.encodeFloatBits(pointer.touchMinor)),
                new Pair<>("toolMajor", TrialReportKt.encodeFloatBits(pointer.toolMajor)),
                new Pair<>("toolMinor", TrialReportKt.encodeFloatBits(pointer.toolMinor)),
                new Pair<>("orientation", TrialReportKt.encodeFloatBits(pointer.orientation)),
                new Pair<>("axesQueriedRange", pointer.axes.length == 0
                        ? "none"
                        : pointer.axes[0] + ".." + pointer.axes[pointer.axes.length - 1] + " (queried range; zero does not distinguish measured zero from unsupported)"),
                new Pair<>("axes", axisMaps),
                new Pair<>("note", "pointer index is not identity; pointer id tracks the contact")
        );
    }
}
