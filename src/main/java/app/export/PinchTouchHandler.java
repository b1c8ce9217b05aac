package app.export;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.LinkedHashMap;

import report.ReportBuilder;

/**
 * Handles the pinch fixture's touch stream. It tracks scale, rotation and pan from the first
 * finger down until up or cancel, then reports each gesture once.
 */
public final class PinchTouchHandler implements r.b_2 {
    public final float panThreshold;
    public final ScaleGestureDetector scaleDetector;
    public final s.b_2 armed;
    public final s.c_2 previousAngle;
    public final s.d_2 scale;
    public final s.d_2 panX;
    public final s.c_2 rotation;
    public final s.d_2 panY;
    public final s.d_2 startX;
    public final s.b_2 multiTouch;
    public final TouchCanvasView view;
    public final s.d_2 startY;

    public PinchTouchHandler(ScaleGestureDetector scaleDetector, s.d_2 scale, s.c_2 rotation, s.c_2 previousAngle, s.d_2 panX, s.d_2 panY, s.b_2 multiTouch, s.d_2 startX, s.d_2 startY, s.b_2 armed, TouchCanvasView view, float panThreshold) {
        this.scaleDetector = scaleDetector;
        this.scale = scale;
        this.rotation = rotation;
        this.previousAngle = previousAngle;
        this.panX = panX;
        this.panY = panY;
        this.multiTouch = multiTouch;
        this.startX = startX;
        this.startY = startY;
        this.armed = armed;
        this.view = view;
        this.panThreshold = panThreshold;
    }

    @Override
    public final Object c(Object o) {
        MotionEvent e = (MotionEvent) o;
        s.a_2.e(e, "e");
        // The scale detector is fed every event, including the final up, before this handler acts
        // on the event.
        this.scaleDetector.onTouchEvent(e);
        switch (e.getActionMasked()) {
            // On ACTION_DOWN every accumulator is reset. A NaN previous angle means no two-finger
            // angle has been sampled yet.
            case 0:
                this.scale.a = 1.0f;
                this.rotation.a = 0.0;
                this.previousAngle.a = Double.NaN;
                this.panX.a = 0.0f;
                this.panY.a = 0.0f;
                this.multiTouch.a = false;
                l.a_2 down = FixtureViews.centroidOf(e);
                this.startX.a = ((Number) down.a).floatValue();
                this.startY.a = ((Number) down.b).floatValue();
                this.armed.a = true;
                break;
            // ACTION_UP and ACTION_CANCEL both report, but a cancel marks every gesture as not
            // recognized. Because armed is cleared after reporting, a gesture reports at most once
            // per down.
            case 1:
            case 3:
                if (this.armed.a) {
                    int id = ReportBuilder.displayIdOf(this.view);
                    boolean canceled = e.getActionMasked() == 3;
                    LinkedHashMap thresholds = ReportBuilder.mapOf(new l.a_2[]{new l.a_2("scaleThreshold", Float.valueOf(0.02f)), new l.a_2("rotationThresholdDeg", Double.valueOf(3.0d)), new l.a_2("panThresholdPx", Float.valueOf(this.panThreshold))});
                    // Scale counts only with a second finger and at least a 2% change. For
                    // example, 1.03 passes and 0.99 fails.
                    Telemetry.recordFixture("fix_pinch", id, "scale_recognized", !canceled && this.multiTouch.a && Math.abs(this.scale.a - 1.0f) >= 0.02f, ReportBuilder.mapOf(new l.a_2[]{new l.a_2("scale", Float.valueOf(this.scale.a)), new l.a_2("thresholds", thresholds), new l.a_2("multiTouch", Boolean.valueOf(this.multiTouch.a))}));
                    Telemetry.recordFixture("fix_pinch", id, "rotation_recognized", !canceled && this.multiTouch.a && Math.abs(this.rotation.a) >= 3.0d, ReportBuilder.mapOf(new l.a_2[]{new l.a_2("angleDeg", Double.valueOf(this.rotation.a)), new l.a_2("thresholds", thresholds), new l.a_2("multiTouch", Boolean.valueOf(this.multiTouch.a))}));
                    // Pan needs no second finger. It is the centroid's straight-line distance from
                    // its down position, so an offset of 30 and 40 gives 50 px.
                    boolean z = !canceled && ((float) Math.hypot((double) this.panX.a, (double) this.panY.a)) >= this.panThreshold;
                    Telemetry.recordFixture("fix_pinch", id, "pan_recognized", z, ReportBuilder.mapOf(new l.a_2[]{new l.a_2("panPx", Float.valueOf((float) Math.hypot((double) this.panX.a, (double) this.panY.a))), new l.a_2("panX", Float.valueOf(this.panX.a)), new l.a_2("panY", Float.valueOf(this.panY.a)), new l.a_2("thresholds", thresholds)}));
                    this.armed.a = false;
                    break;
                }
                break;
            case 2:
                l.a_2 centroid = FixtureViews.centroidOf(e);
                // Pan is the offset from the down centroid, not a sum of per-move steps.
                this.panX.a = ((Number) centroid.a).floatValue() - this.startX.a;
                this.panY.a = ((Number) centroid.b).floatValue() - this.startY.a;
                if (e.getPointerCount() >= 2) {
                    // This is the angle of the line from pointer 0 to pointer 1, in degrees within
                    // (-180, 180].
                    double angle = Math.toDegrees(Math.atan2((double) (e.getY(1) - e.getY(0)), (double) (e.getX(1) - e.getX(0))));
                    if (!Double.isNaN(this.previousAngle.a)) {
                        // Wrap the angle change into [-180, 180] degrees
                        double delta = angle - this.previousAngle.a;
                        if (delta > 180.0d) {
                            delta -= 360;
                        } else if (delta < -180.0d) {
                            delta += 360;
                        }
                        // A move from 170° to -170° gives a raw change of -340, which wraps to
                        // +20. This keeps rotation continuous across the atan2 seam.
                        this.rotation.a += delta;
                    }
                    this.previousAngle.a = angle;
                    break;
                }
                break;
            case 5:
                // On ACTION_POINTER_DOWN, angle sampling restarts so a changed pointer pair adds
                // no jump to rotation.
                this.multiTouch.a = true;
                this.previousAngle.a = Double.NaN;
                break;
        }
        // The view redraws after every event, and the event is always consumed.
        this.view.invalidate();
        return Boolean.TRUE;
    }
}
