/*
 * Arms each lab fixture in turn through a control link and drives it the way a user or tool would.
 * It checks that the expected outcome is recorded as valid and that the trial then ends with
 * reason expected_outcome_settled. A table pairs fixture id, declared action, expected outcome
 * name and a driver, and one lab activity is re-armed for every row with newIntent. After the
 * table, the double-tap trial's gap is read back from its outcomes file. A hand-built two-finger
 * sequence on the pinch fixture must then report pan_recognized only as invalid.
 */
package dev.zalmetro;

import static dev.zalmetro.AppUi.controlLink;
import static dev.zalmetro.AppUi.ev;
import static dev.zalmetro.AppUi.gesture;
import static dev.zalmetro.AppUi.idle;
import static dev.zalmetro.AppUi.openLink;
import static dev.zalmetro.AppUi.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;

import app.export.InputTraceRecorder;
import app.export.SampleCollector;
import app.report.RecordedEvent;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each fixture, armed through its arm link and driven as a user or a tool drives it. */
@RunWith(RobolectricTestRunner.class)
public class FixturesTest {
    /**
     * Invokes an accessibility action with no arguments, as a tool working through the
     * accessibility tree would, instead of a touch.
     */
    static void a11y(View v, int action) {
        v.performAccessibilityAction(action, null);
    }

    /**
     * Casts to ViewGroup, so it works only on fixtures whose root is a container, such as
     * fix_focus and fix_expand in the rows below.
     */
    static View child(View v, int i) {
        return ((ViewGroup) v).getChildAt(i);
    }

