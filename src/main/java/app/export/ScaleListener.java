package app.export;

import android.view.ScaleGestureDetector;

public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final s.d_2 scaleFactor;

    public ScaleListener(s.d_2 scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector d) {
        s.a_2.e(d, "d");
        s.d_2 floatRef = this.scaleFactor;
        // Factors multiply across steps, so 1.1 followed by 1.1 gives 1.21 overall.
        floatRef.a = floatRef.a * d.getScaleFactor();
        return true;
    }
}
