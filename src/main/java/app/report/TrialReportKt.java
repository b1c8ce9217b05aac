package app.report;

import java.util.LinkedHashMap;
import java.util.List;

public final class TrialReportKt {
    /**
     * Compares what the tester declared (start point, end point, duration) with the recorded down
     * and up events. Each derived check is null, not false, when any of its inputs is missing, so
     * "not measurable" stays distinct from "failed".
     */
    public static final LinkedHashMap buildCorrectnessReport(TrialResult trialResult) {
        TrialDeclaration declaration = trialResult.declaration;
        Float declaredX = declaration.declaredX;
        Float declaredY = declaration.declaredY;
        // A start point counts only when both coordinates are declared. One alone leaves the start
        // error and atIntendedPlace null.
        boolean hasDeclaredStart = (declaredX == null || declaredY == null) ? false : true;
        MotionRecord downRecord = trialResult.downRecord;
        PointerSample downPointer = downRecord != null ? (PointerSample) m.h.V((List) downRecord.pointers) : null;
        // A sample without a decoded coordinate falls back to its raw float bits
        Double downX = null;
        if (downPointer != null) {
            Float rawX = downPointer.getX();
            downX = Double.valueOf(rawX != null ? rawX.floatValue() : Float.intBitsToFloat(downPointer.xBits));
        }
        Double downY = null;
        if (downPointer != null) {
            Float rawY = downPointer.getY();
            downY = Double.valueOf(rawY != null ? rawY.floatValue() : Float.intBitsToFloat(downPointer.yBits));
        }
        // A null bounds array leaves hitIntendedFixture null. Otherwise it must hold at least four
        // entries.
        int[] fixtureBounds = trialResult.fixtureBoundsScreen;
        // Bounds are ordered left, top, right, bottom
        Boolean hitIntendedFixture = (fixtureBounds == null || downX == null || downY == null) ? null : Boolean.valueOf(downX.doubleValue() >= ((double) fixtureBounds[0]) && downX.doubleValue() <= ((double) fixtureBounds[2]) && downY.doubleValue() >= ((double) fixtureBounds[1]) && downY.doubleValue() <= ((double) fixtureBounds[3]));
        // Straight-line distance in pixels. A declared start of (100, 100) and a delivered down of
        // (103, 104) give 5.0.
        Number downPositionError = (!hasDeclaredStart || downX == null || downY == null) ? null : Double.valueOf(Math.hypot(downX.doubleValue() - declaredX.floatValue(), downY.doubleValue() - declaredY.floatValue()));
        MotionRecord upRecord = trialResult.upRecord;
        PointerSample upPointer = upRecord != null ? (PointerSample) m.h.V((List) upRecord.pointers) : null;
        Double upX = null;
        if (upPointer != null) {
            Float rawX = upPointer.getX();
            upX = Double.valueOf(rawX != null ? rawX.floatValue() : Float.intBitsToFloat(upPointer.xBits));
        }
        Double upY = null;
        if (upPointer != null) {
            Float rawY = upPointer.getY();
            upY = Double.valueOf(rawY != null ? rawY.floatValue() : Float.intBitsToFloat(upPointer.yBits));
        }
        Float declaredX2 = declaration.declaredX2;
        Float declaredY2 = declaration.declaredY2;
        // The end error is computed separately from the start error. It needs both declared end
        // coordinates and a decoded up sample.
        Number endPositionError = (declaredX2 == null || declaredY2 == null || upX == null || upY == null) ? null : Double.valueOf(Math.hypot(upX.doubleValue() - declaredX2.floatValue(), upY.doubleValue() - declaredY2.floatValue()));
        TelemetrySummary summary = trialResult.summary;
        // Contact duration is read from summary.averageScore. A null summary leaves durationDelta
        // and forIntendedTime null.
        Double contactDuration = summary != null ? summary.averageScore : null;
        Long declaredDuration = declaration.durationMs;
        // A positive delta means contact lasted longer than declared. A declared 100 ms gets the
        // 50 ms floor, while 1000 ms gets 200 ms.
        Number durationDelta = (declaredDuration == null || contactDuration == null) ? null : Double.valueOf(contactDuration.doubleValue() - declaredDuration.longValue());
        // Tolerance is max(50 ms, 20 percent of the declared duration)
        Boolean forIntendedTime = durationDelta != null ? Boolean.valueOf(Math.abs(durationDelta.doubleValue()) <= Math.max(50.0d, (declaredDuration != null ? declaredDuration.longValue() : 0L) * 0.2d)) : null;
        l.a_2[] declaredPairs = new l.a_2[6];
        l.a_2 xPair = new l.a_2("x", declaredX);
        l.a_2 yPair = new l.a_2("y", declaredY);
        declaredPairs[0] = xPair;
        declaredPairs[1] = yPair;
        declaredPairs[2] = new l.a_2("x2", declaredX2);
        declaredPairs[3] = new l.a_2("y2", declaredY2);
        declaredPairs[4] = new l.a_2("durationMs", declaredDuration);
        // A fixed label recording which coordinate space the declared values use.
        declaredPairs[5] = new l.a_2("space", "screen_px_as_declared_by_tester");
        LinkedHashMap declaredMap = c.a_2.w(declaredPairs);
        l.a_2[] deliveredPairs = new l.a_2[6];
        l.a_2 downXPair = new l.a_2("downX", downX);
        l.a_2 downYPair = new l.a_2("downY", downY);
        l.a_2 upXPair = new l.a_2("upX", upX);
        l.a_2 upYPair = new l.a_2("upY", upY);
        deliveredPairs[0] = downXPair;
        deliveredPairs[1] = downYPair;
        deliveredPairs[2] = upXPair;
        deliveredPairs[3] = upYPair;
        deliveredPairs[4] = new l.a_2("contactDurationMs", contactDuration);
        // Delivered points may be view-local, so they are not guaranteed to share the declared
        // space.
        deliveredPairs[5] = new l.a_2("coordinateSpace", "raw_screen_px_if_available_else_view_local");
        LinkedHashMap deliveredMap = c.a_2.w(deliveredPairs);
        // Slots 0 to 17 are all filled below, so adding a key means resizing this array.
        l.a_2[] reportPairs = new l.a_2[18];
        l.a_2 trialIdPair = new l.a_2("trialId", declaration.trialId);
        reportPairs[0] = trialIdPair;
        reportPairs[1] = new l.a_2("pathway", declaration.pathway);
        reportPairs[2] = new l.a_2("action", declaration.action);
        reportPairs[3] = new l.a_2("declared", declaredMap);
        reportPairs[4] = new l.a_2("delivered", deliveredMap);
        reportPairs[5] = new l.a_2("hitIntendedFixture", hitIntendedFixture);
        reportPairs[6] = new l.a_2("fixtureBoundsScreen", fixtureBounds != null ? m.g_2.S(fixtureBounds) : null);
        reportPairs[7] = new l.a_2("downPositionErrorPx", downPositionError);
        // The 24 px tolerance appears here, in positionTolerancePx and in atIntendedEnd. All three
        // must change together.
        reportPairs[8] = new l.a_2("atIntendedPlace", downPositionError != null ? Boolean.valueOf(downPositionError.doubleValue() <= 24.0d) : null);
        reportPairs[9] = new l.a_2("positionTolerancePx", Double.valueOf(24.0d));
        reportPairs[10] = new l.a_2("endPositionErrorPx", endPositionError);
        reportPairs[11] = new l.a_2("atIntendedEnd", endPositionError != null ? Boolean.valueOf(endPositionError.doubleValue() <= 24.0d) : null);
        reportPairs[12] = new l.a_2("durationDeltaMs", durationDelta);
        reportPairs[13] = new l.a_2("forIntendedTime", forIntendedTime);
        reportPairs[14] = new l.a_2("durationToleranceRule", "max(50 ms, 20 percent of declared)");
        l.a_2[] evidencePairs = new l.a_2[2];
        evidencePairs[0] = new l.a_2("firstEventRecord", downRecord != null ? c.a_2.t(downRecord) : null);
        evidencePairs[1] = new l.a_2("lastEventRecord", upRecord != null ? c.a_2.t(upRecord) : null);
        reportPairs[15] = new l.a_2("evidence", c.a_2.w(evidencePairs));
        // A declared end point alone does not make this true. Only a start point or a duration
        // does.
        reportPairs[16] = new l.a_2("declaredPresent", Boolean.valueOf(hasDeclaredStart || declaredDuration != null));
        reportPairs[17] = new l.a_2("interpretation", "correctness check of the tool call (right fixture, right place, right time); not a profile of the input source");
        return c.a_2.w(reportPairs);
    }

