/*
 * Records touch and motion input into per-trial collectors and a shared write queue, then judges
 * each finished trial with a fixed set of integrity checks. initialize must run first, because it
 * assigns the preferences, the session store, the environment snapshotter and the
 * sequence-numbering recorder, and it relabels sessions left open by an earlier process. armTrial
 * opens a trial on a display and starts a session if none is open. captureEvent and recordEvent
 * copy each MotionEvent and file it under that display's active trial. finishTrial and
 * finishTarget stamp the trial and queue its report on the single IO thread. Every record, whether
 * or not a trial keeps it, passes through enqueueRecord, which counts each outcome. The display
 * states, the trials map and the listener list are shared mutable state that beginSession resets.
 */
package app.export

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.hardware.input.InputManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.VerifiedKeyEvent
import android.view.VerifiedMotionEvent
import android.view.ViewConfiguration
import dev.zalmetro.NativeCapture
import app.report.ActionState
import app.report.CheckResult
import app.report.FieldMismatch
import app.report.FixtureCatalog
import app.report.HistorySample
import app.report.InputConstants
import app.report.KeyEventComparator
import app.report.MotionRecord
import app.report.PointerSample
import app.report.RecordedEvent
import app.report.ReportEntry
import app.report.SessionEvent
import app.report.StepResult
import app.report.TrialReport
import app.report.TrialDeclaration
import app.report.TrialResult
import app.report.TrialReportKt.encodeFloat
import report.ReportBuilder.appendJsonValue
import report.ReportBuilder.compareRecords
import report.ReportBuilder.eventDump
import report.ReportBuilder.recordId
import report.ReportBuilder.summarizeTelemetry
import report.ReportBuilder.toRecordId
import java.io.File
import java.io.FileFilter
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Process-wide singleton whose members are exposed to Java as statics through JvmStatic and
 * JvmField. Its lateinit properties throw until initialize has assigned them.
 */
object InputTraceRecorder {
    /**
     * Assigned in initialize from the host's application context. Reading it earlier throws.
     */
    lateinit var appContext: Context

    /**
     * Holds the deep, testText and verify switches that the capture-mode helpers read at call
     * time. Only initialize assigns it.
     */
    @JvmStatic
    lateinit var prefs: SharedPreferences
        private set

    /**
     * Owns the sessions directory and the current RunContext. A null current means no session is
     * open, which makes closeOpenSessions and finishTrial return early and makes armTrial start a
     * session.
     */
    @JvmStatic
    lateinit var sessions: SessionStore
        private set

    /**
     * Supplies envId and per-device snapshot ids, and owns the handler on which device callbacks
     * and snapshot recapture run. beginSession clears its snapshot maps.
     */
    @JvmStatic
    lateinit var env: EnvSnapshotter

    /**
     * Hands out sequence numbers per producer and trial, and owns the write buffer and the
     * per-producer writers that beginSession closes.
     */
    @JvmStatic
    lateinit var recorder: TraceRecorder

