package app.export;

import android.view.View;

import kotlin.jvm.functions.Function1;

import report.ReportBuilder;

/**
 * Click listener. Kind 0 records a recognized single tap on the double-tap canvas;
 * any other kind forwards the clicked view to a callback.
 */
public final class ClickAction implements View.OnClickListener {
  public final int kind;
  public final Object target;

  public ClickAction(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onClick(View v) {
    switch (kind) {
      case 0:
        int displayId = ReportBuilder.displayIdOf((TouchCanvasView) target);
        // Recorded with viaTouch false, so this click path can be told apart from taps detected
        // through touch.
        InputTraceRecorder.recordFixtureOutcome(
            "fix_doubletap",
            displayId,
            "single_tap_recognized",
            true,
            ReportBuilder.pairsToMap(new kotlin.Pair("viaTouch", false)));
        break;
      default:
        ((Function1) target).invoke(v);
        break;
    }
  }
}
