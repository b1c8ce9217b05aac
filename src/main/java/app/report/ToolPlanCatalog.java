package app.report;

import kotlin.collections.CollectionsKt;

// Tool catalog: the tools that are safe to run against a fixture, and the families that are never auto-run.
public abstract class ToolPlanCatalog {
    /**
     * Each safe entry carries "safe_to_run". The first argument is unique, but the second repeats
     * for screen_tap and safe_screen_swipe, which differ only in the third argument ("default"
     * versus "touch:true", "direct" versus "smooth"). An empty third argument marks a tool with no
     * variant.
     */
    public static final java.util.List<ToolEntry> SAFE_TOOLS = CollectionsKt.listOf(new ToolEntry[]{
        new ToolEntry("screen_click", "screen_click", "", "fix_button", "tap",
                  "button_click", "safe_to_run", "Node-based click by text/id; arm pathway label e.g. node_click"),
        new ToolEntry("screen_tap_default", "screen_tap", "default", "fix_button", "tap",
                  "button_click", "safe_to_run", ""),
        new ToolEntry("screen_tap_touch", "screen_tap", "touch:true", "fix_button", "tap",
                  "button_click", "safe_to_run", "Separate pathway from the default"),
        new ToolEntry("safe_screen_touch", "safe_screen_touch", "", "fix_button", "tap",
                  "button_click", "safe_to_run", ""),
        new ToolEntry("safe_screen_touch_xy", "safe_screen_touch_xy", "", "fix_checkbox", "tap",
                  "checkbox_toggled", "safe_to_run", "Coordinate variant; declare x/y in the arm link"),
        new ToolEntry("safe_screen_long_touch", "safe_screen_long_touch", "", "fix_longpress", "long_press",
                  "long_press_recognized", "safe_to_run", "Declare dur in the arm link"),
        new ToolEntry("safe_screen_swipe_direct", "safe_screen_swipe", "direct", "fix_list_v", "swipe",
                  "list_scrolled", "safe_to_run", ""),
        new ToolEntry("safe_screen_swipe_smooth", "safe_screen_swipe", "smooth", "fix_canvas", "swipe",
                  "trace_completed", "safe_to_run", ""),
        new ToolEntry("screen_scroll", "screen_scroll", "", "fix_list_v", "scroll",
                  "list_scrolled", "safe_to_run", ""),
        new ToolEntry("safe_screen_scroll", "safe_screen_scroll", "", "fix_list_h", "scroll",
                  "list_scrolled", "safe_to_run", ""),
        new ToolEntry("screen_set_text", "screen_set_text", "", "fix_text", "text",
                  "text_changed", "safe_to_run", "Harmless fixture text only"),
        new ToolEntry("screen_paste", "screen_paste", "", "fix_text", "paste",
                  "text_changed", "safe_to_run", ""),
        new ToolEntry("safe_screen_type", "safe_screen_type", "", "fix_text", "text",
                  "text_changed", "safe_to_run", ""),
        new ToolEntry("safe_screen_paste", "safe_screen_paste", "", "fix_text", "paste",
                  "text_changed", "safe_to_run", ""),
        new ToolEntry("input_tap", "input_tap", "", "fix_button", "tap",
                  "button_click", "safe_to_run", "Shell input path; skip if the tool does not exist in the live manifest"),
        new ToolEntry("input_swipe", "input_swipe", "", "fix_slider", "swipe",
                  "slider_changed", "safe_to_run", ""),
        new ToolEntry("input_text", "input_text", "", "fix_text", "text",
                  "text_changed", "safe_to_run", ""),
        new ToolEntry("input_key", "input_key", "", "fix_focus", "focus",
                  "focus_changed", "safe_to_run", "Key events: DPAD or TAB to move focus"),
        // Virtual display tools.
        new ToolEntry("vd_tap", "vd_tap", "", "fix_button", "tap",
                  "button_click", "safe_to_run", "Virtual display: run the lab on the VD; one active trial per display"),
        new ToolEntry("vd_swipe", "vd_swipe", "", "fix_list_v", "swipe",
                  "list_scrolled", "safe_to_run", "Virtual display"),
        new ToolEntry("vd_text", "vd_text", "", "fix_text", "text",
                  "text_changed", "safe_to_run", "Virtual display"),
        new ToolEntry("vd_key", "vd_key", "", "fix_focus", "focus",
                  "focus_changed", "safe_to_run", "Virtual display")
    });

    /** The blocked families: never auto-run. */
    public static final java.util.List<ToolEntry> BLOCKED_TOOLS = CollectionsKt.listOf(new ToolEntry[]{
        new ToolEntry("never_call", "phone_call / dial tools", "", null, "none",
                  "no_touch_expected", "never_autorun", "Calls: never auto-run"),
        new ToolEntry("never_message", "sms / message / share tools", "", null, "none",
                  "no_touch_expected", "never_autorun", "Messaging: never auto-run"),
        new ToolEntry("never_purchase", "purchase / payment tools", "", null, "none",
                  "no_touch_expected", "never_autorun", "Purchases: never auto-run"),
        new ToolEntry("never_delete", "delete / uninstall / wipe tools", "", null, "none",
                  "no_touch_expected", "never_autorun", "Deletion: never auto-run"),
        new ToolEntry("never_locks", "lock / lock-change tools", "", null, "none",
                  "no_touch_expected", "never_autorun", "Lock changes: never auto-run"),
        new ToolEntry("no_touch_other", "media / config / alarms / calendar / location / notifications", "",
                  null, "none", "no_touch_expected", "never_autorun", "Generate no touch events: no_touch_expected")
    });
}
