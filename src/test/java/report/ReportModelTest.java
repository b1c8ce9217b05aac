/*
 * Builds nine finished trials by hand and one bundle with a tool-plan entry, and runs
 * ReportBuilder.buildReportModel on them once, in a static field. The tests then read its rows and
 * its markdown. model and row pick rows out of the model's source map by key and pathway. The
 * markdown in transform is checked for the order of its sections and lines. Plain JUnit runs it,
 * without Robolectric.
 */
package report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.export.IterableAdapter;
import app.report.BundleSummary;
import app.report.CheckResult;
import app.report.RecordedEvent;
import app.report.TelemetrySummary;
import app.report.TrialDeclaration;
import app.report.TrialReport;
import app.report.TrialResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kotlin.Pair;
import org.junit.Test;

/** The session report's rules (ReportBuilder.buildReportModel and its markdown) on one set of finished trials. */
public class ReportModelTest {
    /**
     * Numbers trials t1, t2 and so on in the order TRIALS builds them. Findings and markdown lines
     * refer to these ids (t1, t8, t9), so reordering TRIALS changes the expected text.
     */
    private static int count;

    /**
     * A finished trial tapped on fixture: outcome is the fixture outcome it recorded (null: none), events the motion
     * events seen (0: no telemetry), valid whether its input sequence checks pass.
     */
    private static TrialResult trial(String pathway, String fixture, String finish, String outcome, int events,
                                     boolean valid, Float x) {
        String id = "t" + ++count;
        // Every trial has one contact_transitions check, with the detail "DOWN without UP". Only
        // the failing t8 shows that detail in the markdown.
        ArrayList<CheckResult> checks = new ArrayList<>(Collections.singletonList(
                new CheckResult("contact_transitions", valid ? "pass" : "fail", "DOWN without UP")));
        Map<String, Integer> none = new LinkedHashMap<>();
        // Zero events gives no telemetry summary at all. Otherwise only the event count is filled
        // in, with empty lists and maps for the rest.
        TelemetrySummary summary = events == 0 ? null : new TelemetrySummary(null, null, null, events, 0, 0, null,
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), null, none, none, none, none, null);
        // A trial with no outcome records none. Otherwise it records one event with target
        // "target-fixture:" plus the trial id and ":1".
        List<RecordedEvent> outcomes = outcome == null ? Collections.emptyList()
                : Collections.singletonList(new RecordedEvent(outcome, true, "target-fixture:" + id + ":1", null));
        // x fills two fields of the declaration: only t1 passes 100f, the rest pass null.
        return new TrialResult(new TrialDeclaration(id, fixture, pathway, "tap", null, x, x, null, null, null, 60000),
                finish, new TrialReport(id, checks, new ArrayList<>(), false), summary, outcomes, null, null, null,
                null, "deep");
    }

    /**
     * Pathway b is the mixed case: a button click, a long press on the button and a list scroll.
     * That yields the "partial" coverage with 1 completed and the 0.5 outcome rate asserted below.
     */
    private static final List<TrialResult> TRIALS = Arrays.asList(
            trial("a", "fix_button", "finished_by_link", "button_click", 2, true, 100f),
            trial("a", "fix_button", "finished_by_link", "button_click", 2, true, null),
            trial("b", "fix_button", "finished_by_link", "button_click", 2, true, null),
            trial("b", "fix_button", "finished_by_link", "long_press_recognized", 2, true, null),
            trial("b", "fix_list_v", "finished_by_link", "list_scrolled", 2, true, null),
            trial("c", "fix_button", "skipped", null, 0, true, null),
            trial("d", "fix_button", "skipped", null, 0, true, null),
            trial("d", "fix_button", "finished_by_link", "button_click", 2, false, null),
            trial("e", "fix_list_v", "finished_by_link", "list_scrolled", 2, true, null));

    /**
     * The tool-plan entry for vd_key, unreachable and set by hand, has no trial. It still becomes
     * a coverage row whose source is tool_plan.
     */
    private static final IterableAdapter REPORT = ReportBuilder.buildReportModel(new BundleSummary(
            new LinkedHashMap<>(Collections.singletonMap("model", "test")), "not built", "deep", false, "s1", false,
            false, TRIALS, Collections.singletonMap("vd_key", new Pair<>("unreachable", "set by hand")),
            new LinkedHashMap<>(), "2026-12-15T23:50:00Z"));

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> model(String key) {
        // The model's source is a map from section key to a list of row maps, and the cast is
        // unchecked.
        return (List<Map<String, Object>>) ((Map<String, Object>) REPORT.source).get(key);
    }

    /**
     * Returns the first row in that section whose pathway matches, and fails the test with the
     * section and pathway named if there is none.
     */
    private static Map<String, Object> row(String key, String pathway) {
        for (Map<String, Object> row : model(key)) {
            if (pathway.equals(row.get("pathway"))) {
                return row;
            }
        }
        throw new AssertionError(key + " has no row " + pathway);
    }

    @Test
    public void coverageCellStatusFollowsItsTrials() {
        assertEquals("completed", row("coverage", "a").get("status"));
        assertEquals("partial", row("coverage", "b").get("status"));
        assertEquals(1, row("coverage", "b").get("completed"));
        assertEquals("skipped", row("coverage", "c").get("status"));
        assertEquals("failed", row("coverage", "d").get("status"));
        assertEquals("failed", row("coverage", "e").get("status"));
        Map<String, Object> plan = row("coverage", "vd_key");
        assertEquals(Arrays.asList("unreachable", "tool_plan", "set by hand"),
                Arrays.asList(plan.get("status"), plan.get("source"), plan.get("note")));
        // This row is present although no trial uses that pathway, and its status is skipped.
        assertEquals("skipped", row("coverage", "phone_call / dial tools").get("status"));
    }

    @Test
    public void outcomeRatesLeaveUndefinedOutcomesOut() {
        Map<String, Object> b = row("outcomeRates", "b");
        // For b: 3 trials, of which 2 have a defined outcome and 1 recognized the intended one, so
        // the rate is 1 / 2 = 0.5.
        assertEquals(Arrays.asList(3, 2, 1, 0.5), Arrays.asList(b.get("trials"), b.get("outcomeDefinedTrials"),
                b.get("fixtureRecognizedIntended"), b.get("rate")));
        Map<String, Object> e = row("outcomeRates", "e");
        // e's only trial has no defined outcome, so the rate is null rather than 0, and it prints
        // as "n/a".
        assertEquals(0, e.get("outcomeDefinedTrials"));
        assertNull(e.get("rate"));
    }

    @Test
    public void findingIdsAreCountedAcrossKinds() {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> finding : model("findings")) {
            ids.add(finding.get("findingId"));
        }
        // Finding numbers come from one counter shared by all kinds: four outcome findings, then
        // the request/delivery one as 5, then the quality one as 6.
        assertEquals(Arrays.asList("F-outcome-1", "F-outcome-2", "F-outcome-3", "F-outcome-4", "F-reqdel-5",
                "F-quality-6"), ids);
        // The sixth finding is about t8, the one trial whose check fails.
        assertTrue(model("findings").get(5).get("claim").toString().startsWith("Trial t8 data quality is fail"));
    }

    @Test
    public void markdownSectionsFollowTheModel() {
        String md = (String) REPORT.transform;
        int at = 0;
        for (String section : new String[]{"# Keel Test report", "## Device and build", "- model: test",
                "## Coverage matrix", "| a | tap | completed | trials | 2 of 2 trials |",
                "| b | tap | partial | trials | 1 of 3 trials |", "| vd_key | focus | unreachable | tool_plan | set by hand |",
                "## Data quality", "- t8: fail, valid input sequence: false", "  - contact_transitions: DOWN without UP",
                "## Action outcome rates", "| b | tap | 3 | 3 | 2 | 1 | 0.50 |", "| e | tap | 1 | 1 | 0 | 0 | n/a |",
                "## Delivered-field dumps per pathway", "### a (2 trials, 4 events)", "## Requested versus delivered",
                "- t1 a/tap:", "## Derived metrics", "- t9 e/tap:", "## Findings", "- **F-outcome-1** Pathway 'a'",
                "- **F-quality-6** Trial t8", "## What this app cannot see", "- kernel input packets", "## Unresolved"}) {
            // Each line must appear at or after the end of the previous match, so the loop checks
            // both presence and order. indexOf returns -1 when a line is missing, which is below
            // any start position.
            int next = md.indexOf(section, at);
            assertTrue("missing or out of order: " + section, next >= at);
            at = next + section.length();
        }
    }
}
