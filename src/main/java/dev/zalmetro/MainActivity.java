/*
 * Builds the front panel entirely in code and keeps a status summary of the recorder up to date.
 * onCreate lays out sections for session buttons, capture switches, a manual trial form driven by
 * two linked spinners, upload settings and a list of control links. Most widgets hand their work
 * to listener objects that receive this activity and an integer selecting the action. updateStatus
 * reads session, trial and queue figures from InputTraceRecorder's shared static state and writes
 * them into statusView and uploadStatus. Between onStart and onStop the activity registers a
 * status listener and posts a periodic refresher on the main handler, and onStop removes both
 * again.
 */
package dev.zalmetro;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import report.ReportBuilder;

import app.export.ActivityProvider;
import app.export.FixtureViews;
import app.export.InputTraceRecorder;
import app.export.MainClickListener;
import app.export.PathwayLaunchListener;
import app.export.PathwaySpinnerListener;
import app.export.PeriodicRefresher;
import app.export.RunContext;
import app.export.Telemetry;
import app.export.ToolPlanClickHandler;

import java.util.ArrayList;
import java.util.List;

import app.report.Fixture;
import app.report.FixtureCatalog;
import app.report.QueueStats;

import kotlin.collections.CollectionsKt;

// Front panel: session controls, capture switches, manual trial arming, upload settings
// and the list of control links.
public final class MainActivity extends Activity {
    /**
     * Main-looper handler that runs refreshTask. onStart posts it and onStop removes its
     * callbacks, so no refresh is pending while the screen is stopped.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Assigned in onCreate. updateStatus writes to it without a null check, so updateStatus must
     * not run before onCreate has built the views.
     */
    public TextView statusView;

    /**
     * Shows Upload: followed by off or by the Telemetry upload status. Like statusView, it is
     * assigned in onCreate and written only by updateStatus.
     */
    public TextView uploadStatus;

    /**
     * Starts empty under the session buttons. Nothing in this class writes to it after onCreate,
     * so any later text comes from code holding this activity.
     */
    public TextView sessionNote;

    /**
     * Constructed with this activity. It is posted in onStart and cancelled in onStop, so it only
     * runs while the panel is started.
     */
    public final PeriodicRefresher refreshTask = new PeriodicRefresher(this);

    /**
     * Added to the static InputTraceRecorder.statusListeners in onStart and removed in onStop, so
     * a stopped activity is not left in the shared list.
     */
    public final ActivityProvider statusListener = new ActivityProvider(this, 2);

