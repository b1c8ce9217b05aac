/*
 * Runs the quality checks of quality.json on events captured through AppUi into freshly armed
 * trials. Each test arms, feeds events, and finishes; it then reads the statuses back from the
 * trial's quality.json. Each arm takes a new display number, so a display left busy by an earlier
 * arm never blocks the next one. Faults are produced by leaving records unrecorded, by logging
 * drops through the recorder's queue, by editing captured records, or by attaching hand-built
 * native copies to the trial.
 */
package app.report;

import static dev.zalmetro.AppUi.ev;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import app.export.InputTraceRecorder;
import app.export.SampleCollector;
import dev.zalmetro.AppUi;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The integrity checks of quality.json, on events captured into a trial the way the lab captures them. */
@RunWith(RobolectricTestRunner.class)
public class TrialChecksTest {
    /**
     * Static, so the counter keeps rising across all tests in this class and every arm gets a
     * display no earlier arm used.
     */
    static int nextDisplay = 40;
    int display;
    SampleCollector trial;

    void arm() {
        display = nextDisplay++;
        // No declared positions, duration or bounds, so the trial checks only the integrity of the
        // event stream.
        trial = AppUi.armTrial(display, null, null, null, null, null, null);
    }

    MotionRecord feed(MotionEvent e, boolean record) {
        return AppUi.feed(display, e, record);
    }

    MotionRecord feed(MotionEvent e) {
        return feed(e, true);
    }

