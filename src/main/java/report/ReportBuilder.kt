/*
 * Turns recorded touch trials into a report. summarizeTelemetry reduces one trial's motion records
 * to per-pointer traces and event-level counts. compareRecords checks a Java-side record against
 * its native copy, one field at a time. buildReportModel groups the trials by pathway and action
 * and builds coverage, data-quality, outcome-rate, metric and finding sections as
 * insertion-ordered maps and lists made with pairsToMap. It renders the same lists as Markdown
 * through renderMarkdown and returns the model and the text together in an IterableAdapter.
 * appendJsonValue serializes such map and list trees to JSON text, and the Markdown uses it for
 * nested fields.
 */
package report

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Display
import android.view.MotionEvent
import android.view.View
import app.export.InputTraceRecorder
import app.export.IterableAdapter
import app.report.BundleSummary
import app.report.FieldMismatch
import app.report.ToolPlanCatalog
import app.report.FixtureCatalog
import app.report.MappedIterable
import app.report.ReportEntry
import app.report.InputConstants
import app.report.MotionRecord
import app.report.NumericStats
import app.report.PointerSample
import app.report.MotionDeviceInfo
import app.report.KeyEventComparator
import app.report.TelemetrySummary
import app.report.TracePoint
import app.report.TrialResult
import app.report.TrialReportKt.buildCorrectnessReport
import app.report.TrialReportKt.hexBits
import java.math.BigDecimal
import java.net.URLEncoder

object ReportBuilder {

    /**
     * Float and Double toString switch to exponent form for very small or large magnitudes, which
     * this undoes. For example, "1.0E-5" becomes "0.000010" through BigDecimal. Text without an
     * 'E' or 'e' is returned unchanged, so ordinary values such as "12.5" are untouched.
     */
    fun plainNumber(text: String): String =
        if (text.contains('E') || text.contains('e')) BigDecimal(text).toPlainString() else text

    /**
     * Builds one trace point from a sample whose float fields are stored as Int bit patterns.
     * Float.fromBits decodes them, and the raw pressure and size bits are kept as well, so later
     * code can count distinct bit patterns, not just distinct decoded values.
     */
    fun toTracePoint(
        sample: PointerSample,
        time: Pair<Long, String>,
        historical: Boolean,
        sequence: Long,
    ): TracePoint {
        // Raw screen coordinates are preferred when the record carries them.
        val rawX = sample.rawX
        // Each axis falls back on its own. A sample with rawX but no rawY therefore mixes a raw x
        // with a non-raw y.
        val x: Double = if (rawX != null) Float.fromBits(rawX).toDouble() else Float.fromBits(sample.x).toDouble()
        val rawY = sample.rawY
        val y: Double = if (rawY != null) Float.fromBits(rawY).toDouble() else Float.fromBits(sample.y).toDouble()
        // The argument order is time in nanoseconds, time-source label, x, y, decoded pressure,
        // size, touchMajor and touchMinor, then the undecoded pressure and size bits.
        // summarizeTelemetry reads the fields in that order.
        return TracePoint(
            time.first, time.second, x, y,
            Float.fromBits(sample.pressure), Float.fromBits(sample.size),
            Float.fromBits(sample.touchMajor), Float.fromBits(sample.touchMinor),
            sample.pressure, sample.size,
        )
    }

    fun appendJsonString(builder: StringBuilder, s: String) {
        builder.append('"')
        for (ch in s) {
            when {
                ch == '"' -> builder.append("\\\"")
                ch == '\\' -> builder.append("\\\\")
                ch == '\n' -> builder.append("\\n")
                ch == '\r' -> builder.append("\\r")
                ch == '\t' -> builder.append("\\t")
                ch < ' ' -> builder.append("\\u%04x".format(ch.code))
                else -> builder.append(ch)
            }
        }
        builder.append('"')
    }

    /**
     * Returns null when the fixture is unknown or lists no expected events for the declared
     * action, so callers can leave such trials out of rate denominators. Otherwise it returns true
     * only if at least one valid outcome has a name in the expected set. For example, expected
     * {tap} with outcomes [tap invalid, longpress valid] gives false.
     */
    fun outcomeRecognized(trial: TrialResult): Boolean? {
        val expectedOutcomes = FixtureCatalog.findFixture(trial.declaration.fixtureId)?.eventsFor(trial.declaration.action) ?: emptySet()
        if (expectedOutcomes.isEmpty()) return null
        return trial.outcomes.any { outcome -> outcome.valid && expectedOutcomes.contains(outcome.name) }
    }

    /**
     * Joins the parts in producer, trial key, sequence order, separated by colons. For example,
     * producer "p1", key "t7" and sequence 42 give "p1:t7:42".
     */
    fun recordId(sequence: Long, producerId: String, trialKey: String): String = "$producerId:$trialKey:$sequence"

