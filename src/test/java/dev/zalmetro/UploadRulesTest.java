package dev.zalmetro;

import static dev.zalmetro.UploadTest.drain;
import static dev.zalmetro.UploadTest.find;
import static dev.zalmetro.UploadTest.link;
import static dev.zalmetro.UploadTest.panel;
import static dev.zalmetro.UploadTest.save;
import static dev.zalmetro.UploadTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.export.Telemetry;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stubs.ResultsServer;

/** Job 11's rules: HTTP errors, why nothing was sent, "Forget token", "Upload: off", the size bound. */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {
    private ResultsServer server;
    private MainActivity panel;

    @Before
    public void start() throws Exception {
        server = new ResultsServer("right");
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        panel = panel();
        if (!Telemetry.uploadPrefs().getBoolean("enabled", false)) {
            find(panel, "Upload results").performClick();
        }
    }

    @After
    public void stop() {
        server.close();
    }

    private ActivityController<LabActivity> trial(ActivityController<LabActivity> lab, String query) throws Exception {
        lab = link(lab, "trial/arm?fixture=fix_button&pathway=p&action=tap" + query);
        link(lab, "trial/finish");
        drain();
        return lab;
    }

    @Test
    public void failedUploadShowsTheHttpStatusOrError() throws Exception {
        save(panel, server.baseUrl(), "wrong");
        ActivityController<LabActivity> lab = trial(null, "");
        assertTrue(status(panel), status(panel).startsWith("Upload: last upload failed: HTTP 401"));
        assertEquals(0, server.received.size());

        server.close();
        trial(lab, "");
        assertTrue(status(panel), status(panel).startsWith("Upload: last upload failed: ConnectException"));
    }

    @Test
    public void statusTellsWhyNothingWasSent() throws Exception {
        save(panel, server.baseUrl(), "right");
        // A blank token field keeps the stored token: the reason is the scheme, not a missing token.
        save(panel, server.baseUrl().replace("https:", "http:"), "");
        ActivityController<LabActivity> lab = trial(null, "");
        assertEquals("Upload: not sent: base URL must be https", status(panel));

        find(panel, "Forget token").performClick();
        assertEquals("Token removed", ShadowToast.getTextOfLatestToast());
        assertTrue(Telemetry.uploadPrefs().getBoolean("enabled", false));
        save(panel, server.baseUrl(), "");
        trial(lab, "");
        assertEquals("Upload: not sent: base URL or token missing", status(panel));

        save(panel, server.baseUrl(), "right");
        find(panel, "Upload results").performClick();
        assertEquals("Upload: off", status(panel));
        trial(lab, "");
        assertEquals(0, server.received.size());
    }

    @Test
    public void bodyOver60000BytesLosesNoteLengthAndOutcomes() throws Exception {
        save(panel, server.baseUrl(), "right");
        ActivityController<LabActivity> lab = link(null, "trial/arm?fixture=fix_button&pathway=p&action=tap&note=" + "n".repeat(500));
        for (int i = 0; i < 1600; i++) {
            lab.get().findViewById(R.id.fix_button).performClick();
        }
        link(lab, "trial/finish");
        drain();
        JSONObject body = new JSONObject(server.received.get(0));
        assertEquals(100, body.getString("note").length());
        assertEquals(100, body.getJSONArray("outcomes").length());
    }
}