    /**
     * Rebuilds the whole status text on every call from the current session, capture mode, trial
     * counts and recorder queue statistics. Each figure is read from static recorder state at call
     * time and nothing is cached here, so repeated calls pick up new counts. The result replaces
     * the whole text of statusView rather than appending to it.
     */
    public final void updateStatus() {
        RunContext session = InputTraceRecorder.getSessions().current;
        String mode = InputTraceRecorder.captureMode();

        // Takes one stats snapshot, so the three queue figures printed below all come from the
        // same moment.
        QueueStats queue = InputTraceRecorder.getRecorder().buffer.stats();

        StringBuilder builder = new StringBuilder();

        // With no current session, the cell reads none plus a hint and the INCOMPLETE tag is
        // dropped. For example, a session with id s1 that is marked incomplete gives Session: s1
        // INCOMPLETE.
        String activeSession = session != null ? session.id : null;
        String sessionCell = activeSession != null ? activeSession
                : "none (a session starts when you arm or open the lab)";
        String incompletePart = (session != null && session.incomplete) ? "  INCOMPLETE" : "";
        builder.append("Session: " + sessionCell + incompletePart + "\n");
        builder.append("Mode: " + mode + " | verifyInputEvent: "
                + (InputTraceRecorder.isVerifyEnabled() ? "on" : "off") + " | test-text: "
                + (InputTraceRecorder.isTextTestingEnabled() ? "on" : "off") + "\n");
        // Reads the native loader's state, so this line shows either that the library loaded or
        // why it did not.
        builder.append("Native module: " + NativeCapture.INSTANCE.statusText() + "\n");
        // Counts trials held in the recorder's shared list and events recorded outside any trial.
        // Both come from static fields, so they cover the whole process, not just this screen.
        builder.append("Trials this session: " + InputTraceRecorder.trials.size()
                + " | outside any trial: " + InputTraceRecorder.unassignedCount + "\n");
        // The dropped figure is the sum of queue drops and drops while disabled: 3 and 2 print as
        // dropped 5. The high-water mark is printed against a fixed 8192.
        builder.append("Recorder: written " + InputTraceRecorder.getRecorder().recordsWritten
                + ", dropped " + (queue.dropped + queue.droppedWhileDisabled)
                + ", queue high-water " + queue.queueHighWaterMark + "/8192, write errors "
                + InputTraceRecorder.getRecorder().writeErrors);

        // This line appears only once an export has set its path.
        String lastExport = InputTraceRecorder.lastExportPath;
        if (lastExport != null) {
            builder.append("\nLast export: " + lastExport);
        }
        statusView.setText(builder.toString());

        // Shows "off" whenever the enabled flag is false, whatever Telemetry.uploadStatus holds.
        String uploadText = "off";
        // Preferences are read afresh on each call, so a change to the stored enabled flag shows
        // on the next refresh without rebuilding the screen.
        if (Telemetry.uploadPrefs().getBoolean("enabled", false)) {
            uploadText = Telemetry.uploadStatus;
        }
        uploadStatus.setText("Upload: " + uploadText);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view is built, because the status text and the switch defaults below
        // read recorder state.
        InputTraceRecorder.initialize(this);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int sidePadding = ReportBuilder.dpToPx(this, 16);
        int topPadding = ReportBuilder.dpToPx(this, 8);
        int bottomPadding = ReportBuilder.dpToPx(this, 32);
        column.setPadding(sidePadding, topPadding, sidePadding, bottomPadding);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(-15856876);
        scroll.addView(column);
        // Fill viewport lets a short column stretch to the full height of the scroll view instead
        // of wrapping its content.
        scroll.setFillViewport(true);
        setContentView(scroll);
        FixtureViews.installInsetsListener(scroll);

        column.addView(FixtureViews.createTitle(this, "Keel Test"));

        column.addView(FixtureViews.createStyledText(this, "Input and tool tester. Records what this app receives and checks tool outcomes.", 14f, -4673329, 16));

        LinearLayout statusBox = FixtureViews.createVerticalLayout(this);
        statusBox.setLayoutParams(FixtureViews.createTopMarginParams(this, 12));
        statusView = FixtureViews.createStyledText(this, "", 14f, 0, 24);
        statusBox.addView(statusView);
        column.addView(statusBox);

        // The recovered-sessions warning is added only when the list is non-empty. joinToString
        // with limit -1 joins every id without truncation, so ids a and b print as a, b.
        ArrayList recovered = InputTraceRecorder.recoveredSessions;
        if (!recovered.isEmpty()) {
            TextView recoveredText = FixtureViews.createStyledText(this, "Recovered after an interrupted run: " + CollectionsKt.joinToString(recovered, ", ", "", "", -1, "...", null) + " (labelled incomplete; raw records kept).", 14f, -870325, 16);
            column.addView(recoveredText);
        }

        column.addView(FixtureViews.createSectionHeader(this, "Session"));
        Button newSessionButton = FixtureViews.createButton(this, "New session", true, new MainClickListener(this, 3));
        column.addView(newSessionButton, FixtureViews.createTopMarginParams(this, 4));
        Button openLabButton = FixtureViews.createButton(this, "Open lab (fixtures)", true, new MainClickListener(this, 6));
        column.addView(openLabButton, FixtureViews.createTopMarginParams(this, 8));
        Button toolPlanButton = FixtureViews.createButton(this, "Tool test plan", true, new MainClickListener(this, 7));
        column.addView(toolPlanButton, FixtureViews.createTopMarginParams(this, 8));
        Button nativeWindowButton = FixtureViews.createButton(this, "Native window test", false, new MainClickListener(this, 8));
        column.addView(nativeWindowButton, FixtureViews.createTopMarginParams(this, 8));
        Button exportButton = FixtureViews.createButton(this, "Export bundle and share", true, new MainClickListener(this, 9));
        column.addView(exportButton, FixtureViews.createTopMarginParams(this, 8));
        sessionNote = FixtureViews.createStyledText(this, "", 14f, -4673329, 16);
        column.addView(sessionNote);
        Button endSessionButton = FixtureViews.createButton(this, "End session", false, new MainClickListener(this, 10));
        column.addView(endSessionButton, FixtureViews.createTopMarginParams(this, 8));

        column.addView(FixtureViews.createSectionHeader(this, "Capture"));

        column.addView(FixtureViews.createSwitch(this, "Deep mode (all pointers, axes 0-63, history, native copy)",
                InputTraceRecorder.isDeepCapture(), new MainClickListener(this, 0)));

        column.addView(FixtureViews.createSwitch(this, "verifyInputEvent channel (deep mode only, adds overhead)",
                InputTraceRecorder.isVerifyEnabled(), new MainClickListener(this, 1)));

        column.addView(FixtureViews.createSwitch(this, "Test-text mode (record full text; harmless text only)",
                InputTraceRecorder.isTextTestingEnabled(), new MainClickListener(this, 2)));

        column.addView(FixtureViews.createSectionHeader(this, "Arm a trial manually"));

        List<Fixture> fixtures = FixtureCatalog.fixtures;

        Spinner fixtureSpinner = new Spinner(this);
        Context spinnerContext = fixtureSpinner.getContext();
        // Each spinner entry is the fixture label followed by its id in parentheses: label Button
        // with id fix_button becomes Button (fix_button).
        ArrayList fixtureLabels = new ArrayList(CollectionsKt.collectionSizeOrDefault(fixtures, 10));
        for (Fixture fixture : fixtures) {
            fixtureLabels.add(fixture.label + " (" + fixture.fixtureId + ")");
        }
        ArrayAdapter fixtureAdapter = new ArrayAdapter(spinnerContext,
                android.R.layout.simple_spinner_dropdown_item, fixtureLabels);
        fixtureSpinner.setAdapter(fixtureAdapter);

        // fixtures.get(0) throws on an empty catalog, so the catalog must hold at least one
        // fixture. The type spinner starts with the event type names of the first fixture.
        Fixture firstFixture = fixtures.get(0);
        List actionNames = CollectionsKt.toList(firstFixture.eventTypes.keySet());
        Spinner typeSpinner = new Spinner(this);
        ArrayAdapter typeAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, actionNames);
        typeSpinner.setAdapter(typeAdapter);

