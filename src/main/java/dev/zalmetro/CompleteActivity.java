/*
 * Builds the end-of-session screen in code: a padded vertical column inside a scroll view, holding
 * a title, a status line, three buttons and an export status line. The three buttons share one
 * listener class, told apart by the integers 0, 1 and 2. The listeners and the delayed report task
 * each receive this activity, and the two text views are public fields on it. The report task runs
 * on the main looper 700 ms after onCreate.
 */
package dev.zalmetro;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import report.ReportBuilder;

import app.export.CompleteClickListener;
import app.export.CompleteReportTask;
import app.export.FixtureViews;
import app.export.InputTraceRecorder;

// End-of-session screen: export and share, start a new session or go back to the panel.
// The report task is posted shortly after the screen opens.
public final class CompleteActivity extends Activity {
    /**
     * Bound to the main looper, so the posted report task runs on the UI thread, where touching
     * views is allowed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public TextView finishingText;
    public TextView exportStatus;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view is built. Every activity here, and the application, makes this same
        // call, so it runs again on each screen open.
        InputTraceRecorder.initialize(this);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(
                ReportBuilder.dpToPx(this, 16),
                ReportBuilder.dpToPx(this, 8),
                ReportBuilder.dpToPx(this, 16),
                ReportBuilder.dpToPx(this, 32));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(-15856876);
        scroll.addView(column);
        setContentView(scroll);
        FixtureViews.installInsetsListener(scroll);

        column.addView(FixtureViews.createTitle(this, "Session complete"));

        // Starts as Finishing... and is held in a field rather than a local, so it stays reachable
        // through this activity after onCreate returns.
        finishingText = FixtureViews.createStyledText(this, "Finishing...", 16f, 0, 24);
        column.addView(finishingText);

        Button exportButton = FixtureViews.createButton(this, "Export bundle and share", true,
                new CompleteClickListener(this, 0));
        column.addView(exportButton, FixtureViews.createTopMarginParams(this, 16));

        // Starts empty, so until it is given text it takes up no visible line between the export
        // and new-session buttons.
        exportStatus = FixtureViews.createStyledText(this, "", 14f, -4673329, 16);
        column.addView(exportStatus);

        Button newSession = FixtureViews.createButton(this, "New session", false,
                new CompleteClickListener(this, 1));
        column.addView(newSession, FixtureViews.createTopMarginParams(this, 12));

        Button panelButton = FixtureViews.createButton(this, "Back to panel", false,
                new CompleteClickListener(this, 2));
        column.addView(panelButton, FixtureViews.createTopMarginParams(this, 8));

        // Posted only after every view and field is assigned, so by the time the task runs 700 ms
        // later, both text fields are set.
        handler.postDelayed(new CompleteReportTask(this, 0), 700);
    }
}
