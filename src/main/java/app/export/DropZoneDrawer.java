package app.export;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import kotlin.jvm.functions.Function2;

/**
 * Draws the drag-and-drop fixture: the labelled drop box and the draggable chip.
 * The chip starts at 20% of the view's width and height.
 */
public final class DropZoneDrawer implements Function2<Canvas, Object, Object> {
  public final kotlin.jvm.internal.Ref.FloatRef chipX;
  public final kotlin.jvm.internal.Ref.FloatRef chipY;
  public final Paint boxPaint;
  public final Paint labelPaint;
  public final float dotRadius;
  public final Paint dotPaint;

  public DropZoneDrawer(
      kotlin.jvm.internal.Ref.FloatRef chipX, kotlin.jvm.internal.Ref.FloatRef chipY, Paint boxPaint, Paint labelPaint, float dotRadius, Paint dotPaint) {
    this.chipX = chipX;
    this.chipY = chipY;
    this.boxPaint = boxPaint;
    this.labelPaint = labelPaint;
    this.dotRadius = dotRadius;
    this.dotPaint = dotPaint;
  }

  @Override
  public final Object invoke(Canvas canvas, Object arg) {
    View view = (View) arg;
    // A NaN x means the chip has not been placed yet. Its start position needs the view size,
    // so it is set on the first draw. A 1000x500 view puts the chip at (200,100).
    if (Float.isNaN(chipX.element)) { chipX.element = view.getWidth() * 0.2f; chipY.element = view.getHeight() * 0.2f; }
    canvas.drawRoundRect(FixtureViews.getBoundsRect(view), 24f, 24f, boxPaint);
    canvas.drawText("DROP HERE", FixtureViews.getBoundsRect(view).centerX(), FixtureViews.getBoundsRect(view).centerY(), labelPaint);
    canvas.drawCircle(chipX.element, chipY.element, dotRadius, dotPaint);
    // The label is drawn 10px below the chip centre.
    canvas.drawText("DRAG", chipX.element, chipY.element + 10f, labelPaint);
    return kotlin.Unit.INSTANCE;
  }
}
