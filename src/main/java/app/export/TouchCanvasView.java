/*
 * A drawing and touch surface whose behaviour comes from three optional callbacks. onDraw lets the
 * painter draw after the default drawing. onTouchEvent captures each event for tracing and shows
 * it to the observer. It then lets the touch listener, or else the default view handling, decide
 * whether the event is consumed, and records that outcome.
 */
package app.export;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import app.report.MotionRecord;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;
import report.ReportBuilder;

public final class TouchCanvasView extends View {
    /**
     * Sees every touch event; its return value is ignored.
     */
    public Function1 observer;
    /**
     * Draws on the canvas, with this view as the second argument, after super.onDraw.
     */
    public Function2 painter;
    /**
     * Must return a Boolean; when set, it replaces the default touch handling entirely.
     */
    public Function1 touchListener;

    public TouchCanvasView(Context context) {
        super(context);
    }

    public final Function1 getObserver() {
        return this.observer;
    }

    public final Function1 getOnTouch() {
        return this.touchListener;
    }

    public final Function2 getPainter() {
        return this.painter;
    }

    @Override
    public final void onDraw(Canvas c) {
        super.onDraw(c);
        Function2 painter = this.painter;
        if (painter != null) {
            painter.invoke(c, this);
        }
    }

    // The observer sees every event; the touch listener, if set, decides the result instead of the view.
    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        boolean handled;
        // Captured before any callback runs, tagged with the view's String tag or null.
        MotionRecord record = InputTraceRecorder.captureEvent(e, "view", getTag() instanceof String ? (String) getTag() : null, ReportBuilder.displayIdOf(this), null, false);
        Function1 observer = this.observer;
        if (observer != null) {
            observer.invoke(e);
        }
        Function1 onTouch = this.touchListener;
        if (onTouch != null) {
            handled = ((Boolean) onTouch.invoke(e)).booleanValue();
        } else {
            handled = super.onTouchEvent(e);
        }
        // The record is completed with the same result that goes back to the framework.
        InputTraceRecorder.recordEvent(record, handled);
        return handled;
    }

    public final void setObserver(Function1 observer) {
        this.observer = observer;
    }

    public final void setOnTouch(Function1 onTouch) {
        this.touchListener = onTouch;
    }

    public final void setPainter(Function2 painter) {
        this.painter = painter;
    }
}
