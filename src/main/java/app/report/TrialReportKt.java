/*
 * Builds ordered report maps for trial checks and for single field values. buildCorrectnessReport
 * compares a trial's declared start point, end point and duration with the first pointer of the
 * down and up motion records and the telemetry summary, deriving distance errors, a fixture hit
 * test and a duration check; each derived value is null when any input it needs is missing. The
 * helpers shape single values into maps that carry a status, covering non-finite floats, captured
 * times and values that could not be captured.
 */
package app.report;

import java.util.LinkedHashMap;

public final class TrialReportKt {
    public static final LinkedHashMap<String, Object> buildCorrectnessReport(TrialResult trialResult) {
        TrialDeclaration declaration = trialResult.declaration;
        Float declaredX = declaration.x;
        Float declaredY = declaration.y;
        // A start point counts as declared only when both x and y are present; a lone x is treated
        // as no start at all.
        boolean hasDeclaredStart = (declaredX == null || declaredY == null) ? false : true;
        MotionRecord downRecord = trialResult.downRecord;
        // Only the first pointer of the down record is used; a null record or an empty pointer
        // list leaves downX and downY null.
        PointerSample downPointer = downRecord != null ? kotlin.collections.CollectionsKt.firstOrNull(downRecord.pointers) : null;
        // A sample without a decoded coordinate falls back to its raw float bits
        Double downX = null;
        if (downPointer != null) {
            Float rawX = downPointer.screenX();
            downX = Double.valueOf(rawX != null ? rawX.floatValue() : Float.intBitsToFloat(downPointer.x));
        }
        Double downY = null;
        if (downPointer != null) {
            Float rawY = downPointer.screenY();
            downY = Double.valueOf(rawY != null ? rawY.floatValue() : Float.intBitsToFloat(downPointer.y));
        }
        // The hit test is inclusive on every edge: with bounds [10, 20, 110, 70], a down at (110,
        // 70) still counts as a hit. Missing bounds or coordinates give null, not false.
        int[] fixtureBounds = trialResult.fixtureBoundsScreen;
        // Bounds are ordered left, top, right, bottom
        Boolean hitIntendedFixture = (fixtureBounds == null || downX == null || downY == null) ? null : Boolean.valueOf(downX.doubleValue() >= fixtureBounds[0] && downX.doubleValue() <= fixtureBounds[2] && downY.doubleValue() >= fixtureBounds[1] && downY.doubleValue() <= fixtureBounds[3]);
        // Straight-line distance between declared and delivered start: declared (100, 200) and a
        // down at (103, 204) give hypot(3, 4) = 5 px, within the 24 px tolerance applied below.
        Number downPositionError = (!hasDeclaredStart || downX == null || downY == null) ? null : Double.valueOf(Math.hypot(downX.doubleValue() - declaredX.floatValue(), downY.doubleValue() - declaredY.floatValue()));
        MotionRecord upRecord = trialResult.upRecord;
        // The up record is handled like the down record, using its first pointer and the same
        // raw-bits fallback.
        PointerSample upPointer = upRecord != null ? kotlin.collections.CollectionsKt.firstOrNull(upRecord.pointers) : null;
        Double upX = null;
        if (upPointer != null) {
            Float rawX = upPointer.screenX();
            upX = Double.valueOf(rawX != null ? rawX.floatValue() : Float.intBitsToFloat(upPointer.x));
        }
        Double upY = null;
        if (upPointer != null) {
            Float rawY = upPointer.screenY();
            upY = Double.valueOf(rawY != null ? rawY.floatValue() : Float.intBitsToFloat(upPointer.y));
        }
        Float declaredX2 = declaration.x2;
        Float declaredY2 = declaration.y2;
        // The end error needs both x2 and y2 plus an up position; it is checked against the same
        // 24 px limit as the start.
        Number endPositionError = (declaredX2 == null || declaredY2 == null || upX == null || upY == null) ? null : Double.valueOf(Math.hypot(upX.doubleValue() - declaredX2.floatValue(), upY.doubleValue() - declaredY2.floatValue()));
        TelemetrySummary summary = trialResult.summary;
        // Contact duration is read from summary.contactDurationMs. A null summary leaves durationDelta
        // and forIntendedTime null.
        Double contactDuration = summary != null ? summary.contactDurationMs : null;
        Long declaredDuration = declaration.durationMs;
        // A positive delta means contact lasted longer than declared: 470 ms against a declared
        // 400 ms gives 70, and since 20 percent of 400 is 80, above the 50 ms floor, it passes; a
        // 100 ms declaration falls back to the 50 ms floor.
        Number durationDelta = (declaredDuration == null || contactDuration == null) ? null : Double.valueOf(contactDuration.doubleValue() - declaredDuration.longValue());
        // Tolerance is max(50 ms, 20 percent of the declared duration)
        Boolean forIntendedTime = durationDelta != null ? Boolean.valueOf(Math.abs(durationDelta.doubleValue()) <= Math.max(50.0d, (declaredDuration != null ? declaredDuration.longValue() : 0L) * 0.2d)) : null;
        // The declared block echoes every tester input as given, nulls included, alongside a fixed
        // coordinate-space label.
        kotlin.Pair[] declaredPairs = new kotlin.Pair[6];
        declaredPairs[0] = new kotlin.Pair("x", declaredX);
        declaredPairs[1] = new kotlin.Pair("y", declaredY);
        declaredPairs[2] = new kotlin.Pair("x2", declaredX2);
        declaredPairs[3] = new kotlin.Pair("y2", declaredY2);
        declaredPairs[4] = new kotlin.Pair("durationMs", declaredDuration);
        declaredPairs[5] = new kotlin.Pair("space", "screen_px_as_declared_by_tester");
        LinkedHashMap declaredMap = kotlin.collections.MapsKt.linkedMapOf(declaredPairs);
        kotlin.Pair[] deliveredPairs = new kotlin.Pair[6];
        deliveredPairs[0] = new kotlin.Pair("downX", downX);
        deliveredPairs[1] = new kotlin.Pair("downY", downY);
        deliveredPairs[2] = new kotlin.Pair("upX", upX);
        deliveredPairs[3] = new kotlin.Pair("upY", upY);
        deliveredPairs[4] = new kotlin.Pair("contactDurationMs", contactDuration);
        deliveredPairs[5] = new kotlin.Pair("coordinateSpace", "raw_screen_px_if_available_else_view_local");
        LinkedHashMap deliveredMap = kotlin.collections.MapsKt.linkedMapOf(deliveredPairs);
        // Eighteen entries in fixed order; atIntendedPlace and atIntendedEnd both use the 24 px
        // limit that is also reported as positionTolerancePx, so the three values must change
        // together.
        kotlin.Pair[] reportPairs = new kotlin.Pair[18];
        reportPairs[0] = new kotlin.Pair("trialId", declaration.trialId);
        reportPairs[1] = new kotlin.Pair("pathway", declaration.pathway);
        reportPairs[2] = new kotlin.Pair("action", declaration.action);
        reportPairs[3] = new kotlin.Pair("declared", declaredMap);
        reportPairs[4] = new kotlin.Pair("delivered", deliveredMap);
        reportPairs[5] = new kotlin.Pair("hitIntendedFixture", hitIntendedFixture);
        reportPairs[6] = new kotlin.Pair("fixtureBoundsScreen", fixtureBounds != null ? kotlin.collections.ArraysKt.toList(fixtureBounds) : null);
        reportPairs[7] = new kotlin.Pair("downPositionErrorPx", downPositionError);
        reportPairs[8] = new kotlin.Pair("atIntendedPlace", downPositionError != null ? Boolean.valueOf(downPositionError.doubleValue() <= 24.0d) : null);
        reportPairs[9] = new kotlin.Pair("positionTolerancePx", Double.valueOf(24.0d));
        reportPairs[10] = new kotlin.Pair("endPositionErrorPx", endPositionError);
        reportPairs[11] = new kotlin.Pair("atIntendedEnd", endPositionError != null ? Boolean.valueOf(endPositionError.doubleValue() <= 24.0d) : null);
        reportPairs[12] = new kotlin.Pair("durationDeltaMs", durationDelta);
        reportPairs[13] = new kotlin.Pair("forIntendedTime", forIntendedTime);
        reportPairs[14] = new kotlin.Pair("durationToleranceRule", "max(50 ms, 20 percent of declared)");
        kotlin.Pair[] evidencePairs = new kotlin.Pair[2];
        // Evidence links the report to the down and up records by their record ids, or null when a
        // record is absent.
        evidencePairs[0] = new kotlin.Pair("firstEventRecord", downRecord != null ? report.ReportBuilder.toRecordId(downRecord) : null);
        evidencePairs[1] = new kotlin.Pair("lastEventRecord", upRecord != null ? report.ReportBuilder.toRecordId(upRecord) : null);
        reportPairs[15] = new kotlin.Pair("evidence", kotlin.collections.MapsKt.linkedMapOf(evidencePairs));
        // declaredPresent is true when a full start point or a duration was declared; an end point
        // alone does not set it.
        reportPairs[16] = new kotlin.Pair("declaredPresent", Boolean.valueOf(hasDeclaredStart || declaredDuration != null));
        reportPairs[17] = new kotlin.Pair("interpretation", "correctness check of the tool call (right fixture, right place, right time); not a profile of the input source");
        return kotlin.collections.MapsKt.linkedMapOf(reportPairs);
    }

