/*
 * Finishes one trial. It waits for pending trace records, then builds and stores the report,
 * writes the trial JSON and quality.json, and logs a trial_judgement event. It then marks matching
 * tool-plan entries completed or failed. When uploads are enabled and configured, it builds a
 * reduced summary and hands it to DispatchTask on the upload executor. Each later step reads the
 * report built at the start.
 */
package app.export

import android.content.Context
import android.os.SystemClock
import app.report.FixtureCatalog
import app.report.SessionEvent
import app.report.ToolPlanCatalog
import app.report.TrialReportKt.buildCorrectnessReport
import java.io.File
import java.time.Instant
import report.ReportBuilder.appendJsonValue
import report.ReportBuilder.pairsToMap

internal class TrialFinishTask(
    private val trial: SampleCollector,
    private val allTrialIds: List<String>,
    private val session: RunContext,
    private val trialId: String,
    private val finishReason: String,
) : Runnable {
    override fun run() {
        // Waiting for the flush first means the report built next includes every event already
        // queued for this trial.
        TraceRecorder.awaitFlush(InputTraceRecorder.recorder)
        val completedTrial = InputTraceRecorder.buildTrialReport(trial, allTrialIds)
        // The report is kept on the trial, and the following write receives the trial itself.
        trial.result = completedTrial
        InputTraceRecorder.writeTrialJson(trial, session, "finished")
        val file = File(session.trialDir(trialId), "quality.json")
        val qualityJson = buildString { appendJsonValue(this, completedTrial.report.toMap()) }
        // write to a temporary file first, then move it into place
        file.parentFile?.mkdirs()
        // The report goes to quality.json.tmp and is renamed onto quality.json. If the rename
        // fails, quality.json is written directly and the temp file deleted.
        val tempFile = File(file.parentFile, file.name + ".tmp")
        tempFile.writeText(qualityJson)
        if (!tempFile.renameTo(file)) {
            file.writeText(qualityJson)
            tempFile.delete()
        }
        // Later checks compare this with true, so only a true value counts as recognized.
        val recognized = InputTraceRecorder.isTrialRecognized(completedTrial)
        // Sequence numbers are per "lab-controller" and trialId stream.
        val sequence = InputTraceRecorder.recorder.nextSequence("lab-controller", trialId)
        // A monotonic clock that keeps counting through deep sleep and does not follow wall-clock
        // changes.
        val monotonicNanos = SystemClock.elapsedRealtimeNanos()
        InputTraceRecorder.enqueueRecord(
            SessionEvent(
                "lab-controller",
                trialId,
                sequence,
                "trial_judgement",
                monotonicNanos,
                "trial_finished",
                InputTraceRecorder.env.envId,
                pairsToMap(
                    "validInputSequence" to completedTrial.report.isInputSequenceValid(),
                    "fixtureRecognizedIntended" to recognized,
                    "meaning" to "validInputSequence: event stream is coherent. fixtureRecognizedIntended: the fixture's own recognizer saw the planned action. They are independent.",
                    "expectedOutcomeTypes" to (
                        FixtureCatalog.findFixture(trial.declaration.fixtureId)?.eventsFor(trial.declaration.action)?.toList() ?: emptyList()
                        ),
                    "recognizerVersion" to "zalmetro-recognizers-1",
                    "finishReason" to finishReason,
                    "incomplete" to completedTrial.report.incomplete,
                ),
            ),
        )
        val fixtureId = completedTrial.declaration.fixtureId
        val pathwayInstruction = completedTrial.declaration.pathway
        val actionInstruction = completedTrial.declaration.action
        // Every catalogue entry matching this trial's pathway, fixture and action gets its stored
        // status overwritten. The value is stored as status|note under t_ plus the entry id. It
        // reads completed only when recognized is true and the input sequence is valid. Example: a
        // valid sequence with recognized false stores failed|auto from the trial id, valid
        // sequence=true, recognized=false.
        for (spec in ToolPlanCatalog.SAFE_TOOLS) {
            if (spec.pathway() == pathwayInstruction && spec.fixtureId == fixtureId && spec.action == actionInstruction) {
                val automaticStatus = if (recognized == true && completedTrial.report.isInputSequenceValid()) {
                    "completed"
                } else {
                    "failed"
                }
                val automaticNote = "auto from ${completedTrial.declaration.trialId}: " +
                    "valid sequence=${completedTrial.report.isInputSequenceValid()}, " +
                    "recognized=$recognized"
                InputTraceRecorder.appContext.getSharedPreferences("toolplan", Context.MODE_PRIVATE).edit()
                    .putString("t_${spec.id}", "$automaticStatus|$automaticNote")
                    .apply()

            }
        }
        // Without the enabled flag, the method goes straight to the final refresh.
        if (Telemetry.uploadPrefs().getBoolean("enabled", false)) {
            // An empty stored base falls back to a default, and trailing slashes are trimmed so
            // the endpoint path joins with a single slash.
            val normalizedBaseUrl = Telemetry.uploadPrefs().getString("base", "").orEmpty().ifEmpty { "https://upload.example" }.trimEnd('/')
            val bearer = Telemetry.uploadPrefs().getString("token", "").orEmpty()
            // Either value empty stops the upload, sets a reason in uploadStatus and refreshes the
            // display.
            if (normalizedBaseUrl.isEmpty() || bearer.isEmpty()) {
                Telemetry.uploadStatus = "not sent: base URL or token missing"
                InputTraceRecorder.postRefresh()
            } else if (!normalizedBaseUrl.startsWith("https://")) {
                Telemetry.uploadStatus = "not sent: base URL must be https"
                InputTraceRecorder.postRefresh()
            } else {
                // The session id is empty when no session is current and goes through
                // sanitizeName, like the trial id.
                val sessionId = InputTraceRecorder.sessions.current?.id.orEmpty()
                val quality = buildCorrectnessReport(completedTrial)
                val declaration = completedTrial.declaration
                val note = declaration.note
                val firstPointer = completedTrial.downRecord?.pointers?.firstOrNull()
                val lastPointer = completedTrial.upRecord?.pointers?.firstOrNull()
                // only the values the trial asked for are compared with what was delivered
                val requestedVsDelivered: MutableMap<String, Any?> = pairsToMap()
                // Start values are compared with the first motion's first pointer and end values
                // with the last motion's. The raw screen coordinate is used when present, otherwise
                // the view-local one. Delivered is null when there was no motion.
                declaration.x?.let {
                    val requestedX = it.toDouble()
                    // pointer.x holds the bits of a Float, so Float.fromBits restores the
                    // coordinate before it is widened to Double.
                    val deliveredX = firstPointer?.let { pointer -> (pointer.screenX() ?: Float.fromBits(pointer.x)).toDouble() }
                    requestedVsDelivered["x"] = Telemetry.buildMismatch(requestedX, deliveredX)
                }
                declaration.y?.let {
                    val requestedY = it.toDouble()
                    val deliveredY = firstPointer?.let { pointer -> (pointer.screenY() ?: Float.fromBits(pointer.y)).toDouble() }
                    requestedVsDelivered["y"] = Telemetry.buildMismatch(requestedY, deliveredY)
                }
                declaration.x2?.let {
                    val requestedX2 = it.toDouble()
                    val deliveredX2 = lastPointer?.let { pointer -> (pointer.screenX() ?: Float.fromBits(pointer.x)).toDouble() }
                    requestedVsDelivered["x2"] = Telemetry.buildMismatch(requestedX2, deliveredX2)
                }
                declaration.y2?.let {
                    val requestedY2 = it.toDouble()
                    val deliveredY2 = lastPointer?.let { pointer -> (pointer.screenY() ?: Float.fromBits(pointer.y)).toDouble() }
                    requestedVsDelivered["y2"] = Telemetry.buildMismatch(requestedY2, deliveredY2)
                }
                declaration.durationMs?.let {
                    // Duration is compared with the measured contact duration, which is null when
                    // the trial has no summary.
                    requestedVsDelivered["durationMs"] = Telemetry.buildMismatch(it, completedTrial.summary?.contactDurationMs)
                }
                // The cast to a mutable map lets the size steps below replace and remove entries.
                val payload = Telemetry.stripTraceKeys(
                    pairsToMap(
                        "schemaVersion" to "1.0",
                        "app" to "zalmetro",
                        "appVersion" to "0.1.0",
                        "sessionId" to Telemetry.sanitizeName(sessionId),
                        "sentUtc" to Instant.now().toString(),
                        "trialId" to Telemetry.sanitizeName(declaration.trialId),
                        "fixtureId" to declaration.fixtureId,
                        "pathway" to declaration.pathway,
                        "action" to declaration.action,
                        "finishReason" to completedTrial.finishReason,
                        "captureMode" to completedTrial.captureMode,
                        "note" to note?.take(500),
                        "validInputSequence" to completedTrial.report.isInputSequenceValid(),
                        "fixtureRecognizedIntended" to recognized,
                        "pass" to (recognized == true && completedTrial.report.isInputSequenceValid()),
                        "qualityOverall" to completedTrial.report.overallStatus(),
                        "incomplete" to completedTrial.report.incomplete,
                        "outcomes" to completedTrial.outcomes.map { outcome ->
                            pairsToMap("type" to outcome.name, "recognized" to outcome.valid)
                        },
                        "counts" to pairsToMap(
                            "events" to (completedTrial.summary?.eventCount ?: 0),
                            "moveEvents" to (completedTrial.summary?.moveCount ?: 0),
                            "historySamples" to (completedTrial.summary?.historyCount ?: 0),
                        ),
                        "timings" to pairsToMap(
                            "contactDurationMs" to completedTrial.summary?.contactDurationMs,
                            "pathLengthPx" to completedTrial.summary?.primaryTrace?.pathLength,
                        ),
                        "hitIntendedFixture" to quality["hitIntendedFixture"],
                        "requestedVsDelivered" to requestedVsDelivered,
                        "exclusions" to "no raw touch traces and no typed text are sent",
                    ),
                ) as MutableMap<String, Any?>

                // shrink the payload step by step while it exceeds 60000 bytes
                fun payloadJson(): String = buildString { appendJsonValue(this, payload) }
                // Each check measures UTF-8 bytes. First the note is cut from 500 to 100
                // characters. If still too large, outcomes are cut to their first 100 entries, and
                // after that the note is dropped. Example: a payload that is still 62000 bytes
                // after the note cut loses outcomes past the hundredth, and loses its note only if
                // it still exceeds 60000.
                if (payloadJson().toByteArray(Charsets.UTF_8).size > 60000) {
                    payload["note"] = note?.take(100)
                    if (payloadJson().toByteArray(Charsets.UTF_8).size > 60000) {
                        payload["outcomes"] = (payload["outcomes"] as List<*>).take(100)
                    }
                    if (payloadJson().toByteArray(Charsets.UTF_8).size > 60000) {
                        payload.remove("note")
                    }
                }
                // The JSON is serialized once more from the shrunk map and passed with mode 2,
                // which selects DispatchTask's upload branch.
                Telemetry.uploadExecutor.execute(DispatchTask(normalizedBaseUrl, bearer, payloadJson(), 2))
            }
        }
        // Refreshes the display on every path, including disabled or refused uploads.
        InputTraceRecorder.postRefresh()
    }
}
