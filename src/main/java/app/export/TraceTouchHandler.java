/*
 * Records one finger stroke on the trace canvas. Press resets the path and counters, move extends
 * the path through every batched sample while summing segment lengths, and release or cancel
 * records a trace_completed outcome. Path, counters, last point and press time sit in shared
 * holders that persist between events, and the canvas is redrawn after each one.
 */
package app.export;

import android.graphics.Path;
import android.view.MotionEvent;

import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function1;

import report.ReportBuilder;

/**
 * Touch listener for the trace canvas: builds the stroke path while the finger moves
 * and records a trace_completed outcome on release or cancel.
 */
public final class TraceTouchHandler implements Function1 {
  public final Path path;
  public final kotlin.jvm.internal.Ref.IntRef pointCount;
  public final kotlin.jvm.internal.Ref.FloatRef pathLength;
  public final kotlin.jvm.internal.Ref.FloatRef lastX;
  public final kotlin.jvm.internal.Ref.FloatRef lastY;
  public final kotlin.jvm.internal.Ref.LongRef downTime;
  public final TouchCanvasView canvasView;

  public TraceTouchHandler(
      Path path,
      kotlin.jvm.internal.Ref.IntRef pointCount,
      kotlin.jvm.internal.Ref.FloatRef pathLength,
      kotlin.jvm.internal.Ref.FloatRef lastX,
      kotlin.jvm.internal.Ref.FloatRef lastY,
      kotlin.jvm.internal.Ref.LongRef downTime,
      TouchCanvasView canvasView) {
    this.path = path;
    this.pointCount = pointCount;
    this.pathLength = pathLength;
    this.lastX = lastX;
    this.lastY = lastY;
    this.downTime = downTime;
    this.canvasView = canvasView;
  }

  @Override
  public final Object invoke(Object arg) {
    MotionEvent e = (MotionEvent) arg;
    switch (e.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Each press starts a fresh stroke, so values from the previous trace never carry over.
        path.reset();
        path.moveTo(e.getX(), e.getY());
        pointCount.element = 1;
        pathLength.element = 0f;
        lastX.element = e.getX();
        lastY.element = e.getY();
        downTime.element = e.getEventTime();
        break;
      case MotionEvent.ACTION_MOVE:
        int historySize = e.getHistorySize();
        // Historical samples come first and in order, so every intermediate point adds a segment:
        // last (0,0), history (3,4), current (6,8) adds 10 px and 2 points.
        for (int i = 0; i < historySize; i++) {
          float px = e.getHistoricalX(i);
          float py = e.getHistoricalY(i);
          path.lineTo(px, py);
          pathLength.element += (float) Math.hypot(px - lastX.element, py - lastY.element);
          lastX.element = px;
          lastY.element = py;
          pointCount.element++;
        }
        path.lineTo(e.getX(), e.getY());
        pathLength.element += (float) Math.hypot(e.getX() - lastX.element, e.getY() - lastY.element);
        lastX.element = e.getX();
        lastY.element = e.getY();
        pointCount.element++;
        break;
      case MotionEvent.ACTION_UP:
        // The release adds to the point count without adding a path segment.
        pointCount.element++;
        {
          int displayId = ReportBuilder.displayIdOf(canvasView);
          Integer points = pointCount.element;
          // A plain tap gives 2 points (press plus release) and fails; a press, a move and a
          // release with no finger travel reach 3 points but fail on zero length.
          boolean completedTrace = points >= 3 && pathLength.element > 0f;
          LinkedHashMap outcome =
              ReportBuilder.pairsToMap(
                  new kotlin.Pair("points", points),
                  new kotlin.Pair("pathLengthPx", pathLength.element),
                  new kotlin.Pair("durationMs", e.getEventTime() - downTime.element));
          InputTraceRecorder.recordFixtureOutcome(
              "fix_canvas", displayId, "trace_completed", completedTrace, outcome);
          break;
        }
      case MotionEvent.ACTION_CANCEL:
        // Logged as a failure with the count so far; the path stays as drawn until the next press.
        InputTraceRecorder.recordFixtureOutcome(
            "fix_canvas",
            ReportBuilder.displayIdOf(canvasView),
            "trace_completed",
            false,
            ReportBuilder.pairsToMap(
                new kotlin.Pair("reason", "cancelled"), new kotlin.Pair("points", pointCount.element)));
        break;
    }
    // Runs after every action, handled or not.
    canvasView.invalidate();
    return true;
  }
}
