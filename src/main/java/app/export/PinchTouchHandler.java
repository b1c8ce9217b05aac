/*
 * Tracks one touch gesture on the canvas view and, when it ends, records whether it counted as a
 * scale, a rotation and a pan for the fix_pinch fixture. Each MotionEvent goes first to the scale
 * detector, then through a switch that resets state on the first finger down, re-bases the pan
 * start when fingers land or lift, and adds up pan and two-finger rotation on moves. All state
 * lives in Ref holders passed in, so any other holder of the same Refs sees these values.
 */
package app.export;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.LinkedHashMap;

import report.ReportBuilder;

public final class PinchTouchHandler implements kotlin.jvm.functions.Function1 {
    public final float panThreshold;
    public final ScaleGestureDetector scaleDetector;
    /**
     * Set on ACTION_DOWN and cleared once the outcomes are recorded, so an up or cancel with no
     * down before it records nothing and each gesture reports once.
     */
    public final kotlin.jvm.internal.Ref.BooleanRef armed;
    public final kotlin.jvm.internal.Ref.DoubleRef previousAngle;
    public final kotlin.jvm.internal.Ref.FloatRef scale;
    public final kotlin.jvm.internal.Ref.FloatRef panX;
    public final kotlin.jvm.internal.Ref.DoubleRef rotation;
    public final kotlin.jvm.internal.Ref.FloatRef panY;
    public final kotlin.jvm.internal.Ref.FloatRef startX;
    public final kotlin.jvm.internal.Ref.BooleanRef multiTouch;
    public final TouchCanvasView view;
    public final kotlin.jvm.internal.Ref.FloatRef startY;

