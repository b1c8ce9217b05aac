/*
 * Multiplies a shared scale holder by each step's scale factor, so the holder tracks total zoom
 * since it was last set.
 */
package app.export;

import android.view.ScaleGestureDetector;

public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final kotlin.jvm.internal.Ref.FloatRef scaleFactor;

    public ScaleListener(kotlin.jvm.internal.Ref.FloatRef scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector d) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(d, "d");
        // Steps compound: 1.1 then 1.1 gives 1.21.
        this.scaleFactor.element *= d.getScaleFactor();
        return true;
    }
}
