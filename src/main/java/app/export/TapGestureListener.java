package app.export;

import android.view.GestureDetector;
import android.view.MotionEvent;

import report.ReportBuilder;

public final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final TouchCanvasView view;
    public final m.a_2 tapState;
    public final s.f_2 downTime;
    public final s.e_2 tapCount;

    public TapGestureListener(m.a_2 tapState, s.f_2 downTime, s.e_2 tapCount, TouchCanvasView view) {
        this.tapState = tapState;
        this.downTime = downTime;
        this.tapCount = tapCount;
        this.view = view;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        s.a_2.e(e, "e");
        // This is the gap since the previous down. It is null when no earlier down was stored,
        // which means downTime is 0 or less.
        this.tapState.b = this.downTime.a > 0L ? Long.valueOf(e.getEventTime() - this.downTime.a) : null;
        // The new down time must be stored after the gap is computed, or the gap would always be
        // zero.
        this.downTime.a = e.getEventTime();
        return true;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        s.a_2.e(e, "e");
        // A double tap counts as two taps, so the running count rises by 2.
        this.tapCount.a += 2;
        Telemetry.recordFixture("fix_doubletap", ReportBuilder.displayIdOf(this.view), "double_tap_recognized", true, ReportBuilder.mapOf(new l.a_2[]{new l.a_2("interTapGapMs", (Number) this.tapState.b), new l.a_2("count", Integer.valueOf(this.tapCount.a))}));
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        s.a_2.e(e, "e");
        Telemetry.recordFixture("fix_doubletap", ReportBuilder.displayIdOf(this.view), "single_tap_recognized", true, ReportBuilder.mapOf(new l.a_2[]{new l.a_2("viaTouch", Boolean.TRUE)}));
        return true;
    }
}
