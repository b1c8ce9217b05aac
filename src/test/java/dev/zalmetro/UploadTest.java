/*
 * Saves upload settings on the panel, enables upload, runs one trial through the arm and finish
 * links, and checks the JSON summary the local ResultsServer received. It also checks the panel's
 * status line after the upload.
 */
package dev.zalmetro;

import static dev.zalmetro.AppUi.click;
import static dev.zalmetro.AppUi.controlLink;
import static dev.zalmetro.AppUi.drain;
import static dev.zalmetro.AppUi.openLink;
import static dev.zalmetro.AppUi.panel;
import static dev.zalmetro.AppUi.saveUploadSettings;
import static dev.zalmetro.AppUi.text;
import static dev.zalmetro.AppUi.uploadStatus;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import app.export.InputTraceRecorder;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stubs.ResultsServer;

/** Upload settings on the panel, then a finished trial's summary reaches the results server. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Test
    public void finishedTrialIsUploadedWithTheSavedToken() throws Exception {
        try (ResultsServer server = new ResultsServer("tok-1")) {
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
            MainActivity panel = panel();
            // The URL has a trailing "/ " and the token is padded with spaces. The upload below
            // still passes the server's exact "Bearer tok-1" check.
            saveUploadSettings(panel, server.baseUrl() + "/ ", " tok-1 ");
            assertEquals("Saved", ShadowToast.getTextOfLatestToast());
            // After saving, the token field is emptied, and its hint says a token is stored.
            TextView token = text(panel, "token saved (paste a new one to replace)");
            assertEquals("", token.getText().toString());
            // Saving settings does not enable upload: the status stays "off" until the Upload
            // results button is clicked.
            assertEquals("Upload: off", uploadStatus(panel));

            click(panel, "Upload results");
            String note = "n".repeat(600);
            ActivityController<LabActivity> lab = openLink("trial/arm?fixture=fix_button&pathway=screen_click&action=tap&note=" + note);
            // Display 0 is where the arm link put the trial, and its target id is the trial id
            // expected in the body.
            String trialId = InputTraceRecorder.targetFor(0).getTargetId();
            lab.get().findViewById(R.id.fix_button).performClick();
            lab.newIntent(controlLink("trial/finish"));
            drain();

            assertEquals(1, server.received.size());
            JSONObject body = new JSONObject(server.received.get(0));
            assertEquals(trialId, body.getString("trialId"));
            assertEquals("button_click", body.getJSONArray("outcomes").getJSONObject(0).getString("type"));
            // The 600-character note arrives cut to 500 characters, since this small body stays
            // under the size bound.
            assertEquals(500, body.getString("note").length());
            assertEquals("Upload: last upload ok (HTTP 200), 1 sent, 0 failed", uploadStatus(panel));
        }
    }
}
