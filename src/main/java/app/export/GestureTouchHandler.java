package app.export;

import android.view.GestureDetector;
import android.view.MotionEvent;

import kotlin.jvm.functions.Function1;

/**
 * Touch callback. Kind 0 forwards events to a GestureDetector; any other kind stores
 * the event time of each press into a long holder.
 */
public final class GestureTouchHandler implements Function1 {
  public final int kind;
  public final Object target;

  public GestureTouchHandler(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final Object invoke(Object arg) {
    MotionEvent e = (MotionEvent) arg;
    switch (kind) {
      case 0:
        ((GestureDetector) target).onTouchEvent(e);
        // Returns true whatever the detector did, so the whole gesture keeps arriving here.
        return true;
      default:
        // Only presses update the stored time; moves and releases leave it unchanged.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
          ((kotlin.jvm.internal.Ref.LongRef) target).element = e.getEventTime();
        }
        return kotlin.Unit.INSTANCE;
    }
  }
}