    public static final LinkedHashMap encodeFloat(float value) {
        // Raw bits keep the exact NaN bit pattern, which floatToIntBits would collapse to one
        // canonical value.
        int floatToRawIntBits = Float.floatToRawIntBits(value);
        LinkedHashMap map = c.a_2.w(new l.a_2[0]);
        // Non-finite values are reported with a null value and a named kind, while their bits
        // still go to float32BitsHex.
        if (Float.isNaN(value)) {
            map.put("value", null);
            map.put("nonFiniteKind", "NaN");
        } else if (Float.isInfinite(value)) {
            map.put("value", null);
            map.put("nonFiniteKind", value > 0.0f ? "+Infinity" : "-Infinity");
        } else {
            map.put("value", Float.valueOf(value));
        }
        map.put("float32BitsHex", hexBits(floatToRawIntBits));
        map.put("status", "captured");
        return map;
    }

    public static final LinkedHashMap encodeFloatBits(int bits) {
        return encodeFloat(Float.intBitsToFloat(bits));
    }

    public static final String hexBits(int bits) {
        // Unsigned and without leading zeros, so 1.0f gives 0x3f800000 and -0.0f gives 0x80000000.
        return "0x" + Integer.toHexString(bits);
    }

    public static final LinkedHashMap timedValue(long value, String unit, String clock) {
        // The value is written as a decimal string, the same way SessionEvent writes
        // observationTime.
        l.a_2 valuePair = new l.a_2("value", String.valueOf(value));
        return c.a_2.w(valuePair, new l.a_2("unit", unit), new l.a_2("clock", clock), new l.a_2("status", "captured"));
    }

    /**
     * Bit 2 forces status to "unavailable", bit 4 clears unit and bit 8 clears clock. No other bit
     * is read. Status must be non-null unless bit 2 is set.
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
        // "captured" is rejected so that an unavailable field can never look like a real reading.
        if (status.equals("captured")) {
            throw new IllegalArgumentException("captured is not an availability failure");
        }
        if (v.d_2.X(reason)) {
            throw new IllegalArgumentException("every unavailable field needs a reason");
        }
        LinkedHashMap map = c.a_2.w(new l.a_2("value", null), new l.a_2("status", status), new l.a_2("reason", reason));
        // Unit and clock keys appear only when set, so their absence means no default was
        // supplied.
        if (unit != null) {
            map.put("unit", unit);
        }
        if (clock != null) {
            map.put("clock", clock);
        }
        return map;
    }
}
