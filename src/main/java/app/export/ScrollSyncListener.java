package app.export;

import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;

/** Debounces scroll changes: a settle task is posted once scrolling has paused for 250 ms. */
public final class ScrollSyncListener implements View.OnScrollChangeListener {
    public final int kind;
    public final Ref.ObjectRef offset;
    public final LinearLayout oppScrollView;
    public final FrameLayout effectiveHeight;
    public final Handler ensureCapacityOf;
    public final String refExpanded;

    public ScrollSyncListener(Ref.ObjectRef offset, LinearLayout oppScrollView, FrameLayout effectiveHeight, Handler ensureCapacityOf, String refExpanded, int kind) {
        this.kind = kind;
        this.offset = offset;
        this.oppScrollView = oppScrollView;
        this.effectiveHeight = effectiveHeight;
        this.ensureCapacityOf = ensureCapacityOf;
        this.refExpanded = refExpanded;
    }

    @Override
    public final void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

        switch (kind) {
            case 0: {
                // Keeps the position from before the first change until something clears it, so
                // repeated events do not move the starting point.
                if (offset.element == null) offset.element = oldScrollY;
                // Content size minus viewport size, floored at 0: 1200 − 800 gives 400, and 600 −
                // 800 gives 0.
                int maxScroll = oppScrollView.getHeight() - effectiveHeight.getHeight();
                if (maxScroll < 0) maxScroll = 0;
                Intrinsics.checkNotNull(v);
                // Clears every pending callback and message on this handler, not only earlier
                // settle tasks, so only the task posted last runs.
                ensureCapacityOf.removeCallbacksAndMessages(null);
                ensureCapacityOf.postDelayed(new ScrollSettleTask(offset, scrollY, refExpanded, v, maxScroll), 250);
                break;
            }
            // Any other kind applies the same debounce on the horizontal axis.
            default: {
                if (offset.element == null) offset.element = oldScrollX;
                int maxScroll = oppScrollView.getWidth() - effectiveHeight.getWidth();
                if (maxScroll < 0) maxScroll = 0;
                Intrinsics.checkNotNull(v);
                ensureCapacityOf.removeCallbacksAndMessages(null);
                ensureCapacityOf.postDelayed(new ScrollSettleTask(offset, scrollX, refExpanded, v, maxScroll), 250);
                break;
            }
        }
    }
}
