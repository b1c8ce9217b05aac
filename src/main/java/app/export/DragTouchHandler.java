/*
 * Runs one drag gesture as a small state machine over press, move, release and cancel. Chip
 * position, drag flag and grab offset live in mutable Ref holders, so they persist between events;
 * DropZoneDrawer takes the same kind of holders for the chip position. Press decides whether the
 * chip is held, move only acts while held, and release or cancel records a drop_completed outcome
 * and clears the flag.
 */
package app.export;

import android.view.MotionEvent;

import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function1;

import report.ReportBuilder;

/**
 * Touch listener for the drag-and-drop fixture: acquires the chip on press, moves it
 * while dragging and records whether it was dropped inside the target box.
 */
public final class DragTouchHandler implements Function1 {
  public final kotlin.jvm.internal.Ref.FloatRef chipX;
  public final TouchCanvasView view;
  public final kotlin.jvm.internal.Ref.FloatRef chipY;
  public final kotlin.jvm.internal.Ref.BooleanRef dragState;
  public final float hitRadius;
  public final kotlin.jvm.internal.Ref.FloatRef offsetX;
  public final kotlin.jvm.internal.Ref.FloatRef offsetY;

  public DragTouchHandler(
      kotlin.jvm.internal.Ref.FloatRef chipX,
      TouchCanvasView view,
      kotlin.jvm.internal.Ref.FloatRef chipY,
      kotlin.jvm.internal.Ref.BooleanRef dragState,
      float hitRadius,
      kotlin.jvm.internal.Ref.FloatRef offsetX,
      kotlin.jvm.internal.Ref.FloatRef offsetY) {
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
      case MotionEvent.ACTION_DOWN:
        // Uses the same 20% start rule as DropZoneDrawer, so a press before the first draw still
        // finds the chip in place.
        if (Float.isNaN(chipX.element)) {
          chipX.element = view.getWidth() * 0.2f;
          chipY.element = view.getHeight() * 0.2f;
        }
        float chipDistance = (float) Math.hypot(e.getX() - chipX.element, e.getY() - chipY.element);
        // Presses within the chip's radius (with slop) acquire it.
        dragState.element = chipDistance <= hitRadius * 1.6f;
        if (dragState.element) {
          // The offset keeps the chip from jumping to the finger: chip at (200,100) pressed at
          // (210,90) gives offset (-10,10), and a move to (300,200) puts the chip at (290,210).
          offsetX.element = chipX.element - e.getX();
          offsetY.element = chipY.element - e.getY();
          {
            int displayId = ReportBuilder.displayIdOf(view);
            LinkedHashMap outcome =
                ReportBuilder.pairsToMap(new kotlin.Pair("atChipDistancePx", (float) Math.hypot(e.getX() - chipX.element, e.getY() - chipY.element)));
            InputTraceRecorder.recordFixtureOutcome("fix_drag", displayId, "drag_acquired", true, outcome);
          }
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (dragState.element) {
          chipX.element = e.getX() + offsetX.element;
          chipY.element = e.getY() + offsetY.element;
          // Redraws only while the chip is held.
          view.invalidate();
        }
        break;
      case MotionEvent.ACTION_UP:
        // A drop can only succeed if the chip was acquired on the press.
        boolean insideTarget = dragState.element && FixtureViews.getBoundsRect(view).contains(chipX.element, chipY.element);
        {
          int displayId = ReportBuilder.displayIdOf(view);
          String reason = !dragState.element ? "chip_not_acquired" : (insideTarget ? "dropped_in_target" : "outside_target");
          LinkedHashMap outcome =
              ReportBuilder.pairsToMap(
                  new kotlin.Pair("acquired", dragState.element),
                  new kotlin.Pair("insideTarget", insideTarget),
                  new kotlin.Pair("reason", reason));
          InputTraceRecorder.recordFixtureOutcome("fix_drag", displayId, "drop_completed", insideTarget, outcome);
        }
        // Cleared so the next gesture has to acquire the chip again.
        dragState.element = false;
        break;
      case MotionEvent.ACTION_CANCEL:
        // A cancel is always logged as a failed drop, held or not.
        InputTraceRecorder.recordFixtureOutcome(
            "fix_drag",
            ReportBuilder.displayIdOf(view),
            "drop_completed",
            false,
            ReportBuilder.pairsToMap(new kotlin.Pair("reason", "cancelled")));
        dragState.element = false;
        break;
    }
    // Returns true for every action, including ones not handled above.
    return true;
  }
}
