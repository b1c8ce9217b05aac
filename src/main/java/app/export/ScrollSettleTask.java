package app.export;

import android.view.View;

import java.util.LinkedHashMap;

import report.ReportBuilder;

/**
 * Posted after a scroll settles: records the start and settled offsets, then clears
 * the stored start offset.
 */
public final class ScrollSettleTask implements Runnable {
  public final m.a_2 holder;
  public final int fallbackOffset;
  public final String eventName;
  public final View anchorView;
  public final int maxOffset;

  public ScrollSettleTask(
      m.a_2 holder, int fallbackOffset, String eventName, View anchorView, int maxOffset) {
    this.holder = holder;
    this.fallbackOffset = fallbackOffset;
    this.eventName = eventName;
    this.anchorView = anchorView;
    this.maxOffset = maxOffset;
  }

  @Override
  public final void run() {
    Integer stored = (Integer) holder.b;
    // With no stored start, start equals the settled offset, and the outcome reports no scroll.
    int start = (stored != null ? stored : fallbackOffset);
    int displayIdOf = ReportBuilder.displayIdOf(anchorView);
    // Example: a start of 0 and a settled offset of 300 records scrolled=true.
    boolean scrolled = fallbackOffset != start;
    LinkedHashMap outcome =
        ReportBuilder.pairsToMap(
            new l.a_2("startOffsetPx", start),
            new l.a_2("settledOffsetPx", fallbackOffset),
            new l.a_2("maxOffsetPx", maxOffset),
            new l.a_2("settledAfterMs", 250));
    FixtureRecorder.recordFixtureOutcome(eventName, displayIdOf, "list_scrolled", scrolled, outcome);
    // Cleared so a later settle without a fresh start doesn't reuse this one.
    holder.b = null;
  }
}
