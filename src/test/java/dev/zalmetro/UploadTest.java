package dev.zalmetro;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.export.InputTraceRecorder;
import app.export.Telemetry;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import stubs.ResultsServer;

/** Job 11: upload settings on the panel, then a finished trial's summary reaches the results server. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Test
    public void finishedTrialIsUploadedWithTheSavedToken() throws Exception {
        try (ResultsServer server = new ResultsServer("tok-1")) {
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
            MainActivity panel = panel();
            save(panel, server.baseUrl() + "/ ", " tok-1 ");
            assertEquals("Saved", ShadowToast.getTextOfLatestToast());
            TextView token = find(panel, "token saved (paste a new one to replace)");
            assertEquals("", token.getText().toString());
            assertEquals("Upload: off", status(panel));

            find(panel, "Upload results").performClick();
            String note = "n".repeat(600);
            ActivityController<LabActivity> lab = link(null, "trial/arm?fixture=fix_button&pathway=screen_click&action=tap&note=" + note);
            String trialId = InputTraceRecorder.targetFor(0).getTargetId();
            lab.get().findViewById(R.id.fix_button).performClick();
            link(lab, "trial/finish");
            drain();

            assertEquals(1, server.received.size());
            JSONObject body = new JSONObject(server.received.get(0));
            assertEquals(trialId, body.getString("trialId"));
            assertEquals("button_click", body.getJSONArray("outcomes").getJSONObject(0).getString("type"));
            assertEquals(500, body.getString("note").length());
            assertEquals("Upload: last upload ok (HTTP 200), 1 sent, 0 failed", status(panel));
        }
    }

    static MainActivity panel() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Types the base URL and token into the panel's fields and clicks "Save upload settings". */
    static void save(MainActivity panel, String base, String token) {
        find(panel, "base URL, e.g. https://results.example").setText(base);
        TextView tokenField = find(panel, "paste server token once");
        if (tokenField == null) {
            tokenField = find(panel, "token saved (paste a new one to replace)");
        }
        tokenField.setText(token);
        find(panel, "Save upload settings").performClick();
    }

    /** Opens a zalmetro:// control link in the lab (a new lab when lab is null). */
    static ActivityController<LabActivity> link(ActivityController<LabActivity> lab, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("zalmetro://" + link));
        if (lab == null) {
            return Robolectric.buildActivity(LabActivity.class, intent).setup();
        }
        lab.newIntent(intent);
        return lab;
    }

    /** Waits for the trial report, then the upload, then runs the refresh they post. */
    static void drain() throws Exception {
        InputTraceRecorder.INSTANCE.getIoExecutor().submit(() -> { }).get();
        Telemetry.uploadExecutor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    static String status(MainActivity panel) {
        return panel.uploadStatus.getText().toString();
    }

    /** The view whose text or hint is the given text, or null. */
    static TextView find(MainActivity panel, String text) {
        return find(panel.getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (text.equals(String.valueOf(textView.getText())) || text.equals(String.valueOf(textView.getHint()))) {
                return textView;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
