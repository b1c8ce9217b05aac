/*
 * Writes session folders to disk before the application exists and then checks what startup
 * recovery does with them. LazyLoad.ON delays creating the Application until AppUi.panel first
 * needs it. Recovery must relabel only the open session as interrupted and keep its creation time.
 * A closed manifest must stay byte for byte, and a folder whose session.json cannot be read must
 * be left in place. The recovered id must appear both in InputTraceRecorder.recoveredSessions and
 * on the panel.
 */
package dev.zalmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.export.InputTraceRecorder;
import app.export.RunContext;
import app.export.SessionStore;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Session folders left on disk by an earlier run, before the app starts (lazy application). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RecoveryTest {
    /**
     * Uses the id as both the session id and its folder name under root, and writes the manifest
     * with the given status through SessionStore.writeManifest. Returns the manifest's path so the
     * test can read it before and after startup.
     */
    static File session(File root, String id, String status) {
        RunContext run = new RunContext(id, new File(root, id), "2026-01-02T03:04:05Z", false, false);
        SessionStore.writeManifest(run, status, "0.1.0", "deep", null);
        return new File(run.directory, "session.json");
    }

    @Test
    public void openSessionIsMarkedInterruptedOthersLeftAlone() throws Exception {
        // The app's data folder under Robolectric; the files dir is its "files".
        File root = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("dev.zalmetro-dataDir").toFile(), "files/sessions");
        File open = session(root, "session-open", "open");
        File closed = session(root, "session-closed", "closed");
        String closedText = AppUi.read(closed);
        // mkdirs on the manifest path makes session.json a directory, so it cannot be read as a
        // manifest. The test only requires that startup leaves it alone.
        File unreadable = new File(root, "session-unreadable/session.json");
        assertTrue(unreadable.mkdirs());

        MainActivity panel = AppUi.panel();
        // Paths are compared canonically, so two spellings of the same temp folder still match.
        assertEquals(root.getCanonicalFile(), InputTraceRecorder.getSessions().root.getCanonicalFile());
        String recovered = AppUi.read(open);
        assertTrue(recovered, recovered.contains("\"status\":\"interrupted\"") && recovered.contains("\"recovered\":true")
                && recovered.contains("\"createdUtc\":\"2026-01-02T03:04:05Z\"") && recovered.contains("\"recoveredAtUtc\""));
        assertEquals(closedText, AppUi.read(closed));
        assertTrue(unreadable.isDirectory());
        // Only the open session is reported: the closed and unreadable ones are not.
        assertEquals(Arrays.asList("session-open"), InputTraceRecorder.recoveredSessions);
        assertTrue(AppUi.screenText(panel.getWindow().getDecorView()).contains(
                "Recovered after an interrupted run: session-open (labelled incomplete; raw records kept)."));
    }
}