    @Test
    public void eachFixtureRecognizesItsActionAndSettlesTheTrial() throws Exception {
        // session/new begins a session and opens the lab, and every row reuses this one activity.
        ActivityController<LabActivity> controller = openLink("session/new");
        LabActivity lab = controller.get();
        String doubleTapTrial = null;
        // fix_text and fix_expand appear in several rows. Each row arms its own trial, so one
        // action's outcome is judged apart from the next.
        Object[][] table = {
            {"fix_button", "tap", "button_click", (Consumer<View>) v -> tap(lab, v)},
            {"fix_checkbox", "click", "checkbox_toggled", (Consumer<View>) v -> a11y(v, AccessibilityNodeInfo.ACTION_CLICK)},
            {"fix_longpress", "long_press", "long_press_recognized", (Consumer<View>) v -> gesture(lab, v, .5f, .5f, .5f, .5f, 800)},
            {"fix_doubletap", "double_tap", "double_tap_recognized", (Consumer<View>) v -> { tap(lab, v); idle(100); tap(lab, v); }},
            {"fix_list_v", "swipe", "list_scrolled", (Consumer<View>) v -> gesture(lab, v, .5f, .8f, .5f, .1f, 0)},
            {"fix_list_h", "scroll", "list_scrolled", (Consumer<View>) v -> gesture(lab, v, .9f, .5f, .1f, .5f, 0)},
            {"fix_slider", "tap", "slider_changed", (Consumer<View>) v -> gesture(lab, v, .9f, .5f, .9f, .5f, 50)},
            {"fix_drag", "drag", "drop_completed", (Consumer<View>) v -> gesture(lab, v, .2f, .2f, .75f, .7f, 0)},
            {"fix_canvas", "trace", "trace_completed", (Consumer<View>) v -> gesture(lab, v, .2f, .2f, .8f, .6f, 0)},
            {"fix_pinch", "pan", "pan_recognized", (Consumer<View>) v -> gesture(lab, v, .2f, .5f, .9f, .5f, 0)},
            {"fix_text", "text", "text_changed", (Consumer<View>) v -> ((android.widget.EditText) v).append("keel")},
            {"fix_text", "select", "selection_changed", (Consumer<View>) v -> ((android.widget.EditText) v).setSelection(0)},
            {"fix_focus", "tap", "focus_changed", (Consumer<View>) v -> tap(lab, child(v, 1))},
            {"fix_expand", "tap", "expanded", (Consumer<View>) v -> tap(lab, child(v, 0))},
            {"fix_expand", "collapse", "collapsed", (Consumer<View>) v -> a11y(v, AccessibilityNodeInfo.ACTION_COLLAPSE)},
            {"fix_expand", "dismiss", "dismissed", (Consumer<View>) v -> a11y(v, AccessibilityNodeInfo.ACTION_DISMISS)},
        };
        for (Object[] row : table) {
            // Each arm comes after the previous trial has settled, so the lab never has two open
            // trials.
            controller.newIntent(controlLink("trial/arm?fixture=" + row[0] + "&pathway=screen_tap&action=" + row[1]));
            idle(100);
            String trialId = lab.armedTrialId;
            // The arm switched the lab to the row's fixture, so fixtureView below is that fixture.
            assertEquals(row[0], lab.fixtureId);
            if (row[0].equals("fix_doubletap")) {
                doubleTapTrial = trialId;
            }
            ((Consumer<View>) row[3]).accept(lab.fixtureView);
            // The idle lets the outcome be recorded before the check. The later 2000 ms idle gives
            // the trial time to settle and finish by itself.
            idle(400);
            SampleCollector trial = InputTraceRecorder.trials.get(trialId);
            boolean seen = false;
            for (RecordedEvent e : trial.outcomes) {
                // Only an outcome of the expected name that is also marked valid counts, and the
                // failure message prints every outcome.
                seen |= e.name.equals(row[2]) && e.valid;
            }
            assertTrue(row[0] + " " + row[1] + ": " + trial.outcomes, seen);
            idle(2000);
            assertEquals(row[0] + " " + row[1], "expected_outcome_settled", trial.finishReason);
        }
        // The double tap's gap runs from the first press to the second: 60 ms held, then 100 ms idle.
        assertTrue(String.join("\n", LabTest.lines(doubleTapTrial, "outcomes")).contains("\"interTapGapMs\":160"));

        // A second finger placed 200 px away, then the first lifted, the hand kept still, is no pan.
        controller.newIntent(controlLink("trial/arm?fixture=fix_pinch&pathway=screen_tap&action=pinch"));
        idle(100);
        SampleCollector pinch = InputTraceRecorder.trials.get(lab.armedTrialId);
        // Every event shares one down time, and each step moves the event time on by 16 ms.
        long down = SystemClock.uptimeMillis(), t = down;
        // Each step is an action followed by pointer-id and position pairs: pointer 0 at 20 and
        // pointer 1 at 220, 200 apart. In ACTION_POINTER_DOWN | 1 << 8 the shift puts pointer
        // index 1 in the action's index bits, while the bare ACTION_POINTER_UP lifts index 0, the
        // first finger.
        int[][] steps = {{MotionEvent.ACTION_DOWN, 0, 20}, {MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 0, 20, 1, 220},
            {MotionEvent.ACTION_MOVE, 0, 20, 1, 220}, {MotionEvent.ACTION_POINTER_UP, 0, 20, 1, 220},
            {MotionEvent.ACTION_MOVE, 1, 220}, {MotionEvent.ACTION_UP, 1, 220}};
        for (int[] step : steps) {
            // Events go straight to the fixture view's dispatchTouchEvent, not through the
            // activity.
            lab.fixtureView.dispatchTouchEvent(ev(down, t += 16, step[0], java.util.Arrays.copyOfRange(step, 1, step.length)));
        }
        boolean panReported = false;
        for (RecordedEvent e : pinch.outcomes) {
            panReported |= e.name.equals("pan_recognized");
            // Every pan_recognized record must be invalid, and one must exist at all.
            assertFalse(e.name + " " + pinch.outcomes, e.name.equals("pan_recognized") && e.valid);
        }
        assertTrue(panReported);
    }
}
