/*
 * Checks the panel's Export bundle and share button before any session exists and after one
 * finished trial, then the lab's export link. With a session, one tap trial is armed, tapped and
 * finished by link. The export writes a zip named after the session id and reports its size and
 * trial-folder count in the panel's note. It then shares the zip through a chooser carrying a
 * file-provider URI. The zip's entries are read back as text and checked for the environment, the
 * trial's files and the analysis report, including a tool plan status put straight into shared
 * preferences.
 */
package dev.zalmetro;

import static dev.zalmetro.AppUi.await;
import static dev.zalmetro.AppUi.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import app.export.InputTraceRecorder;
import app.export.RunContext;
import app.export.SampleCollector;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * Maps each entry name to its UTF-8 text, with the capture_bundle/ prefix removed so keys are
     * bundle-relative paths. An entry whose stripped name repeats overwrites the earlier one.
     */
    private static Map<String, String> entries(File zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(file.entries())) {
                entries.put(entry.getName().replace("capture_bundle/", ""),
                        new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /** The one job test: the panel's button without a session (each test class runs in a fresh process) and with one, then the lab's export link. */
    @Test
    public void exportBundleFromPanelAndLink() throws Exception {
        MainActivity panel = AppUi.panel();
        click(panel, "Export bundle and share");
        // No session has begun in this process, so the export fails and the note says so.
        await("failed export", () -> panel.sessionNote.getText().toString().equals("Export failed or no session."));

        click(panel, "New session");
        RunContext session = (RunContext) InputTraceRecorder.getSessions().current;
        // A tool plan entry stored as status|note under t_vd_key. commit writes synchronously, so
        // it is in place before the export builds the report row with status unreachable and note
        // 'set by hand'.
        InputTraceRecorder.appContext.getSharedPreferences("toolplan", 0).edit()
                .putString("t_vd_key", "unreachable|set by hand").commit();
        // The declared 60 ms duration is later compared with the tap's measured contact. AppUi.tap
        // holds 60 ms, as the gap in FixturesTest shows, so the report's delta is 0.
        LabActivity lab = AppUi.openLink("trial/arm?fixture=fix_button&pathway=node_click&action=tap&dur=60").get();
        String trialId = InputTraceRecorder.targetFor(lab.currentDisplayId()).getTargetId();
        AppUi.tap(lab, lab.findViewById(R.id.fix_button));
        // The finish link ends the trial with reason finished_by_link, which trial.json in the zip
        // must carry.
        AppUi.openLink("trial/finish");
        SampleCollector trial = (SampleCollector) InputTraceRecorder.trials.get(trialId);
        await("trial report", () -> trial.result != null);

        click(panel, "Export bundle and share");
        await("export", () -> panel.sessionNote.getText().toString().startsWith("Saved "));
        // The note reads 'Saved <path> (<n> KB, <m> trial folders)', so the second space-separated
        // word is the zip's path.
        File zip = new File(panel.sessionNote.getText().toString().split(" ")[1]);
        assertEquals("zalmetro-" + session.id + ".zip", zip.getName());
        assertTrue(panel.sessionNote.getText().toString().matches("Saved \\S+ \\(\\d+ KB, \\d+ trial folders\\)"));
        Intent chooser = shadowOf(panel).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT. That intent's EXTRA_STREAM is the zip
        // exposed through the app's file provider under exports/.
        Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://dev.zalmetro.fileprovider/exports/" + zip.getName(), stream.toString());
        // The panel's status shows the last export path only after a delay, hence the idle.
        AppUi.idle(1000);
        assertTrue(panel.statusView.getText().toString().endsWith("\nLast export: " + zip.getAbsolutePath()));

        Map<String, String> entries = entries(zip);
        assertTrue(entries.get("environment/device.json").startsWith("{"));
        assertTrue(entries.get("trials/" + trialId + "/trial.json").contains("\"finishReason\":\"finished_by_link\""));
        assertTrue(entries.get("trials/" + trialId + "/receiver_java.jsonl").contains("activity_pre_dispatch"));
        assertTrue(entries.get("trials/" + trialId + "/outcomes.jsonl").contains("button_click"));
        assertTrue(entries.containsKey("trials/" + trialId + "/quality.json"));
        String report = entries.get("analysis/report.md");
        // The report's table marks the node_click pathway completed because its one trial
        // finished.
        assertTrue(report.contains("| node_click | tap | completed | trials | 1 of 1 trials |"));
        assertTrue(report.contains("| vd_key | focus | unreachable | tool_plan | set by hand |"));
        // Two events with no history samples is a single press and release with no batched moves
        // between them.
        assertTrue(report.contains("tap: contact 60.0 ms, events 2, history samples 0"));
        assertTrue(report.contains("duration delta=0 ms (ok=true)"));
        assertTrue(entries.get("analysis/summary.json").contains("\"sessionId\":\"" + session.id + "\""));

        // The session and so the zip name are unchanged, so the lab's export reports the same
        // absolute path.
        LabActivity exporter = AppUi.openLink("export").get();
        await("lab export", () -> AppUi.texts(exporter.getWindow().getDecorView(), "Exported " + zip.getAbsolutePath()).size() == 1);
    }
}
