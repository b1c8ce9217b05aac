package app.export;

import android.view.MotionEvent;

import java.util.LinkedHashMap;

import r.RecordOrdering;

import report.ReportBuilder;

/**
 * Touch listener for the drag-and-drop fixture: acquires the chip on press, moves it
 * while dragging and records whether it was dropped inside the target box.
 */
public final class DragTouchHandler implements RecordOrdering {
  public final s.d_2 chipX;
  public final TouchCanvasView view;
  public final s.d_2 chipY;
  public final s.b_2 dragState;
  public final float hitRadius;
  public final s.d_2 offsetX;
  public final s.d_2 offsetY;

  public DragTouchHandler(
      s.d_2 chipX,
      TouchCanvasView view,
      s.d_2 chipY,
      s.b_2 dragState,
      float hitRadius,
      s.d_2 offsetX,
      s.d_2 offsetY) {
    this.chipX = chipX;
    this.view = view;
    this.chipY = chipY;
    this.dragState = dragState;
    this.hitRadius = hitRadius;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }

  @Override
  public final Object invoke(Object arg) {
    MotionEvent e = (MotionEvent) arg;
    switch (e.getActionMasked()) {
      case 0:
        // Same lazy placement as the drawer, so a press before the first draw still tests against
        // the chip's real position.
        if (chipX.a < 0f) {
          chipX.a = view.getWidth() * 0.2f;
          chipY.a = view.getHeight() * 0.2f;
        }
        float atChip = (float) Math.hypot(e.getX() - chipX.a, e.getY() - chipY.a);
        // Presses within the chip's radius (with slop) acquire it.
        dragState.a = atChip <= hitRadius * 1.6f;
        if (dragState.a) {
          // The offset keeps the grab point under the finger instead of snapping the chip centre
          // to it.
          offsetX.a = chipX.a - e.getX();
          offsetY.a = chipY.a - e.getY();
          {
            int displayIdOf = ReportBuilder.displayIdOf(view);
            LinkedHashMap outcome =
                ReportBuilder.pairsToMap(new l.a_2("atChipDistancePx", (float) Math.hypot(e.getX() - chipX.a, e.getY() - chipY.a)));
            FixtureRecorder.recordFixtureOutcome("fix_drag", displayIdOf, "drag_acquired", true, outcome);
          }
        }
        break;
      case 2:
        if (dragState.a) {
          chipX.a = e.getX() + offsetX.a;
          chipY.a = e.getY() + offsetY.a;
          view.invalidate();
        }
        break;
      case 1:
        // The chip centre, not the finger, decides the drop. An unacquired chip is never inside
        // the target.
        boolean insideTarget = dragState.a && FixtureViews.getBoundsRect(view).contains(chipX.a, chipY.a);
        {
          int displayIdOf = ReportBuilder.displayIdOf(view);
          // Every release is recorded, even when nothing was grabbed, and the reason says which
          // case happened.
          String reason = !dragState.a ? "chip_not_acquired" : (insideTarget ? "dropped_in_target" : "outside_target");
          LinkedHashMap outcome =
              ReportBuilder.pairsToMap(
                  new l.a_2("acquired", dragState.a),
                  new l.a_2("insideTarget", insideTarget),
                  new l.a_2("reason", reason));
          FixtureRecorder.recordFixtureOutcome("fix_drag", displayIdOf, "drop_completed", insideTarget, outcome);
        }
        // Cleared so the next gesture must acquire the chip again.
        dragState.a = false;
        break;
      case 3:
        // ACTION_CANCEL records a failed drop and releases the chip.
        FixtureRecorder.recordFixtureOutcome(
            "fix_drag",
            ReportBuilder.displayIdOf(view),
            "drop_completed",
            false,
            ReportBuilder.pairsToMap(new l.a_2("reason", "cancelled")));
        dragState.a = false;
        break;
    }
    return true;
  }
}
