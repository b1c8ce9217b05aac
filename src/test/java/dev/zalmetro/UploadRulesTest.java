/*
 * Checks the upload rules against a local HTTPS ResultsServer that accepts only the token "right".
 * Before each test the server starts and HttpsURLConnection is made to trust its certificate. The
 * panel then opens and upload is switched on. Each test saves a URL and token, runs a trial
 * through control links with trial(), and reads the panel's one-line upload status.
 * Server.received lists only the bodies the server accepted, so its size shows what actually
 * arrived.
 */
package dev.zalmetro;

import static dev.zalmetro.AppUi.click;
import static dev.zalmetro.AppUi.controlLink;
import static dev.zalmetro.AppUi.drain;
import static dev.zalmetro.AppUi.openLink;
import static dev.zalmetro.AppUi.panel;
import static dev.zalmetro.AppUi.saveUploadSettings;
import static dev.zalmetro.AppUi.uploadStatus;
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

/** Upload rules: HTTP errors, why nothing was sent, "Forget token", "Upload: off", the size bound. */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {
    private ResultsServer server;
    private MainActivity panel;

    @Before
    public void start() throws Exception {
        // Only "Bearer right" is accepted, so saving "wrong" gets HTTP 401.
        server = new ResultsServer("right");
        // The default socket factory is set before the panel opens, so every HttpsURLConnection
        // the app makes trusts this server's self-signed certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        panel = panel();
        // The button toggles the "enabled" setting, so it is clicked only when upload is off.
        // Clicking it while on would turn upload off.
        if (!Telemetry.uploadPrefs().getBoolean("enabled", false)) {
            click(panel, "Upload results");
        }
    }

    @After
    public void stop() {
        server.close();
    }

    /** Arms a trial through its link in a new lab, finishes it and waits for the upload. */
    private static void trial() throws Exception {
        // The arm link opens a new LabActivity, and the finish link is delivered to that same
        // activity as a new intent. drain then lets the upload finish before the status is read.
        openLink("trial/arm?fixture=fix_button&pathway=p&action=tap").newIntent(controlLink("trial/finish"));
        drain();
    }

    @Test
    public void failedUploadShowsTheHttpStatusOrError() throws Exception {
        saveUploadSettings(panel, server.baseUrl(), "wrong");
        trial();
        assertTrue(uploadStatus(panel), uploadStatus(panel).startsWith("Upload: last upload failed: HTTP 401"));
        // A rejected upload stores nothing on the server.
        assertEquals(0, server.received.size());

        server.close();
        // With the server closed, the connection itself fails, and the status names the exception
        // class instead of an HTTP code.
        trial();
        assertTrue(uploadStatus(panel), uploadStatus(panel).startsWith("Upload: last upload failed: ConnectException"));
    }

    @Test
    public void statusTellsWhyNothingWasSent() throws Exception {
        saveUploadSettings(panel, server.baseUrl(), "right");
        // A blank token field keeps the stored token: the reason is the scheme, not a missing token.
        saveUploadSettings(panel, server.baseUrl().replace("https:", "http:"), "");
        trial();
        assertEquals("Upload: not sent: base URL must be https", uploadStatus(panel));

        // Forget token removes only the token: upload stays enabled, so the next status reports
        // the missing token and not "off".
        click(panel, "Forget token");
        assertEquals("Token removed", ShadowToast.getTextOfLatestToast());
        assertTrue(Telemetry.uploadPrefs().getBoolean("enabled", false));
        saveUploadSettings(panel, server.baseUrl(), "");
        trial();
        assertEquals("Upload: not sent: base URL or token missing", uploadStatus(panel));

        saveUploadSettings(panel, server.baseUrl(), "right");
        // With valid settings, this click turns upload off, and the status says "off" before any
        // trial runs.
        click(panel, "Upload results");
        assertEquals("Upload: off", uploadStatus(panel));
        trial();
        // A trial finished while upload is off sends nothing at all.
        assertEquals(0, server.received.size());
    }

    @Test
    public void bodyOver60000BytesLosesNoteLengthAndOutcomes() throws Exception {
        saveUploadSettings(panel, server.baseUrl(), "right");
        // A 500-character note and 1600 clicks push the summary over the 60000-byte bound named in
        // the test's name.
        ActivityController<LabActivity> lab = openLink("trial/arm?fixture=fix_button&pathway=p&action=tap&note=" + "n".repeat(500));
        for (int i = 0; i < 1600; i++) {
            lab.get().findViewById(R.id.fix_button).performClick();
        }
        lab.newIntent(controlLink("trial/finish"));
        drain();
        JSONObject body = new JSONObject(server.received.get(0));
        // Over the bound, the uploaded note is cut to 100 characters and the outcomes to 100
        // entries. Under it, as UploadTest shows, a 600-character note arrives as 500.
        assertEquals(100, body.getString("note").length());
        assertEquals(100, body.getJSONArray("outcomes").length());
    }
}
