package app.report;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A fixed catalog of test fixtures. Each maps an action name to the event types that action is
 * expected to produce.
 */
public abstract class FixtureCatalog2 {
    public static final List fixtures;

    static {
        // One set instance is shared by every action and fixture that expects the same event.
        Set buttonClicked = c.a_2.K("button_click");
        Set checkboxToggled = c.a_2.K("checkbox_toggled");
        Set longPressRecognized = c.a_2.K("long_press_recognized");
        Set doubleTapRecognized = c.a_2.K("double_tap_recognized");
        Set listScrolled = c.a_2.K("list_scrolled");
        Set sliderChanged = c.a_2.K("slider_changed");
        Set dropCompleted = c.a_2.K("drop_completed");
        Set traceCompleted = c.a_2.K("trace_completed");
        Set scaleRecognized = c.a_2.K("scale_recognized");
        Set textChanged = c.a_2.K("text_changed");
        Set focusChanged = c.a_2.K("focus_changed");
        // Action keys must stay lowercase because eventsFor lowercases the lookup. On the
        // double-tap pad a plain tap expects single_tap_recognized. On the expand fixture a tap
        // accepts either expanded or collapsed.
        fixtures = m.i_2.Q(new Fixture("fix_button", "Button", m.t_2.S(new l.a_2("tap", buttonClicked), new l.a_2("click", buttonClicked))), new Fixture("fix_checkbox", "Checkbox", m.t_2.S(new l.a_2("tap", checkboxToggled), new l.a_2("click", checkboxToggled))), new Fixture("fix_longpress", "Long-press target", Collections.singletonMap("long_press", longPressRecognized)), new Fixture("fix_doubletap", "Double-tap pad", m.t_2.S(new l.a_2("double_tap", doubleTapRecognized), new l.a_2("tap", c.a_2.K("single_tap_recognized")))), new Fixture("fix_list_v", "Vertical list", m.t_2.S(new l.a_2("scroll", listScrolled), new l.a_2("swipe", listScrolled), new l.a_2("fling", listScrolled))), new Fixture("fix_list_h", "Horizontal list", m.t_2.S(new l.a_2("scroll", listScrolled), new l.a_2("swipe", listScrolled), new l.a_2("fling", listScrolled))), new Fixture("fix_slider", "Slider", m.t_2.S(new l.a_2("swipe", sliderChanged), new l.a_2("drag", sliderChanged), new l.a_2("set_progress", sliderChanged), new l.a_2("tap", sliderChanged))), new Fixture("fix_drag", "Drag and drop", m.t_2.S(new l.a_2("drag", dropCompleted), new l.a_2("swipe", dropCompleted))), new Fixture("fix_canvas", "Drawing canvas", m.t_2.S(new l.a_2("trace", traceCompleted), new l.a_2("swipe", traceCompleted), new l.a_2("drag", traceCompleted))), new Fixture("fix_pinch", "Pinch / rotate / pan pad", m.t_2.S(new l.a_2("pinch", scaleRecognized), new l.a_2("rotate", c.a_2.K("rotation_recognized")), new l.a_2("pan", c.a_2.K("pan_recognized")), new l.a_2("swipe", c.a_2.K("pan_recognized")))), new Fixture("fix_text", "Text field", m.t_2.S(new l.a_2("text", textChanged), new l.a_2("select", c.a_2.K("selection_changed")), new l.a_2("paste", textChanged))), new Fixture("fix_focus", "Focus targets", m.t_2.S(new l.a_2("focus", focusChanged), new l.a_2("tap", focusChanged))), new Fixture("fix_expand", "Expand / collapse / dismiss", m.t_2.S(new l.a_2("expand", c.a_2.K("expanded")), new l.a_2("collapse", c.a_2.K("collapsed")), new l.a_2("dismiss", c.a_2.K("dismissed")), new l.a_2("tap", c.a_2.L(new String[]{"expanded", "collapsed"})))));
    }

    /**
     * Scans the catalog in order and returns the first fixture with an equal id, or null when none
     * matches or fixtureId is null.
     */
    public static final Fixture findFixture(String fixtureId) {
        Iterator it = fixtures.iterator();
        while (true) {
            if (!it.hasNext()) {
                return null;
            }
            Object next = it.next();
            if (((Fixture) next).fixtureId.equals(fixtureId)) {
                return (Fixture) next;
            }
        }
    }
}
