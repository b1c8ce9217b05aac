/*
 * Drives the panel and lab together through arming, capture, finishing and back, and reads the
 * trial files the recorder writes. Helpers find a trial's folder under the current session, wait
 * for the writer to drain, and read a stream's first chunk file. The tests check several things in
 * turn. The panel's form must build an arm intent with trimmed and parsed fields, and a second arm
 * must be rejected and counted as overlap. Each producer must number its records, input outside a
 * trial must be counted, and every finish reason must end in written reports.
 */
package dev.zalmetro;

import static dev.zalmetro.AppUi.await;
import static dev.zalmetro.AppUi.controlLink;
import static dev.zalmetro.AppUi.idle;
import static dev.zalmetro.AppUi.openLink;
import static dev.zalmetro.AppUi.panel;
import static dev.zalmetro.AppUi.read;
import static dev.zalmetro.AppUi.tap;
import static dev.zalmetro.AppUi.text;
import static dev.zalmetro.AppUi.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.Spinner;

import app.export.InputTraceRecorder;
import app.export.SampleCollector;
import app.export.TraceRecorder;
import app.report.TrialDeclaration;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Arming, capture, finishing and back, through the running panel and lab. */
@RunWith(RobolectricTestRunner.class)
public class LabTest {
    /** The recorder is process-wide: each test starts on a fresh session, as the panel's New session does. */
    @Before
    public void newSession() {
        InputTraceRecorder.beginSession();
    }

    /**
     * Resolves against whichever session is current at call time, so it finds only trials of that
     * session.
     */
    static File trialDir(String trialId) {
        return new File(InputTraceRecorder.getSessions().current.directory, "trials/" + trialId);
    }

    /** The lines of a trial's chunk file, once the writer has drained the queue. */
    static List<String> lines(String trialId, String stream) throws Exception {
        // Waits until the recorder's queue is written. Without it the file could still be short or
        // absent.
        TraceRecorder.awaitFlush(InputTraceRecorder.getRecorder());
        File f = new File(trialDir(trialId), stream + ".0.jsonl");
        // Only chunk 0 is read, and a stream never written gives an empty list rather than an
        // error.
        return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<>();
    }

    @Test
    public void armFromPanelOpensTheLabWithOneTrialAndRejectsASecondArm() throws Exception {
        MainActivity panel = panel();
        View arm = text(panel, "Arm trial and open fixture");
        arm.performClick();
        // With the pathway label empty, the arm is refused with a toast and no activity is
        // started.
        assertEquals("Enter a pathway label first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(panel).getNextStartedActivity());

        List<Spinner> spinners = views(panel.getWindow().getDecorView(), Spinner.class);
        // Position 6 of the first spinner picks the slider fixture. After the idle, the second
        // spinner holds that fixture's action types, whose third is set_progress.
        spinners.get(0).setSelection(6);
        idle(100);
        Spinner types = spinners.get(1);
        assertEquals("set_progress", types.getAdapter().getItem(2));
        types.setSelection(2);
        ((EditText) text(panel, "pathway label")).setText(" node set ");
        ((EditText) text(panel, "note")).setText("slow & steady");
        ((EditText) text(panel, "declared x")).setText("12.5");
        ((EditText) text(panel, "declared end y")).setText("80");
        ((EditText) text(panel, "declared duration")).setText("300");
        // This click passes validation and starts the lab with an arm intent, which is kept so it
        // can be sent again.
        arm.performClick();
        Intent next = shadowOf(panel).getNextStartedActivity();

        ActivityController<LabActivity> controller = Robolectric.buildActivity(LabActivity.class, next).setup();
        LabActivity lab = controller.get();
        idle(100);
        String trialId = lab.armedTrialId;
        // Arming made this trial the recorder's target for the lab's display.
        assertEquals(trialId, InputTraceRecorder.targetFor(lab.currentDisplayId()).getTargetId());
        assertEquals("fix_slider", lab.fixtureId);
        TrialDeclaration d = InputTraceRecorder.trials.get(trialId).declaration;
        // The label is trimmed, x and end y parse as floats, the duration as a whole number, and
        // the fields left empty stay null.
        assertEquals("fix_slider|node set|set_progress|slow & steady|12.5|null|null|80.0|300",
                d.fixtureId + "|" + d.pathway + "|" + d.action + "|" + d.note + "|" + d.x + "|" + d.y + "|" + d.x2
                        + "|" + d.y2 + "|" + d.durationMs);

        // Resending the same arm while the trial is open creates no new trial. The open trial's
        // overlapCount rises to 1 and the lab shows the rejection.
        controller.newIntent(next);
        assertEquals(1, InputTraceRecorder.trials.size());
        assertEquals(1, InputTraceRecorder.trials.get(trialId).overlapCount);
        assertEquals(trialId, lab.armedTrialId);
        assertTrue(lab.messageView.getText().toString().startsWith("Arm rejected"));
    }

    @Test
    public void captureWritesEachProducersRecordsAndCountsEventsOutsideTrials() throws Exception {
        // Turning verify on adds verify_input_event records beside the pre-dispatch and view
        // records.
        InputTraceRecorder.getPrefs().edit().putBoolean("verify", true).commit();
        ActivityController<LabActivity> controller = openLink("trial/arm?fixture=fix_text&pathway=p&action=text");
        LabActivity lab = controller.get();
        String trialId = lab.armedTrialId;
        EditText text = (EditText) lab.fixtureView;
        // Each tap is a down and an up. The fixture tap gives the trial two events and two view
        // records, while the tap on the status text goes to the unassigned stream.
        tap(lab, text);
        tap(lab, lab.statusView);
        text.append("abc");
        text.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_FOCUS, null);
        SampleCollector trial = InputTraceRecorder.trials.get(trialId);
        assertEquals(2, trial.events.size());
        assertEquals(2, trial.viewRecords.size());

        List<String> java = lines(trialId, "receiver_java");
        HashMap<String, Integer> counts = new HashMap<>();
        for (String line : java) {
            // Extracts each line's captureStage, and a line without one is counted under its whole
            // text.
            String stage = line.replaceAll(".*\"captureStage\":\"([a-z_]+)\".*", "$1");
            counts.merge(stage, 1, Integer::sum);
        }
        // The TreeMap sorts the stages so the expected string is stable.
        assertEquals("{activity_pre_dispatch=2, verify_input_event=2, view=2}", new java.util.TreeMap<>(counts).toString());
        // target-java numbers pre-dispatch and view records in one series, 2 + 2 = 4.
        assertSequences(java, "target-java", 4);
        assertSequences(java, "target-verify", 2);
        assertSequences(lines(trialId, "text_input"), "target-text", 2);
        assertSequences(lines(trialId, "accessibility"), "target-a11y", 1);
        // The tap on the lab's own text is navigation: written unassigned, but not counted.
        assertEquals(2, lines("_unassigned", "receiver_java").stream().filter(l -> l.contains("activity_pre_dispatch")).count());
        // Those unassigned navigation records leave the counter at 0.
        assertEquals(0, InputTraceRecorder.unassignedCount);

        // After finish no trial is armed. The fixture tap's down and up each count as outside any
        // trial, 2 in all, and the panel's status shows that figure.
        controller.newIntent(controlLink("trial/finish"));
        tap(lab, lab.fixtureView);
        assertEquals(2, InputTraceRecorder.unassignedCount);
        assertTrue(panel().statusView.getText().toString().contains("outside any trial: 2"));
    }

