package app.report;

import kotlin.jvm.internal.Intrinsics;

/**
 * Agregira telemetriju.
 */
public final class TelemetrySummary {
    public final int eventCount;
    public final Long firstTimestamp;
    public final Long lastTimestamp;
    public final Double durationSeconds;
    public final Double averageScore;
    public final Double rate;
    public final int sourceCount;
    public final int deviceCount;
    public final java.util.Map sourceCounts;
    public final java.util.Map toolTypeCounts;
    public final java.util.Map deviceIdCounts;
    public final java.util.Map flagCounts;
    public final java.util.ArrayList<MotionDeviceInfo> samples;
    public final java.util.ArrayList hints;
    public final java.util.ArrayList tags;
    public final MotionDeviceInfo extras;

    /**
     * The parameter order differs from the field order, with averageScore first and the four maps
     * near the end, so positional callers must match this signature exactly.
     */
    public TelemetrySummary(Double averageScore, Long firstTimestamp, Long lastTimestamp, int eventCount,
                            int sourceCount, int deviceCount, Double durationSeconds, java.util.ArrayList<MotionDeviceInfo> samples,
                            java.util.ArrayList hints, java.util.ArrayList tags, Double rate,
                            java.util.Map sourceDistribution, java.util.Map toolTypeDistribution,
                            java.util.Map deviceIdDistribution, java.util.Map flagPrevalence,
                            MotionDeviceInfo extras) {
        // Only the four maps are required; counts may be zero, and the boxed scalars, lists and
        // extras may be null.
        Intrinsics.checkNotNullParameter(sourceDistribution, "sourceDistribution");
        Intrinsics.checkNotNullParameter(toolTypeDistribution, "toolTypeDistribution");
        Intrinsics.checkNotNullParameter(deviceIdDistribution, "deviceIdDistribution");
        Intrinsics.checkNotNullParameter(flagPrevalence, "flagPrevalence");
        this.averageScore = averageScore;
        this.firstTimestamp = firstTimestamp;
        this.lastTimestamp = lastTimestamp;
        this.eventCount = eventCount;
        this.sourceCount = sourceCount;
        this.deviceCount = deviceCount;
        this.durationSeconds = durationSeconds;
        this.samples = samples;
        this.hints = hints;
        this.tags = tags;
        this.rate = rate;
        // The maps are stored by reference under new names (sourceDistribution becomes
        // sourceCounts, and so on), so later changes by the caller show through.
        this.sourceCounts = sourceDistribution;
        this.toolTypeCounts = toolTypeDistribution;
        this.deviceIdCounts = deviceIdDistribution;
        this.flagCounts = flagPrevalence;
        this.extras = extras;
    }
}
