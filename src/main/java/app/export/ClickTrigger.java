/*
 * Hands a click on its view to FixtureViews.onExpandDismissed with the shared dismissed flag,
 * panel section and toggle, tagged "click".
 */
package app.export;

import android.view.View;
import android.widget.LinearLayout;

/** Click listener that dismisses the expandable panel. */
public final class ClickTrigger implements View.OnClickListener {
  public final kotlin.jvm.internal.Ref.BooleanRef dismissed;
  public final LinearLayout section;
  public final TracedButton toggle;

  public ClickTrigger(kotlin.jvm.internal.Ref.BooleanRef dismissed, LinearLayout section, TracedButton toggle) {
    this.dismissed = dismissed;
    this.section = section;
    this.toggle = toggle;
  }

  @Override
  public void onClick(View v) {
    // ScaleOverlayRenderer makes the same call tagged "accessibility" for ACTION_DISMISS.
    FixtureViews.onExpandDismissed(dismissed, section, toggle, "click");
  }
}