    @Test
    public void finishWritesTheTrialReportsForEveryReason() throws Exception {
        // The rows run in order on one lab. The last, session_stopped, ends the session and so
        // closes the lab.
        Object[][] table = {
            {"fix_button&pathway=screen_click&action=tap", "finished_by_button"},
            {"fix_button&pathway=p&action=tap", "finished_by_link"},
            {"fix_button&pathway=p&action=tap&timeout=0", "timeout_no_input"},
            {"fix_canvas&pathway=p&action=trace", "timeout_idle"},
            {"fix_button&pathway=p&action=tap", "session_stopped"},
        };
        ActivityController<LabActivity> controller = openLink("session/new");
        LabActivity lab = controller.get();
        for (Object[] row : table) {
            controller.newIntent(controlLink("trial/arm?fixture=" + row[0]));
            idle(50);
            String trialId = lab.armedTrialId;
            // timeout=0 lets the no-input timeout fire within the 600 ms idle. The trace row falls
            // to the default branch, where one tap and 11 s of idling end it by idle timeout.
            switch ((String) row[1]) {
                case "finished_by_button": tap(lab, lab.fixtureView); text(lab, "Finish trial").performClick(); break;
                case "finished_by_link": controller.newIntent(controlLink("trial/finish")); break;
                case "session_stopped": text(lab, "End session").performClick(); break;
                case "timeout_no_input": idle(600); break;
                default: tap(lab, lab.fixtureView); idle(11000);
            }
            SampleCollector trial = InputTraceRecorder.trials.get(trialId);
            assertEquals(row[1], trial.finishReason);
            // The trial_judgement record is written after finish, so it is polled until it names
            // this row's reason.
            await("trial report", () -> lines(trialId, "outcomes").stream().anyMatch(l -> l.contains("trial_judgement") && l.contains((String) row[1])));
            String json = read(new File(trialDir(trialId), "trial.json"));
            assertTrue(json, json.contains("\"state\":\"finished\""));
            String quality = read(new File(trialDir(trialId), "quality.json"));
            // quality.json must hold 14 "id" keys, since the split yields one more piece than
            // there are matches.
            assertEquals(quality, 14, quality.split("\"id\":").length - 1);
        }
        // The screen_click trial's finish marks that pathway's tool plan entry completed with a
        // note naming the trial. That write comes later, so it is polled.
        await("tool plan status", () -> InputTraceRecorder.INSTANCE.getAppContext().getSharedPreferences("toolplan", 0)
                .getString("t_screen_click", "").startsWith("completed|auto from trial-"));
        assertTrue(lab.isFinishing());
    }

    @Test
    public void backInTheLabIsRecordedAndClosesIt() throws Exception {
        // As the manifest's android:enableOnBackInvokedCallback, which Robolectric does not read.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        LabActivity lab = openLink("trial/arm?fixture=fix_button&pathway=p&action=tap").get();
        // Calls the top back callback directly, as a system back gesture would.
        lab.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        assertTrue(lab.isFinishing());
        // The back is written as a back_invoked outcome of the armed trial even though the lab
        // closes.
        assertTrue(lines(lab.armedTrialId, "outcomes").stream().anyMatch(l -> l.contains("\"event\":\"back_invoked\"")));
    }

    /** A producer's records in a chunk file carry the sequences 1..n (pre-dispatch records are written after their view records). */
    static void assertSequences(List<String> lines, String producer, int n) {
        // Sorting makes write order irrelevant, while duplicates or gaps still fail. For n 2 the
        // list must be exactly [1, 2].
        List<Integer> seqs = new ArrayList<>();
        for (String line : lines) {
            if (line.contains("\"producerId\":\"" + producer + "\"")) {
                seqs.add(Integer.parseInt(line.replaceAll(".*\"sequence\":(\\d+).*", "$1")));
            }
        }
        java.util.Collections.sort(seqs);
        List<Integer> expected = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            expected.add(i);
        }
        assertEquals(producer, expected, seqs);
    }
}
