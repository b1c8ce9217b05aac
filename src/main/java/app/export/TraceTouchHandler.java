package app.export;

import android.graphics.Path;
import android.view.MotionEvent;

import java.util.LinkedHashMap;

import r.RecordOrdering;

import report.ReportBuilder;

/**
 * Touch listener for the trace canvas: builds the stroke path while the finger moves
 * and records a trace_completed outcome on release or cancel.
 */
public final class TraceTouchHandler implements RecordOrdering {
  public final Path path;
  public final s.e_2 pointCount;
  public final s.d_2 pathLength;
  public final s.d_2 lastX;
  public final s.d_2 lastY;
  public final s.f_2 downTime;
  public final TouchCanvasView canvasView;

  public TraceTouchHandler(
      Path path,
      s.e_2 pointCount,
      s.d_2 pathLength,
      s.d_2 lastX,
      s.d_2 lastY,
      s.f_2 downTime,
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
      case 0:
        // ACTION_DOWN starts a new stroke. Every accumulator is reset so values from the previous
        // stroke don't carry over.
        path.reset();
        path.moveTo(e.getX(), e.getY());
        pointCount.a = 1;
        pathLength.a = 0f;
        lastX.a = e.getX();
        lastY.a = e.getY();
        downTime.a = e.getEventTime();
        break;
      case 2:
        // ACTION_MOVE may batch several samples. Walking the history keeps the path and its length
        // exact, and each sample counts as a point.
        int historySize = e.getHistorySize();
        for (int i = 0; i < historySize; i++) {
          float px = e.getHistoricalX(i);
          float py = e.getHistoricalY(i);
          path.lineTo(px, py);
          pathLength.a += (float) Math.hypot(px - lastX.a, py - lastY.a);
          lastX.a = px;
          lastY.a = py;
          pointCount.a++;
        }
        path.lineTo(e.getX(), e.getY());
        pathLength.a += (float) Math.hypot(e.getX() - lastX.a, e.getY() - lastY.a);
        lastX.a = e.getX();
        lastY.a = e.getY();
        pointCount.a++;
        break;
      case 1:
        // On ACTION_UP the release counts as one more point, but the path is not extended.
        pointCount.a++;
        {
          int displayIdOf = ReportBuilder.displayIdOf(canvasView);
          Integer num = pointCount.a;
          // A plain tap gives 2 points (down and up), so it never counts as a completed trace.
          boolean completedTrace = num >= 3 && pathLength.a > 0f;
          LinkedHashMap outcome =
              ReportBuilder.pairsToMap(
                  new l.a_2("points", num),
                  new l.a_2("pathLengthPx", pathLength.a),
                  new l.a_2("durationMs", e.getEventTime() - downTime.a));
          FixtureRecorder.recordFixtureOutcome(
              "fix_canvas", displayIdOf, "trace_completed", completedTrace, outcome);
          break;
        }
      case 3:
        // ACTION_CANCEL always records a failure with the points gathered so far.
        FixtureRecorder.recordFixtureOutcome(
            "fix_canvas",
            ReportBuilder.displayIdOf(canvasView),
            "trace_completed",
            false,
            ReportBuilder.pairsToMap(
                new l.a_2("reason", "cancelled"), new l.a_2("points", pointCount.a)));
        break;
    }
    // Redraws after every event, including ones ignored by the switch.
    canvasView.invalidate();
    return true;
  }
}
