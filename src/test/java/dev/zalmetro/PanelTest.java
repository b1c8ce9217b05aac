/*
 * Drives the front panel (MainActivity) as the app starts it under Robolectric and checks what it
 * shows and stores. Each test opens the panel through AppUi.panel, presses its switches and
 * buttons by label with click, and reads the status TextView or the whole visible text. The status
 * has two refresh paths: recorder changes push a refresh through listeners at once, and other
 * changes only show at the next periodic refresh. Recorder state is reached through
 * InputTraceRecorder's static accessors (sessions, recorder, prefs), which the panel and the tests
 * share.
 */
package dev.zalmetro;

import static dev.zalmetro.AppUi.click;
import static dev.zalmetro.AppUi.drain;
import static dev.zalmetro.AppUi.idle;
import static dev.zalmetro.AppUi.panel;
import static dev.zalmetro.AppUi.read;
import static dev.zalmetro.AppUi.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import app.export.InputTraceRecorder;
import app.export.RunContext;
import app.export.SessionStore;
import app.export.TraceRecorder;
import app.report.MotionRecord;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The front panel as the launcher starts it (New session: NewSessionTest). */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    /**
     * Builds one ACTION_DOWN at (10, 20) stamped with the current uptime and passes it to
     * InputTraceRecorder.captureEvent under the "activity_pre_dispatch" label. The returned
     * MotionRecord lets a test read how many axis values were captured per pointer. With no trial
     * armed, the capture counts toward the status's "outside any trial" figure.
     */
    static MotionRecord touch() {
        long now = SystemClock.uptimeMillis();
        return InputTraceRecorder.captureEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0),
                "activity_pre_dispatch", null, 0, null, false);
    }

    @Test
    public void launchShowsSectionsAndStatusAndRefreshes() throws Exception {
        // The manifest's Application class must be ZalmeTroApp, so the panel runs after the app's
        // own startup.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ZalmeTroApp);
        MainActivity panel = panel();
        String screen = screenText(panel.getWindow().getDecorView());
        // Each string need only occur somewhere in the joined visible text. A leading "\n" ties a
        // fragment to the start of a status line, and a trailing "\n" ties a section title to a
        // whole line.
        for (String part : new String[] {"Keel Test", "Session\n", "Capture\n", "Arm a trial manually\n",
                "Results upload (optional, off by default)", "Control links", "\nMode: ", "\nNative module: ",
                "\nTrials this session: ", " | outside any trial: ", "\nRecorder: written ", ", dropped ",
                ", queue high-water ", ", write errors ", "Upload: off"}) {
            assertTrue(part, screen.contains(part));
        }
        // current is null until a session has begun, and the status then opens with the "none"
        // wording instead of an id.
        RunContext session = InputTraceRecorder.getSessions().current;
        assertTrue(panel.statusView.getText().toString().startsWith(
                "Session: " + (session == null ? "none (a session starts" : session.id)));

        // A recorder change refreshes the panel through statusListeners at once.
        RunContext fresh = InputTraceRecorder.beginSession();
        drain(); // the old session's close
        // The trailing "\n" makes sure the whole new id is shown, not a prefix of a longer one.
        assertTrue(panel.statusView.getText().toString().startsWith("Session: " + fresh.id + "\n"));

        // A change that posts no refresh shows within the second.
        touch();
        // idle runs only the work already posted, without moving the clock, so the count still
        // reads 0: captureEvent posted no refresh of its own.
        idle();
        assertTrue(panel.statusView.getText().toString().contains("outside any trial: 0\n"));
        // Only after the clock moves by one second does the count read 1, which is the periodic
        // refresh at work.
        idle(1000);
        assertTrue(panel.statusView.getText().toString().contains("outside any trial: 1\n"));
    }

    @Test
    public void switchesSetPrefsStatusAndCapture() throws Exception {
        MainActivity panel = panel();
        SharedPreferences prefs = InputTraceRecorder.getPrefs();
        click(panel, "Deep mode");
        click(panel, "verifyInputEvent channel");
        click(panel, "Test-text mode");
        // Each default is the opposite of the expected value, so an assertion fails if the click
        // left the key unwritten.
        assertFalse(prefs.getBoolean("deep", true));
        assertTrue(prefs.getBoolean("verify", false) && prefs.getBoolean("testText", false));
        assertTrue(panel.statusView.getText().toString(), panel.statusView.getText().toString().contains(
                "\nMode: lightweight | verifyInputEvent: on | test-text: on\n"));
        // In lightweight mode each captured pointer carries 9 axis values.
        assertEquals(9, touch().pointers.get(0).axes.length);

        // The same three clicks toggle every switch back, so the test ends with the mode it
        // started in.
        click(panel, "Deep mode");
        click(panel, "verifyInputEvent channel");
        click(panel, "Test-text mode");
        assertTrue(prefs.getBoolean("deep", false));
        assertTrue(panel.statusView.getText().toString().contains(
                "\nMode: deep | verifyInputEvent: off | test-text: off\n"));
        // Deep mode captures 64 axis values per pointer.
        assertEquals(64, touch().pointers.get(0).axes.length);
    }

    @Test
    public void nativeWindowTestWithoutLibrary() throws Exception {
        MainActivity panel = panel();
        // Without the native library, the button shows a toast and starts no activity, and the
        // status names the UnsatisfiedLinkError from the failed load.
        click(panel, "Native window test");
        assertEquals("Native module not built in this APK (NDK not installed at build time).",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(panel).getNextStartedActivity());
        assertTrue(panel.statusView.getText().toString().contains(
                "\nNative module: not available: load_failed:UnsatisfiedLinkError\n"));
    }

    @Test
    public void secondInitializeKeepsTheRunningRecorder() throws Exception {
        panel();
        SessionStore sessions = InputTraceRecorder.getSessions();
        TraceRecorder recorder = InputTraceRecorder.getRecorder();
        RunContext live = InputTraceRecorder.beginSession();
        // initialize is called a second time, from another activity, while a session is live. The
        // asserts require the same SessionStore, TraceRecorder and current session objects
        // afterwards.
        InputTraceRecorder.initialize(Robolectric.buildActivity(CompleteActivity.class).setup().get());
        assertSame(sessions, InputTraceRecorder.getSessions());
        assertSame(recorder, InputTraceRecorder.getRecorder());
        assertSame(live, InputTraceRecorder.getSessions().current);
        // A rerun would have taken the live session for an interrupted one.
        assertTrue(InputTraceRecorder.recoveredSessions.isEmpty());
        // The live session's manifest still says "open", so the second initialize did not relabel
        // it.
        assertTrue(read(new File(live.directory, "session.json")).contains("\"status\":\"open\""));
    }
}
