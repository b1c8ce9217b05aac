/*
 * Turns gesture-detector callbacks on the canvas into fix_doubletap outcomes: a double-tap record
 * with a running tap count and inter-tap gap, or a single-tap record when no second tap follows.
 * onDown and onDoubleTap share the gap and press-time holders.
 */
package app.export;

import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;

import report.ReportBuilder;

public final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final TouchCanvasView view;
    public final kotlin.jvm.internal.Ref.ObjectRef tapGap;
    public final kotlin.jvm.internal.Ref.LongRef downTime;
    public final kotlin.jvm.internal.Ref.IntRef tapCount;

    public TapGestureListener(kotlin.jvm.internal.Ref.ObjectRef tapGap, kotlin.jvm.internal.Ref.LongRef downTime, kotlin.jvm.internal.Ref.IntRef tapCount, TouchCanvasView view) {
        this.tapGap = tapGap;
        this.downTime = downTime;
        this.tapCount = tapCount;
        this.view = view;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(e, "e");
        // A downTime of 0 or less gives a null gap; otherwise, e.g. downs at 2000 and 2250 ms give
        // 250.
        this.tapGap.element = this.downTime.element > 0L ? Long.valueOf(e.getEventTime() - this.downTime.element) : null;
        this.downTime.element = e.getEventTime();
        return true;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(e, "e");
        // The count grows by two per double tap, so it tallies taps rather than double taps.
        this.tapCount.element += 2;
        // The detector calls this with the first press, while the second press is being handled and
        // before its onDown, so the gap runs from the first press to now.
        this.tapGap.element = Long.valueOf(SystemClock.uptimeMillis() - e.getEventTime());
        // The gap set above replaces the one onDown stored; event times and uptimeMillis share one
        // clock, so the difference is in milliseconds.
        InputTraceRecorder.recordFixtureOutcome("fix_doubletap", ReportBuilder.displayIdOf(this.view), "double_tap_recognized", true, ReportBuilder.pairsToMap(new kotlin.Pair[]{new kotlin.Pair("interTapGapMs", (Number) this.tapGap.element), new kotlin.Pair("count", Integer.valueOf(this.tapCount.element))}));
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(e, "e");
        // The detector calls this only after the double-tap timeout passes with no second tap, so
        // a double tap does not also yield a single-tap record.
        InputTraceRecorder.recordFixtureOutcome("fix_doubletap", ReportBuilder.displayIdOf(this.view), "single_tap_recognized", true, ReportBuilder.pairsToMap(new kotlin.Pair[]{new kotlin.Pair("viaTouch", Boolean.TRUE)}));
        return true;
    }
}
