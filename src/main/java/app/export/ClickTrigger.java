package app.export;

import android.view.View;
import android.widget.LinearLayout;

/** Click listener that dismisses the expandable panel. */
public final class ClickTrigger implements View.OnClickListener {
  public final kotlin.jvm.internal.Ref.BooleanRef dropExpanded;
  public final LinearLayout volumeBar;
  public final TracedButton panXButton;

  public ClickTrigger(kotlin.jvm.internal.Ref.BooleanRef dropExpanded, LinearLayout volumeBar, TracedButton panXButton) {
    this.dropExpanded = dropExpanded;
    this.volumeBar = volumeBar;
    this.panXButton = panXButton;
  }

  @Override
  public void onClick(View v) {
    // Passes "click" as the source, so this dismissal can be told apart from the "accessibility"
    // one in ScaleOverlayRenderer.
    FixtureViews.onExpandDismissed(dropExpanded, volumeBar, panXButton, "click");
  }
}
