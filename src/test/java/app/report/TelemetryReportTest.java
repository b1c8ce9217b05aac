/*
 * Builds two finished trials through AppUi, each on its own display, and wraps them in a
 * BundleSummary for ReportBuilder.buildReportModel. It then checks the derived metrics of the
 * multi-touch gesture and the requested-versus-delivered checks of both trials. Expected values
 * are worked out by hand from the event times and x positions; y is always 100.
 */
package app.report;

import static dev.zalmetro.AppUi.ev;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;

import app.export.SampleCollector;
import dev.zalmetro.AppUi;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import report.ReportBuilder;

/** The session report's derived metrics and requested-vs-delivered checks, from finished trials. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryReportTest {
    /**
     * Puts pointer index 1 into the action's pointer-index bits, so PD1 and PU1 are the down and
     * up of the second pointer slot.
     */
    static final int PD1 = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    static final int PU1 = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /** Arms a trial on its own display, captures the events at pre-dispatch and finishes it. */
    static TrialResult trial(int display, Float x, Float y, Float x2, Float y2, Long dur, int[] bounds, MotionEvent... events)
            throws Exception {
        // A separate display per trial keeps the two arms from colliding, because a display that
        // is already armed rejects a second arm.
        SampleCollector t = AppUi.armTrial(display, x, y, x2, y2, dur, bounds);
        for (MotionEvent e : events) {
            AppUi.feed(display, e, true);
        }
        return AppUi.finishTrial(display, t);
    }

    static Map<?, ?> at(Object list, int i) {
        return (Map<?, ?>) ((List<?>) list).get(i);
    }

    @Test
    public void reportMeasuresContactOverlapSpeedsAndDeclaredTolerances() throws Exception {
        // Pointer 0 moves 4 px in 8 ms, then 3 px in 0 ms; pointer 1 overlaps from 1100 to 1340.
        TrialResult gesture = trial(1, 97f, 96f, 107f, 140f, 340L, new int[]{0, 0, 200, 200},
                ev(1000, 1000, MotionEvent.ACTION_DOWN, 0, 100),
                ev(1000, 1008, MotionEvent.ACTION_MOVE, 0, 104),
                ev(1000, 1008, MotionEvent.ACTION_MOVE, 0, 107),
                ev(1000, 1100, PD1, 0, 107, 1, 300),
                ev(1000, 1340, PU1, 0, 107, 1, 300),
                ev(1000, 1400, MotionEvent.ACTION_UP, 0, 107));
        // Only x of the start is declared; 160 ms of contact against 100 ms declared.
        TrialResult shortTap = trial(2, 50f, null, null, null, 100L, new int[]{200, 200, 300, 300},
                ev(2000, 2000, MotionEvent.ACTION_DOWN, 0, 100),
                ev(2000, 2160, MotionEvent.ACTION_UP, 0, 100));
        // The trials go in as the summary's trial list in this order, so index 0 of each report
        // list is the gesture and index 1 is the short tap.
        Map<?, ?> model = (Map<?, ?>) ReportBuilder.buildReportModel(new BundleSummary(new LinkedHashMap<>(), "off", "lightweight",
                false, "s", false, false, Arrays.asList(gesture, shortTap), new LinkedHashMap<>(), new LinkedHashMap<>(), "now")).source;

        Map<?, ?> metrics = (Map<?, ?>) at(model.get("derivedMetrics"), 0).get("metrics");
        // Contact runs from the DOWN at 1000 to the UP at 1400, which is 400 ms; pointer 1
        // overlaps from 1100 to 1340, which is 240 ms.
        assertEquals(400.0, metrics.get("contactDurationMs"));
        assertEquals(240.0, metrics.get("multiTouchOverlapMs"));
        assertEquals(Arrays.asList(0, 1), metrics.get("pointerEntryOrder"));
        // Pointer 1 lifts at 1340, before pointer 0 at 1400, so the exit order reverses the entry
        // order.
        assertEquals(Arrays.asList(1, 0), metrics.get("pointerExitOrder"));
        assertEquals(2, metrics.get("moveEvents"));
        Map<?, ?> p0 = at(metrics.get("pointers"), 0);
        assertEquals(0, p0.get("pointerId"));
        // Pointer 0 appears in all six events; its path is 4 px plus 3 px, which is 7 px.
        assertEquals(6, p0.get("samples"));
        assertEquals(400.0, p0.get("traceDurationMs"));
        assertEquals(7.0, p0.get("pathLengthPx"));
        // The second MOVE has the same time 1008 as the first, so its 0 ms interval is left out of
        // the speeds.
        assertEquals(1, p0.get("skippedNonPositiveIntervals"));
        Map<?, ?> intervals = (Map<?, ?>) p0.get("intervalsMs");
        // The intervals are 8, 0, 92, 240 and 60 ms, giving n 5, min 0 and max 240.
        assertEquals(5, intervals.get("n"));
        assertEquals(0.0, intervals.get("min"));
        assertEquals(240.0, intervals.get("max"));
        Map<?, ?> speeds = (Map<?, ?>) p0.get("speedsPxPerS");
        // The speeds are 4 px in 8 ms (500 px/s) plus three stationary intervals (0 px/s), so n is
        // 4 and max is 500.
        assertEquals(4, speeds.get("n"));
        assertEquals(500.0, speeds.get("max"));
        assertEquals(Arrays.asList(100.0, 100.0), p0.get("first"));
        assertEquals(Arrays.asList(107.0, 100.0), p0.get("last"));
        assertNull(((Map<?, ?>) at(model.get("derivedMetrics"), 1).get("metrics")).get("multiTouchOverlapMs"));

        List<?> checks = (List<?>) model.get("requestedVsDeliveredChecks");
        assertEquals(2, checks.size());
        Map<?, ?> c = at(checks, 0);
        assertEquals(true, c.get("hitIntendedFixture"));
        // The declared start is (97, 96) and the delivered down is (100, 100), so dx 3 and dy 4
        // give an error of 5.
        assertEquals(5.0, c.get("downPositionErrorPx"));
        assertEquals(true, c.get("atIntendedPlace"));
        // The declared end is (107, 140) and the delivered end is (107, 100), so the error is 40
        // px.
        assertEquals(40.0, c.get("endPositionErrorPx"));
        assertEquals(false, c.get("atIntendedEnd"));
        // 60 ms over: inside 20 percent of 340 ms, though past the 50 ms floor.
        assertEquals(60.0, c.get("durationDeltaMs"));
        assertEquals(true, c.get("forIntendedTime"));
        c = at(checks, 1);
        // The short tap's down at x 100 lies outside the fixture bounds 200..300.
        assertEquals(false, c.get("hitIntendedFixture"));
        // With only x of the start declared, no down position error or place verdict is produced.
        assertNull(c.get("downPositionErrorPx"));
        assertNull(c.get("atIntendedPlace"));
        assertNull(c.get("atIntendedEnd"));
        assertEquals(60.0, c.get("durationDeltaMs"));
        // Here 20 percent of 100 ms is 20 ms, so the 50 ms floor applies, and 60 ms exceeds it.
        assertEquals(false, c.get("forIntendedTime"));
    }
}
