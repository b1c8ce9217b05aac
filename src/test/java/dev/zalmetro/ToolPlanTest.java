/*
 * Tests the tool test plan screen (ToolPlanActivity), which shows each ToolPlanCatalog tool as a
 * card. A safe tool's card has Arm, Copy link and Result buttons, while a blocked tool's card
 * shows only its name and a note. Arm starts LabActivity with the tool's link, which arms a trial
 * on that display. Results live in the "toolplan" SharedPreferences under "t_" plus the tool id,
 * and are written either by hand through the Result button or automatically when an armed trial
 * finishes. The tests remove the keys they check first, so stored results cannot leak into the
 * assertions.
 */
package dev.zalmetro;

import static dev.zalmetro.AppUi.await;
import static dev.zalmetro.AppUi.click;
import static dev.zalmetro.AppUi.next;
import static dev.zalmetro.AppUi.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.export.InputTraceRecorder;
import app.export.SampleCollector;
import app.report.ActionState;
import app.report.ToolEntry;
import app.report.ToolPlanCatalog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolPlanTest {
    /**
     * Looks a tool up by id among the safe tools only. An unknown id fails the test with an
     * AssertionError naming that id.
     */
    private static ToolEntry tool(String id) {
        for (ToolEntry tool : ToolPlanCatalog.SAFE_TOOLS) {
            if (tool.id.equals(id)) {
                return tool;
            }
        }
        throw new AssertionError(id);
    }

    /** The card whose title is exactly the tool's pathway label. */
    private static ViewGroup card(ToolPlanActivity plan, ToolEntry tool) {
        // texts can also return views whose text merely contains the label, so the exact match
        // picks the title. The title's parent is taken as the card.
        for (TextView title : texts(plan.column, tool.pathway())) {
            if (title.getText().toString().equals(tool.pathway())) {
                return (ViewGroup) title.getParent();
            }
        }
        throw new AssertionError("no card " + tool.pathway());
    }

    /**
     * Opens the same "toolplan" preferences the screen reads and writes, through
     * InputTraceRecorder.appContext.
     */
    private static SharedPreferences plan() {
        return InputTraceRecorder.appContext.getSharedPreferences("toolplan", Context.MODE_PRIVATE);
    }

    @Test
    public void planFromPanelArmsAndCopiesEachToolLink() throws Exception {
        MainActivity panel = AppUi.panel();
        click(panel, "Tool test plan");
        ToolPlanActivity plan = next(panel, ToolPlanActivity.class);

        View column = plan.column;
        int safe = ToolPlanCatalog.SAFE_TOOLS.size();
        // Each of the three buttons appears exactly once per safe tool.
        assertEquals(safe, texts(column, "Arm").size());
        assertEquals(safe, texts(column, "Copy link").size());
        assertEquals(safe, texts(column, "Result: ").size());
        assertEquals("fixture fix_checkbox | action tap | expect checkbox_toggled",
                texts(card(plan, tool("safe_screen_touch_xy")), "fixture ").get(0).getText().toString());
        // A blocked card has two children, its name and the note ending "Reported as skipped", and
        // no buttons.
        for (ToolEntry blocked : ToolPlanCatalog.BLOCKED_TOOLS) {
            ViewGroup card = (ViewGroup) texts(column, blocked.name).get(0).getParent();
            assertEquals(2, card.getChildCount());
            assertEquals(1, texts(card, blocked.note + ". Reported as skipped").size());
        }

        ToolEntry touch = tool("screen_tap_touch");
        // The copied link is kept, so it can be compared with the data of the intent that Arm
        // starts.
        click(card(plan, touch), "Copy link");
        ClipboardManager clipboard = (ClipboardManager) plan.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        InputTraceRecorder.beginSession();
        click(card(plan, touch), "Arm");
        Intent arm = shadowOf(plan).getNextStartedActivity();
        // Arm starts an intent whose data is the same link that Copy link put on the clipboard.
        assertEquals(link, arm.getDataString());
        // Building LabActivity from that intent arms a target on its display. The pathway, fixture
        // and action come from the tool, and the note becomes "tool plan" plus the tool id.
        LabActivity lab = Robolectric.buildActivity(LabActivity.class, arm).setup().get();
        ActionState target = InputTraceRecorder.targetFor(lab.currentDisplayId());
        assertEquals("screen_tap touch:true", target.current.pathway);
        assertEquals("tool plan screen_tap_touch", target.current.note);
        assertEquals("fix_button", target.current.fixtureId);
        assertEquals("tap", target.current.action);
    }

    @Test
    public void resultButtonCyclesStoredStatusAndUntestedRemovesIt() {
        ToolPlanActivity plan = Robolectric.buildActivity(ToolPlanActivity.class).setup().get();
        ToolEntry tool = tool("input_swipe");
        // Removing the key and rendering again makes the card start from "untested" whatever an
        // earlier test stored.
        plan().edit().remove("t_input_swipe").commit();
        plan.renderPlan();
        String[] cycle = {"completed", "failed", "supported", "unsupported", "unreachable", "permission_denied", "skipped"};
        // Each tap advances one step through the seven statuses in this order and stores
        // "status|set by hand". The card shows the new status and the "set by hand" source.
        for (String status : cycle) {
            click(card(plan, tool), "Result: ");
            assertEquals(status + "|set by hand", plan().getString("t_input_swipe", null));
            ViewGroup card = card(plan, tool);
            assertEquals(1, texts(card, "Result: " + status + " (tap to change)").size());
            assertEquals(1, texts(card, "set by hand").size());
        }
        // The eighth tap, after "skipped", removes the key instead of storing a status, and the
        // card reads "untested" again.
        click(card(plan, tool), "Result: ");
        assertFalse(plan().contains("t_input_swipe"));
        assertEquals(1, texts(card(plan, tool), "Result: untested").size());
    }

    @Test
    public void finishedTrialStoresAutomaticStatusOfItsOwnToolOnly() throws Exception {
        ActivityController<ToolPlanActivity> controller = Robolectric.buildActivity(ToolPlanActivity.class).setup();
        ToolPlanActivity plan = controller.get();
        // Both screen_tap keys are cleared, so the null check on the default tool below proves the
        // finish did not write it.
        plan().edit().remove("t_screen_tap_default").remove("t_screen_tap_touch").commit();
        InputTraceRecorder.beginSession();
        click(card(plan, tool("screen_tap_touch")), "Arm");
        LabActivity lab = Robolectric.buildActivity(LabActivity.class, shadowOf(plan).getNextStartedActivity()).setup().get();
        String trialId = InputTraceRecorder.targetFor(lab.currentDisplayId()).getTargetId();
        // Tapping the fixture button gives the trial a recorded outcome before it is finished.
        AppUi.tap(lab, lab.findViewById(R.id.fix_button));
        // The plan screen is paused while the trial finishes, and its card is only checked after
        // resume.
        controller.pause();
        AppUi.openLink("trial/finish");
        SampleCollector trial = (SampleCollector) InputTraceRecorder.trials.get(trialId);
        // await polls because the trial's result and the stored status appear after the finish
        // link returns, not during it.
        await("trial report", () -> trial.result != null && plan().contains("t_screen_tap_touch"));

        // An automatic status has the form "completed|auto from" followed by the trial id.
        assertTrue(plan().getString("t_screen_tap_touch", "").startsWith("completed|auto from " + trialId));
        assertNull(plan().getString("t_screen_tap_default", null));
        controller.resume();
        ViewGroup card = card(plan, tool("screen_tap_touch"));
        assertEquals(1, texts(card, "Result: completed").size());
        assertEquals(1, texts(card, "auto from " + trialId).size());
        assertEquals(1, texts(card(plan, tool("screen_tap_default")), "Result: untested").size());
    }
}
