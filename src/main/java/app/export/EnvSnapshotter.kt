/*
 * Collects best-effort device environment data for a session and writes it as JSON lines under the
 * session's environment directory. The whole-environment snapshot is returned as an ordered map,
 * while input-device, display and window records are appended to files. One shared counter numbers
 * every snapshot id, and two dedup maps reuse an id when display or window content repeats.
 * Input-device ids can be reserved at once on the caller's thread, and the record is then written
 * later on a private handler thread. The listener callbacks drop the cached device id so that a
 * re-attached or changed device gets a fresh record.
 */
package app.export

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.hardware.input.InputManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.InputDevice
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.view.accessibility.AccessibilityManager
import app.report.InputConstants
import app.report.TrialReportKt.encodeFloat
import app.report.TrialReportKt.hexBits
import app.report.TrialReportKt.unavailableField
import dev.zalmetro.LabActivity
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import report.ReportBuilder.appendJsonValue

/**
 * Environment capture. Everything is best-effort: a device that exposes less
 * never breaks the session.
 */
class EnvSnapshotter(
    private val context: Context,
    @JvmField val sessionProvider: () -> RunContext?,
) : InputManager.InputDeviceListener {

    /**
     * Backed by its own started HandlerThread, so deferred device captures and the display and
     * window DispatchTask posts run one at a time, off the caller's thread.
     */
    val handler: Handler

    init {
        val thread = HandlerThread("zalmetro-env")
        thread.start()
        handler = Handler(thread.looper)
    }

    @JvmField
    val inputManager = context.getSystemService(Context.INPUT_SERVICE) as InputManager

    /** deviceId -> snapshotId of the most recent snapshot for that id. */
    @JvmField
    val deviceSnapshotIds = ConcurrentHashMap<Int, String>()
    /** deviceId -> set of (source << 32 | axis) keys of the motion ranges seen at capture time. */
    @JvmField
    val deviceMotionRangeSets = ConcurrentHashMap<Int, HashSet<Long>>()
    /**
     * One counter serves every snapshot kind, so numbers never repeat across kinds. For example,
     * display-1, then window-2, then input-device-5-3.
     */
    private val snapshotCounter = AtomicInteger()
    /**
     * Keys are the JSON serialization of the window fields, so two captures with identical content
     * map to the same id and write only one record.
     */
    val windowSnapshotIds = HashMap<String, String>()   // dedup key -> id
    /**
     * Same dedup scheme as the window map, keyed by the serialized display fields.
     */
    val displaySnapshotIds = HashMap<String, String>()
    @JvmField
    val envId = "env-1"

    /** Builds the schema-1.0 environment snapshot. */
    fun buildEnvironmentSnapshot(): LinkedHashMap<String, Any?> {
        // Scaled values come from this context's density, while the timeout values read below are
        // static and the same for every context.
        val vc = ViewConfiguration.get(context)
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // Any throw from the accessibility query, such as a SecurityException, turns into a single
        // entry whose reason is the exception's simple class name. The rest of the snapshot is
        // still built.
        val a11y = runCatching {
            am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK).map {
                linkedMapOf<String, Any?>(
                    "id" to it.id,
                    "packageName" to it.resolveInfo?.serviceInfo?.packageName,
                    "capabilities" to it.capabilities,
                    "flags" to it.flags,
                    "eventTypes" to it.eventTypes,
                )
            }
        }.getOrElse {
            listOf(linkedMapOf("status" to "error", "reason" to it.javaClass.simpleName))
        }
        // Insertion-ordered maps keep the serialized key order exactly as written here.
        return linkedMapOf(
            "schemaVersion" to "1.0",
            "capturedUtc" to Instant.now().toString(),
            "build" to linkedMapOf(
                "fingerprint" to Build.FINGERPRINT,
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL,
                "device" to Build.DEVICE,
                "brand" to Build.BRAND,
                "release" to Build.VERSION.RELEASE,
                "sdkInt" to Build.VERSION.SDK_INT,
                "securityPatch" to Build.VERSION.SECURITY_PATCH,
                "abis" to Build.SUPPORTED_ABIS.toList(),
            ),
            "app" to linkedMapOf(
                "version" to "0.1.0",
                "versionCodeNote" to "see manifest",
                "compileSdk" to "35",
                "ndk" to "27.2.12479018",
                "nativeModuleBuilt" to true,
                "sourceRevision" to unavailableField("no_vcs_in_project_dir", null, null, null, 14),
            ),
            "viewConfiguration" to linkedMapOf(
                "scaledTouchSlop" to vc.scaledTouchSlop,
                "scaledDoubleTapSlop" to vc.scaledDoubleTapSlop,
                "scaledPagingTouchSlop" to vc.scaledPagingTouchSlop,
                "scaledMinimumFlingVelocity" to vc.scaledMinimumFlingVelocity,
                "scaledMaximumFlingVelocity" to vc.scaledMaximumFlingVelocity,
                "longPressTimeoutMs" to ViewConfiguration.getLongPressTimeout(),
                "doubleTapTimeoutMs" to ViewConfiguration.getDoubleTapTimeout(),
                "tapTimeoutMs" to ViewConfiguration.getTapTimeout(),
                "scaledHoverSlop" to vc.scaledHoverSlop,
            ),
            "enabledAccessibilityServices" to linkedMapOf(
                "context" to "presence is context only, not event attribution",
                "services" to a11y,
            ),
            "clockCalibration" to linkedMapOf(
                "elapsedRealtimeNs" to SystemClock.elapsedRealtimeNanos().toString(),
                "uptimeMs" to SystemClock.uptimeMillis(),
                "wallUtc" to Instant.now().toString(),
                "note" to "uptime (input) and boottime clocks differ by time spent in deep sleep; never subtract across clocks",
            ),
        )
    }

    /** Appends an input_device record; a null [snapshotId] allocates and registers a fresh id. */
    fun recordInputDevice(deviceId: Int, reason: String, snapshotId: String?) {
        // Without an active session nothing is written, and no id is allocated or cached.
        val session = sessionProvider() ?: return
        // A supplied id was already reserved by deviceSnapshotId, so the map is left alone. A null
        // id draws a new number and overwrites any cached id, so later deviceSnapshotId calls
        // return this record's id.
        val id = snapshotId
            ?: "input-device-$deviceId-${snapshotCounter.incrementAndGet()}".also { deviceSnapshotIds[deviceId] = it }
        // A lookup that throws is treated the same as one that returns null.
        val device = runCatching { InputDevice.getDevice(deviceId) }.getOrNull()
        val record = linkedMapOf<String, Any?>(
            "schemaVersion" to "1.0",
            "kind" to "input_device",
            "snapshotId" to id,
            "deviceId" to deviceId,
            "reason" to reason,
            "timeBoottime" to linkedMapOf(
                "value" to SystemClock.elapsedRealtimeNanos().toString(),
                "unit" to "ns", "clock" to "boottime", "status" to "captured",
            ),
        )
        // A record is still written for a missing device, so an id handed out earlier still
        // resolves to a line in input_devices.jsonl.
        if (device == null) {
            // Transient or removed before we could read it.
            record["lookup"] = linkedMapOf(
                "status" to "unavailable",
                "reason" to "InputDevice.getDevice_returned_null_device_id_transient_or_removed",
            )
            appendJsonLine(File(session.environmentDir(), "input_devices.jsonl"), record)
            return
        }
        // Each motion range is packed into one Long, with the source in the high 32 bits and the
        // axis in the low 32. The mask stops a negative axis from sign-extending over the source
        // bits. For example, source 0x1002 with axis 0 gives 0x0000100200000000.
        val rangeKeys = HashSet<Long>()
        val ranges = device.motionRanges.map { r ->
            rangeKeys.add((r.source.toLong() shl 32) or (r.axis.toLong() and 0xFFFFFFFFL))
            // rangeRef combines the snapshot id, the axis and hexBits(source). With id
            // input-device-3-7 and axis 0 it begins input-device-3-7#range:0:, which lets other
            // records point at one range.
            linkedMapOf<String, Any?>(
                "axis" to r.axis,
                "axisName" to InputConstants.axisNames[r.axis],
                "source" to InputConstants.describeFlags(r.source, InputConstants.sourceNames),
                "min" to encodeFloat(r.min),
                "max" to encodeFloat(r.max),
                "flat" to encodeFloat(r.flat),
                "fuzz" to encodeFloat(r.fuzz),
                "resolution" to encodeFloat(r.resolution),
                "rangeRef" to "$id#range:${r.axis}:${hexBits(r.source)}",
            )
        }
        // The whole set is replaced on each capture, so it reflects only the latest snapshot of
        // the device.
        deviceMotionRangeSets[deviceId] = rangeKeys
        // Added after the base fields, so the identity and range data follow reason and
        // timeBoottime in key order.
        record.putAll(
            linkedMapOf(
                "lookup" to linkedMapOf("status" to "captured"),
                "name" to device.name,
                "descriptor" to device.descriptor,
                "vendorId" to device.vendorId,
                "productId" to device.productId,
                "sources" to InputConstants.describeFlags(device.sources, InputConstants.sourceNames),
                "isVirtual" to device.isVirtual,
                // InputDevice#isExternal() is a hidden API.
                "isExternal" to unavailableField("InputDevice_isExternal_is_hidden_api_not_used", null, null, null, 14),
                "keyboardType" to device.keyboardType,
                "deviceGeneration" to unavailableField("hidden_api_not_used", null, null, null, 14),
                "controllerNumber" to device.controllerNumber,
                "motionRanges" to ranges,
            )
        )
        appendJsonLine(File(session.environmentDir(), "input_devices.jsonl"), record)
    }

    /**
     * Returns an id for the device right away, even when no record has been written yet.
     */
    fun deviceSnapshotId(deviceId: Int): String {
        // Fast path: a cached id means a record exists or has already been queued.
        deviceSnapshotIds[deviceId]?.let { return it }
        // Reserve an id now and build the snapshot on the handler thread.
        val id = "input-device-$deviceId-${snapshotCounter.incrementAndGet()}"
        // Two callers can miss the cache together; putIfAbsent lets only one reservation win. The
        // loser returns the winner's id, and its own counter number is simply never used.
        deviceSnapshotIds.putIfAbsent(deviceId, id)?.let { return it }
        // Only the winning caller queues the capture, so each reserved id gets at most one
        // deferred record.
        handler.post(DeviceSnapshotTask(deviceId, id))
        return id
    }

    /**
     * Captures display and window snapshots, deduplicated by content, and returns
     * the window snapshot id. New records are written on the handler thread.
     */
    fun captureWindowSnapshot(activity: LabActivity, reason: String): String? {
        // Without a session nothing is captured and the caller gets null.
        val session = sessionProvider() ?: return null
        // Any failure while reading display or window state yields null rather than a partial id.
        return runCatching {
            // The display can be null, and its fields are then stored as null values, which still
            // take part in the dedup key.
            val display = activity.display
            val metrics = activity.resources.displayMetrics
            val config = activity.resources.configuration
            val dm = display?.mode
            val displayInfo = linkedMapOf<String, Any?>(
                "displayId" to display?.displayId,
                "name" to display?.name,
                "flags" to display?.flags,
                "state" to display?.state,
                "rotation" to display?.rotation,
                "refreshRate" to display?.refreshRate,
                "modeId" to dm?.modeId,
                "physicalWidth" to dm?.physicalWidth,
                "physicalHeight" to dm?.physicalHeight,
                "modeRefreshRate" to dm?.refreshRate,
                "densityDpi" to metrics.densityDpi,
                "density" to metrics.density,
                "widthPixels" to metrics.widthPixels,
                "heightPixels" to metrics.heightPixels,
            )
            // Serialized display content is the dedup key. A change in rotation, mode or density
            // gives a new key and so a new display record.
            val displayKey = buildString { appendJsonValue(this, displayInfo) }
            var displaySnapshotId = displaySnapshotIds[displayKey]
            if (displaySnapshotId == null) {
                displaySnapshotId = "display-${snapshotCounter.incrementAndGet()}"
                val record = linkedMapOf<String, Any?>(
                    "schemaVersion" to "1.0",
                    "kind" to "display",
                    "snapshotId" to displaySnapshotId,
                    "reason" to reason,
                    "timeBoottime" to linkedMapOf(
                        "value" to SystemClock.elapsedRealtimeNanos().toString(),
                        "unit" to "ns", "clock" to "boottime", "status" to "captured",
                    ),
                )
                record.putAll(displayInfo)
                // The record is written on the handler thread, and the id is cached right after
                // posting.
                handler.post(DispatchTask(this, session, record, 0))
                displaySnapshotIds[displayKey] = displaySnapshotId
            }
            val wm = activity.windowManager
            val current = wm.currentWindowMetrics
            val max = wm.maximumWindowMetrics
            // Stored below as a list in left, top, right, bottom order.
            val insets = current.windowInsets.getInsets(WindowInsets.Type.systemBars())
            // Because the display id is part of the window content, a new display snapshot also
            // forces a new window snapshot, even when bounds and configuration are unchanged.
            val windowInfo = linkedMapOf<String, Any?>(
                "displaySnapshotId" to displaySnapshotId,
                "currentBounds" to current.bounds.flattenToString(),
                "maximumBounds" to max.bounds.flattenToString(),
                "systemBarsInsets" to listOf(insets.left, insets.top, insets.right, insets.bottom),
                "imeVisible" to current.windowInsets.isVisible(WindowInsets.Type.ime()),
                "multiWindow" to activity.isInMultiWindowMode,
                "pictureInPicture" to activity.isInPictureInPictureMode,
                "configuration" to linkedMapOf(
                    "orientation" to config.orientation,
                    "smallestScreenWidthDp" to config.smallestScreenWidthDp,
                    "screenWidthDp" to config.screenWidthDp,
                    "screenHeightDp" to config.screenHeightDp,
                    "densityDpi" to config.densityDpi,
                    "uiMode" to config.uiMode,
                    "screenLayout" to config.screenLayout,
                    "fontScale" to config.fontScale,
                ),
                "foldNote" to "fold state is inferred only from configuration/bounds changes seen through public callbacks",
            )
            // Same content-keyed dedup as for the display.
            val windowKey = buildString { appendJsonValue(this, windowInfo) }
            var windowSnapshotId = windowSnapshotIds[windowKey]
            if (windowSnapshotId == null) {
                windowSnapshotId = "window-${snapshotCounter.incrementAndGet()}"
                val record = linkedMapOf<String, Any?>(
                    "schemaVersion" to "1.0",
                    "kind" to "window",
                    "snapshotId" to windowSnapshotId,
                    "reason" to reason,
                    "activity" to "LabActivity",
                    "timeBoottime" to linkedMapOf(
                        "value" to SystemClock.elapsedRealtimeNanos().toString(),
                        "unit" to "ns", "clock" to "boottime", "status" to "captured",
                    ),
                )
                record.putAll(windowInfo)
                handler.post(DispatchTask(this, session, record, 1))
                windowSnapshotIds[windowKey] = windowSnapshotId
            }
            // This is either the id cached for identical content or the one just created.
            windowSnapshotId
        }.getOrNull()
    }

    // -- InputDeviceListener --

    override fun onInputDeviceAdded(deviceId: Int) {
        // Clearing first matters when there is no session. recordInputDevice then returns early,
        // and the next deviceSnapshotId call reserves and queues a fresh capture instead of
        // returning the old id.
        deviceSnapshotIds.remove(deviceId) // force a fresh snapshot on (re)attach
        recordInputDevice(deviceId, "listener_added", null)
    }

    /**
     * A changed device is handled like a newly added one: the cached id is dropped and a new
     * record is taken.
     */
    override fun onInputDeviceChanged(deviceId: Int) {
        deviceSnapshotIds.remove(deviceId)
        recordInputDevice(deviceId, "listener_changed", null)
    }

    /**
     * Writes a removal marker instead of a full device record; nothing is written without a
     * session.
     */
    override fun onInputDeviceRemoved(deviceId: Int) {
        val session = sessionProvider() ?: return
        // lastSnapshotId is null when no snapshot was ever recorded or reserved for this device.
        // The cached entry is read here but left in place.
        appendJsonLine(
            File(session.environmentDir(), "input_devices.jsonl"),
            linkedMapOf(
                "schemaVersion" to "1.0",
                "kind" to "input_device_removed",
                "deviceId" to deviceId,
                "lastSnapshotId" to deviceSnapshotIds[deviceId],
                "timeBoottime" to linkedMapOf(
                    "value" to SystemClock.elapsedRealtimeNanos().toString(),
                    "unit" to "ns", "clock" to "boottime", "status" to "captured",
                ),
            ),
        )
    }

    /**
     * Writes one JSON object per line. Errors from creating the directory, serializing or
     * appending are swallowed, so a failed write drops only that record.
     */
    internal fun appendJsonLine(file: File, record: Map<String, Any?>) {
        runCatching {
            // Creates the environment directory if needed before the first append.
            file.parentFile?.mkdirs()
            val line = buildString { appendJsonValue(this, record) } + "\n"
            file.appendText(line)
        }
    }

    /** Builds and appends a deferred input-device record on the handler thread. */
    private inner class DeviceSnapshotTask(
        private val deviceId: Int,
        private val snapshotId: String,
    ) : Runnable {
        /**
         * Runs on the handler thread, after deviceSnapshotId has already handed the id to its
         * caller.
         */
        override fun run() {
            // Without an active session recordInputDevice does nothing.
            sessionProvider()?.let {
                // Writes under the reserved id with reason deferred_capture. If the session has
                // ended, nothing is written and the reserved id stays cached with no record behind
                // it.
                recordInputDevice(deviceId, "deferred_capture", snapshotId)
            }
        }
    }

    /**
     * Builds the capture-settings block from its three arguments and the SDK level; it reads no
     * instance state. javaEventTimeNanos is reported as available only on SDK 34
     * (UPSIDE_DOWN_CAKE) or later.
     */
    companion object {
        /** Capture settings block of the environment snapshot. */
        @JvmStatic
        fun buildCaptureSettings(
            verifyInputEventEnabled: Boolean,
            captureMode: String,
            testTextMode: Boolean,
        ): LinkedHashMap<String, Any?> = linkedMapOf(
            "schemaVersion" to "1.0",
            "captureMode" to captureMode,
            "verifyInputEventEnabled" to verifyInputEventEnabled,
            "testTextMode" to testTextMode,
            "javaEventTimeNanos" to
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) "available"
                else "unavailable_public_java_api_below_34",
            "nativeModule" to "built",
            "nativeActivityWindow" to "built",
            // The limits of the app sandbox.
            "layersNotVisibleToAnOrdinaryApp" to listOf(
                "touchscreen_controller_firmware",
                "sensor_matrices",
                "kernel_input_packets",
                "inputdispatcher_policy_flags",
                "other_process_event_streams",
                "ime_window_touches",
            ),
            "historicalRawCoordinates" to "no_public_java_accessor; native accessors used where the module is built",
            "eventId" to "hidden_api_not_used",
            "inputDeviceIsExternal" to "hidden_api_not_used",
            "shellDiagnostics" to linkedMapOf("status" to "not_applicable", "reason" to "not_collected_by_this_app"),
        )
    }
}
