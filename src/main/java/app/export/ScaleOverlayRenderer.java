/*
 * Serves two unrelated roles that share five fields whose types depend on the constructor. Built
 * with two float refs, a double ref, a float ref and a Paint, it only works as the drawer; built
 * with the dismissed and expanded flags, panel, toggle and body, it only works as the
 * accessibility handler and click callback. Calling an invoke that does not match the constructor
 * used fails with a ClassCastException.
 */
package app.export;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;

/**
 * Shared callback for the transform readout and the expandable panel. As a drawer it
 * prints the scale, angle and pan values; as an accessibility action handler it
 * expands, collapses or dismisses the panel; as a click callback it shows the panel
 * again and refreshes the expand label.
 */
public final class ScaleOverlayRenderer implements Function3<Object, Integer, Object, Object>, Function1<Object, Object>, Function2<Canvas, Object, Object> {
  public final Serializable scale;
  public final Serializable angle;
  public final Object panX;
  public final Object panY;
  public final Object panel;

  public ScaleOverlayRenderer(Serializable scale, Serializable angle, Object panX, Object panY, Object panel) {
    this.scale = scale;
    this.angle = angle;
    this.panX = panX;
    this.panY = panY;
    this.panel = panel;
  }

  /**
   * Maps dismissed to scale, expanded to angle, toggle to panX and body to panY.
   */
  public ScaleOverlayRenderer(
      kotlin.jvm.internal.Ref.BooleanRef dismissed, kotlin.jvm.internal.Ref.BooleanRef expanded, LinearLayout panel, TracedButton toggle, TextView body) {
    this.scale = dismissed;
    this.angle = expanded;
    this.panel = panel;
    this.panX = toggle;
    this.panY = body;
  }

  @Override
  public Object invoke(Object arg, Integer actionId, Object args) {
    kotlin.jvm.internal.Ref.BooleanRef dismissed = (kotlin.jvm.internal.Ref.BooleanRef) scale;
    kotlin.jvm.internal.Ref.BooleanRef expanded = (kotlin.jvm.internal.Ref.BooleanRef) angle;
    TracedButton toggle = (TracedButton) panX;
    TextView body = (TextView) panY;
    Boolean handled;
    // actionId is unboxed here, so a null id would throw.
    switch (actionId) {
      case AccessibilityNodeInfo.ACTION_DISMISS:
        FixtureViews.onExpandDismissed(dismissed, (LinearLayout) panel, toggle, "accessibility");
        handled = true;
        break;
      case AccessibilityNodeInfo.ACTION_COLLAPSE:
        FixtureViews.setExpandedState(dismissed, expanded, toggle, body, false, "accessibility");
        handled = true;
        break;
      case AccessibilityNodeInfo.ACTION_EXPAND:
        FixtureViews.setExpandedState(dismissed, expanded, toggle, body, true, "accessibility");
        handled = true;
        break;
      // Any other action gives null rather than false.
      default:
        handled = null;
        break;
    }
    return handled;
  }

  @Override
  public Object invoke(Canvas c, Object view) {
    // String.format uses the default locale; scale 1.5, angle 30.25 and pan 12.4,-3.6 print as
    // "scale 1.50  angle 30.3 deg  pan 12,-4" at (24,48).
    c.drawText(
        String.format(
            "scale %.2f  angle %.1f deg  pan %.0f,%.0f",
            ((kotlin.jvm.internal.Ref.FloatRef) scale).element, ((kotlin.jvm.internal.Ref.DoubleRef) angle).element,
            ((kotlin.jvm.internal.Ref.FloatRef) panX).element, ((kotlin.jvm.internal.Ref.FloatRef) panY).element),
        24f, 48f, (Paint) panel);
    return kotlin.Unit.INSTANCE;
  }

  @Override
  public Object invoke(Object v) {
    ((kotlin.jvm.internal.Ref.BooleanRef) scale).element = false;
    ((kotlin.jvm.internal.Ref.BooleanRef) angle).element = false;
    ((LinearLayout) panel).setVisibility(View.VISIBLE);
    FixtureViews.updateSection((TracedButton) panX, (kotlin.jvm.internal.Ref.BooleanRef) angle, (TextView) panY);
    return kotlin.Unit.INSTANCE;
  }
}
