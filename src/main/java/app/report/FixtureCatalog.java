/*
 * Defines a fixed catalog of thirteen fixtures and looks them up by id. Each fixture has an id, a
 * display label and a map from action name to the set of event names tied to that action. The
 * catalog is built once in the static initializer, and findFixture scans it in declaration order.
 * An action name alone does not fix its event set: "tap" gives button_click on fix_button but
 * single_tap_recognized on fix_doubletap.
 */
package app.report;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class FixtureCatalog {
    /**
     * Raw List of Fixture objects; findFixture casts each element, so only Fixture instances may
     * be placed here.
     */
    public static final List fixtures;

    static {
        // Each set is built once and shared by every action and fixture that names it, so
        // fix_list_v and fix_list_h hold the same listScrolled instance for scroll, swipe and
        // fling.
        Set buttonClicked = kotlin.collections.SetsKt.setOf("button_click");
        Set checkboxToggled = kotlin.collections.SetsKt.setOf("checkbox_toggled");
        Set longPressRecognized = kotlin.collections.SetsKt.setOf("long_press_recognized");
        Set doubleTapRecognized = kotlin.collections.SetsKt.setOf("double_tap_recognized");
        Set listScrolled = kotlin.collections.SetsKt.setOf("list_scrolled");
        Set sliderChanged = kotlin.collections.SetsKt.setOf("slider_changed");
        Set dropCompleted = kotlin.collections.SetsKt.setOf("drop_completed");
        Set traceCompleted = kotlin.collections.SetsKt.setOf("trace_completed");
        Set scaleRecognized = kotlin.collections.SetsKt.setOf("scale_recognized");
        Set textChanged = kotlin.collections.SetsKt.setOf("text_changed");
        Set focusChanged = kotlin.collections.SetsKt.setOf("focus_changed");
        // All thirteen ids are distinct, so a lookup matches at most one entry. The fix_expand tap
        // entry is the only set with two event names, and fix_longpress is the only fixture whose
        // map has a single key.
        fixtures = kotlin.collections.CollectionsKt.listOf(new Fixture("fix_button", "Button", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("tap", buttonClicked), new kotlin.Pair("click", buttonClicked))), new Fixture("fix_checkbox", "Checkbox", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("tap", checkboxToggled), new kotlin.Pair("click", checkboxToggled))), new Fixture("fix_longpress", "Long-press target", Collections.singletonMap("long_press", longPressRecognized)), new Fixture("fix_doubletap", "Double-tap pad", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("double_tap", doubleTapRecognized), new kotlin.Pair("tap", kotlin.collections.SetsKt.setOf("single_tap_recognized")))), new Fixture("fix_list_v", "Vertical list", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("scroll", listScrolled), new kotlin.Pair("swipe", listScrolled), new kotlin.Pair("fling", listScrolled))), new Fixture("fix_list_h", "Horizontal list", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("scroll", listScrolled), new kotlin.Pair("swipe", listScrolled), new kotlin.Pair("fling", listScrolled))), new Fixture("fix_slider", "Slider", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("swipe", sliderChanged), new kotlin.Pair("drag", sliderChanged), new kotlin.Pair("set_progress", sliderChanged), new kotlin.Pair("tap", sliderChanged))), new Fixture("fix_drag", "Drag and drop", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("drag", dropCompleted), new kotlin.Pair("swipe", dropCompleted))), new Fixture("fix_canvas", "Drawing canvas", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("trace", traceCompleted), new kotlin.Pair("swipe", traceCompleted), new kotlin.Pair("drag", traceCompleted))), new Fixture("fix_pinch", "Pinch / rotate / pan pad", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("pinch", scaleRecognized), new kotlin.Pair("rotate", kotlin.collections.SetsKt.setOf("rotation_recognized")), new kotlin.Pair("pan", kotlin.collections.SetsKt.setOf("pan_recognized")), new kotlin.Pair("swipe", kotlin.collections.SetsKt.setOf("pan_recognized")))), new Fixture("fix_text", "Text field", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("text", textChanged), new kotlin.Pair("select", kotlin.collections.SetsKt.setOf("selection_changed")), new kotlin.Pair("paste", textChanged))), new Fixture("fix_focus", "Focus targets", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("focus", focusChanged), new kotlin.Pair("tap", focusChanged))), new Fixture("fix_expand", "Expand / collapse / dismiss", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("expand", kotlin.collections.SetsKt.setOf("expanded")), new kotlin.Pair("collapse", kotlin.collections.SetsKt.setOf("collapsed")), new kotlin.Pair("dismiss", kotlin.collections.SetsKt.setOf("dismissed")), new kotlin.Pair("tap", kotlin.collections.SetsKt.setOf(new String[]{"expanded", "collapsed"})))));
    }

    /**
     * Linear search that returns the first fixture whose id equals fixtureId, or null when none
     * does; for example "fix_slider" returns the seventh entry and "fix_unknown" returns null.
     */
    public static final Fixture findFixture(String fixtureId) {
        Iterator it = fixtures.iterator();
        while (true) {
            if (!it.hasNext()) {
                return null;
            }
            Object next = it.next();
            // equals is called on the stored id, so a null fixtureId never matches and yields null
            // rather than throwing.
            if (((Fixture) next).fixtureId.equals(fixtureId)) {
                return (Fixture) next;
            }
        }
    }
}
