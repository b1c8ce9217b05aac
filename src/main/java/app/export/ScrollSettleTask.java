/*
 * Reports, once a list has stopped moving, how far it scrolled. It reads the start offset from a
 * shared holder, compares it with the settled offset passed in, records a list_scrolled outcome
 * and empties the holder.
 */
package app.export;

import android.view.View;

import java.util.LinkedHashMap;

import report.ReportBuilder;

/**
 * Posted after a scroll settles: records the start and settled offsets, then clears
 * the stored start offset.
 */
public final class ScrollSettleTask implements Runnable {
  public final kotlin.jvm.internal.Ref.ObjectRef holder;
  public final int settledOffset;
  public final String fixtureId;
  public final View anchorView;
  public final int maxOffset;

  public ScrollSettleTask(
      kotlin.jvm.internal.Ref.ObjectRef holder, int settledOffset, String fixtureId, View anchorView, int maxOffset) {
    this.holder = holder;
    this.settledOffset = settledOffset;
    this.fixtureId = fixtureId;
    this.anchorView = anchorView;
    this.maxOffset = maxOffset;
  }

  @Override
  public final void run() {
    Integer stored = (Integer) holder.element;
    // With no stored start, start equals the settled offset and the scroll counts as not moved;
    // start 0 and settled 480 report true.
    int start = (stored != null ? stored : settledOffset);
    int displayId = ReportBuilder.displayIdOf(anchorView);
    boolean scrolled = settledOffset != start;
    LinkedHashMap outcome =
        ReportBuilder.pairsToMap(
            new kotlin.Pair("startOffsetPx", start),
            new kotlin.Pair("settledOffsetPx", settledOffset),
            new kotlin.Pair("maxOffsetPx", maxOffset),
            new kotlin.Pair("settledAfterMs", 250));
    InputTraceRecorder.recordFixtureOutcome(fixtureId, displayId, "list_scrolled", scrolled, outcome);
    // Emptied so a later settle with no new start reports no scroll.
    holder.element = null;
  }
}
