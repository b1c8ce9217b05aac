/*
 * Tracks a scrollable fixture's position: kind 0 uses vertical offsets and heights, any other kind
 * horizontal ones and widths. On each change it remembers where scrolling began, computes the
 * furthest reachable offset, and replaces any pending ScrollSettleTask with a new one delayed 250
 * ms, so the task only runs once changes stop.
 */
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
    public final LinearLayout content;
    public final FrameLayout scrollView;
    public final Handler handler;
    public final String fixtureId;

    public ScrollSyncListener(Ref.ObjectRef offset, LinearLayout content, FrameLayout scrollView, Handler handler, String fixtureId, int kind) {
        this.kind = kind;
        this.offset = offset;
        this.content = content;
        this.scrollView = scrollView;
        this.handler = handler;
        this.fixtureId = fixtureId;
    }

    @Override
    public final void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

        switch (kind) {
            case 0: {
                // The starting offset is captured from the first change's old position and kept
                // while the ref stays non-null.
                if (offset.element == null) offset.element = oldScrollY;
                // The furthest offset is content size minus viewport size: content 3000 high in a
                // 1000 view gives 2000.
                int maxScroll = content.getHeight() - scrollView.getHeight();
                // Content smaller than the viewport (800 in 1000 gives -200) is clamped to 0.
                if (maxScroll < 0) maxScroll = 0;
                Intrinsics.checkNotNull(v);
                // This drops every pending callback and message on the handler, not only earlier
                // settle tasks, so the handler should serve this listener alone.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new ScrollSettleTask(offset, scrollY, fixtureId, v, maxScroll), 250);
                break;
            }
            default: {
                // Same steps as kind 0 on the horizontal axis.
                if (offset.element == null) offset.element = oldScrollX;
                int maxScroll = content.getWidth() - scrollView.getWidth();
                if (maxScroll < 0) maxScroll = 0;
                Intrinsics.checkNotNull(v);
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new ScrollSettleTask(offset, scrollX, fixtureId, v, maxScroll), 250);
                break;
            }
        }
    }
}
