package app.report;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A finished trial: its declaration, why it finished, the data-quality report, the telemetry
 * summary, the fixture outcomes and the first and last motion records.
 */
public final class TrialResult {
    public final TrialDeclaration declaration;
    public final String finishReason;
    public final TrialReport report;
    /** Null when the trial recorded no motion. */
    public final TelemetrySummary summary;
    public final List<RecordedEvent> outcomes;
    /** left, top, right, bottom in screen pixels, or null when the bounds are unknown. */
    public final int[] fixtureBoundsScreen;
    public final MotionRecord downRecord;
    public final MotionRecord upRecord;
    public final LinkedHashMap<String, Object> eventDump;
    public final String captureMode;

    public TrialResult(TrialDeclaration declaration, String finishReason, TrialReport report, TelemetrySummary summary,
                       List<RecordedEvent> outcomes, int[] fixtureBoundsScreen, MotionRecord downRecord,
                       MotionRecord upRecord, LinkedHashMap<String, Object> eventDump, String captureMode) {
        this.declaration = declaration;
        this.finishReason = finishReason;
        this.report = report;
        this.summary = summary;
        this.outcomes = outcomes;
        this.fixtureBoundsScreen = fixtureBoundsScreen;
        this.downRecord = downRecord;
        this.upRecord = upRecord;
        this.eventDump = eventDump;
        this.captureMode = captureMode;
    }
}
