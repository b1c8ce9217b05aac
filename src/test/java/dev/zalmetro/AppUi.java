/*
 * Helpers that drive the app under Robolectric. They walk view trees to find TextViews by text or
 * hint prefix, click them, and dispatch synthetic touch gestures through an activity. They run the
 * main looper once, for a span of its clock, or until a condition holds, since background threads
 * post their results to it. The trial helpers wrap InputTraceRecorder: armTrial declares a trial
 * on a display, feed captures each event at pre-dispatch, and finishTrial ends that display's
 * target and waits for the report, so calls go arm, feed, then finish.
 */
package dev.zalmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import app.export.InputTraceRecorder;
import app.export.SampleCollector;
import app.export.Telemetry;
import app.report.MotionRecord;
import app.report.TrialDeclaration;
import app.report.TrialResult;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Drives the running app in tests: finds views, clicks and taps, waits, opens control links, feeds trials. */
public final class AppUi {
    /**
     * Only static helpers, so no instances.
     */
    private AppUi() {
    }

    /** Every view of the type under root, root first. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        // Depth-first with the parent before its children, so text() returns the topmost match in
        // tree order.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        // A root that is not a ViewGroup has no children, so the loop ends at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Every TextView (buttons and fields included) under root whose text or hint starts with prefix. */
    static List<TextView> texts(View root, String prefix) {
        List<TextView> found = new ArrayList<>();
        for (TextView view : views(root, TextView.class)) {
            // The hint is tested only when it is non-null, so a view with no hint matches on its
            // text alone.
            if (view.getText().toString().startsWith(prefix)
                    || view.getHint() != null && view.getHint().toString().startsWith(prefix)) {
                found.add(view);
            }
        }
        return found;
    }

    /**
     * The first match in tree order; the assertion fails the test when none matches.
     */
    static TextView text(View root, String prefix) {
        List<TextView> found = texts(root, prefix);
        assertTrue("no view with text " + prefix, !found.isEmpty());
        return found.get(0);
    }

    static TextView text(Activity activity, String prefix) {
        return text(activity.getWindow().getDecorView(), prefix);
    }

    /** The text of every TextView under root, a line each. */
    static String screenText(View root) {
        StringBuilder out = new StringBuilder();
        for (TextView view : views(root, TextView.class)) {
            out.append(view.getText()).append('\n');
        }
        return out.toString();
    }

    static void click(View root, String label) {
        TextView view = text(root, label);
        // A switch reports its toggle to a change listener; performClick is true only for a click listener.
        assertTrue(label, view.performClick() || view instanceof CompoundButton);
        // Runs the work the click handler posted before the caller looks at the screen.
        idle();
    }

    static void click(Activity activity, String label) {
        click(activity.getWindow().getDecorView(), label);
    }

    static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for ms of its time. */
    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that come due along the way.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds (background threads post to it), failing after 20 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, not looper time, because the awaited work runs on other
        // threads.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Idling before each test of the condition lets callbacks posted by background threads
            // run first.
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits for the recorder's io thread (trial reports, session closes), then the upload, then runs what they post. */
    static void drain() throws Exception {
        // Blocks until an empty task submitted to each executor has run, then idles so that
        // callbacks posted by earlier tasks run on the main looper.
        InputTraceRecorder.INSTANCE.getIoExecutor().submit(() -> { }).get();
        Telemetry.uploadExecutor.submit(() -> { }).get();
        idle();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** The activity that from started, checked to be of type cls, created and resumed from its intent. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the intent the activity last started and fails unless it names cls, then creates,
        // starts and resumes that activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The front panel as the launcher starts it: the activity the package's launch intent names. */
    static MainActivity panel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The activity class is loaded from the launch intent's component name; the cast below
        // fails if it is not a MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity panel = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        idle();
        return (MainActivity) panel;
    }