    /**
     * Finite values, including -0.0, go in as numbers; NaN and infinities get a null value plus a
     * nonFiniteKind, while float32BitsHex always carries the raw bits, so 1.0f yields 0x3f800000
     * and -0.0f yields 0x80000000.
     */
    public static final LinkedHashMap encodeFloat(float value) {
        int rawBits = Float.floatToRawIntBits(value);
        LinkedHashMap map = kotlin.collections.MapsKt.linkedMapOf(new kotlin.Pair[0]);
        if (Float.isNaN(value)) {
            map.put("value", null);
            map.put("nonFiniteKind", "NaN");
        } else if (Float.isInfinite(value)) {
            map.put("value", null);
            map.put("nonFiniteKind", value > 0.0f ? "+Infinity" : "-Infinity");
        } else {
            map.put("value", value);
        }
        map.put("float32BitsHex", hexBits(rawBits));
        map.put("status", "captured");
        return map;
    }

    /**
     * Reinterprets an int as float bits and encodes the result like any other float.
     */
    public static final LinkedHashMap encodeFloatBits(int bits) {
        return encodeFloat(Float.intBitsToFloat(bits));
    }

    public static final String hexBits(int bits) {
        // Integer.toHexString prints the bits unsigned, lowercase and without leading zeros, so 0
        // becomes "0x0" and -1 becomes "0xffffffff".
        return "0x" + Integer.toHexString(bits);
    }

