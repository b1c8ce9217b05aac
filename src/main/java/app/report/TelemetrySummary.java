package app.report;

import kotlin.jvm.internal.Intrinsics;

/**
 * Aggregated telemetry of one trial.
 */
public final class TelemetrySummary {
    public final int eventCount;
    public final Long downTimeMs;
    public final Long upTimeMs;
    public final Double batchingRate;
    public final Double contactDurationMs;
    public final Double overlapMs;
    public final int moveCount;
    public final int historyCount;
    public final java.util.Map sourceCounts;
    public final java.util.Map toolTypeCounts;
    public final java.util.Map deviceIdCounts;
    public final java.util.Map flagCounts;
    public final java.util.ArrayList<MotionDeviceInfo> traces;
    public final java.util.ArrayList entryOrder;
    public final java.util.ArrayList exitOrder;
    public final MotionDeviceInfo primaryTrace;

    /**
     * The parameter order differs from the field order, with contactDurationMs first and the four maps
     * near the end, so positional callers must match this signature exactly.
     */
    public TelemetrySummary(Double contactDurationMs, Long downTimeMs, Long upTimeMs, int eventCount,
                            int moveCount, int historyCount, Double batchingRate, java.util.ArrayList<MotionDeviceInfo> traces,
                            java.util.ArrayList entryOrder, java.util.ArrayList exitOrder, Double overlapMs,
                            java.util.Map sourceDistribution, java.util.Map toolTypeDistribution,
                            java.util.Map deviceIdDistribution, java.util.Map flagPrevalence,
                            MotionDeviceInfo primaryTrace) {
        // Only the four maps are required; counts may be zero, and the boxed scalars, lists and
        // primaryTrace may be null.
        Intrinsics.checkNotNullParameter(sourceDistribution, "sourceDistribution");
        Intrinsics.checkNotNullParameter(toolTypeDistribution, "toolTypeDistribution");
        Intrinsics.checkNotNullParameter(deviceIdDistribution, "deviceIdDistribution");
        Intrinsics.checkNotNullParameter(flagPrevalence, "flagPrevalence");
        this.contactDurationMs = contactDurationMs;
        this.downTimeMs = downTimeMs;
        this.upTimeMs = upTimeMs;
        this.eventCount = eventCount;
        this.moveCount = moveCount;
        this.historyCount = historyCount;
        this.batchingRate = batchingRate;
        this.traces = traces;
        this.entryOrder = entryOrder;
        this.exitOrder = exitOrder;
        this.overlapMs = overlapMs;
        // The maps are stored by reference under new names (sourceDistribution becomes
        // sourceCounts, and so on), so later changes by the caller show through.
        this.sourceCounts = sourceDistribution;
        this.toolTypeCounts = toolTypeDistribution;
        this.deviceIdCounts = deviceIdDistribution;
        this.flagCounts = flagPrevalence;
        this.primaryTrace = primaryTrace;
    }
}