        // Given the type spinner and the fixture list, this listener ties the second spinner to
        // whichever fixture is selected in the first.
        AdapterView.OnItemSelectedListener spinnerListener = new PathwaySpinnerListener(typeSpinner, this, fixtures);
        fixtureSpinner.setOnItemSelectedListener(spinnerListener);

        EditText pathwayEdit = FixtureViews.createEditText(this,
                "pathway label (free text: physical, node_click, gesture, screen_tap...)", false, false, 12);
        EditText noteEdit = FixtureViews.createEditText(this, "note (optional)", false, false, 12);
        EditText declaredX = FixtureViews.createEditText(this, "declared x (px, optional)", false, true, 4);
        EditText declaredY = FixtureViews.createEditText(this, "declared y (px, optional)", false, true, 4);
        EditText declaredEndX = FixtureViews.createEditText(this, "declared end x (optional)", false, true, 4);
        EditText declaredEndY = FixtureViews.createEditText(this, "declared end y (optional)", false, true, 4);
        EditText declaredDurationMs = FixtureViews.createEditText(this, "declared duration ms (optional)", false, true, 4);

        // The listener is given the views themselves, not their current text, so it can read
        // whatever the fields hold when the button is pressed.
        PathwayLaunchListener armListener = new PathwayLaunchListener(pathwayEdit, this, fixtures, fixtureSpinner, typeSpinner, noteEdit,
                declaredX, declaredY, declaredDurationMs, declaredEndX, declaredEndY);

        Button armButton = FixtureViews.createButton(this, "Arm trial and open fixture", true, armListener);
        // The form views are added only after the listener exists. The order of these addView
        // calls is the order on screen.
        column.addView(fixtureSpinner, FixtureViews.createTopMarginParams(this, 4));
        column.addView(typeSpinner, FixtureViews.createTopMarginParams(this, 4));
        column.addView(pathwayEdit, FixtureViews.createTopMarginParams(this, 8));
        column.addView(noteEdit, FixtureViews.createTopMarginParams(this, 8));
        column.addView(declaredX, FixtureViews.createTopMarginParams(this, 8));
        column.addView(declaredY, FixtureViews.createTopMarginParams(this, 8));
        column.addView(declaredEndX, FixtureViews.createTopMarginParams(this, 8));
        column.addView(declaredEndY, FixtureViews.createTopMarginParams(this, 8));
        column.addView(declaredDurationMs, FixtureViews.createTopMarginParams(this, 8));
        column.addView(armButton, FixtureViews.createTopMarginParams(this, 12));

