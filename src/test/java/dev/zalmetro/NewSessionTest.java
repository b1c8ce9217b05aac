/*
 * Begins sessions three ways and checks that each gets a new id and closes the one before: the
 * panel's New session, the session/new link opened in the lab, and the complete screen's button.
 * Each session is a folder named by its id under the sessions root. Its session.json starts open
 * and is later rewritten as closed with the recorder's figures by a close writer that runs
 * asynchronously, so those checks poll. A touchscreen is first added to the recorder's own input
 * manager.
 */
package dev.zalmetro;

import static dev.zalmetro.AppUi.await;
import static dev.zalmetro.AppUi.click;
import static dev.zalmetro.AppUi.panel;
import static dev.zalmetro.AppUi.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.input.InputManager;
import app.export.InputTraceRecorder;
import app.export.RunContext;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputDevice;

/** New session, in its own JVM: the recorder keeps the first test's input manager. */
@RunWith(RobolectricTestRunner.class)
public class NewSessionTest {
    @Test
    public void newSessionFromPanelLinkAndCompleteScreen() throws Exception {
        // The host has a touchscreen, as a phone has.
        InputManager input = InputTraceRecorder.getEnv().inputManager;
        input.getInputDeviceIds();
        // The device goes on the input manager the recorder holds, so its environment records can
        // see it.
        shadowOf(input).addInputDevice(ShadowInputDevice.makeInputDeviceNamed("touchscreen"));
        MainActivity panel = panel();
        click(panel, "New session");
        RunContext first = InputTraceRecorder.getSessions().current;
        // A session's directory is its id directly under the sessions root.
        assertEquals(new File(InputTraceRecorder.getSessions().root, first.id), first.directory);
        assertTrue(panel.statusView.getText().toString().startsWith("Session: " + first.id + "\n"));
        assertTrue(read(new File(first.directory, "session.json")).contains("\"status\":\"open\""));
        File env = new File(first.directory, "environment");
        // The environment files are written off the calling thread, so their presence is polled.
        await("environment", () -> new File(env, "device.json").exists() && new File(env, "input_devices.jsonl").exists());
        // One trial is armed in the first session so its closed record counts one trial.
        AppUi.armTrial(0, null, null, null, null, null, null);

        Intent link = AppUi.controlLink("session/new");
        link.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The link resolves within the app's own package to LabActivity, the handler opened next.
        assertEquals(LabActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        // Opening the lab on the link begins the second session at once, before the first is
        // closed on disk.
        Robolectric.buildActivity(LabActivity.class, link).setup();
        RunContext second = InputTraceRecorder.getSessions().current;
        assertFalse(second.id.equals(first.id));
        // The old session is closed with the recorder's figures and its one trial once the close writer has run.
        await("close writer", () -> read(new File(first.directory, "session.json")).contains("\"recorder\":{"));
        String closed = read(new File(first.directory, "session.json"));
        assertTrue(closed, closed.contains("\"status\":\"closed\"") && closed.contains("\"cleanTermination\":true")
                && closed.contains("\"trialCount\":1"));
        assertTrue(read(new File(second.directory, "session.json")).contains("\"status\":\"open\""));

        // Built without an intent, the complete screen's New session still begins a session,
        // finishes itself and starts the panel.
        CompleteActivity complete = Robolectric.buildActivity(CompleteActivity.class).setup().get();
        click(complete, "New session");
        RunContext third = InputTraceRecorder.getSessions().current;
        assertFalse(third.id.equals(second.id));
        assertTrue(complete.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(complete).getNextStartedActivity().getComponent().getClassName());
        await("second closed", () -> read(new File(second.directory, "session.json")).contains("\"status\":\"closed\""));
        // The panel from the first step is still alive and now shows the third session.
        assertTrue(panel.statusView.getText().toString().startsWith("Session: " + third.id + "\n"));
    }
}