    /**
     * Bound to the main looper, so listener refreshes posted through it always run on the main
     * thread.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A single thread runs trial reports and session closing in submission order.
     */
    val ioExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory(0))

    /**
     * One ActionState per display id, created on first use by targetFor and emptied by
     * beginSession, so a new session starts every display with fresh state.
     */
    @JvmField
    val targetsByDisplay = HashMap<Int, ActionState>()

    /**
     * Latest window snapshot id per display, filled by armTrial when it receives one. captureEvent
     * falls back to it when the caller passes none. beginSession does not clear it.
     */
    @JvmField
    val windowSnapshotIdsByDisplay = ConcurrentHashMap<Int, String>()

    /**
     * Counts pre-dispatch, non-navigation events that found no active trial. beginSession sets it
     * back to 0.
     */
    @JvmField
    @Volatile
    var unassignedCount: Int = 0

    /**
     * Insertion order keeps trials in the order they were added.
     */
    @JvmField
    val trials = LinkedHashMap<String, SampleCollector>()

    /**
     * Guard that makes a second initialize call return at once.
     */
    var started: Boolean = false

    /**
     * Names of session directories that initialize relabelled from open to interrupted. Filled
     * once per process.
     */
    @JvmField
    val recoveredSessions = ArrayList<String>()

    @JvmField
    @Volatile
    var lastExportPath: String? = null

    /**
     * Status listeners run on the main thread by every postRefresh. Screens add theirs when they
     * start and remove it when they stop.
     */
    @JvmField
    val statusListeners = ArrayList<Function0<*>>()

    /**
     * Copies one MotionEvent into a MotionRecord. In deep pre-dispatch capture it may also emit a
     * native copy and a verifyInputEvent result. Every field is read synchronously, because the
     * framework can recycle the event after dispatch returns.
     */
    @JvmStatic
    fun captureEvent(
        ev: MotionEvent,
        stage: String,
        viewId: String?,
        displayId: Int,
        windowSnapshotId: String?,
        navigationEvent: Boolean
    ): MotionRecord {
        // Taken first so the entry time is as close to arrival as possible. The same reading fills
        // timeMillis and callbackEnterNanos.
        val tElapsed = SystemClock.elapsedRealtimeNanos()
        // The masked action has the pointer-index bits stripped, so POINTER_DOWN and POINTER_UP
        // compare equal whichever pointer they concern.
        val action = ev.actionMasked
        // Always ends as a real trial id or the literal "_unassigned". The rest of the object uses
        // that literal as the bucket for records with no trial.
        val assignedTrial: String

        // Navigation events are never attributed to a trial.
        if (navigationEvent) {
            assignedTrial = "_unassigned"
        } else if (stage == "activity_pre_dispatch" || stage == "generic_motion") {
            // targetFor creates the display's state if this display has never been seen, so the
            // lookup never returns null.
            val ownerState = targetFor(displayId)
            // Contact hint handed to markFired unchanged: true while a pointer is down or moving,
            // false on UP or CANCEL, and null for every other action, such as POINTER_UP, hover or
            // scroll.
            val inContact = when (action) {
                MotionEvent.ACTION_DOWN -> true
                MotionEvent.ACTION_UP -> false
                MotionEvent.ACTION_MOVE -> true
                MotionEvent.ACTION_CANCEL -> false
                MotionEvent.ACTION_POINTER_DOWN -> true
                else -> null
            }
            // Only the two entry stages call markFired, so only they can change the display's
            // state. A null answer files the event as unassigned.
            assignedTrial = ownerState.markFired(inContact) ?: "_unassigned"
        } else {
            // Later stages only read the display's current trial id, so the view-stage record of
            // an event follows whatever trial is active when it is captured.
            assignedTrial = targetFor(displayId).targetId ?: "_unassigned"
        }

        // Only pre-dispatch, non-navigation events raise unassignedCount, so later stages of the
        // same event are not counted again.
        if (assignedTrial == "_unassigned" && stage == "activity_pre_dispatch" && !navigationEvent) {
            // Example: a pre-dispatch DOWN with no armed trial raises the count from 0 to 1. The
            // view-stage record of the same event is unassigned too, but leaves the count at 1.
            unassignedCount++
        }

        // Each call uses up one number in the target-java series of this trial, even for a record
        // that is later dropped. buildTrialReport checks that series for gaps against the drop
        // log.
        val jSeq = recorder.nextSequence("target-java", assignedTrial)
        // Read once here to choose the axis list and its detail string. The native and verify
        // branches below read the preference again.
        val deepMode = isDeepCapture()
        val envId = env.envId
        // An explicit id from the caller wins. Otherwise the id last armed on this display is
        // used, or null when no trial with a window id was ever armed there.
        val effectiveWindowSnapshotId = windowSnapshotId ?: windowSnapshotIdsByDisplay[displayId]
        val devSnapshot = env.deviceSnapshotId(ev.deviceId)

        // One entry per field that was not plainly captured, plus the axes entry. The
        // unavailable_have_reasons check fails any entry whose status is not captured and whose
        // reason is blank.
        val availability = ArrayList<StepResult>()

        // Deep mode reads the full axis list, lightweight mode only the core list. Each pointer
        // sample stores the list next to its values.
        val axisList = if (deepMode) InputConstants.indexTable else InputConstants.basicIndices

        // pc and hc size both loops and are stored in the record. The pointer_array_consistency
        // check later compares them with the list sizes built here.
        val pc = ev.pointerCount
        val hc = ev.historySize

        val pointers = ArrayList<PointerSample>(pc)
        for (p in 0 until pc) {
            // Values are kept as raw float bits so the report reproduces them exactly, including
            // NaN payloads and negative zero.
            val axValues = IntArray(axisList.size) { i ->
                ev.getAxisValue(axisList[i], p).toRawBits()
            }
            // Current sample of pointer p. Raw coordinates exist for the current sample, so
            // rawUnavailableReason is null here, unlike the historical samples.
            pointers.add(PointerSample(
                index = p,
                id = ev.getPointerId(p),
                toolType = ev.getToolType(p),
                x = ev.getX(p).toRawBits(),
                y = ev.getY(p).toRawBits(),
                rawX = ev.getRawX(p).toRawBits(),
                rawY = ev.getRawY(p).toRawBits(),
                rawUnavailableReason = null,
                pressure = ev.getPressure(p).toRawBits(),
                size = ev.getSize(p).toRawBits(),
                touchMajor = ev.getTouchMajor(p).toRawBits(),
                touchMinor = ev.getTouchMinor(p).toRawBits(),
                toolMajor = ev.getToolMajor(p).toRawBits(),
                toolMinor = ev.getToolMinor(p).toRawBits(),
                orientation = ev.getOrientation(p).toRawBits(),
                axes = axisList,
                axisValues = axValues
            ))
        }

        // One HistorySample per batched step, indexed from 0 in the order the event stores them,
        // and each holding all pc pointers at that step.
        val history = ArrayList<HistorySample>(hc)
        for (h in 0 until hc) {
            val hp = ArrayList<PointerSample>(pc)
            for (p in 0 until pc) {
                val axValues = IntArray(axisList.size) { i ->
                    ev.getHistoricalAxisValue(axisList[i], p, h).toRawBits()
                }
                // Pointer id and tool type come from the current sample, because the event gives
                // them per pointer and not per history step.
                hp.add(PointerSample(
                    index = p,
                    id = ev.getPointerId(p),
                    toolType = ev.getToolType(p),
                    x = ev.getHistoricalX(p, h).toRawBits(),
                    y = ev.getHistoricalY(p, h).toRawBits(),
                    rawX = null,
                    rawY = null,
                    rawUnavailableReason = "no_public_historical_raw_accessor",
                    pressure = ev.getHistoricalPressure(p, h).toRawBits(),
                    size = ev.getHistoricalSize(p, h).toRawBits(),
                    touchMajor = ev.getHistoricalTouchMajor(p, h).toRawBits(),
                    touchMinor = ev.getHistoricalTouchMinor(p, h).toRawBits(),
                    toolMajor = ev.getHistoricalToolMajor(p, h).toRawBits(),
                    toolMinor = ev.getHistoricalToolMinor(p, h).toRawBits(),
                    orientation = ev.getHistoricalOrientation(p, h).toRawBits(),
                    axes = axisList,
                    axisValues = axValues
                ))
            }
            // The Java nanosecond history time needs API 34 and is null below it. The native
            // nanosecond time is always left null on this path.
            history.add(HistorySample(
                index = h,
                eventTimeMs = ev.getHistoricalEventTime(h),
                eventTimeNanosJava = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ev.getHistoricalEventTimeNanos(h) else null,
                eventTimeNanosNative = null,
                pointers = hp
            ))
        }

        // Added only below API 34, so every null eventTimeNanosJava in a record has a matching
        // reason.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            availability.add(StepResult("eventTimeNanosJava", "unavailable", "public_java_api_below_34"))
        }

        // These three fields are never filled on this path, so every record carries their reasons.
        availability.add(StepResult("downTimeNanosJava", "unavailable", "no_public_java_nanosecond_down_time"))
        availability.add(StepResult("historicalRaw", "unavailable", "no_public_historical_raw_accessor"))
        availability.add(StepResult("eventId", "unavailable", "hidden_api_not_used"))

        // getActionButton is only meaningful for button press and release. For other actions null
        // is stored and availability records why.
        val actionBtn = if (action == MotionEvent.ACTION_BUTTON_PRESS ||
            action == MotionEvent.ACTION_BUTTON_RELEASE
        ) ev.actionButton else null

        if (actionBtn == null) {
            availability.add(StepResult("actionButton", "not_applicable", "action_is_not_button_press_or_release"))
        }

        // The deep-mode detail states that axes were queried, not that each queried axis exists on
        // the device.
        val axisDetail = if (deepMode) "queried_range_0_63_not_proof_axes_exist" else "core_nine_axes_only_lightweight_mode"
        availability.add(StepResult("axes", "captured", axisDetail))

        // Top-level nanosecond event time, null below API 34 like the history times. The
        // event_times_ordered check prefers it over milliseconds.
        val eventTimeNanos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ev.eventTimeNanos else null

        // This record is returned even when the native or verify steps below fail. recordEvent
        // later writes dispatchHandled and callbackExitNanos on this same object.
        val safeCopy = MotionRecord(
            "target-java",
            stage,
            assignedTrial,
            jSeq,
            viewId,
            tElapsed,
            tElapsed,
            Thread.currentThread().name,
            ev.deviceId,
            ev.source,
            ev.flags,
            ev.metaState,
            ev.buttonState,
            ev.edgeFlags,
            actionBtn,
            ev.classification,
            ev.action,
            pc,
            hc,
            ev.xPrecision.toRawBits(),
            ev.yPrecision.toRawBits(),
            ev.eventTime,
            eventTimeNanos,
            ev.downTime,
            null,
            null,
            displayId,
            envId,
            effectiveWindowSnapshotId,
            devSnapshot,
            pointers,
            history,
            availability,
            null,
            null,
            null
        )

        // The native copy and verification run only at pre-dispatch in deep mode, so each event is
        // copied and verified at most once.
        if (stage == "activity_pre_dispatch" && isDeepCapture()) {
            // Without the native module the copy is skipped. If that happens for a whole trial,
            // native_lifetime and java_native_agreement both report not_applicable.
            if (NativeCapture.INSTANCE.available) {
                // The sequence is taken before the copy, so a copy that returns null still uses up
                // a number.
                val nativeSeq = recorder.nextSequence("target-jni", assignedTrial)
                // The copy receives safeCopy together with its own sequence and the same entry
                // times. buildTrialReport later pairs native records with Java ones through
                // linkedJavaSequence.
                val nativeRecord = NativeCapture.INSTANCE.copy(
                    ev, true, safeCopy, nativeSeq, tElapsed, tElapsed,
                    Thread.currentThread().name,
                    env.envId, windowSnapshotId, devSnapshot
                )
                // A null result writes nothing, so nativeSeq is absent from target-jni. It also
                // never reaches the trial's values, so the continuity check does not see that gap.
                if (nativeRecord != null) {
                    // The native record joins the trial's nativeRecords only while the trial is in
                    // trials. It is enqueued for disk either way.
                    trials[assignedTrial]?.let { active ->
                        active.addValue("target-jni", nativeSeq)
                        // nativeRecords feeds the native_lifetime and java_native_agreement checks
                        // of buildTrialReport.
                        active.nativeRecords.add(nativeRecord)
                    }
                    enqueueRecord(nativeRecord)
                }
            }
        }

        // Needs deep mode and the verify switch as well. It runs after any native copy of the same
        // event, so the verify call's cost is measured on its own.
        if (stage == "activity_pre_dispatch" && isDeepCapture() && isVerifyEnabled()) {
            val verifyStart = System.nanoTime()

            // Ends as one of verified_motion, verified_key, null, other or exception, and is
            // written as the result key of the verify record.
            var result: String
            var exception: String? = null

            var verifiedJson: LinkedHashMap<String, Any?>? = null

            // Any Throwable from the service lookup or the call becomes an "exception" result with
            // its class name, so capture carries on.
            try {
                // A missing input service makes the cast throw, which lands in the catch below
                // like any failure inside verifyInputEvent.
                val im = appContext.getSystemService(Context.INPUT_SERVICE) as InputManager
                // verifyInputEvent returns a VerifiedInputEvent subtype when the system can vouch
                // for the event, and null otherwise.
                val outcome = im.verifyInputEvent(ev)
                when (outcome) {
                    is VerifiedMotionEvent -> {
                        result = "verified_motion"
                        // Only motion results are expanded. Times are stored as strings, raw
                        // coordinates through encodeFloat, and the source as named flags.
                        verifiedJson = linkedMapOf<String, Any?>(
                            "deviceId" to outcome.deviceId,
                            "source" to InputConstants.describeFlags(outcome.source, InputConstants.sourceNames),
                            "displayId" to outcome.displayId,
                            "eventTimeNanos" to outcome.eventTimeNanos.toString(),
                            "downTimeNanos" to outcome.downTimeNanos.toString(),
                            "actionMasked" to outcome.actionMasked,
                            "rawX" to encodeFloat(outcome.rawX),
                            "rawY" to encodeFloat(outcome.rawY),
                            "metaState" to outcome.metaState,
                            "buttonState" to outcome.buttonState,
                            "flagWindowIsObscured" to outcome.getFlag(MotionEvent.FLAG_WINDOW_IS_OBSCURED),
                            "flagWindowIsPartiallyObscured" to outcome.getFlag(
                                MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED
                            )
                        )
                    }

                    is VerifiedKeyEvent -> result = "verified_key"
                    null -> result = "null"
                    else -> result = "other"
                }
            } catch (t: Throwable) {
                result = "exception"
                // Only the class name is kept, without the message or stack trace.
                exception = t.javaClass.simpleName
                verifiedJson = null
            }

            // Measured with System.nanoTime so wall-clock changes don't affect the cost.
            val verifyCallCostNanos = System.nanoTime() - verifyStart

            // Drawn after the call returns, so verify sequences follow completion order.
            val vSeq = recorder.nextSequence("target-verify", assignedTrial)

            // Only the sequence is noted in the trial. The verify record itself goes to disk, not
            // to trial memory.
            trials[assignedTrial]?.addValue("target-verify", vSeq)

            // Taken after the call, so the record's timestamp marks the end of verification, not
            // the event's arrival.
            val tVerifyEnd = SystemClock.elapsedRealtimeNanos()

            // exception and verified stay null on the paths that don't set them, so every verify
            // record carries the same keys.
            val verifyDetail = linkedMapOf<String, Any?>(
                "result" to result,
                "exception" to exception,
                "verified" to verifiedJson,
                "verifyCallDurationNs" to verifyCallCostNanos,
                "overheadFlag" to
                        "verifyInputEvent adds a system call on the input thread; compare runs with it on and off",
                "interpretation" to
                        "null does not prove injection or invalidity; verified is not proof of human touch; kept separate from raw event flags"
            )

            // Goes to disk through the shared queue, under the assigned trial or _unassigned,
            // whether or not the trial is active.
            enqueueRecord(
                SessionEvent(
                    "target-verify", assignedTrial, vSeq,
                    "verified_input", tVerifyEnd,
                    "verify_input_event", env.envId,
                    verifyDetail
                )
            )
        }

        return safeCopy
    }

    /**
     * Each call posts a new task, so a burst of calls runs the listeners once per call. Nothing
     * merges them.
     */
    @JvmStatic
    fun postRefresh() {
        mainHandler.post(ListenerDispatchTask())
    }

    /**
     * Ends every display's active trial before the session writer is queued. With a single IO
     * thread, trial reports are therefore written before the close.
     */
    @JvmStatic
    fun closeOpenSessions() {
        // With no current session nothing is closed, and displays with active trials keep them.
        val sess = sessions.current ?: return
        // A copy is iterated so changes to the map during the loop cannot break iteration.
        for ((display, ownerState) in targetsByDisplay.toMap()) {
            if (ownerState.targetId != null) {
                // Each trial ended here gets the reason session_stopped, and its report is queued
                // before the writer below.
                finishTarget(display, "session_stopped")
            }
        }
        // The trial count is taken now, as a new session clears the trials before the writer runs.
        ioExecutor.execute(BackgroundWorker(1, Pair(sess, trials.size)))
    }

    /**
     * Stamps a trial's reason and UTC end time and queues its report. An unknown trial id does
     * nothing. A second call for the same trial overwrites both values and queues another report.
     */
    @JvmStatic
    fun finishTrial(trialId: String, reason: String) {
        // Snapshot taken on the calling thread so the IO task never reads trials.
        val allTrialIds = trials.keys.toList()
        val trialRecord = trials[trialId] ?: return

        trialRecord.finishReason = reason
        trialRecord.endedUtc = Instant.now().toString()

        // Without a current session the trial keeps its reason and end time, but no report is
        // written and no refresh is posted.
        val sess = sessions.current ?: return
        // The task receives the id list taken before the lookup, so the unique_ids check judges
        // the trials as they stood at finish time.
        ioExecutor.execute(TrialFinishTask(trialRecord, allTrialIds, sess, trialId, reason))

        postRefresh()
    }

    /**
     * Completes the record that captureEvent returned by filling its handled flag and exit time.
     * It then files the record under its trial's in-memory lists and always enqueues it.
     */
    @JvmStatic
    fun recordEvent(event: MotionRecord, handled: Boolean?) {
        // Stored as given, including null.
        event.dispatchHandled = handled
        event.callbackExitNanos = SystemClock.elapsedRealtimeNanos()

        // A trial id missing from trials, including _unassigned, skips all per-trial bookkeeping,
        // but the record is still enqueued below.
        trials[event.trialId]?.let { trial ->
            trial.addValue("target-java", event.sequence)

            // Pre-dispatch records go to events and view records to viewRecords. Other stages are
            // written to disk but not kept per trial.
            val target = when (event.captureStage) {
                "activity_pre_dispatch" -> trial.events
                "view" -> trial.viewRecords
                else -> null
            }
            if (target != null) {
                // Each in-memory list holds at most 20000 records. Later ones only raise
                // memoryCapped, which keeps the continuity check from passing, and are still
                // enqueued below.
                if (target.size < 20000) {
                    target.add(event)
                } else {
                    // Example: once 20000 pre-dispatch records are held, the 20001st raises
                    // memoryCapped from 0 to 1. That turns sequence_continuity into at best a warn
                    // and sets the report's drop flag.
                    trial.memoryCapped++
                }
            }
        }

        enqueueRecord(event)
    }

    /**
     * Ends whichever trial the display currently holds, with the given reason.
     */
    @JvmStatic
    fun finishTarget(display: Int, reason: String) {
        val ownerState = targetFor(display)
        // Displays with no active trial are left untouched.
        val tid = ownerState.targetId ?: return

        if (ownerState.targetId != null) {
            // Changed before finishTrial runs, so the display's state moves on even when no
            // session is open and no report gets queued.
            ownerState.state = 4
        }

        finishTrial(tid, reason)
    }

    /**
     * Deep capture is on unless turned off. Text testing and verification are off unless turned
     * on.
     */
    @JvmStatic
    fun isDeepCapture(): Boolean {
        return prefs.getBoolean("deep", true)
    }

    /**
     * Reads the preference at call time. A session manifest and a trial armed later can therefore
     * carry different modes if the switch changes in between.
     */
    @JvmStatic
    fun captureMode(): String {
        return if (isDeepCapture()) "deep" else "lightweight"
    }

    @JvmStatic
    fun isTextTestingEnabled(): Boolean {
        return prefs.getBoolean("testText", false)
    }

    @JvmStatic
    fun isVerifyEnabled(): Boolean {
        return prefs.getBoolean("verify", false)
    }

    /**
     * Must run before any other member is used, because it assigns every lateinit property the
     * other methods read.
     */
    @JvmStatic
    fun initialize(hostContext: ContextWrapper) {
        // Runs once per process; later calls return at once.
        if (this.started) return
        // Set before any other work, so a throw later in this method still makes later calls
        // return at once.
        this.started = true

        // The application context is kept, so this object never holds on to an activity.
        appContext = hostContext.applicationContext
        // MODE_PRIVATE limits the preference file to this app.
        this.prefs = appContext.getSharedPreferences("zalmetro", Context.MODE_PRIVATE)
        // Every session gets its own directory under filesDir/sessions.
        this.sessions = SessionStore(File(appContext.filesDir, "sessions"))

        // sessions still marked open on disk were cut off by a process end; mark them interrupted
        val store = sessions
        val recovered = ArrayList<String>()
        // listFiles returns null when the root is missing or unreadable, so recovery is skipped
        // then.
        val dirs = store.root.listFiles(FileFilter { it.isDirectory })
        if (dirs != null) {
            for (dir in dirs) {
                // Directories without a session.json are ignored.
                val manifest = File(dir, "session.json")
                if (manifest.exists()) {
                    val text = try {
                        manifest.readText()
                    } catch (e: Exception) {
                        // An unreadable manifest is left as it is.
                        continue
                    }
                    // Matches the compact form "status":"open" exactly. A manifest with spaces
                    // around the colon is not recovered.
                    if (text.contains("\"status\":\"open\"")) {
                        val name = dir.name
                        // Takes the text between the quotes after the createdUtc key in the
                        // compact form, or an empty string when the key is absent.
                        val createdUtc = Regex("\"createdUtc\":\"([^\"]*)\"").find(text)?.groupValues?.get(1) ?: ""
                        // Built around the existing directory, so writeManifest rewrites that
                        // session's own manifest.
                        val recoveredSession = RunContext(name, dir, createdUtc, true, true)
                        // The status becomes interrupted, and the recovery time and note are added
                        // as extra fields. The records already on disk are left untouched.
                        SessionStore.writeManifest(
                            recoveredSession, "interrupted", "0.1.0", "",
                            linkedMapOf<String, Any?>(
                                "recoveredAtUtc" to Instant.now().toString(),
                                "recoveryNote" to
                                        "process ended without clean termination; records on disk preserved, last chunk may be truncated"
                            )
                        )
                        recovered.add(dir.name)
                    }
                }
            }
        }
        // Recovered names are added all at once after the scan. beginSession never clears them.
        recoveredSessions.addAll(recovered)

        // Created after recovery. The recorder reads the current session through a lambda, so it
        // follows later beginSession calls.
        env = EnvSnapshotter(appContext, ValueSupplier(2) as () -> RunContext?)
        recorder = TraceRecorder(ValueSupplier(1), ProjectionFunction(3))

        // Device change callbacks are delivered on env.handler.
        env.inputManager.registerInputDeviceListener(env, env.handler)

        // First timeout check runs 500 ms after start.
        mainHandler.postDelayed(TimeoutCheckTask(), 500L)
    }

    /**
     * Writes one lifecycle record under the display's current trial or _unassigned. It reads
     * targetId without calling markFired and never calls addValue, so its sequence is not part of
     * the trial's continuity values.
     */
    @JvmStatic
    fun recordLifecycle(display: Int, eventName: String, details: Map<String, Any?>) {
        val ownerState = targetFor(display)
        val tid = ownerState.targetId ?: "_unassigned"

        // The lab-controller series of a trial is shared with the declared-plan record that
        // armTrial writes for the same trial.
        val lifecycleSeq = recorder.nextSequence("lab-controller", tid)
        val tNow = SystemClock.elapsedRealtimeNanos()

        val lifecycleDetail = linkedMapOf<String, Any?>(
            "event" to eventName,
            "displayId" to display
        )
        // Details are added after the fixed keys, so an entry named "event" or "displayId"
        // replaces them.
        lifecycleDetail.putAll(details)

        val lifecycleEvent = SessionEvent(
            "lab-controller", tid, lifecycleSeq,
            "lifecycle", tNow,
            "activity_lifecycle", env.envId,
            lifecycleDetail
        )

        enqueueRecord(lifecycleEvent)
    }

    /**
     * Creates the display's state on first use. Its clock reads elapsedRealtime in milliseconds.
     */
    @JvmStatic
    fun targetFor(display: Int): ActionState {
        var ownerState = targetsByDisplay[display]
        if (ownerState == null) {
            ownerState = ActionState(display, ValueSupplier(0))
            targetsByDisplay[display] = ownerState
        }
        return ownerState
    }

    /**
     * Closes any open session and opens a new one. The order matters: the old trials are finished
     * and queued while trials still holds them, and only then are writers closed and the in-memory
     * state cleared.
     */
    @JvmStatic
    fun beginSession(): RunContext {
        val previous = sessions.current
        if (previous != null) {
            // The previous session is marked closed here first; the writer queued in
            // closeOpenSessions then rewrites it with the recorder's figures.
            SessionStore.writeManifest(previous, "closed", "0.1.0", "", null)
            // Runs while trials still holds the old session's trials, so their reports and the
            // session writer are queued before trials.clear() below.
            closeOpenSessions()
        }

        val rec = recorder
        // Writers are flushed and closed under their lock so no write overlaps the swap. The map
        // is then emptied, so none of the old writers stays in it.
        synchronized(rec.writers) {
            // Errors from flush or close are swallowed, so one failing writer cannot stop the
            // others from closing.
            for (producerWriter in rec.writers.values) {
                try {
                    producerWriter.writer?.flush()
                    producerWriter.writer?.close()
                } catch (t: Throwable) {
                    // the writer is dropped whether or not it closed cleanly
                }
                producerWriter.writer = null
            }
            rec.writers.clear()
        }
        // Per-session state is reset before the new session exists, so no trial or display state
        // carries over.
        trials.clear()
        unassignedCount = 0
        targetsByDisplay.clear()

        val store = sessions
        val mode = captureMode()
        // The new id also names the session's directory.
        val sessionId = store.newId("session")
        val dir = File(store.root, sessionId)
        dir.mkdirs()
        val sess = RunContext(sessionId, dir, Instant.now().toString(), false, false)
        // Set before the open manifest is written and before the recapture is posted, so records
        // and snapshots after this point belong to the new session.
        store.current = sess
        // A new manifest starts as "open", the marker initialize looks for after a process end.
        SessionStore.writeManifest(sess, "open", "0.1.0", mode, null)

        // Snapshots are cleared first and then recaptured on env's handler for the new session.
        env.deviceSnapshotIds.clear()
        env.displaySnapshotIds.clear()
        env.windowSnapshotIds.clear()
        env.deviceMotionRangeSets.clear()
        env.handler.post(BackgroundWorker(0, env))
        // Lets status listeners show the new session.
        postRefresh()

        return sess
    }

    /**
     * Arms a declared trial on a display, starting a session when none is open. A display holds one
     * active trial: a second arm is rejected with null and counted as an overlap of the active one.
     */
    @JvmStatic
    fun armTrial(displayId: Int, declaration: TrialDeclaration, windowSnapshotId: String?, bounds: IntArray?): SampleCollector? {
        // The first arm creates a session on demand, so arming works even before any explicit
        // session start.
        val sess = sessions.current ?: beginSession()
        val ownerState = targetFor(displayId)
        val activeId = ownerState.targetId
        if (activeId != null) {
            // If the active id is missing from trials, the arm is still rejected but nothing is
            // counted.
            trials[activeId]?.let { it.overlapCount++ }
            return null
        }

        // The arm moment is kept on three clocks: wall UTC, elapsedRealtime nanoseconds and uptime
        // milliseconds. writeTrialJson writes them together as clockCalibration.
        val trial = SampleCollector(
            declaration, displayId, captureMode(), Instant.now().toString(),
            SystemClock.elapsedRealtimeNanos(), SystemClock.uptimeMillis()
        )
        trial.windowSnapshotId = windowSnapshotId
        trial.bounds = bounds
        // Arming a trialId that is already in the map replaces its collector. The key keeps its
        // original position in the map's insertion order.
        trials[declaration.trialId] = trial
        if (windowSnapshotId != null) {
            windowSnapshotIdsByDisplay[displayId] = windowSnapshotId
        }

        // Resets the display's per-trial fields for the new trial. recordFixtureOutcome later sets
        // closed and lastSeenMs again on a passing outcome.
        ownerState.current = declaration
        // clock() returns an untyped value that is cast to Long, so the cast throws if the
        // supplier yields another type.
        ownerState.startedAtMs = ownerState.clock() as Long
        ownerState.inContact = false
        ownerState.closed = false
        ownerState.state = 2

        // The declared plan is the only record that goes to injector.jsonl.
        val planSeq = recorder.nextSequence("lab-controller", declaration.trialId)
        // Enqueued on the calling thread, before the armed trial.json is queued on the IO thread.
        enqueueRecord(
            SessionEvent(
                "lab-controller", declaration.trialId, planSeq,
                "declared_plan", SystemClock.elapsedRealtimeNanos(),
                "trial_arm", env.envId,
                linkedMapOf<String, Any?>(
                    "fixtureId" to declaration.fixtureId,
                    "pathway" to declaration.pathway,
                    "action" to declaration.action,
                    "note" to declaration.note,
                    "declared" to linkedMapOf<String, Any?>(
                        "x" to declaration.x, "y" to declaration.y,
                        "x2" to declaration.x2, "y2" to declaration.y2,
                        "durationMs" to declaration.durationMs
                    ),
                    "inputTimeoutMs" to declaration.inputTimeout,
                    "displayId" to displayId
                )
            )
        )
        // Runs on the single IO thread, so it follows any reports already queued for earlier
        // trials.
        ioExecutor.execute { writeTrialJson(trial, sess, "armed") }
        postRefresh()
        return trial
    }

    /**
     * Logs a fixture's recognizer verdict under the display's trial. A verdict that is valid and
     * lists an event name the catalog accepts for the trial's action also marks the display's
     * trial as closed.
     */
    @JvmStatic
    fun recordFixtureOutcome(
        fixtureId: String,
        displayId: Int,
        eventName: String,
        valid: Boolean,
        detail: LinkedHashMap<String, Any?>
    ) {
        val ownerState = targetFor(displayId)
        val trialId = ownerState.targetId ?: "_unassigned"

        val fixtureSeq = recorder.nextSequence("target-fixture", trialId)

        trials[trialId]?.let { active ->
            active.addValue("target-fixture", fixtureSeq)
        }

        // Thresholds are read from ViewConfiguration when the outcome arrives, so the pixel values
        // follow the display density of the app context.
        val viewConfig = ViewConfiguration.get(appContext)

        val recognizerVersion = "zalmetro-recognizers-1"
        val tNow = SystemClock.elapsedRealtimeNanos()

        val recognizerThresholds = linkedMapOf<String, Any?>(
            "touchSlopPx" to viewConfig.scaledTouchSlop,
            "doubleTapSlopPx" to viewConfig.scaledDoubleTapSlop,
            "longPressTimeoutMs" to ViewConfiguration.getLongPressTimeout(),
            "doubleTapTimeoutMs" to ViewConfiguration.getDoubleTapTimeout(),
            "minFlingVelocity" to viewConfig.scaledMinimumFlingVelocity
        )

        val recognizerDetail = linkedMapOf<String, Any?>(
            "fixtureId" to fixtureId,
            "outcomeType" to eventName,
            "recognized" to valid,
            "recognizerVersion" to recognizerVersion,
            "thresholds" to recognizerThresholds,
            "meaning" to
                    "fixture recognized an action; independent of whether the input sequence was valid",
            "details" to detail
        )

        val outcomeEvent = SessionEvent(
            "target-fixture", trialId, fixtureSeq,
            "outcome", tNow,
            "fixture_recognizer", env.envId,
            recognizerDetail
        )

        // The in-memory outcome drops any text entry from detail, while the record on disk keeps
        // the full detail.
        trials[trialId]?.let { target ->
            target.outcomes.add(
                RecordedEvent(
                    eventName,
                    valid,
                    "target-fixture:$trialId:$fixtureSeq",
                    detail.filterKeys { it != "text" }
                )
            )

            val fixtureDef = FixtureCatalog.findFixture(target.declaration.fixtureId)
            // An unknown fixture or action gives an empty set, so the outcome can never count as a
            // pass.
            val validEvents = fixtureDef?.eventsFor(
                target.declaration.action
            ) ?: emptySet<String>()

            // Example: valid=true with a name the fixture does not list, or valid=false with a
            // listed name, both leave the trial open.
            val countsAsPass = valid && eventName in validEvents

            // Only a passing outcome on an active trial marks the display's state closed and stores
            // the current clock reading in lastSeenMs, so the trial settles once contact ends.
            if (ownerState.targetId != null && countsAsPass) {
                ownerState.closed = true
                ownerState.lastSeenMs = ownerState.clock() as Long
            }
        }

        enqueueRecord(outcomeEvent)
        postRefresh()
    }

    /**
     * Returns null when the fixture is unknown or lists no valid events for the action, keeping
     * "cannot tell" apart from false.
     */
    @JvmStatic
    fun isTrialRecognized(trial: TrialResult): Boolean? {
        // Uses the same catalog lookup as recordFixtureOutcome, applied to the outcomes stored in
        // a finished report.
        val fixture = FixtureCatalog.findFixture(trial.declaration.fixtureId)
        val validEvents = fixture?.eventsFor(trial.declaration.action) ?: emptySet<String>()

        if (validEvents.isEmpty()) return null

        // True as soon as one stored outcome is both valid and listed, whatever failing outcomes
        // surround it.
        return trial.outcomes.any {
            it.valid && it.name in validEvents
        }
    }

    /**
     * Single entry point to the write queue for every record type. A false return from offer is
     * treated as a full queue, so the caller never waits.
     */
    @JvmStatic
    fun enqueueRecord(record: ReportEntry) {
        // The id is computed first so that drops can be logged by id. buildTrialReport finds a
        // trial's drops by searching these ids.
        val key = record.toRecordId()
        val collector = recorder.buffer
        val pending = collector.queue
        // Each call adds to submitted and to exactly one of enqueued, droppedClosed or
        // droppedFull.
        collector.submitted.incrementAndGet()
        // When accepting is off, the record is counted and logged but not queued.
        if (!collector.accepting.get()) {
            collector.droppedClosed.incrementAndGet()
            collector.logDrop(key)
        } else {
            // An OutOfMemoryError during offer leaves offered false, so it raises both
            // droppedOutOfMemory and droppedFull and logs the drop.
            val offered = try {
                pending.offer(record)
            } catch (e: OutOfMemoryError) {
                collector.droppedOutOfMemory.incrementAndGet()
                false
            }
            if (!offered) {
                collector.droppedFull.incrementAndGet()
                collector.logDrop(key)
            } else {
                collector.enqueued.incrementAndGet()
                // Read after the offer, so the size can include records that other threads added
                // in between.
                val size = pending.size
                val highWater = collector.highWater
                // raise the high-water mark without losing a concurrent update
                var seen = highWater.get()
                // Example: the mark is 10 and this thread sees size 12 while another thread sets
                // 11. The exchange from 10 fails, seen becomes 11, and the retry sets 12. Had the
                // other thread set 15, the loop would stop, because 12 is not above 15.
                while (size > seen && !highWater.compareAndSet(seen, size)) {
                    seen = highWater.get()
                }
            }
        }
    }

    /**
     * Runs a fixed series of integrity checks over one trial and returns its report. It reads the
     * trial through snapshot copies and counters and never changes the trial.
     */
    @JvmStatic
    fun buildTrialReport(trial: SampleCollector, allTrialIds: List<String>): TrialResult {
        // Each list is copied while holding its monitor, so the checks run on a fixed snapshot.
        val motion = synchronized(trial.events) { trial.events.toList() }
        val viewRecords = synchronized(trial.viewRecords) { trial.viewRecords.toList() }
        val native = synchronized(trial.nativeRecords) { trial.nativeRecords.toList() }
        // Buffer statistics cover the whole recorder. Only drops whose id names this trial are
        // used below.
        val stats = recorder.buffer.stats()
        val trialId = trial.declaration.trialId

        // Record ids carry the trial id between colons, so this substring match keeps only this
        // trial's drops.
        val losses = stats.droppedRecordIds.filter {
            it.contains(":$trialId:")
        }.toSet()

        val sess = sessions.current
        // With no current session the id is blank, which fails unique_ids.
        val sessionId = sess?.id ?: ""

        val all = motion + viewRecords + native
        // Map from producer to the sequence numbers the trial noted through addValue. Only the
        // continuity check uses it.
        val snaps = trial.snapshotValues()

        // Drops count for this trial only when the buffer has any and at least one logged id
        // carries this trial's id.
        val trialHasDrops = stats.hasDrops() && losses.isNotEmpty()

        val overlaps = trial.overlapCount
        val memoryCapped = trial.memoryCapped

        // Only changes the wording of the not-applicable native check.
        val fullDeep = NativeCapture.INSTANCE.available && trial.captureMode == "deep"

        // All per-event checks walk this sequence order, so transitions and times are judged in
        // sequence order.
        val sortedBySequence = motion.sortedWith(KeyEventComparator(0))
        // Example: the list [a, b, a] gives counts a=2 and b=1, so only a is reported as a
        // duplicate.
        val idCounts = allTrialIds.groupingBy { it }.eachCount()
        val duplicateIds = idCounts.filterValues { it > 1 }

        val checks = ArrayList<CheckResult>()

        // ids unique
        checks.add(
            if (duplicateIds.isEmpty() && !sessionId.isBlank()) {
                CheckResult(
                    "unique_ids", "pass", "session and trial ids unique",
                    emptyList()
                )
            } else {
                CheckResult(
                    "unique_ids", "fail",
                    "duplicate or blank ids: " + duplicateIds.keys.joinToString(),
                    emptyList()
                )
            }
        )

        // sequence gaps
        val seqProbs = ArrayList<String>()
        var gaps = 0
        // Worked example for one producer: sequences [1, 2, 4] with 3 not in the drop log add one
        // gap and the note "missing 3 (not in drop log)". If 3 was logged as dropped it is still
        // listed but adds no gap, so the check ends as warn rather than fail.
        for ((prod, seqs) in snaps) {
            val sl = seqs.sorted()
            // A producer with any repeated sequence adds exactly one gap, however many repeats it
            // has.
            if (sl.zipWithNext().any { it.first == it.second }) {
                gaps++
                seqProbs.add("$prod duplicate sequence")
            }

            if (sl.isNotEmpty()) {
                val seen = sl.toHashSet()
                val lo = sl.first()
                val hi = sl.last()

                if (lo <= hi) {
                    for (s in lo..hi) {
                        if (s !in seen) {
                            // Builds the exact id the drop log would hold for this producer,
                            // sequence and trial.
                            val logged = losses.contains(recordId(s, prod, trialId))

                            if (!logged) {
                                gaps++
                            }

                            val loggedStr = if (logged) "logged drop" else "not in drop log"
                            seqProbs.add("$prod missing $s ($loggedStr)")
                        }
                    }
                }

                // Sequences before the first one seen are examined only when sequence 1 itself is
                // not in the drop log. For a first sequence of 4 with only 2 logged, notRecorded
                // is 2 (for 1 and 3).
                if (sl.first() != 1L
                    && !losses.contains(recordId(1L, prod, trialId))
                    && sl.first() > 1L
                ) {
                    val notRecorded = (1L until sl.first()).count {
                        recordId(it, prod, trialId) !in losses
                    }
                    if (notRecorded > 0) {
                        gaps++
                        seqProbs.add("$prod starts at ${sl.first()} with $notRecorded unlogged earlier sequences")
                    }
                }
            }
        }

        // Order of verdicts: any unexplained gap fails. Pass needs no listed problem, no drop for
        // this trial and no memory-capped record. Everything else is a warn.
        checks.add(
            if (gaps > 0) {
                CheckResult(
                    "sequence_continuity", "fail",
                    "unexplained gaps: ${seqProbs.take(8).joinToString("; ")}",
                    emptyList()
                )
            } else if (seqProbs.isEmpty() && !trialHasDrops && memoryCapped <= 0) {
                CheckResult("sequence_continuity", "pass", "sequences contiguous", emptyList())
            } else {
                CheckResult(
                    "sequence_continuity", "warn",
                    "recording lossy and labelled incomplete: ${seqProbs.take(8).joinToString("; ")} memoryCapDropped=$memoryCapped",
                    emptyList()
                )
            }
        )

        // pointer array consistency
        val inconsistent = ArrayList<MotionRecord>()
        // Every per-event check from here walks sortedBySequence, which holds only pre-dispatch
        // records. View and native records take part only in the availability and native checks.
        for (m in sortedBySequence) {
            // Counts must match array sizes, and every history sample must have one entry per
            // pointer.
            if (m.pointers.size != m.pointerCount || m.history.size != m.historySize) {
                inconsistent.add(m)
            } else if (m.history.isNotEmpty() && m.history.any { it.pointers.size != m.pointerCount }) {
                inconsistent.add(m)
            }
        }

        checks.add(
            if (inconsistent.isEmpty()) {
                CheckResult(
                    "pointer_array_consistency", "pass",
                    "pointerCount and historySize match arrays in ${sortedBySequence.size} events",
                    emptyList()
                )
            } else {
                CheckResult(
                    "pointer_array_consistency", "fail",
                    "${inconsistent.size} events with count/array mismatch",
                    inconsistent.map { it.toRecordId() })
            }
        )

        // action index valid
        val badIndex = ArrayList<MotionRecord>()
        for (m in sortedBySequence) {
            // Only POINTER_DOWN and POINTER_UP encode a pointer index, so other actions are not
            // checked.
            if (m.actionMasked() == MotionEvent.ACTION_POINTER_DOWN
                || m.actionMasked() == MotionEvent.ACTION_POINTER_UP
            ) {
                // For POINTER_DOWN and POINTER_UP the index decoded from action must be a valid
                // pointer slot.
                val ai = InputConstants.getActionIndex(m.action)
                // Example: a POINTER_DOWN decoding index 2 with pointerCount 2 is listed, because
                // the valid slots are 0 and 1.
                if (ai !in 0 until m.pointerCount) {
                    badIndex.add(m)
                }
            }
        }

        checks.add(
            if (badIndex.isEmpty()) {
                CheckResult(
                    "action_index_valid", "pass",
                    "action index within pointer count", emptyList()
                )
            } else {
                CheckResult(
                    "action_index_valid", "fail",
                    "${badIndex.size} invalid action index",
                    badIndex.map { it.toRecordId() })
            }
        )

        // pointer ids unique
        val dupPointers = ArrayList<MotionRecord>()
        for (m in sortedBySequence) {
            val ids = m.pointers.map { it.id }
            // Example: pointer ids [0, 1, 0] give a set of size 2 against 3 pointers, so the event
            // is listed.
            if (ids.toSet().size != m.pointers.size) {
                dupPointers.add(m)
            }
        }

        checks.add(
            if (dupPointers.isEmpty()) {
                CheckResult(
                    "pointer_ids_unique", "pass",
                    "pointer ids unique per event", emptyList()
                )
            } else {
                CheckResult(
                    "pointer_ids_unique", "fail",
                    "${dupPointers.size} events with duplicate pointer ids",
                    dupPointers.map { it.toRecordId() })
            }
        )

        // contact transitions
        val active = LinkedHashSet<Int>()

        val contactViolations = ArrayList<String>()

        // Contact rules: DOWN must find no active contacts and resets the set to its ids.
        // POINTER_DOWN needs existing contacts and a new id at the action index. POINTER_UP needs
        // that id active. UP must carry exactly the one remaining contact. MOVE must carry exactly
        // the active ids. CANCEL clears the set without a check.
        for (m in sortedBySequence) {
            // The set of ids present in this event. UP and MOVE compare it as a whole with the
            // active set.
            val ids = m.pointers.map { it.id }.toSet()

            when (m.actionMasked()) {
                MotionEvent.ACTION_DOWN -> {
                    // Example: a DOWN while id 0 is still active from a sequence that never ended
                    // is flagged. The set is then replaced, so checking restarts from this DOWN.
                    if (active.isNotEmpty())
                        contactViolations.add(m.toRecordId())

                    active.clear()
                    active.addAll(ids)
                }

                MotionEvent.ACTION_POINTER_DOWN -> {
                    val ai = InputConstants.getActionIndex(m.action)
                    val idxId = m.pointers.getOrNull(ai)?.id

                    // Example: with active {0}, a POINTER_DOWN whose indexed pointer has id 1
                    // passes and active becomes {0, 1}. If that pointer had id 0, the event would
                    // be flagged.
                    if (active.isEmpty() || idxId == null || active.contains(idxId))
                        contactViolations.add(m.toRecordId())

                    // The set is updated even after a flagged step, so later events are judged
                    // against what was actually reported.
                    idxId?.let { active.add(it) }
                }

                MotionEvent.ACTION_POINTER_UP -> {
                    val ai = InputConstants.getActionIndex(m.action)
                    val idxId = m.pointers.getOrNull(ai)?.id

                    // A POINTER_UP whose index points past the pointer list, or at an id not down,
                    // is flagged, and the set is left unchanged in the index case.
                    if (idxId == null || idxId !in active)
                        contactViolations.add(m.toRecordId())

                    idxId?.let { active.remove(it) }
                }

                MotionEvent.ACTION_UP -> {
                    // Example: with active {3}, an UP carrying only id 3 passes. With active {3,
                    // 4} it is flagged even if it carries both ids. The set is cleared either way.
                    if (active.isEmpty() || active.size > 1 || ids != active)
                        contactViolations.add(m.toRecordId())

                    active.clear()
                }

                MotionEvent.ACTION_CANCEL -> active.clear()

                MotionEvent.ACTION_MOVE -> {
                    // Example: with active {0, 1}, a MOVE carrying only 0 is flagged, and the set
                    // stays {0, 1}.
                    if (active.isEmpty() || ids != active)
                        contactViolations.add(m.toRecordId())
                }

                else -> {
                }
            }
        }

        checks.add(
            if (sortedBySequence.isEmpty()) {
                CheckResult(
                    "contact_transitions", "not_applicable",
                    "no events", emptyList()
                )
            } else if (contactViolations.isEmpty()) {
                CheckResult(
                    "contact_transitions", "pass",
                    "DOWN/POINTER_DOWN/MOVE/POINTER_UP/UP/CANCEL transitions coherent for ${sortedBySequence.size} events",
                    emptyList()
                )
            } else {
                CheckResult(
                    "contact_transitions", "fail",
                    "${contactViolations.size} incoherent transitions",
                    contactViolations
                )
            }
        )

        // event times ordered, compared in nanoseconds
        val timeViolations = ArrayList<String>()

        var prevTime: Long? = null

        for (m in sortedBySequence) {
            // Nanoseconds are preferred. A record with only millis is scaled, e.g. 12 ms becomes
            // 12_000_000 ns. Records with neither time are skipped and leave prevTime as it was.
            val eventTimeNanos =
                m.eventTimeNanosJava
                    ?: m.eventTimeMs?.times(1_000_000L)

            if (eventTimeNanos != null) {
                // Example: 20_000_000 ns followed by 19_000_000 ns flags the second event. The
                // next event is then compared with 19_000_000, not with the larger earlier value.
                if (prevTime != null && eventTimeNanos < prevTime) {
                    timeViolations.add(m.toRecordId())
                }

                prevTime = eventTimeNanos
            }
        }

        // not_applicable whenever no event has a millisecond time, even if nanosecond times exist.
        checks.add(
            if (sortedBySequence.isEmpty() || sortedBySequence.all { it.eventTimeMs == null }) {
                CheckResult(
                    "event_times_ordered", "not_applicable",
                    "no events"
                )
            } else if (timeViolations.isEmpty()) {
                CheckResult(
                    "event_times_ordered", "pass",
                    "event times non-decreasing (uptime clock)"
                )
            } else {
                CheckResult(
                    "event_times_ordered", "fail",
                    "${timeViolations.size} events earlier than predecessor",
                    timeViolations
                )
            }
        )

        // history ordered
        val historyViolations = ArrayList<String>()

        for (m in sortedBySequence) {
            var expectedIndex = 0
            // Starts at the smallest Long, so the first timed sample always passes the time-order
            // test.
            var prevHistoryTime = Long.MIN_VALUE
            val eventTime = m.eventTimeMs

            for (h in m.history) {
                val historyTime = h.eventTimeMs
                // A sample without a time still advances the expected index, so the next sample
                // must carry the index after it.
                if (historyTime == null) {
                    expectedIndex++
                    continue
                }

                // Example: with event time 9, history times [5, 7, 6] flag the event at the third
                // sample, and [5, 7, 10] flag it because 10 is after 9.
                val violated =
                    h.index != expectedIndex
                            || historyTime < prevHistoryTime
                            || (eventTime != null && historyTime > eventTime)

                // Only the first violation per event is reported.
                if (violated) {
                    historyViolations.add(m.toRecordId())
                    break
                }

                prevHistoryTime = historyTime
                expectedIndex++
            }
        }

        checks.add(
            if (sortedBySequence.isEmpty() || sortedBySequence.all { it.history.isEmpty() }) {
                CheckResult(
                    "history_ordered", "not_applicable",
                    "no historical samples in this trial"
                )
            } else if (historyViolations.isEmpty()) {
                CheckResult(
                    "history_ordered", "pass",
                    "history in index order, times ordered and not after the enclosing event"
                )
            } else {
                CheckResult(
                    "history_ordered", "fail",
                    "${historyViolations.size} events with misordered history",
                    historyViolations
                )
            }
        )

        // down time consistent; a DOWN sets the anchor, UP or CANCEL ends the sequence
        val downTimeViolations = ArrayList<String>()

        // Down time of the latest DOWN still open. It is null before any DOWN and after UP or
        // CANCEL, and no consistency is required while it is null.
        var anchorDownTime: Long? = null

        for (m in sortedBySequence) {
            // Records without a down time are skipped entirely and do not clear the anchor.
            val downTime = m.downTimeMs ?: continue

            if (m.actionMasked() == MotionEvent.ACTION_DOWN) {
                anchorDownTime = downTime
            } else if (anchorDownTime != null && downTime != anchorDownTime) {
                // Example: a DOWN with down time 100 followed by a MOVE with 100 passes, while a
                // MOVE with 101 is flagged. Events before the first DOWN are not compared.
                downTimeViolations.add(m.toRecordId())
            }

            val eventTime = m.eventTimeMs
            if (eventTime != null && downTime > eventTime) {
                // An event breaking both rules is listed twice, so the count can exceed the number
                // of distinct events.
                downTimeViolations.add(m.toRecordId())
            }

            // The anchor is cleared after this event's own checks, so the UP or CANCEL is still
            // compared against it.
            if (m.actionMasked() == MotionEvent.ACTION_UP || m.actionMasked() == MotionEvent.ACTION_CANCEL) {
                anchorDownTime = null
            }
        }

        checks.add(
            if (sortedBySequence.isEmpty()) {
                CheckResult(
                    "down_time_consistent", "not_applicable",
                    "no events"
                )
            } else if (downTimeViolations.isEmpty()) {
                CheckResult(
                    "down_time_consistent", "pass",
                    "down time constant through each sequence"
                )
            } else {
                CheckResult(
                    "down_time_consistent", "fail",
                    "${downTimeViolations.size} events with inconsistent down time",
                    downTimeViolations
                )
            }
        )

        // target correlation
        checks.add(
            if (overlaps > 0) {
                // overlapCount grows only from second arms that armTrial rejected, so overlaps can
                // give a warn here but never a fail.
                CheckResult(
                    "target_correlation", "warn",
                    "$overlaps ambiguous overlap(s) logged " +
                            "(second arm rejected while a trial was active); nothing was guessed"
                )
            } else {
                CheckResult(
                    "target_correlation", "pass",
                    "single active trial per display, no ambiguous overlaps"
                )
            }
        )

        // unavailable fields have reasons
        val silentMissing = ArrayList<String>()

        for (entry in all) {
            // Each non-captured entry without a reason adds one key, so an event can appear more
            // than once.
            for (step in entry.availability) {
                // Both null and blank reasons count as missing.
                if (step.status != "captured"
                    && step.reason.isNullOrBlank()
                ) {
                    silentMissing.add(entry.toRecordId())
                }
            }
        }

        checks.add(
            if (silentMissing.isEmpty()) {
                CheckResult(
                    "unavailable_have_reasons", "pass",
                    "every non-captured field carries a reason"
                )
            } else {
                CheckResult(
                    "unavailable_have_reasons", "fail",
                    "${silentMissing.size} fields without reason",
                    silentMissing
                )
            }
        )

        // native lifetime
        val brokenCopies = ArrayList<MotionRecord>()

        // native holds only the copies that captureEvent added while this trial was active.
        for (m in native) {
            // A copy passes only with status "ok" and release confirmed true; null counts as
            // failure.
            if (m.nativeStatus != "ok" || m.nativeEventReleased != true) {
                brokenCopies.add(m)
            }
        }

        checks.add(
            if (native.isEmpty()) {
                CheckResult(
                    "native_lifetime", "not_applicable",
                    if (fullDeep) "JNI expected but produced no copies" else "no JNI copies (module not built or lightweight mode)"
                )
            } else if (brokenCopies.isEmpty()) {
                CheckResult(
                    "native_lifetime", "pass",
                    "every converted AInputEvent was copied, then released; no pointer kept"
                )
            } else {
                CheckResult(
                    "native_lifetime", "fail",
                    "${brokenCopies.size} native copies with failed conversion/release",
                    brokenCopies.map { it.toRecordId() })
            }
        )

        // java/native agreement
        val agreement = ArrayList<FieldMismatch>()

        if (native.isEmpty()) {
            checks.add(
                CheckResult(
                    "java_native_agreement", "not_applicable",
                    "no native copies"
                )
            )
        } else {
            // Java records keyed by sequence. If two records shared a sequence, the later one in
            // sorted order would win.
            val index = sortedBySequence.associateBy { it.sequence }
            var orphaned = 0
            for (n in native) {
                // Native copies link to Java records by linkedJavaSequence matched against sequence.
                // Copies with no match count as orphaned.
                val javaTwin = index[n.linkedJavaSequence]
                if (javaTwin == null) {
                    orphaned++
                    continue
                }
                // Every comparison result, matching or not, is kept for the report, not only the
                // differences.
                agreement.addAll(compareRecords(javaTwin, n))
            }

            // Only classifications containing "unexplained" affect the verdict. Other non-match
            // labels are counted as explained differences.
            val unexplained = agreement.filter { it.classification.contains("unexplained") }

            // Orphans take precedence: any orphan gives a warn, even when every paired copy
            // agrees.
            checks.add(
                if (orphaned > 0) {
                    CheckResult(
                        "java_native_agreement", "warn",
                        "$orphaned native copies without a Java stage record at the same stage"
                    )
                } else if (unexplained.isEmpty()) {
                    val labelled = agreement.count { it.classification != "match" }
                    CheckResult(
                        "java_native_agreement", "pass",
                        "${native.size} copies agree; $labelled labelled transformation differences " +
                                "(unit conversion, coordinate transform)"
                    )
                } else {
                    // The evidence ids point at the Java side of each unexplained pair.
                    CheckResult(
                        "java_native_agreement", "warn",
                        "${unexplained.size} unexplained differences (not called bugs; needs review): " +
                                unexplained.map { it.field }.toSet().joinToString(),
                        unexplained.map { f -> recordId(f.javaSequence, "target-java", trialId) }
                    )
                }
            )
        }

        // Always pass. It states that metrics use only the Java pre-dispatch stage.
        checks.add(
            CheckResult(
                "jni_not_double_counted", "pass",
                "metrics use the Java activity_pre_dispatch stage only; the JNI copy is a cross-check"
            )
        )

        // total drop
        val totalDrop = trialHasDrops || memoryCapped > 0

        // The report carries all checks, the full agreement list and a drop flag that is true for
        // a logged drop of this trial or for any memory-capped record.
        val integrity = TrialReport(trialId, checks, agreement, totalDrop)

        // summarizeTelemetry is only called when at least one pre-dispatch event exists.
        val summary = if (motion.isEmpty()) null else summarizeTelemetry(motion)
        // Falls back to the first event when there is no DOWN. up stays null without an UP or
        // CANCEL.
        val down = motion.firstOrNull { it.actionMasked() == MotionEvent.ACTION_DOWN } ?: motion.firstOrNull()
        // Searches motion in stored order, not sequence order, unlike the sorted checks above.
        val up = motion.lastOrNull {
            it.actionMasked() == MotionEvent.ACTION_UP || it.actionMasked() == MotionEvent.ACTION_CANCEL
        }

        // Outcomes are copied under their own monitor, like the event lists.
        val outcomes = synchronized(trial.outcomes) { trial.outcomes.toList() }

        val downDump = down?.let { eventDump(it) }

        return TrialResult(
            trial.declaration, trial.finishReason, integrity, summary, outcomes, trial.bounds,
            down,
            up,
            downDump,
            trial.captureMode
        )
    }

    /**
     * Logs a text-input record under the trial that markFired names for the display, and notes its
     * target-text sequence in that trial.
     */
    @JvmStatic
    fun recordTextInput(displayId: Int, eventName: String, detail: LinkedHashMap<String, Any?>) {
        val ownerState = targetFor(displayId)
        // Text events are marked with null, like non-contact actions in captureEvent.
        val trialId = ownerState.markFired(null) ?: "_unassigned"

        // target-text has its own series per trial, which the continuity check walks like the
        // others.
        val textSeq = recorder.nextSequence("target-text", trialId)

        trials[trialId]?.let { target ->
            target.addValue("target-text", textSeq)
        }

        val tNow = SystemClock.elapsedRealtimeNanos()

        val textEvent = SessionEvent(
            "target-text", trialId, textSeq,
            eventName, tNow,
            "text_input", env.envId,
            detail
        )

        enqueueRecord(textEvent)
    }

    /**
     * Writes trial.json for the given state. Every field is recomputed from the collector at call
     * time, so a later call for the same trial replaces the file with current values.
     */
    fun writeTrialJson(trial: SampleCollector, sess: RunContext, state: String) {
        val declaration = trial.declaration
        // Keys are written in insertion order. finishedUtc and finishReason are null until
        // finishTrial sets them. The recorder entry holds buffer statistics for the whole recorder
        // at write time, not figures for this trial alone.
        val json = linkedMapOf<String, Any?>(
            "schemaVersion" to "1.0",
            "sessionId" to sess.id,
            "trialId" to declaration.trialId,
            "state" to state,
            "fixtureId" to declaration.fixtureId,
            "pathway" to declaration.pathway,
            "pathwayNote" to
                    "free text chosen by the tester; ground truth comes from the test procedure",
            "action" to declaration.action,
            "note" to declaration.note,
            "declared" to linkedMapOf<String, Any?>(
                "x" to declaration.x, "y" to declaration.y,
                "x2" to declaration.x2, "y2" to declaration.y2,
                "durationMs" to declaration.durationMs
            ),
            "displayId" to trial.displayId,
            "captureMode" to trial.captureMode,
            "verifyInputEvent" to isVerifyEnabled(),
            "fixtureBoundsScreen" to trial.bounds?.toList(),
            "windowSnapshotId" to trial.windowSnapshotId,
            "environmentSnapshotId" to env.envId,
            "startedUtc" to trial.startedUtc,
            "finishedUtc" to trial.endedUtc,
            "finishReason" to trial.finishReason,
            "clockCalibration" to linkedMapOf<String, Any?>(
                "elapsedRealtimeNsAtArm" to trial.elapsedRealtimeNsAtArm.toString(),
                "uptimeMsAtArm" to trial.uptimeMsAtArm,
                "wallUtcAtArm" to trial.startedUtc
            ),
            "recognizerVersion" to "zalmetro-recognizers-1",
            "recorder" to recorder.buffer.stats().toMap(),
            "producerManifests" to listOf(
                "injector.jsonl (declared plan only)",
                "receiver_java.jsonl", "receiver_native.jsonl",
                "accessibility.jsonl", "text_input.jsonl", "outcomes.jsonl"
            )
        )

        // trialDir gives the per-trial directory inside the session directory.
        val out = File(sess.trialDir(declaration.trialId), "trial.json")
        val payload = StringBuilder()
        appendJsonValue(payload, json)
        val jsonText = payload.toString()
        // Creates the trial directory if needed. The temp file lives beside the target so the
        // rename stays within one directory.
        out.parentFile?.mkdirs()
        // write to a temp file first so a reader never sees a half-written trial.json
        val tmp = File(out.parentFile, out.name + ".tmp")
        // writeText replaces any temp file left by an earlier attempt.
        tmp.writeText(jsonText)
        // If the rename fails the file is written directly, which is not atomic, and the temp file
        // is removed.
        if (!tmp.renameTo(out)) {
            out.writeText(jsonText)
            tmp.delete()
        }
    }
}
