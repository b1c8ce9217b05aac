/*
 * Drives ending a session from the panel and from the lab, and checks what the complete screen
 * shows and does. A session is begun from the panel and a trial armed through a link. End session
 * then stops that trial with reason session_stopped, and session.json is rewritten as closed with
 * the recorder's figures. The complete screen shows a one-line summary per trial, exports the
 * bundle through a share chooser and begins a fresh session. A second trial, armed in that new
 * session, is stopped from the lab's own End session button.
 */
package dev.zalmetro;

import static dev.zalmetro.AppUi.await;
import static dev.zalmetro.AppUi.click;
import static dev.zalmetro.AppUi.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.export.InputTraceRecorder;
import app.export.RunContext;
import app.export.SampleCollector;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EndSessionTest {
    /**
     * The pathway is spliced into the link unescaped, so callers pass plain labels only.
     */
    private static LabActivity armedLab(String pathway) {
        return AppUi.openLink("trial/arm?fixture=fix_checkbox&pathway=" + pathway + "&action=tap").get();
    }

    /**
     * Asks the recorder which trial it targets on the lab's display, so the freshly armed trial is
     * found from recorder state rather than from the lab's field.
     */
    private static SampleCollector active(LabActivity lab) {
        return (SampleCollector) InputTraceRecorder.trials.get(InputTraceRecorder.targetFor(lab.currentDisplayId()).getTargetId());
    }

    /**
     * Reads session.json from disk on every call, so awaits see each rewrite by the close writer.
     */
    private static String sessionJson(RunContext session) throws Exception {
        return AppUi.read(new File(session.directory, "session.json"));
    }

    /** The one job test: panel "End session", the complete screen's summary and its three buttons, the lab's end button. */
    @Test
    public void endSessionFromPanelShowsSummaryAndItsButtons() throws Exception {
        MainActivity panel = AppUi.panel();
        click(panel, "New session");
        SampleCollector trial = active(armedLab("node_click"));
        RunContext session = (RunContext) InputTraceRecorder.getSessions().current;

        click(panel, "End session");
        CompleteActivity complete = next(panel, CompleteActivity.class);
        assertEquals("Finishing...", complete.finishingText.getText().toString());
        // Closing finishes off the calling thread, so the trial's result and the file's closed
        // status are polled rather than asserted at once.
        await("session closed", () -> trial.result != null && sessionJson(session).contains("\"closed\""));
        assertEquals("session_stopped", trial.finishReason);
        String closed = sessionJson(session);
        assertTrue(closed.contains("\"recorder\":{") && closed.contains("\"trialCount\":1"));

        // The summary replaces 'Finishing...' only after a delay, hence the 700 ms idle. It lists
        // one trial because only the node_click trial ran in this session.
        AppUi.idle(700);
        assertEquals("Session " + session.id + "\n1 trials\n\n"
                        + "node_click / tap on fix_checkbox: sequence valid, fixture recognized false, quality pass\n",
                complete.finishingText.getText().toString());

        // The zip is named zalmetro-<session id>.zip, and saving it also starts a share chooser
        // from the complete screen.
        click(complete, "Export bundle and share");
        await("export", () -> complete.exportStatus.getText().toString().startsWith("Saved "));
        assertTrue(complete.exportStatus.getText().toString().endsWith("zalmetro-" + session.id + ".zip"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(complete).getNextStartedActivity().getAction());

        // New session both starts the panel and finishes the complete screen, and the recorder's
        // current session gets a new id.
        click(complete, "New session");
        next(complete, MainActivity.class);
        assertTrue(complete.isFinishing());
        assertNotEquals(session.id, ((RunContext) InputTraceRecorder.getSessions().current).id);

        // This trial is armed in the session just begun, so the lab's End session stops it and the
        // lab closes.
        LabActivity lab = armedLab("lab_end");
        SampleCollector stopped = active(lab);
        click(lab, "End session");
        CompleteActivity again = next(lab, CompleteActivity.class);
        assertTrue(lab.isFinishing());
        await("trial stopped", () -> stopped.result != null);
        assertEquals("session_stopped", stopped.result.finishReason);
        click(again, "Back to panel");
        next(again, MainActivity.class);
        assertTrue(again.isFinishing());
    }
}