    /** Finishes the trial as the lab's button does and reads the check statuses from its quality.json. */
    Map<String, String> finish() throws Exception {
        AppUi.finishTrial(display, trial);
        // The file lives in the current session's directory for this trial's id.
        File quality = new File(InputTraceRecorder.getSessions().current.trialDir(trial.declaration.trialId), "quality.json");
        // quality.json is written asynchronously after the finish, so this polls until the file
        // exists.
        AppUi.await("quality.json", quality::exists);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(quality.toPath()), "UTF-8"));
        JSONArray checks = json.getJSONArray("checks");
        Map<String, String> status = new HashMap<>();
        for (int i = 0; i < checks.length(); i++) {
            status.put(checks.getJSONObject(i).getString("id"), checks.getJSONObject(i).getString("status"));
        }
        // The top-level verdicts go into the same map as strings, so every status is compared with
        // assertEquals on text.
        status.put("overall", json.getString("overall"));
        status.put("incomplete", String.valueOf(json.getBoolean("incomplete")));
        status.put("validInputSequence", String.valueOf(json.getBoolean("validInputSequence")));
        return status;
    }

    /** DOWN, MOVE with one history batch, POINTER_DOWN, POINTER_UP, UP of pointer 0. */
    void coherentGesture() {
        feed(ev(1000, 1000, MotionEvent.ACTION_DOWN, 0, 100));
        MotionEvent move = ev(1000, 1008, MotionEvent.ACTION_MOVE, 0, 104);
        // After addBatch the event's history sample is at 1008, x 104, and its current sample is
        // at 1016, x 108, so history times increase.
        move.addBatch(1016, 108, 100, 1, 1, 0);
        feed(move);
        feed(ev(1000, 1100, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 108, 1, 300));
        feed(ev(1000, 1200, MotionEvent.ACTION_MOVE, 0, 110, 1, 302));
        feed(ev(1000, 1340, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 110, 1, 302));
        feed(ev(1000, 1400, MotionEvent.ACTION_UP, 0, 110));
    }

    @Test
    public void coherentGesturePassesEveryCheck() throws Exception {
        arm();
        coherentGesture();
        Map<String, String> s = finish();
        for (String id : new String[]{"unique_ids", "sequence_continuity", "pointer_array_consistency", "action_index_valid",
                "pointer_ids_unique", "contact_transitions", "event_times_ordered", "history_ordered", "down_time_consistent",
                "target_correlation", "unavailable_have_reasons", "jni_not_double_counted", "overall"}) {
            assertEquals(id, "pass", s.get(id));
        }
        // No native records are attached here, so both native checks have nothing to judge.
        assertEquals("not_applicable", s.get("native_lifetime"));
        assertEquals("not_applicable", s.get("java_native_agreement"));
        assertEquals("false", s.get("incomplete"));
        assertEquals("true", s.get("validInputSequence"));
    }

    @Test
    public void sequenceGapFailsUnlessTheDropIsLogged() throws Exception {
        arm();
        feed(ev(1000, 1000, MotionEvent.ACTION_DOWN, 0, 100));
        // The MOVE is captured and given a sequence number but never recorded, which leaves a gap
        // between the DOWN and the UP.
        feed(ev(1000, 1010, MotionEvent.ACTION_MOVE, 0, 104), false);
        feed(ev(1000, 1020, MotionEvent.ACTION_UP, 0, 104));
        Map<String, String> unlogged = finish();
        assertEquals("fail", unlogged.get("sequence_continuity"));
        assertEquals("fail", unlogged.get("overall"));

        arm();
        feed(ev(1000, 1000, MotionEvent.ACTION_DOWN, 0, 100));
        MotionRecord lost = feed(ev(1000, 1010, MotionEvent.ACTION_MOVE, 0, 104), false);
        // Offering the lost record with accepting off logs it as dropped while disabled. The gap
        // now has a logged reason, so continuity drops to warn and the trial is marked incomplete.
        InputTraceRecorder.getRecorder().buffer.accepting.set(false);
        InputTraceRecorder.enqueueRecord(lost);
        InputTraceRecorder.getRecorder().buffer.accepting.set(true);
        feed(ev(1000, 1020, MotionEvent.ACTION_UP, 0, 104));
        // A second arm on the busy display is rejected and logged as an overlap.
        assertEquals(null, InputTraceRecorder.armTrial(display, trial.declaration, null, null));
        Map<String, String> logged = finish();
        assertEquals("warn", logged.get("sequence_continuity"));
        // The rejected second arm on the busy display is what target_correlation reports.
        assertEquals("warn", logged.get("target_correlation"));
        assertEquals("true", logged.get("incomplete"));
        assertEquals("warn", logged.get("overall"));
        assertEquals("true", logged.get("validInputSequence"));
    }

    @Test
    public void outOfOrderStreamFailsTransitionsTimesAndDownTime() throws Exception {
        arm();
        feed(ev(980, 1000, MotionEvent.ACTION_DOWN, 0, 100));
        // This MOVE's time 990 is before the DOWN's 1000, which breaks event time order.
        feed(ev(980, 990, MotionEvent.ACTION_MOVE, 0, 101));
        // downTime 900 differs from the gesture's 980, which breaks down time consistency.
        feed(ev(900, 1010, MotionEvent.ACTION_MOVE, 0, 102));
        MotionEvent move = ev(980, 1030, MotionEvent.ACTION_MOVE, 0, 103);
        // The batch sample at 1025 comes after the earlier sample at 1030, so history runs
        // backward in time.
        move.addBatch(1025, 104, 100, 1, 1, 0);
        feed(move);
        // A DOWN while pointer 0 is still in contact.
        feed(ev(1040, 1040, MotionEvent.ACTION_DOWN, 0, 105));
        feed(ev(1040, 1050, MotionEvent.ACTION_UP, 0, 105));
        Map<String, String> s = finish();
        assertEquals("fail", s.get("event_times_ordered"));
        assertEquals("fail", s.get("down_time_consistent"));
        assertEquals("fail", s.get("history_ordered"));
        assertEquals("fail", s.get("contact_transitions"));
        assertEquals("pass", s.get("pointer_array_consistency"));
        assertEquals("false", s.get("validInputSequence"));
    }

    @Test
    public void malformedPointerArraysFailTheirChecks() throws Exception {
        arm();
        feed(ev(1000, 1000, MotionEvent.ACTION_DOWN, 0, 100));
        // POINTER_DOWN whose action index names no pointer slot, and an event with one id twice.
        feed(ev(1000, 1010, MotionEvent.ACTION_POINTER_DOWN | (5 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 100, 1, 200));
        // Pointer id 0 appears twice in one event, so pointer_ids_unique fails.
        feed(ev(1000, 1020, MotionEvent.ACTION_MOVE, 0, 100, 0, 200));
        MotionRecord r = feed(ev(1000, 1030, MotionEvent.ACTION_MOVE, 0, 100, 1, 200), false);
        // Removing a pointer after capture leaves the list shorter than pointerCount. The blank
        // reason added to a field marked unavailable fails unavailable_have_reasons.
        r.pointers.remove(1);
        r.availability.add(new StepResult("touchMajor", "unavailable", " "));
        InputTraceRecorder.recordEvent(r, true);
        Map<String, String> s = finish();
        assertEquals("fail", s.get("action_index_valid"));
        assertEquals("fail", s.get("pointer_ids_unique"));
        assertEquals("fail", s.get("pointer_array_consistency"));
        assertEquals("fail", s.get("unavailable_have_reasons"));
        // Times still rise 1000, 1010, 1020, 1030, so only the array checks fail.
        assertEquals("pass", s.get("event_times_ordered"));
    }

    /** A native copy of a Java record, built as NativeCapture builds it. */
    MotionRecord nativeCopy(MotionRecord j, long linked, int deviceId, boolean released) {
        // Takes the next sequence of the target-jni stage from the recorder and registers it with
        // the trial.
        long seq = InputTraceRecorder.getRecorder().nextSequence("target-jni", j.trialId);
        trial.addValue("target-jni", seq);
        // Copies the Java record's fields and multiplies its millisecond times by 1_000_000 for
        // the nanosecond fields. The device id, linked sequence and released flag come from the
        // caller, so each test case can vary them.
        return new MotionRecord("target-jni", "jni_copy", j.trialId, seq, null, 0L, 0L, "main", deviceId, j.source, j.flags,
                j.metaState, j.buttonState, j.edgeFlags, null, null, j.action, j.pointerCount, j.historySize, j.xPrecision,
                j.yPrecision, null, null, null, j.eventTimeMs * 1_000_000L, j.downTimeMs * 1_000_000L, j.displayId, null, null,
                null, j.pointers, new ArrayList<>(), new ArrayList<>(), linked, "ok", released);
    }

    @Test
    public void nativeCopiesAreCheckedForReleaseAndAgreement() throws Exception {
        // Each row is {linked sequence, device id offset, released}, where 0 links to the DOWN's
        // own sequence. Row 1 changes the device id and leaves the copy unreleased. Row 2 links to
        // sequence 99, which no Java record has.
        long[][] cases = {{0, 0, 1}, {0, 7, 0}, {99, 0, 1}};
        String[][] expected = {{"pass", "pass"}, {"warn", "fail"}, {"warn", "pass"}};
        for (int c = 0; c < cases.length; c++) {
            arm();
            MotionRecord down = feed(ev(1000, 1000, MotionEvent.ACTION_DOWN, 0, 100));
            feed(ev(1000, 1020, MotionEvent.ACTION_UP, 0, 100));
            long linked = cases[c][0] == 0 ? down.sequence : cases[c][0];
            trial.nativeRecords.add(nativeCopy(down, linked, down.deviceId + (int) cases[c][1], cases[c][2] == 1));
            Map<String, String> s = finish();
            assertEquals("agreement " + c, expected[c][0], s.get("java_native_agreement"));
            assertEquals("lifetime " + c, expected[c][1], s.get("native_lifetime"));
        }
        // trial is the last one armed, case 2, whose copy links to no Java record.
        assertTrue(trial.result.report.checks.stream().anyMatch(e -> e.detail.contains("without a Java stage record")));
    }
}