    public static final LinkedHashMap timedValue(long value, String unit, String clock) {
        return kotlin.collections.MapsKt.linkedMapOf(new kotlin.Pair("value", String.valueOf(value)), new kotlin.Pair("unit", unit), new kotlin.Pair("clock", clock), new kotlin.Pair("status", "captured"));
    }

    /**
     * Mask bits 2, 4 and 8 override the passed status, unit and clock; bit 1 is not read, so
     * reason is always used as passed. With mask 14 the result carries status unavailable and no
     * unit or clock keys.
     */
    public static final LinkedHashMap unavailableField(String reason, String status, String unit, String clock, int defaultsMask) {
        // Bits of defaultsMask select the default for status, unit and clock
        if ((defaultsMask & 2) != 0) {
            status = "unavailable";
        }
        if ((defaultsMask & 4) != 0) {
            unit = null;
        }
        if ((defaultsMask & 8) != 0) {
            clock = null;
        }
        // The status check runs before the reason check, so status captured fails with its own
        // message even when the reason is blank; a null status reaching this call throws
        // NullPointerException.
        if (status.equals("captured")) {
            throw new IllegalArgumentException("captured is not an availability failure");
        }
        if (kotlin.text.StringsKt.isBlank(reason)) {
            throw new IllegalArgumentException("every unavailable field needs a reason");
        }
        // value is always present as null, while unit and clock keys are added only when non-null,
        // so absent ones are omitted rather than written as null.
        LinkedHashMap map = kotlin.collections.MapsKt.linkedMapOf(new kotlin.Pair("value", null), new kotlin.Pair("status", status), new kotlin.Pair("reason", reason));
        if (unit != null) {
            map.put("unit", unit);
        }
        if (clock != null) {
            map.put("clock", clock);
        }
        return map;
    }
}
