package app.export;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import app.report.MotionRecord;
import callback.Painter;
import callback.RecordOrdering;
import report.ReportBuilder;

public final class TouchCanvasView extends View {
    public RecordOrdering observer;
    public Painter painter;
    public RecordOrdering touchListener;

    public TouchCanvasView(Context context) {
        super(context);
    }

    public final RecordOrdering getObserver() {
        return this.observer;
    }

    public final RecordOrdering getOnTouch() {
        return this.touchListener;
    }

    public final Painter getPainter() {
        return this.painter;
    }

    @Override
    public final void onDraw(Canvas c) {
        super.onDraw(c);
        Painter painter = this.painter;
        if (painter != null) {
            // The painter draws after the view's own drawing, so it appears on top; with no
            // painter only the background shows.
            painter.invoke(c, this);
        }
    }

    // The observer sees every event; the touch listener, if set, decides the result instead of the view.
    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        boolean handled;
        // The event is captured before the observer or listener can act, so the record reflects
        // the incoming event.
        MotionRecord record = InputTraceRecorder.captureEvent(e, "view", getTag() instanceof String ? (String) getTag() : null, ReportBuilder.displayIdOf(this), null, false);
        RecordOrdering recordOrdering = this.observer;
        if (recordOrdering != null) {
            recordOrdering.invoke(e);
        }
        RecordOrdering recordOrdering2 = this.touchListener;
        if (recordOrdering2 != null) {
            // The listener must return a Boolean. Null or any other type throws here, and then the
            // event is never recorded.
            handled = ((Boolean) recordOrdering2.invoke(e)).booleanValue();
        } else {
            // The returned value decides whether the rest of the gesture after ACTION_DOWN reaches
            // this view.
            handled = super.onTouchEvent(e);
        }
        InputTraceRecorder.recordEvent(record, handled);
        return handled;
    }

    public final void setObserver(RecordOrdering recordOrdering) {
        this.observer = recordOrdering;
    }

    public final void setOnTouch(RecordOrdering onTouch) {
        this.touchListener = onTouch;
    }

    public final void setPainter(Painter painter) {
        this.painter = painter;
    }
}