    @JvmStatic
    @JvmOverloads
    fun makeRoundedBackground(ctx: Context, color: Int, radiusDp: Int = 16, strokeColor: Int? = null): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.setColor(color)
        drawable.cornerRadius = dpToPx(ctx, radiusDp).toFloat()
        if (strokeColor != null) {
            drawable.setStroke(dpToPx(ctx, 2), strokeColor)
        }
        return drawable
    }

    // Nanosecond time (API 34) wins over millisecond time, which is scaled to nanoseconds.
    fun eventTimestamp(nanos: Long?, millis: Long?): Pair<Long, String>? = when {
        // The nanosecond value is used as is and labelled so readers know its source.
        nanos != null -> nanos to "ns_api34"
        // Milliseconds are scaled, so 1234 ms becomes 1,234,000,000 ns labelled "ms". The unit is
        // nanoseconds, but the resolution is still one millisecond. When neither value is present
        // the result is null, and callers skip that sample.
        millis != null -> (millis * 1000000L) to "ms"
        else -> null
    }

    /**
     * Only String entries whose key starts with "t_" are read. Entry order is whatever getAll()
     * yields.
     */
    @JvmStatic
    fun loadToolPlan(): LinkedHashMap<String, Pair<String, String>> {
        val map = LinkedHashMap<String, Pair<String, String>>()
        // Reads every entry of the "toolplan" preferences file through the context held in
        // InputTraceRecorder.appContext.
        val all = InputTraceRecorder.appContext.getSharedPreferences("toolplan", Context.MODE_PRIVATE).all
        for ((storedKey, value) in all) {
            if (storedKey.startsWith("t_") && value is String) {
                // Splits at the first '|' only. "skipped|needs setup|b" gives status "skipped" and
                // note "needs setup|b". A value with no '|' becomes the whole status with an empty
                // note. The stored key "t_swipe" is listed under "swipe".
                val separator = value.indexOf('|')
                val key = storedKey.removePrefix("t_")
                val status = if (separator >= 0) value.substring(0, separator) else value
                val note = if (separator < 0) "" else value.substring(separator + 1)
                map[key] = status to note
            }
        }
        return map
    }

    @JvmStatic
    fun appendJsonValue(builder: StringBuilder, value: Any?) {
        when (value) {
            null -> builder.append("null")
            is String -> appendJsonString(builder, value)
            is Boolean -> builder.append(if (value) "true" else "false")
            is Float -> if (!value.isInfinite() && !value.isNaN()) {
                builder.append(plainNumber(value.toString()))
            } else {
                builder.append("null")
            }
            is Double -> if (!value.isInfinite() && !value.isNaN()) {
                builder.append(plainNumber(value.toString()))
            } else {
                builder.append("null")
            }
            is Int, is Long, is Short, is Byte -> builder.append(value.toString())
            is Map<*, *> -> {
                builder.append('{')
                var first = true
                for ((key, entryValue) in value) {
                    // A comma is written before every entry except the first, so an empty map
                    // comes out as {}.
                    if (!first) builder.append(',')
                    appendJsonString(builder, key.toString())
                    builder.append(':')
                    appendJsonValue(builder, entryValue)
                    first = false
                }
                builder.append('}')
            }
            is Iterable<*> -> {
                builder.append('[')
                var first = true
                for (item in value) {
                    if (!first) builder.append(',')
                    appendJsonValue(builder, item)
                    first = false
                }
                builder.append(']')
            }
            is IntArray -> appendJsonValue(builder, value.toList())
            is LongArray -> appendJsonValue(builder, value.toList())
            is FloatArray -> appendJsonValue(builder, value.toList())
            else -> appendJsonString(builder, value.toString())
        }
    }

    @JvmStatic
    fun finiteFloat(map: LinkedHashMap<String, String>, key: String): Float? =
        map[key]?.toFloatOrNull()?.takeIf { !it.isInfinite() && !it.isNaN() }

    @JvmStatic
    fun nonNegativeLong(map: LinkedHashMap<String, String>, key: String): Long? =
        map[key]?.toLongOrNull()?.takeIf { it >= 0L }

    @JvmStatic
    fun buildArmUrl(
        fixture: String,
        pathway: String,
        action: String,
        note: String?,
        x: Float?,
        y: Float?,
        durationMs: Long?,
        x2: Float?,
        y2: Float?,
    ): String {
        // Fixture, pathway and action are always present and are form-encoded as UTF-8, so a space
        // becomes '+'.
        val builder = StringBuilder(
            "zalmetro://trial/arm?fixture=" + URLEncoder.encode(fixture, "UTF-8") +
                "&pathway=" + URLEncoder.encode(pathway, "UTF-8") +
                "&action=" + URLEncoder.encode(action, "UTF-8")
        )
        // Optional parameters are appended only when non-null, always in the order note, x, y, x2,
        // y2, dur. Numbers are written with their toString, so 12f appears as "12.0".
        if (note != null) {
            builder.append("&note=")
            builder.append(URLEncoder.encode(note, "UTF-8"))
        }
        if (x != null) {
            builder.append("&x=")
            builder.append(x)
        }
        if (y != null) {
            builder.append("&y=")
            builder.append(y)
        }
        if (x2 != null) {
            builder.append("&x2=")
            builder.append(x2)
        }
        if (y2 != null) {
            builder.append("&y2=")
            builder.append(y2)
        }
        if (durationMs != null) {
            builder.append("&dur=")
            builder.append(durationMs)
        }
        return builder.toString()
    }

    @JvmStatic
    fun buildReportModel(summary: BundleSummary): IterableAdapter {
        val trials = summary.trials
        // groupBy keeps the first-seen order of keys, so coverage rows and outcome-rate rows
        // follow the order in which trials first used each pathway and action pair.
        val byPathwayAction = trials.groupBy { trial -> trial.declaration.pathway to trial.declaration.action }
        val coverage = ArrayList<Map<String, Any?>>()
        for ((key, trialGroup) in byPathwayAction) {
            // A trial counts as skipped only by its finish reason. Otherwise it fails when it has
            // no telemetry or zero events, when its outcome is not positively recognized (a null
            // from outcomeRecognized counts as failure), or when its input sequence is invalid.
            val statuses = trialGroup.map { trial ->
                if (trial.finishReason == "skipped") {
                    "skipped"
                } else {
                    val telemetry = trial.summary
                    if (telemetry == null || telemetry.eventCount == 0 ||
                        outcomeRecognized(trial) != true || !trial.report.isInputSequenceValid()
                    ) "failed" else "completed"
                }
            }
            // Folds the per-trial statuses into one cell status.
            val status = when {
                statuses.all { it == "completed" } -> "completed"
                statuses.all { it == "skipped" } -> "skipped"
                // For example, [completed, skipped] is neither all completed nor all skipped but
                // has a completion, so the cell is "partial". [skipped, failed] gives "failed".
                statuses.any { it == "completed" } -> "partial"
                else -> "failed"
            }
            // Only trial rows carry a "completed" key. renderMarkdown relies on that to choose
            // between a "k of n trials" detail and a note.
            coverage.add(pairsToMap(
                "pathway" to key.first,
                "action" to key.second,
                "status" to status,
                "source" to "trials",
                "trials" to trialGroup.size,
                "completed" to statuses.count { it == "completed" },
                "trialIds" to trialGroup.map { trial -> trial.declaration.trialId },
            ))
        }
        (ToolPlanCatalog.SAFE_TOOLS + ToolPlanCatalog.BLOCKED_TOOLS).forEach { tool ->
            val override = summary.toolPlanOverrides[tool.id]
            // A stored tool-plan status wins; without one, only never_autorun tools get a
            // skipped row. These rows are not merged with trial rows for the same pathway and
            // action.
            val status = override?.first ?: if (tool.policy == "never_autorun") "skipped" else null
            // Tools with no stored status and a policy other than never_autorun add no row. When
            // an override exists its note is used even if it is empty, so the default policy note
            // appears only without an override.
            if (status != null) {
                coverage.add(pairsToMap(
                    "pathway" to tool.pathway(),
                    "action" to tool.action,
                    "status" to status,
                    "source" to "tool_plan",
                    "note" to (override?.second ?: "never auto-run by policy"),
                    "toolPlanId" to tool.id,
                ))
            }
        }
        // mapNotNull drops trials whose fixture defines no expected outcome, so they count toward
        // "trials" but not toward the denominator. For example, results [true, null, false, true]
        // give outcomeDefinedTrials 3, recognized 2 and rate 0.666…. The rate is null when no
        // trial defines outcomes.
        val outcomeRates = byPathwayAction.map { (key, trialGroup) ->
            val appRecognized = trialGroup.mapNotNull(::outcomeRecognized)
            val recognizedCount = appRecognized.count { it }
            pairsToMap(
                "pathway" to key.first,
                "action" to key.second,
                "fixtures" to trialGroup.map { it.declaration.fixtureId }.distinct(),
                "trials" to trialGroup.size,
                "validInputSequence" to trialGroup.count { it.report.isInputSequenceValid() },
                "outcomeDefinedTrials" to appRecognized.size,
                "fixtureRecognizedIntended" to recognizedCount,
                "rate" to if (appRecognized.isNotEmpty()) recognizedCount.toDouble() / appRecognized.size else null,
                "note" to "rate = fixtureRecognizedIntended / outcomeDefinedTrials; validInputSequence is a separate count",
            )
        }
        // Grouped by pathway alone, so each dump row pools every action under that pathway. Events
        // sum to zero for trials without telemetry, and at most the first five non-null event
        // dumps are kept.
        val byPathway = trials.groupBy { trial -> trial.declaration.pathway }
        val deliveredDumps = byPathway.map { (key, trialGroup) ->
            pairsToMap(
                "pathway" to key,
                "trials" to trialGroup.size,
                "events" to trialGroup.sumOf { it.summary?.eventCount ?: 0 },
                "sourceDistribution" to sumGroupedCounts(trialGroup) { it.sourceCounts },
                "toolTypeDistribution" to sumGroupedCounts(trialGroup) { it.toolTypeCounts },
                "deviceIdDistribution" to sumGroupedCounts(trialGroup) { it.deviceIdCounts },
                "flagPrevalence" to sumGroupedCounts(trialGroup) { it.flagCounts },
                "captureModes" to trialGroup.map { it.captureMode }.distinct(),
                "firstEventDumps" to trialGroup.mapNotNull { it.eventDump }.take(5),
            )
        }
        // One metrics entry per trial, in trial order. "metrics" is null when the trial has no
        // telemetry summary.
        val trialMetrics = trials.map { trial ->
            pairsToMap(
                "trialId" to trial.declaration.trialId,
                "pathway" to trial.declaration.pathway,
                "action" to trial.declaration.action,
                "fixture" to trial.declaration.fixtureId,
                "metrics" to trial.summary?.let { telemetry ->
                    pairsToMap(
                        "contactDurationMs" to telemetry.contactDurationMs,
                        "contactDurationNote" to "Java event time (ms, uptime): last UP/CANCEL eventTime minus the DOWN event's downTime; both same clock",
                        "downEventTimeMs" to telemetry.downTimeMs,
                        "upEventTimeMs" to telemetry.upTimeMs,
                        "eventCount" to telemetry.eventCount,
                        "moveEvents" to telemetry.moveCount,
                        "historySamples" to telemetry.historyCount,
                        "historicalBatchingRate" to telemetry.batchingRate,
                        "pointerEntryOrder" to telemetry.entryOrder,
                        "pointerExitOrder" to telemetry.exitOrder,
                        "multiTouchOverlapMs" to telemetry.overlapMs,
                        "sourceDistribution" to telemetry.sourceCounts,
                        "toolTypeDistribution" to telemetry.toolTypeCounts,
                        "deviceIdDistribution" to telemetry.deviceIdCounts,
                        "flagPrevalence" to telemetry.flagCounts,
                        "pointers" to telemetry.traces.map { trace ->
                            pairsToMap(
                                "pointerId" to trace.pointerId,
                                "samples" to trace.sampleCount,
                                "timeResolution" to trace.timeResolution,
                                "traceDurationMs" to trace.durationMs,
                                "pathLengthPx" to trace.pathLength,
                                "netDisplacementPx" to trace.netDisplacement,
                                "efficiency" to trace.efficiency,
                                "efficiencyNote" to "net/path only when path length > 0",
                                "stationaryMaxDisplacementPx" to trace.stationaryMax,
                                "intervalsMs" to summarizeDoubles(trace.intervals).toMap("ms"),
                                "speedsPxPerS" to summarizeDoubles(trace.speeds.filterNotNullTo(ArrayList())).toMap("px/s"),
                                "skippedNonPositiveIntervals" to trace.skippedIntervals,
                                "pressure" to trace.pressureStats.toMap("device_units_not_force"),
                                "size" to trace.sizeStats.toMap("normalized"),
                                "touchMajor" to trace.touchMajorStats.toMap("px"),
                                "touchMinor" to trace.touchMinorStats.toMap("px"),
                                "distinctPressureBitPatterns" to trace.distinctPressureBits,
                                "distinctSizeBitPatterns" to trace.distinctSizeBits,
                                "first" to listOf(trace.firstX, trace.firstY),
                                "last" to listOf(trace.lastX, trace.lastY),
                            )
                        },
                        "note" to "raw unsmoothed traces; pressure is not calibrated force",
                    )
                },
            )
        }
        // Only reports whose "declaredPresent" entry is exactly true are kept. A missing entry or
        // any other value leaves the trial out of the requested-versus-delivered checks.
        val correctness = trials.map(::buildCorrectnessReport)
        val declaredChecks = correctness.filter { it["declaredPresent"] == true }
        // Lists every check with status "fail" or "warn" as "checkId: detail" strings.
        // renderMarkdown casts this list back from the row.
        val dataQuality = trials.map { trial ->
            val r = trial.report
            pairsToMap(
                "trialId" to trial.declaration.trialId,
                "overall" to r.overallStatus(),
                "incomplete" to r.incomplete,
                "validInputSequence" to r.isInputSequenceValid(),
                "failedOrWarned" to r.checks
                    .filter { c -> c.status == "fail" || c.status == "warn" }
                    .map { c -> "${c.checkId}: ${c.detail}" },
            )
        }
        val findings = ArrayList<Map<String, Any?>>()
        // This one counter numbers all three kinds of finding, so ids are unique and rise across
        // the list. Two outcome findings followed by one request check give F-outcome-1,
        // F-outcome-2 and F-reqdel-3.
        var findingNumber = 0
        // The trial group is rebuilt by matching on the row's pathway and action values, so it
        // holds the same trials as the group that produced the rate row.
        outcomeRates.forEach { rate ->
            val trialGroup = trials.filter { trial ->
                trial.declaration.pathway == rate["pathway"] && trial.declaration.action == rate["action"]
            }
            // The boxed count is compared with 0, so rows with no outcome-defined trials produce
            // no finding. Confidence switches to "engineering_sample" at 20 or more trials.
            if (rate["outcomeDefinedTrials"] != 0) {
                findingNumber++
                findings.add(pairsToMap(
                    "findingId" to "F-outcome-$findingNumber",
                    "claim" to "Pathway '${rate["pathway"]}' action '${rate["action"]}': fixture recognized the intended action in ${rate["fixtureRecognizedIntended"]} of ${rate["outcomeDefinedTrials"]} trials (valid input sequences: ${rate["validInputSequence"]} of ${rate["trials"]}).",
                    "evidence" to pairsToMap(
                        "trialIds" to trialGroup.map { trial -> trial.declaration.trialId },
                        "producerRecords" to emptyList<Any?>(),
                        "receiverRecords" to trialGroup.flatMap { trial -> trial.outcomes.map { outcome -> outcome.recordId } }.take(50),
                    ),
                    "scope" to "this device and build, capture mode ${trialGroup.map { trial -> trial.captureMode }.distinct().joinToString("/")}, sample size ${trialGroup.size}",
                    "confidence" to if (trialGroup.size >= 20) "engineering_sample" else "small_sample",
                    "limitations" to "recognizer thresholds and version are recorded in outcome records (zalmetro-recognizers-1); no inference about the input source",
                ))
            }
        }
        declaredChecks.forEach { check ->
            val mismatch = (check["hitIntendedFixture"] == false ||
                check["atIntendedPlace"] == false ||
                check["forIntendedTime"] == false ||
                check["atIntendedEnd"] == false)
            findingNumber++
            findings.add(pairsToMap(
                "findingId" to "F-reqdel-$findingNumber",
                "claim" to "Trial ${check["trialId"]} (${check["pathway"]}/${check["action"]}): " +
                    (if (mismatch) {
                        "the delivered input did NOT match the declared request (see hit/place/time fields)"
                    } else {
                        "the delivered input matched the declared request within tolerance"
                    }) + ".",
                "evidence" to pairsToMap(
                    "trialIds" to listOf(check["trialId"]),
                    "producerRecords" to listOf("declared_plan:${check["trialId"]}"),
                    "receiverRecords" to listOf(
                        check["evidence"].let { it as Map<*, *> }["firstEventRecord"],
                        check["evidence"].let { it as Map<*, *> }["lastEventRecord"],
                    ).filterNotNull(),
                ),
                "scope" to "single trial",
                "confidence" to "direct_observation",
                "limitations" to "declared values are what the tester typed into the arm link, not read from the tool",
            ))
        }
        // Adds one finding per trial whose overall status is anything other than "pass". The
        // finding cites at most 20 record references taken from all of that trial's checks.
        trials.forEach { trial ->
            val r = trial.report
            if (r.overallStatus() != "pass") {
                findingNumber++
                findings.add(pairsToMap(
                    "findingId" to "F-quality-$findingNumber",
                    "claim" to "Trial ${trial.declaration.trialId} data quality is ${r.overallStatus()}: " +
                        r.checks.filter { c -> c.status == "fail" || c.status == "warn" }.joinToString("; ") { c -> c.detail },
                    "evidence" to pairsToMap(
                        "trialIds" to listOf(trial.declaration.trialId),
                        "producerRecords" to emptyList<Any?>(),
                        "receiverRecords" to r.checks.flatMap { c -> c.recordRefs }.take(20),
                    ),
                    "scope" to "single trial",
                    "confidence" to "direct_observation",
                    "limitations" to "validator only sees records that were recorded",
                ))
            }
        }
        val missingEvidence = listOf(
            "touchscreen controller firmware and sensor matrices",
            "kernel input packets",
            "InputDispatcher policy flags (injection/trust flags are not MotionEvent flags)",
            "other processes' event streams",
            "touches on the IME window (needs a separate instrumented IME)",
            "events before Android processing (JNI sees a copy of an already delivered event)",
        )
        // Keys are inserted in display order, and LinkedHashMap keeps that order for
        // serialization. schemaVersion and appVersion are fixed literals, not read from the
        // summary.
        val model = pairsToMap(
            "schemaVersion" to "1.0",
            "generatedAtUtc" to summary.generatedAtUtc,
            "sessionId" to summary.sessionId,
            "appVersion" to "0.1.0",
            "device" to summary.device,
            "captureMode" to summary.captureMode,
            "verifyInputEventEnabled" to summary.verifyInputEnabled,
            "nativeModule" to summary.nativeModule,
            "sessionIncomplete" to summary.sessionIncomplete,
            "recoveredAfterInterruption" to summary.recoveredAfterInterruption,
            "recorder" to summary.recorder,
            "coverage" to coverage,
            "dataQuality" to dataQuality,
            "deliveredFieldDumpsPerPathway" to deliveredDumps,
            "outcomeRates" to outcomeRates,
            "requestedVsDeliveredChecks" to declaredChecks,
            "derivedMetrics" to trialMetrics,
            "findings" to findings,
            "missingEvidence" to missingEvidence,
            "unresolvedQuestions" to listOf(
                "Whether other pathways differ is NOT assessed by this app; it reports each pathway's delivered fields and outcomes separately.",
            ),
            "trialCount" to trials.size,
        )
        // The Markdown is rendered from the same list objects placed in the model, so both views
        // show identical rows.
        val markdown = renderMarkdown(
            summary, coverage, dataQuality, deliveredDumps, outcomeRates,
            declaredChecks, trialMetrics, findings, missingEvidence
        )
        return IterableAdapter(model, markdown)
    }

    fun sumGroupedCounts(
        trials: List<TrialResult>,
        valueSelector: (TelemetrySummary) -> Map<*, *>,
    ): LinkedHashMap<String, Int> {
        val totals = LinkedHashMap<String, Int>()
        val telemetrySummaries = trials.mapNotNull { trial -> trial.summary }
        for (telemetrySummary in telemetrySummaries) {
            val iterator = valueSelector.invoke(telemetrySummary).entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val key = entry.key as String
                val intValue = (entry.value as Number).toInt()
                totals[key] = (totals[key] ?: 0) + intValue
            }
        }
        return totals
    }

    // Compares the Java-side fields of an event with the native copy of the same event.
    fun compareRecords(javaRecord: MotionRecord, nativeRecord: MotionRecord): ArrayList<FieldMismatch> {
        // Every compared field adds a row, including matches, and each row is tagged with the Java
        // record's sequence.
        val list = ArrayList<FieldMismatch>()
        addComparison(list, javaRecord, "deviceId", javaRecord.deviceId, nativeRecord.deviceId, null)
        addComparison(list, javaRecord, "source", javaRecord.source, nativeRecord.source, null)
        addComparison(list, javaRecord, "action", javaRecord.action, nativeRecord.action, null)
        addComparison(list, javaRecord, "flags", javaRecord.flags, nativeRecord.flags, null)
        addComparison(list, javaRecord, "metaState", javaRecord.metaState, nativeRecord.metaState, null)
        addComparison(list, javaRecord, "buttonState", javaRecord.buttonState, nativeRecord.buttonState, null)
        addComparison(list, javaRecord, "edgeFlags", javaRecord.edgeFlags, nativeRecord.edgeFlags, null)
        addComparison(list, javaRecord, "pointerCount", javaRecord.pointerCount, nativeRecord.pointerCount, null)
        addComparison(list, javaRecord, "historySize", javaRecord.historySize, nativeRecord.historySize, null)
        // Native times are nanoseconds and are reduced to milliseconds by truncating integer
        // division. For example, 5,000,999,999 ns becomes 5000 and matches a Java time of 5000 ms.
        // This row is added only when both times exist.
        val nativeEventTime = nativeRecord.eventTimeNanosNative
        val eventTimeMs = javaRecord.eventTimeMs
        if (eventTimeMs != null && nativeEventTime != null) {
            val verdict = if (nativeEventTime / 1000000L == eventTimeMs) "match" else "unexplained_difference"
            list.add(FieldMismatch(javaRecord.sequence, "eventTime(ms vs ns/1e6)", eventTimeMs.toString(), nativeEventTime.toString(), verdict))
        }
        val eventTimeNanos = javaRecord.eventTimeNanosJava
        if (eventTimeNanos != null && nativeEventTime != null) {
            // The Java-side nanosecond time is compared exactly with the native value, with no
            // rounding.
            addComparison(list, javaRecord, "eventTimeNanos(java34 vs native)", eventTimeNanos, nativeEventTime, null)
        }
        val downTimeMs = javaRecord.downTimeMs
        if (downTimeMs != null) {
            val nativeDownTime = nativeRecord.downTimeNanosNative
            if (nativeDownTime != null) {
                val verdict = if (nativeDownTime / 1000000L == downTimeMs) "match" else "unexplained_difference"
                list.add(FieldMismatch(javaRecord.sequence, "downTime(ms vs ns/1e6)", downTimeMs.toString(), nativeDownTime.toString(), verdict))
            }
        }
        val javaPointers = javaRecord.pointers
        val nativePointers = nativeRecord.pointers
        // Pointers are compared only when both sides have the same count, and they are paired by
        // index, not by id. With unequal counts, only the pointerCount row shows the difference.
        if (javaPointers.size == nativePointers.size) {
            for (i in 0 until javaPointers.size) {
                val javaPointer = javaPointers[i]
                val nativePointer = nativePointers[i]
                addComparison(list, javaRecord, "p$i.id", javaPointer.id, nativePointer.id, null)
                addComparison(list, javaRecord, "p$i.toolType", javaPointer.toolType, nativePointer.toolType, null)
                addComparison(list, javaRecord, "p$i.pressureBits", javaPointer.pressure, nativePointer.pressure, null)
                addComparison(list, javaRecord, "p$i.sizeBits", javaPointer.size, nativePointer.size, null)
                addComparison(list, javaRecord, "p$i.touchMajorBits", javaPointer.touchMajor, nativePointer.touchMajor, null)
                addComparison(list, javaRecord, "p$i.touchMinorBits", javaPointer.touchMinor, nativePointer.touchMinor, null)
                addComparison(list, javaRecord, "p$i.toolMajorBits", javaPointer.toolMajor, nativePointer.toolMajor, null)
                addComparison(list, javaRecord, "p$i.toolMinorBits", javaPointer.toolMinor, nativePointer.toolMinor, null)
                addComparison(list, javaRecord, "p$i.orientationBits", javaPointer.orientation, nativePointer.orientation, null)
                // x and y differences get a label naming a local-versus-native-window coordinate
                // transform instead of "unexplained_difference".
                addComparison(list, javaRecord, "p$i.x", javaPointer.x, nativePointer.x, "labelled_coordinate_transform_local_vs_native_window")
                addComparison(list, javaRecord, "p$i.y", javaPointer.y, nativePointer.y, "labelled_coordinate_transform_local_vs_native_window")
                // Raw coordinates are compared only when both records carry them, so a one-sided
                // value adds no row.
                if (javaPointer.rawX != null && nativePointer.rawX != null) {
                    addComparison(list, javaRecord, "p$i.rawX", javaPointer.rawX, nativePointer.rawX, null)
                }
                if (javaPointer.rawY != null && nativePointer.rawY != null) {
                    addComparison(list, javaRecord, "p$i.rawY", javaPointer.rawY, nativePointer.rawY, null)
                }
            }
        }
        return list
    }

    fun addComparison(
        list: ArrayList<FieldMismatch>,
        record: MotionRecord,
        field: String,
        javaValue: Any?,
        nativeValue: Any?,
        differenceLabel: String?,
    ) {
        // Values are compared with ==, so boxed numbers of the same type compare by value. For
        // example, null against null is a "match" whose two text columns both read "null". A
        // difference takes the given label, or "unexplained_difference" when the label is null.
        val verdict = if (javaValue == nativeValue) "match" else differenceLabel ?: "unexplained_difference"
        list.add(FieldMismatch(record.sequence, field, javaValue.toString(), nativeValue.toString(), verdict))
    }

    fun summarizeTelemetry(records: List<MotionRecord>): TelemetrySummary {
        // ordered drives every event-level scan below: the contact times, move and history counts,
        // pointer entry and exit, and the distributions.
        val ordered = records.sortedWith(KeyEventComparator(0))
        // Keyed by pointer id, with ids in the order they first appear. Each list collects that
        // pointer's points across all records.
        val pointSeries = LinkedHashMap<Int, ArrayList<TracePoint>>()
        // Traces are assembled in the KeyEventComparator(1) order, while all event-level scans below
        // use the KeyEventComparator(0) order held in ordered.
        for (record in ordered.sortedWith(KeyEventComparator(1))) {
            // A record's history batches are added before its current sample, so each record
            // contributes older points first. A batch with no timestamp is skipped entirely.
            for (batch in record.history) {
                val time = eventTimestamp(batch.eventTimeNanosJava, batch.eventTimeMs) ?: continue
                for (sample in batch.pointers) {
                    pointSeries.getOrPut(sample.id) { ArrayList() }.add(toTracePoint(sample, time, true, record.sequence))
                }
            }
            val time = eventTimestamp(record.eventTimeNanosJava, record.eventTimeMs)
            if (time != null) {
                for (sample in record.pointers) {
                    pointSeries.getOrPut(sample.id) { ArrayList() }.add(toTracePoint(sample, time, false, record.sequence))
                }
            }
        }
        val traces = ArrayList<MotionDeviceInfo>()
        for ((pointerId, points) in pointSeries) {
            val trace = if (points.isEmpty()) {
                null
            } else {
                val intervals = ArrayList<Double>()
                val steps = ArrayList<Double>()
                val speeds = ArrayList<Double?>()
                var skipped = 0
                var pathLength = 0.0
                // For each pair of consecutive points, the interval is converted from nanoseconds
                // to milliseconds and the step is the straight-line distance. For example, a 30 px
                // step over 8 ms gives 30 / 0.008 = 3750 px/s. A zero or negative interval records
                // a null speed and increments skipped, but its step still adds to the path length.
                for (index in 1 until points.size) {
                    val previous = points[index - 1]
                    val current = points[index]
                    val intervalMs = (current.timeNanos - previous.timeNanos) / 1E06
                    val step = Math.hypot(current.x - previous.x, current.y - previous.y)
                    intervals.add(intervalMs)
                    steps.add(step)
                    pathLength += step
                    if (intervalMs > 0.0) {
                        speeds.add(step / (intervalMs / 1000.0))
                    } else {
                        speeds.add(null)
                        skipped++
                    }
                }
                // The largest distance of any point from the first point. A pointer that never
                // moves gives 0.
                var stationaryMax = 0.0
                for (point in points) {
                    stationaryMax = Math.max(stationaryMax, Math.hypot(point.x - points.first().x, point.y - points.first().y))
                }
                // Efficiency is net displacement over path length. A straight 100 px stroke gives
                // 1.0, an out-and-back stroke with a 200 px path gives 0.0, and a single point has
                // zero path, so efficiency is null.
                val netDisplacement = Math.hypot(points.last().x - points.first().x, points.last().y - points.first().y)
                val durationMs = (points.last().timeNanos - points.first().timeNanos) / 1E06
                val efficiency = if (pathLength > 0.0) netDisplacement / pathLength else null
                // The time source is taken from the first point only, even if later points came
                // from the other clock.
                MotionDeviceInfo(
                    pointerId, points.size, points.first().timeSource, durationMs,
                    intervals, steps, speeds, skipped, pathLength, netDisplacement, efficiency, stationaryMax,
                    summarizeDoubles(points.mapTo(ArrayList<Double>(points.size)) { it.pressure.toDouble() }),
                    summarizeDoubles(points.mapTo(ArrayList<Double>(points.size)) { it.size.toDouble() }),
                    summarizeDoubles(points.mapTo(ArrayList<Double>(points.size)) { it.touchMajor.toDouble() }),
                    summarizeDoubles(points.mapTo(ArrayList<Double>(points.size)) { it.touchMinor.toDouble() }),
                    points.map { it.pressureBits }.toSet().size,
                    points.map { it.sizeBits }.toSet().size,
                    points.first().x, points.first().y, points.last().x, points.last().y,
                )
            }
            if (trace != null) traces.add(trace)
        }
        // Uses the first DOWN and the last UP or CANCEL in ordered. The duration is the up event's
        // time minus the down's downTime, both in milliseconds. For example, downTime 1000 and up
        // time 1180 give 180.0. It is null if either is missing.
        val down = ordered.firstOrNull { it.actionMasked() == MotionEvent.ACTION_DOWN }
        val up = ordered.lastOrNull { it.actionMasked() == MotionEvent.ACTION_UP || it.actionMasked() == MotionEvent.ACTION_CANCEL }
        val downTime = down?.downTimeMs
        val upTime = up?.eventTimeMs
        val contactDuration = if (downTime != null && upTime != null) (upTime - downTime).toDouble() else null
        val moveCount = ordered.count { it.actionMasked() == MotionEvent.ACTION_MOVE }
        var historyCount = 0
        // Counts every history batch of every record, not only those of MOVE events.
        for (record in ordered) {
            historyCount += record.history.size
        }
        // Replays pointer state. active holds the ids currently down in entry order. Overlap time
        // accumulates while two or more pointers are down. For example, DOWN id 0 at 100,
        // POINTER_DOWN id 1 at 150 and POINTER_UP id 1 at 400 add 250 ms.
        val entryOrder = ArrayList<Int>()
        val exitOrder = ArrayList<Int>()
        val downTimes = HashMap<Int, Long>()
        val active = LinkedHashSet<Int>()
        var overlapMs = 0.0
        var overlapStart: Long? = null
        for (record in ordered) {
            val time = record.eventTimeMs
            val masked = record.actionMasked()
            val pointers = record.pointers
            when (masked) {
                MotionEvent.ACTION_DOWN -> {
                    for (sample in pointers) {
                        // add returns false for an id already active, so a repeated DOWN does not
                        // list the pointer twice in entryOrder.
                        if (active.add(sample.id)) {
                            entryOrder.add(sample.id)
                            if (time != null) downTimes[sample.id] = time
                        }
                    }
                }
                // UP or CANCEL closes any open overlap interval. It then records every
                // still-active pointer as exiting, in entry order, and empties the set.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (active.size >= 2 && overlapStart != null && time != null) {
                        overlapMs += (time - overlapStart).toDouble()
                        overlapStart = null
                    }
                    for (id in active.toList()) {
                        exitOrder.add(id)
                    }
                    active.clear()
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    // The action's pointer index selects the pointer that changed. getOrNull
                    // ignores an index outside the pointer list.
                    val sample = pointers.getOrNull(InputConstants.getActionIndex(record.action))
                    if (sample != null) {
                        if (active.add(sample.id)) {
                            entryOrder.add(sample.id)
                            if (time != null) downTimes[sample.id] = time
                        }
                    }
                    // The overlap starts at the time the second pointer arrives. If that time is
                    // null, overlapStart stays null and a later POINTER_DOWN can start it.
                    if (active.size >= 2 && overlapStart == null) overlapStart = time
                }
                MotionEvent.ACTION_POINTER_UP -> {
                    val sample = pointers.getOrNull(InputConstants.getActionIndex(record.action))
                    if (sample != null) {
                        if (active.remove(sample.id)) exitOrder.add(sample.id)
                    }
                    // The open interval closes as soon as fewer than two pointers remain down.
                    if (active.size < 2 && overlapStart != null && time != null) {
                        overlapMs += (time - overlapStart).toDouble()
                        overlapStart = null
                    }
                }
            }
        }
        val flagCounts = MappedIterable(ordered, 0).eachCount()
        // The primary trace follows the first pointer of the first DOWN. Without a DOWN, INVALID_POINTER_ID
        // matches nothing, and the first collected trace is used instead.
        val firstPointerId = down?.pointers?.firstOrNull()?.id ?: MotionEvent.INVALID_POINTER_ID
        val primaryTrace = traces.firstOrNull { it.pointerId == firstPointerId } ?: traces.firstOrNull()
        // Average history samples per move event. For example, 12 history samples over 4 moves
        // give 3.0. It is null when there are no moves.
        val batchingRate = if (moveCount > 0) historyCount.toDouble() / moveCount else null
        // Overlap is reported only when at least two distinct pointers entered. A single-finger
        // trial gives null, not 0.
        val overlap = if (entryOrder.size >= 2) overlapMs else null
        val sourceCounts = ordered.groupingBy { hexBits(it.source) }.eachCount()
        val toolTypeNames = ArrayList<String>()
        // Tool types are counted per current pointer sample, not per event, so a two-pointer event
        // adds two counts. History samples are not counted.
        for (record in ordered) {
            toolTypeNames.addAll(record.pointers.map { InputConstants.toolTypeName(it.toolType) })
        }
        val toolTypeCounts = toolTypeNames.groupingBy { it }.eachCount()
        val deviceIdCounts = ordered.groupingBy { it.deviceId.toString() }.eachCount()
        return TelemetrySummary(
            contactDuration, downTime, upTime, ordered.size, moveCount, historyCount, batchingRate,
            traces, entryOrder, exitOrder, overlap, sourceCounts, toolTypeCounts, deviceIdCounts, flagCounts, primaryTrace,
        )
    }

    @JvmStatic
    fun displayIdOf(view: View): Int {
        var displayId = Display.DEFAULT_DISPLAY
        try {
            // A detached view has no display. In that case, or if reading it throws, the result is
            // Display.DEFAULT_DISPLAY.
            val current: Display? = view.display
            if (current != null) {
                displayId = current.displayId
            }
        } catch (ignored: Throwable) {
        }
        return displayId
    }

    @JvmStatic
    fun dpToPx(context: Context, dp: Int) = (dp.toFloat() * context.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun ReportEntry.toRecordId(): String = recordId(sequence, producerId, trialId)

    fun renderMarkdown(
        summary: BundleSummary,
        coverage: List<Map<String, Any?>>,
        dataQuality: List<Map<String, Any?>>,
        deliveredDumps: List<Map<String, Any?>>,
        outcomeRates: List<Map<String, Any?>>,
        declaredChecks: List<Map<String, Any?>>,
        derivedMetrics: List<Map<String, Any?>>,
        findings: List<Map<String, Any?>>,
        missingEvidence: List<String>,
    ) = buildString {
        // Sections are appended in a fixed order. Each section handles an empty list with its own
        // placeholder line, except the dump and metrics sections, which simply list nothing.
        append("# Keel Test report\n\n")
        append("Session `${summary.sessionId}` generated ${summary.generatedAtUtc} (UTC). App 0.1.0. Capture mode **${summary.captureMode}**, verifyInputEvent ${if (summary.verifyInputEnabled) "ON (adds overhead)" else "off"}. Native module: ${summary.nativeModule}.\n")
        if (summary.sessionIncomplete) append("\n**This session is labelled INCOMPLETE** (recording loss, recovery after interruption, or unfinished trial).\n")
        append("\n## Device and build\n\n")
        summary.device.forEach { (key, value) -> append("- $key: $value\n") }
        append("\n## Coverage matrix (only cells with evidence or a tester-recorded status)\n\n")
        if (coverage.isEmpty()) append("No trials or tool-plan results recorded.\n")
        else {
            append("| Pathway | Action | Status | Source | Detail |\n|---|---|---|---|---|\n")
            coverage.forEach { row ->
                val detail = if (row["completed"] != null) "${row["completed"]} of ${row["trials"]} trials" else (row["note"] ?: "")
                append("| ${row["pathway"]} | ${row["action"]} | ${row["status"]} | ${row["source"]} | $detail |\n")
            }
        }
        append("\n## Data quality\n\n")
        if (dataQuality.isEmpty()) append("No trials.\n")
        dataQuality.forEach { row ->
            val incomplete = if (row["incomplete"] == true) " (INCOMPLETE)" else ""
            append(
                "- ${row["trialId"]}: ${row["overall"]}$incomplete, valid input sequence: ${row["validInputSequence"]}\n"
            )
            // Every data-quality row built by buildReportModel carries this list, so the unchecked
            // cast holds for those rows.
            val issues = row["failedOrWarned"] as List<*>
            issues.forEach { issue -> append("  - $issue\n") }
        }
        append("\n## Action outcome rates (fixture recognized the intended action)\n\n")
        if (outcomeRates.isEmpty()) append("None.\n")
        else {
            append("| Pathway | Action | Trials | Valid sequence | Outcome-defined | Recognized | Rate |\n|---|---|---|---|---|---|---|\n")
            outcomeRates.forEach { row ->
                val rate = row["rate"]?.let { value -> "%.2f".format(value) } ?: "n/a"
                append(
                    "| ${row["pathway"]} | ${row["action"]} | ${row["trials"]} | " +
                        "${row["validInputSequence"]} | ${row["outcomeDefinedTrials"]} | " +
                        "${row["fixtureRecognizedIntended"]} | $rate |\n"
                )
            }
        }
        append("\n## Delivered-field dumps per pathway (each pathway listed on its own)\n\n")
        deliveredDumps.forEach { row ->
            append("### ${row["pathway"]} (${row["trials"]} trials, ${row["events"]} events)\n\n")
            // Each distribution map is written inline as compact JSON through appendJsonValue.
            listOf("sourceDistribution", "toolTypeDistribution", "deviceIdDistribution", "flagPrevalence").forEach { field ->
                append("- $field: ${StringBuilder().also { sb -> appendJsonValue(sb, row[field]) }}\n")
            }
            val eventDumps = row["firstEventDumps"] as List<*>
            eventDumps.forEach { eventDump ->
                append("- first event: ${StringBuilder().also { sb -> appendJsonValue(sb, eventDump) }}\n")
            }
            append("\n")
        }
        // There is no leading newline because the previous heading, or the last dump block,
        // already ends in a blank line.
        append("## Requested versus delivered (correctness checks of tool calls)\n\n")
        if (declaredChecks.isEmpty()) append("No trial declared coordinates or durations.\n")
        declaredChecks.forEach { row ->
            append(
                "- ${row["trialId"]} ${row["pathway"]}/${row["action"]}: fixture hit=${row["hitIntendedFixture"]}, " +
                    "down error=${row["downPositionErrorPx"]?.let { "%.1f px".format(it) } ?: "n/a"} " +
                    "(ok=${row["atIntendedPlace"]}), end ok=${row["atIntendedEnd"]}, " +
                    "duration delta=${row["durationDeltaMs"]?.let { "%.0f ms".format(it) } ?: "n/a"} " +
                    "(ok=${row["forIntendedTime"]})\n"
            )
        }
        append("\n## Derived metrics (computed per trial from raw traces; pressure is not force)\n\n")
        derivedMetrics.forEach { row ->
            val metrics = row["metrics"] as? Map<*, *>
            val pointer = (metrics?.get("pointers") as? List<*>)?.firstOrNull() as? Map<*, *>
            append(
                "- ${row["trialId"]} ${row["pathway"]}/${row["action"]}: " +
                    "contact ${metrics?.get("contactDurationMs") ?: "n/a"} ms, " +
                    "events ${metrics?.get("eventCount") ?: 0}, " +
                    "history samples ${metrics?.get("historySamples") ?: 0}, " +
                    "path ${pointer?.get("pathLengthPx") ?: "n/a"} px, " +
                    "net ${pointer?.get("netDisplacementPx") ?: "n/a"} px, " +
                    "efficiency ${pointer?.get("efficiency") ?: "n/a"}\n"
            )
        }
        append("\n## Findings (each cites raw record ids)\n\n")
        if (findings.isEmpty()) append("No findings.\n")
        findings.forEach { row ->
            val evidence = StringBuilder().also { sb -> appendJsonValue(sb, row["evidence"]) }
            append(
                "- **${row["findingId"]}** ${row["claim"]}\n  - evidence: $evidence\n  - scope: ${row["scope"]}; " +
                    "confidence: ${row["confidence"]}; limitations: ${row["limitations"]}\n"
            )
        }
        append("\n## What this app cannot see\n\n")
        missingEvidence.forEach { item -> append("- $item\n") }
        append("\n## Unresolved\n\n- Cross-pathway differences are not assessed here; each pathway's delivered fields and outcomes are reported separately.\n")
    }

    @JvmStatic
    fun pairsToMap(vararg pairs: Pair<String, Any?>): LinkedHashMap<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        for (pair in pairs) {
            map[pair.first] = pair.second
        }
        return map
    }

    fun eventDump(record: MotionRecord): LinkedHashMap<String, Any?> {
        // Dumps one record using only its first pointer. With no pointers, every pointer field is
        // null. Float fields are decoded from bits, while pressure and size are also given as hex
        // bit strings.
        val first = record.pointers.firstOrNull()
        return pairsToMap(
            "recordId" to record.toRecordId(),
            "stage" to record.captureStage,
            "action" to InputConstants.actionName(record.action),
            "deviceId" to record.deviceId,
            "source" to hexBits(record.source),
            "sourceDecoded" to InputConstants.decodeFlags(record.source, InputConstants.sourceNames).names,
            "flags" to hexBits(record.flags),
            "flagsDecoded" to InputConstants.decodeFlags(record.flags, InputConstants.windowFlagNames).names,
            "metaState" to hexBits(record.metaState),
            "buttonState" to hexBits(record.buttonState),
            "edgeFlags" to hexBits(record.edgeFlags),
            "classification" to record.classification,
            "pointerCount" to record.pointerCount,
            "historySize" to record.historySize,
            "toolType" to first?.let { InputConstants.toolTypeName(it.toolType) },
            "pointerId" to first?.id,
            "x" to bitsToFloat(first?.x),
            "y" to bitsToFloat(first?.y),
            "rawX" to bitsToFloat(first?.rawX),
            "rawY" to bitsToFloat(first?.rawY),
            "pressure" to bitsToFloat(first?.pressure),
            "size" to bitsToFloat(first?.size),
            "touchMajor" to bitsToFloat(first?.touchMajor),
            "touchMinor" to bitsToFloat(first?.touchMinor),
            "toolMajor" to bitsToFloat(first?.toolMajor),
            "toolMinor" to bitsToFloat(first?.toolMinor),
            "orientation" to bitsToFloat(first?.orientation),
            "pressureBits" to first?.let { hexBits(it.pressure) },
            "sizeBits" to first?.let { hexBits(it.size) },
            "eventTimeMs" to record.eventTimeMs,
            "downTimeMs" to record.downTimeMs,
            "eventTimeNanosJava" to record.eventTimeNanosJava?.toString(),
        )
    }

    // Count, min, max, median and range over the finite values only.
    fun summarizeDoubles(values: ArrayList<Double>): NumericStats {
        // Non-finite values are dropped before sorting. When nothing is left, count is 0 and every
        // statistic is null.
        val sorted = values.filter { !it.isInfinite() && !it.isNaN() }.sorted()
        if (sorted.isEmpty()) {
            return NumericStats(0, null, null, null, null)
        }
        // The median takes the middle element of an odd-length list, or the mean of the two middle
        // elements of an even-length one. For example, [1, 3, 7, 9] gives 5.0 and [1, 3, 7] gives
        // 3.0.
        val median = if (sorted.size % 2 == 1) {
            sorted[sorted.size / 2]
        } else {
            (sorted[sorted.size / 2] + sorted[sorted.size / 2 - 1]) / 2.0
        }
        return NumericStats(sorted.size, sorted.first(), sorted.last(), median, sorted.last() - sorted.first())
    }

    /**
     * Decodes an Int bit pattern to a Float, and passes a null through unchanged.
     */
    fun bitsToFloat(bits: Int?): Float? = if (bits != null) Float.fromBits(bits) else null
}
