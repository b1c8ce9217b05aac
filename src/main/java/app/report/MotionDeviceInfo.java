package app.report;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * Per-device motion description holding axis ranges, scales and sample lists. Of its reference
 * fields, only timeResolution is checked for null at construction.
 */
public final class MotionDeviceInfo {
    public final int deviceId;
    public final int source;
    public final int axisCount;
    public final double minValue;
    public final double maxValue;
    /**
     * This is the only nullable numeric field. It is filled from constructor parameter efficiency.
     */
    public final Double resolution;
    public final double scale;
    public final double offset;
    public final String timeResolution;
    public final NumericStats xRange;
    public final NumericStats yRange;
    public final NumericStats pressureRange;
    public final NumericStats sizeRange;
    public final int toolCount;
    public final int historyCount;
    public final double angleRange;
    public final double tiltRange;
    public final double sizeScale;
    public final double toolScale;
    public final ArrayList<Double> pointerSamples;
    public final ArrayList<Double> historySamples;
    public final ArrayList extraSamples;

    /**
     * The parameter order differs from the field order. Positional callers must follow this
     * parameter list, not the field declarations.
     */
    public MotionDeviceInfo(int deviceId, int source, String timeResolution, double scale, ArrayList<Double> historySamples, ArrayList extraSamples, ArrayList<Double> pointerSamples, int axisCount, double minValue, double maxValue, Double efficiency, double offset, NumericStats xRange, NumericStats yRange, NumericStats pressureRange, NumericStats sizeRange, int toolCount, int historyCount, double angleRange, double tiltRange, double sizeScale, double toolScale) {
        Intrinsics.checkNotNullParameter(timeResolution, "timeResolution");
        this.deviceId = deviceId;
        this.source = source;
        this.timeResolution = timeResolution;
        this.scale = scale;
        this.pointerSamples = pointerSamples;
        this.historySamples = historySamples;
        this.extraSamples = extraSamples;
        this.axisCount = axisCount;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.resolution = efficiency;
        this.offset = offset;
        this.xRange = xRange;
        this.yRange = yRange;
        this.pressureRange = pressureRange;
        this.sizeRange = sizeRange;
        this.toolCount = toolCount;
        this.historyCount = historyCount;
        this.angleRange = angleRange;
        this.tiltRange = tiltRange;
        this.sizeScale = sizeScale;
        this.toolScale = toolScale;
    }
}
