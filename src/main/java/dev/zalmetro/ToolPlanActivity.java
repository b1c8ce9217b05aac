/*
 * Shows a checklist of input tools with their saved results, rebuilt from scratch in onResume so
 * that results set elsewhere appear on return. onCreate only creates the padded column inside a
 * scroll view. renderPlan clears that column and adds one card per entry of SAFE_TOOLS. Each card
 * shows the fixture, action, expected outcome and notes, followed by an Arm button and a Copy link
 * button that share one arm URL, and a result button. Cards for BLOCKED_TOOLS follow as text only.
 */
package dev.zalmetro;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import report.ReportBuilder;

import app.export.ActionHandler;
import app.export.FixtureViews;
import app.export.InputTraceRecorder;
import app.export.ToolPlanClickHandler;

import java.util.List;

import app.report.ToolPlanCatalog;
import app.report.ToolEntry;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

// The tool-test checklist: one card per input tool with Arm and Copy link actions and a result
// button, followed by the tools that are never run automatically. Rebuilt on every resume.
public final class ToolPlanActivity extends Activity {
    /**
     * Assigned in onCreate. renderPlan uses it without a null check, so it must not be called
     * before onCreate.
     */
    public LinearLayout column;

    public final List statuses = CollectionsKt.listOf(new String[]{"untested", "completed", "failed", "supported", "unsupported", "unreachable", "permission_denied", "skipped"});

    public final void renderPlan() {
        LinearLayout col = column;
        // Clearing first keeps repeated resumes from stacking a second copy of every card.
        col.removeAllViews();

        col.addView(FixtureViews.createTitle(this, "Tool test plan"));

        col.addView(FixtureViews.createStyledText(this, "Per row: Arm opens the fixture with the pathway label set to the tool name, then run the tool from the server session. The result fills in automatically when the trial finishes; tap the status button to set it by hand (completed, failed, supported, unsupported, unreachable, permission_denied, skipped).", 14f, -4673329, 16));

        col.addView(FixtureViews.createSectionHeader(this, "Input tools"));

        List<ToolEntry> tools = ToolPlanCatalog.SAFE_TOOLS;
        for (ToolEntry tool : tools) {
            String toolId = tool.id;
            // The saved plan is loaded again for each tool. A tool with no saved entry shows
            // untested with an empty note.
            Pair plan = ReportBuilder.loadToolPlan().get(toolId);
            if (plan == null) {
                plan = new Pair("untested", "");
            }

            LinearLayout card = FixtureViews.createVerticalLayout(this);
            String toolName = tool.pathway();
            card.addView(FixtureViews.createTextView(this, toolName, 16f, -1053702, true));

            String fixtureId = tool.fixtureId;
            String actionName = tool.action;
            String metaText = "fixture " + fixtureId + " | action " + actionName
                    + " | expect " + tool.expected;
            TextView meta = FixtureViews.createStyledText(this, metaText, 14f, -4673329, 16);
            card.addView(meta);

            String noteText = tool.note;
            // An empty tool note adds no view, so card heights vary.
            if (noteText.length() > 0) {
                TextView note = FixtureViews.createStyledText(this, noteText, 14f, -4673329, 16);
                card.addView(note);
            }

            // The second item of the pair is the saved note, shown only when it is non-empty.
            CharSequence prior = (CharSequence) plan.getSecond();
            if (prior.length() > 0) {
                TextView previousNote = FixtureViews.createStyledText(this, prior, 14f, -4673329, 16);
                card.addView(previousNote);
            }

            Button statusButton = FixtureViews.createButton(this, "Result: " + plan.getFirst() + " (tap to change)", false, new ActionHandler(this, tool, 2));
            // Falls back to fix_button when a tool has no fixture id; the meta line above still
            // prints the raw value.
            String buttonTarget = fixtureId != null ? fixtureId : "fix_button";
            String armUrl = ReportBuilder.buildArmUrl(buttonTarget, tool.pathway(), actionName, "tool plan " + tool.id, null, null, null, null, null);

            LinearLayout linksRow = new LinearLayout(this);
            linksRow.setOrientation(LinearLayout.HORIZONTAL);

            Button armButton = FixtureViews.createButton(linksRow.getContext(), "Arm", true, new ToolPlanClickHandler(this, linksRow, armUrl, 0));
            // Width 0 with weight 1 splits the row evenly between the two buttons.
            ViewGroup.MarginLayoutParams armParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            int rightMargin = ReportBuilder.dpToPx(this, 6);
            armParams.setMargins(0, 0, rightMargin, 0);
            linksRow.addView(armButton, armParams);

            Button copyButton = FixtureViews.createButton(linksRow.getContext(), "Copy link", false, new ToolPlanClickHandler(this, armUrl, linksRow));
            linksRow.addView(copyButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

            card.addView(linksRow, FixtureViews.createTopMarginParams(this, 8));

            // The result button goes below the link row even though it was built first; the order
            // of addView calls sets the order on screen.
            card.addView(statusButton, FixtureViews.createTopMarginParams(this, 8));
            // Cards are added through the field, which refers to the same view as col.
            column.addView(card);
        }

        col.addView(FixtureViews.createSectionHeader(this, "Never auto-run (listed for honesty)"));

        List<ToolEntry> blocked = ToolPlanCatalog.BLOCKED_TOOLS;
        for (ToolEntry tool : blocked) {
            LinearLayout card = FixtureViews.createVerticalLayout(this);
            String name = tool.name;
            card.addView(FixtureViews.createTextView(this, name, 16f, -1053702, true));
            // The text of every blocked tool ends with the same skipped / no_touch_expected
            // sentence.
            String text = tool.note + ". Reported as skipped / no_touch_expected.";
            TextView note = FixtureViews.createStyledText(this, text, 14f, -4673329, 16);
            card.addView(note);
            column.addView(card);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InputTraceRecorder.initialize(this);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int sidePadding = ReportBuilder.dpToPx(this, 16);
        col.setPadding(
                sidePadding,
                ReportBuilder.dpToPx(this, 8),
                sidePadding,
                ReportBuilder.dpToPx(this, 32));
        column = col;

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(-15856876);
        scroll.addView(column);
        setContentView(scroll);
        FixtureViews.installInsetsListener(scroll);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Rendering on every resume reloads the saved results, so a result changed elsewhere shows
        // when the user returns.
        renderPlan();
    }
}