        column.addView(FixtureViews.createSectionHeader(this, "Results upload (optional, off by default)"));

        LinearLayout uploadBox = FixtureViews.createVerticalLayout(this);
        uploadBox.addView(FixtureViews.createStyledText(this, "Sends a short summary after each finished trial to <base>/actions/zalmetro/result. No raw touch traces, no typed text. Server route: pending.", 14f, -4673329, 16));
        uploadBox.addView(FixtureViews.createStyledText(this, "Base URL: https://results.example. The token is a Bearer token for the owner's server: paste it here once (stored privately, never shown or logged).", 14f, -870325, 16), FixtureViews.createTopMarginParams(this, 8));

        EditText baseUrlEdit = FixtureViews.createEditText(this, "base URL, e.g. https://results.example", false, false, 12);
        // A stored null or empty base falls back to the default example address, so the field is
        // never shown blank.
        String baseUrl = Telemetry.uploadPrefs().getString("base", "");
        if (baseUrl == null) {
            baseUrl = "";
        }
        String baseUrlText = baseUrl.length() != 0 ? baseUrl : "https://results.example";
        baseUrlEdit.setText(baseUrlText);

        // The stored token is only checked for emptiness to choose the hint. Its value is not put
        // into any view here.
        String storedToken = Telemetry.uploadPrefs().getString("token", "");
        if (storedToken == null) {
            storedToken = "";
        }
        String tokenHint = storedToken.length() != 0 ? "token saved (paste a new one to replace)" : "paste server token once";
        EditText tokenEdit = FixtureViews.createEditText(this, tokenHint, true, false, 8);

        // The switch starts from the stored enabled flag, which defaults to false, matching the
        // off text that updateStatus shows.
        uploadBox.addView(FixtureViews.createSwitch(this, "Upload results", Telemetry.uploadPrefs().getBoolean("enabled", false), new MainClickListener(this, 4)), FixtureViews.createTopMarginParams(this, 8));
        uploadBox.addView(baseUrlEdit, FixtureViews.createTopMarginParams(this, 8));
        uploadBox.addView(tokenEdit, FixtureViews.createTopMarginParams(this, 8));

        // The save handler holds both edit fields and reads their text when tapped, not when the
        // button is built.
        Button saveButton = FixtureViews.createButton(this, "Save upload settings", true, new ToolPlanClickHandler(baseUrlEdit, tokenEdit, this, 2));
        uploadBox.addView(saveButton, FixtureViews.createTopMarginParams(this, 8));

        Button forgetButton = FixtureViews.createButton(this, "Forget token", false, new MainClickListener(this, 5));
        uploadBox.addView(forgetButton, FixtureViews.createTopMarginParams(this, 8));

        uploadStatus = FixtureViews.createStyledText(this, "", 14f, -4673329, 16);
        uploadBox.addView(uploadStatus, FixtureViews.createTopMarginParams(this, 8));

        column.addView(uploadBox);

        column.addView(FixtureViews.createSectionHeader(this, "Control links (open with the launcher's open_url or an intent)"));
        // Plain text listing the supported link forms. Nothing in this class parses or handles
        // these links.
        column.addView(FixtureViews.createStyledText(this, "zalmetro://session/new\nzalmetro://trial/arm?fixture=<id>&pathway=<label>&action=<name>&note=...&x=&y=&x2=&y2=&dur=&timeout=\nzalmetro://trial/finish\nzalmetro://export", 14f, -4673329, 16));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The static statusListeners list holds statusListener, which references this activity. It must be
        // removed in onStop.
        InputTraceRecorder.statusListeners.add(statusListener);
        // post queues refreshTask for the next pass of the main loop rather than running it inline
        // during onStart.
        handler.post(refreshTask);
    }

    @Override
    public final void onStop() {
        // Undoes both registrations from onStart before super.onStop, so no refresh stays pending
        // and the shared list drops this activity.
        InputTraceRecorder.statusListeners.remove(statusListener);
        handler.removeCallbacks(refreshTask);
        super.onStop();
    }
}