    /** A zalmetro:// control link as the VIEW intent that opens it in the lab. */
    static Intent controlLink(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("zalmetro://" + path));
    }

    /** Opens a control link in a new lab. */
    static ActivityController<LabActivity> openLink(String path) {
        ActivityController<LabActivity> lab = Robolectric.buildActivity(LabActivity.class, controlLink(path)).setup();
        idle();
        return lab;
    }

    /** Presses at fractions of the view, moves to (toX, toY) in steps, holds for holdMs, releases, as the window delivers it. */
    static void gesture(Activity activity, View view, float fromX, float fromY, float toX, float toY, long holdMs) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates are the view's location plus a fraction of its size: a view at x 10
        // with width 100 and fromX .5 gives x0 60.
        float x0 = at[0] + view.getWidth() * fromX, y0 = at[1] + view.getHeight() * fromY;
        float x1 = at[0] + view.getWidth() * toX, y1 = at[1] + view.getHeight() * toY;
        // Event times start at uptime and advance 16 ms per move, matching the 16 ms the looper is
        // idled between moves.
        long down = SystemClock.uptimeMillis(), time = down;
        send(activity, down, time, MotionEvent.ACTION_DOWN, x0, y0);
        // Up to 8 moves, each i/8 of the way, so the last lands on the end point. When start
        // equals end, as in tap, no move is sent.
        for (int i = 1; i <= 8 && (x0 != x1 || y0 != y1); i++) {
            idle(16);
            send(activity, down, time += 16, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8);
        }
        idle(holdMs);
        // The UP comes holdMs after the last event time; for a tap that is down plus 60 ms.
        send(activity, down, time + holdMs, MotionEvent.ACTION_UP, x1, y1);
        idle();
    }

    private static void send(Activity activity, long down, long time, int action, float x, float y) {
        // A single-pointer event with meta state 0, marked as a touchscreen source. It is recycled
        // right after dispatch, so nothing may use it once dispatchTouchEvent returns.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger tap of 60 ms on the middle of view. */
    static void tap(Activity activity, View view) {
        gesture(activity, view, .5f, .5f, .5f, .5f, 60);
    }

    /** Types the base URL and token into the panel's fields and clicks "Save upload settings". */
    static void saveUploadSettings(MainActivity panel, String base, String token) {
        // The fields are found by their hint text, which holds while they are empty.
        text(panel, "base URL, e.g. https://results.example").setText(base);
        List<TextView> fresh = texts(panel.getWindow().getDecorView(), "paste server token once");
        (fresh.isEmpty() ? text(panel, "token saved (paste a new one to replace)") : fresh.get(0)).setText(token);
        text(panel, "Save upload settings").performClick();
    }

    static String uploadStatus(MainActivity panel) {
        return panel.uploadStatus.getText().toString();
    }

    /** A touch event; pointers are (id, x) pairs, y is 100. */
    public static MotionEvent ev(long down, long t, int action, int... idX) {
        // Arguments pair up as (id, x); an odd trailing value is ignored by the integer division.
        // For example, (0, 107, 1, 300) gives pointer 0 at x 107 and pointer 1 at x 300.
        int n = idX.length / 2;
        PointerProperties[] props = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new PointerProperties();
            props[i].id = idX[2 * i];
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new PointerCoords();
            coords[i].x = idX[2 * i + 1];
            coords[i].y = 100;
            coords[i].pressure = 1;
        }
        // The precisions are 1 and 1, the device id is 0, and the flags are 0; every pointer has
        // pressure 1 and a finger tool type.
        return MotionEvent.obtain(down, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0x1002, 0);
    }

    /** Arms a screen_tap trial on fix_button on its own display, with the declared start, end, duration and fixture bounds. */
    public static SampleCollector armTrial(int display, Float x, Float y, Float x2, Float y2, Long dur, int[] bounds) {
        // Each trial gets a fresh id from the sessions. A display that is already armed makes
        // armTrial return null.
        return InputTraceRecorder.armTrial(display, new TrialDeclaration(InputTraceRecorder.getSessions().newId("trial"),
                "fix_button", "screen_tap", "tap", null, x, y, x2, y2, dur, 60000L), null, bounds);
    }

    /** Pre-dispatch capture on the display; the dispatch is recorded unless {@code record} is false (a lost record). */
    public static MotionRecord feed(int display, MotionEvent e, boolean record) {
        // The record carries its sequence number whether or not it is recorded, so a test can
        // later enqueue or edit it and record it by hand.
        MotionRecord r = InputTraceRecorder.captureEvent(e, "activity_pre_dispatch", null, display, null, false);
        if (record) InputTraceRecorder.recordEvent(r, true);
        return r;
    }

    /** Finishes the trial as the lab's button does and waits for its report. */
    public static TrialResult finishTrial(int display, SampleCollector trial) throws Exception {
        // Ends whatever trial is armed on the display, then polls until that trial's result has
        // been set.
        InputTraceRecorder.finishTarget(display, "finished_by_button");
        await("trial report", () -> trial.result != null);
        return trial.result;
    }
}
