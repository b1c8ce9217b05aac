package dev.zalmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Job 5: each fixture, armed through its arm link and driven as a user or a tool drives it. */
@RunWith(RobolectricTestRunner.class)
public class FixturesTest {
    LabActivity lab;

    static Intent link(String s) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("zalmetro://" + s));
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Presses at fractions of the view, moves to (tx, ty) in steps, holds for holdMs, releases. */
    void gesture(View v, float fx, float fy, float tx, float ty, long holdMs) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x0 = at[0] + v.getWidth() * fx, y0 = at[1] + v.getHeight() * fy;
        float x1 = at[0] + v.getWidth() * tx, y1 = at[1] + v.getHeight() * ty;
        long down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 8 && (x0 != x1 || y0 != y1); i++) {
            idle(16);
            send(down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8);
        }
        idle(holdMs);
        send(down, MotionEvent.ACTION_UP, x1, y1);
    }

    void send(long down, int action, float x, float y) {
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        ev.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
        lab.dispatchTouchEvent(ev);
        ev.recycle();
    }

    void tap(View v) {
        gesture(v, .5f, .5f, .5f, .5f, 50);
    }

    void a11y(View v, int action) {
        v.performAccessibilityAction(action, null);
    }

    static View child(View v, int i) {
        return ((ViewGroup) v).getChildAt(i);
    }

    @Test
    public void eachFixtureRecognizesItsActionAndSettlesTheTrial() {
        Object[][] table = {
            {"fix_button", "tap", "button_click", (Consumer<View>) this::tap},
            {"fix_checkbox", "click", "checkbox_toggled", (Consumer<View>) v -> a11y(v, AccessibilityNodeInfo.ACTION_CLICK)},
            {"fix_longpress", "long_press", "long_press_recognized", (Consumer<View>) v -> gesture(v, .5f, .5f, .5f, .5f, 800)},
            {"fix_doubletap", "double_tap", "double_tap_recognized", (Consumer<View>) v -> { tap(v); idle(100); tap(v); }},
            {"fix_list_v", "swipe", "list_scrolled", (Consumer<View>) v -> gesture(v, .5f, .8f, .5f, .1f, 0)},
            {"fix_list_h", "scroll", "list_scrolled", (Consumer<View>) v -> gesture(v, .9f, .5f, .1f, .5f, 0)},
            {"fix_slider", "tap", "slider_changed", (Consumer<View>) v -> gesture(v, .9f, .5f, .9f, .5f, 50)},
            {"fix_drag", "drag", "drop_completed", (Consumer<View>) v -> gesture(v, .2f, .2f, .75f, .7f, 0)},
            {"fix_canvas", "trace", "trace_completed", (Consumer<View>) v -> gesture(v, .2f, .2f, .8f, .6f, 0)},
            {"fix_pinch", "pan", "pan_recognized", (Consumer<View>) v -> gesture(v, .2f, .5f, .9f, .5f, 0)},
            {"fix_text", "text", "text_changed", (Consumer<View>) v -> ((android.widget.EditText) v).append("keel")},
            {"fix_text", "select", "selection_changed", (Consumer<View>) v -> ((android.widget.EditText) v).setSelection(0)},
            {"fix_focus", "tap", "focus_changed", (Consumer<View>) v -> tap(child(v, 1))},
            {"fix_expand", "tap", "expanded", (Consumer<View>) v -> tap(child(v, 0))},
            {"fix_expand", "collapse", "collapsed", (Consumer<View>) v -> a11y(v, AccessibilityNodeInfo.ACTION_COLLAPSE)},
            {"fix_expand", "dismiss", "dismissed", (Consumer<View>) v -> a11y(v, AccessibilityNodeInfo.ACTION_DISMISS)},
        };
        ActivityController<LabActivity> controller = Robolectric.buildActivity(LabActivity.class, link("session/new")).setup();
        lab = controller.get();
        for (Object[] row : table) {
            controller.newIntent(link("trial/arm?fixture=" + row[0] + "&pathway=screen_tap&action=" + row[1]));
            idle(100);
            String trialId = lab.armedTrialId;
            assertEquals(row[0], lab.fixtureId);
            ((Consumer<View>) row[3]).accept(lab.fixtureView);
            idle(400);
            SampleCollector trial = InputTraceRecorder.trials.get(trialId);
            boolean seen = false;
            for (RecordedEvent e : trial.results) {
                seen |= e.name.equals(row[2]) && e.valid;
            }
            assertTrue(row[0] + " " + row[1] + ": " + trial.results, seen);
            idle(2000);
            assertEquals(row[0] + " " + row[1], "expected_outcome_settled", trial.pendingReason);
        }
    }
}