    public PinchTouchHandler(ScaleGestureDetector scaleDetector, kotlin.jvm.internal.Ref.FloatRef scale, kotlin.jvm.internal.Ref.DoubleRef rotation, kotlin.jvm.internal.Ref.DoubleRef previousAngle, kotlin.jvm.internal.Ref.FloatRef panX, kotlin.jvm.internal.Ref.FloatRef panY, kotlin.jvm.internal.Ref.BooleanRef multiTouch, kotlin.jvm.internal.Ref.FloatRef startX, kotlin.jvm.internal.Ref.FloatRef startY, kotlin.jvm.internal.Ref.BooleanRef armed, TouchCanvasView view, float panThreshold) {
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
    public final Object invoke(Object o) {
        MotionEvent e = (MotionEvent) o;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(e, "e");
        // The detector sees every event before the switch, so any scale callbacks it triggers run
        // before this handler reads scale on up.
        this.scaleDetector.onTouchEvent(e);
        switch (e.getActionMasked()) {
            // A new gesture: scale back to 1, rotation and pan to 0, and previousAngle to NaN so
            // no rotation counts until two fingers give a baseline angle.
            case MotionEvent.ACTION_DOWN:
                this.scale.element = 1.0f;
                this.rotation.element = 0.0;
                this.previousAngle.element = Double.NaN;
                this.panX.element = 0.0f;
                this.panY.element = 0.0f;
                this.multiTouch.element = false;
                // The first finger's centroid becomes the pan origin.
                kotlin.Pair down = FixtureViews.centroidOf(e);
                this.startX.element = ((Number) down.getFirst()).floatValue();
                this.startY.element = ((Number) down.getSecond()).floatValue();
                this.armed.element = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.armed.element) {
                    int id = ReportBuilder.displayIdOf(this.view);
                    boolean canceled = e.getActionMasked() == MotionEvent.ACTION_CANCEL;
                    // One thresholds map is shared by all three outcome records.
                    LinkedHashMap thresholds = ReportBuilder.pairsToMap(new kotlin.Pair[]{new kotlin.Pair("scaleThreshold", Float.valueOf(0.02f)), new kotlin.Pair("rotationThresholdDeg", Double.valueOf(3.0d)), new kotlin.Pair("panThresholdPx", Float.valueOf(this.panThreshold))});
                    // Scale counts only with a second finger, no cancel, and a change of at least
                    // 0.02: scale 1.03 passes, 0.99 does not.
                    InputTraceRecorder.recordFixtureOutcome("fix_pinch", id, "scale_recognized", !canceled && this.multiTouch.element && Math.abs(this.scale.element - 1.0f) >= 0.02f, ReportBuilder.pairsToMap(new kotlin.Pair[]{new kotlin.Pair("scale", Float.valueOf(this.scale.element)), new kotlin.Pair("thresholds", thresholds), new kotlin.Pair("multiTouch", Boolean.valueOf(this.multiTouch.element))}));
                    InputTraceRecorder.recordFixtureOutcome("fix_pinch", id, "rotation_recognized", !canceled && this.multiTouch.element && Math.abs(this.rotation.element) >= 3.0d, ReportBuilder.pairsToMap(new kotlin.Pair[]{new kotlin.Pair("angleDeg", Double.valueOf(this.rotation.element)), new kotlin.Pair("thresholds", thresholds), new kotlin.Pair("multiTouch", Boolean.valueOf(this.multiTouch.element))}));
                    // Pan needs no second finger; it is the straight-line distance from the start,
                    // e.g. panX 30 and panY 40 give 50 px, compared with panThreshold.
                    boolean panRecognized = !canceled && ((float) Math.hypot(this.panX.element, this.panY.element)) >= this.panThreshold;
                    InputTraceRecorder.recordFixtureOutcome("fix_pinch", id, "pan_recognized", panRecognized, ReportBuilder.pairsToMap(new kotlin.Pair[]{new kotlin.Pair("panPx", Float.valueOf((float) Math.hypot(this.panX.element, this.panY.element))), new kotlin.Pair("panX", Float.valueOf(this.panX.element)), new kotlin.Pair("panY", Float.valueOf(this.panY.element)), new kotlin.Pair("thresholds", thresholds)}));
                    this.armed.element = false;
                    break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                kotlin.Pair centroid = FixtureViews.centroidOf(e);
                // Pan is the offset from the start centroid (moved when a finger lands or lifts), not
                // a sum of per-move steps.
                this.panX.element = ((Number) centroid.getFirst()).floatValue() - this.startX.element;
                this.panY.element = ((Number) centroid.getSecond()).floatValue() - this.startY.element;
                if (e.getPointerCount() >= 2) {
                    // Angle in degrees of the line from pointer 0 to pointer 1, between -180 and
                    // 180.
                    double angle = Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
                    // NaN means no baseline yet, after ACTION_DOWN or a finger landing, so the
                    // first two-finger move only sets previousAngle.
                    if (!Double.isNaN(this.previousAngle.element)) {
                        // Wrap the angle change into [-180, 180] degrees
                        double delta = angle - this.previousAngle.element;
                        // For example, a previous angle of 170 and a new one of -175 give -345,
                        // wrapped to +15, so crossing the ±180 seam is not read as a near-full
                        // turn.
                        if (delta > 180.0d) {
                            delta -= 360;
                        } else if (delta < -180.0d) {
                            delta += 360;
                        }
                        this.rotation.element += delta;
                    }
                    this.previousAngle.element = angle;
                    break;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                this.multiTouch.element = true;
                // Clearing the baseline keeps a change of finger pair from being counted as
                // rotation.
                this.previousAngle.element = Double.NaN;
                // The centroid moves to the middle of the fingers now down; the start moves with it,
                // so the pan so far is kept and the new finger adds none.
                kotlin.Pair landed = FixtureViews.centroidOf(e);
                this.startX.element = ((Number) landed.getFirst()).floatValue() - this.panX.element;
                this.startY.element = ((Number) landed.getSecond()).floatValue() - this.panY.element;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // On ACTION_POINTER_UP the lifted finger leaves the centroid; the start moves the same way.
                int left = e.getPointerCount() - 1;
                kotlin.Pair all = FixtureViews.centroidOf(e);
                // This removes the lifted pointer from an n-point mean: fingers at x 100 and 300
                // give centroid 200, and (200·2 − 300)/1 = 100, the remaining finger; subtracting
                // panX keeps the pan unchanged. ACTION_POINTER_UP comes only with at least two
                // pointers, so left is at least 1.
                this.startX.element = (((Number) all.getFirst()).floatValue() * (left + 1) - e.getX(e.getActionIndex())) / left - this.panX.element;
                this.startY.element = (((Number) all.getSecond()).floatValue() * (left + 1) - e.getY(e.getActionIndex())) / left - this.panY.element;
                break;
        }
        // Every event redraws the view and is reported as handled, including ones the switch
        // ignores.
        this.view.invalidate();
        return Boolean.TRUE;
    }
}
