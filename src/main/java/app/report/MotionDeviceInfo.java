/*
 * Carries the computed summary of one pointer's trace. The constructor assigns each argument to a
 * final field exactly as given, without deriving values, checking ranges or making copies.
 */
package app.report;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * One pointer's trace: its path, displacement, intervals, speeds and axis stats. Of its reference
 * fields, only timeResolution is checked for null at construction.
 */
public final class MotionDeviceInfo {
    public final int pointerId;
    public final int sampleCount;
    public final int skippedIntervals;
    public final double pathLength;
    public final double netDisplacement;
    /**
     * This is the only nullable numeric field.
     */
    public final Double efficiency;
    public final double durationMs;
    public final double stationaryMax;
    public final String timeResolution;
    public final NumericStats pressureStats;
    public final NumericStats sizeStats;
    public final NumericStats touchMajorStats;
    public final NumericStats touchMinorStats;
    public final int distinctPressureBits;
    public final int distinctSizeBits;
    public final double firstX;
    public final double firstY;
    public final double lastX;
    public final double lastY;
    /**
     * The three lists are stored by reference, so changes made later through the caller's lists
     * are visible here. steps is a raw ArrayList, so its element type is not checked.
     */
    public final ArrayList<Double> speeds;
    public final ArrayList<Double> intervals;
    public final ArrayList steps;

    /**
     * The parameters come in a different order from the fields: intervals, steps, then speeds,
     * followed by skippedIntervals before pathLength through stationaryMax. Positional callers
     * must follow this signature, not the field layout.
     */
    public MotionDeviceInfo(int pointerId, int sampleCount, String timeResolution, double durationMs, ArrayList<Double> intervals, ArrayList steps, ArrayList<Double> speeds, int skippedIntervals, double pathLength, double netDisplacement, Double efficiency, double stationaryMax, NumericStats pressureStats, NumericStats sizeStats, NumericStats touchMajorStats, NumericStats touchMinorStats, int distinctPressureBits, int distinctSizeBits, double firstX, double firstY, double lastX, double lastY) {
        Intrinsics.checkNotNullParameter(timeResolution, "timeResolution");
        this.pointerId = pointerId;
        this.sampleCount = sampleCount;
        this.timeResolution = timeResolution;
        this.durationMs = durationMs;
        this.speeds = speeds;
        this.intervals = intervals;
        this.steps = steps;
        this.skippedIntervals = skippedIntervals;
        this.pathLength = pathLength;
        this.netDisplacement = netDisplacement;
        this.efficiency = efficiency;
        this.stationaryMax = stationaryMax;
        this.pressureStats = pressureStats;
        this.sizeStats = sizeStats;
        this.touchMajorStats = touchMajorStats;
        this.touchMinorStats = touchMinorStats;
        this.distinctPressureBits = distinctPressureBits;
        this.distinctSizeBits = distinctSizeBits;
        this.firstX = firstX;
        this.firstY = firstY;
        this.lastX = lastX;
        this.lastY = lastY;
    }
}
