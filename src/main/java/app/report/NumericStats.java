/*
 * Keeps a sample count and four optional statistics and renders them, together with a
 * caller-chosen unit, as a keyed map.
 */
package app.report;

import java.util.LinkedHashMap;
import report.ReportBuilder;
import kotlin.Pair;

/** Sample count with min/max/median/spread, rendered together with a unit. */
public final class NumericStats {
    public final int sampleCount;
    public final Double min;
    public final Double max;
    public final Double median;
    public final Double spread;

    public NumericStats(int sampleCount, Double min, Double max, Double median, Double spread) {
        this.sampleCount = sampleCount;
        this.min = min;
        this.max = max;
        this.median = median;
        this.spread = spread;
    }

    /**
     * Keys are n, min, max, median, spread and unit, in that argument order; null statistics are
     * handed to pairsToMap unchanged.
     */
    public final LinkedHashMap toMap(String unit) {
        return ReportBuilder.pairsToMap(new Pair("n", sampleCount), new Pair("min", min), new Pair("max", max),
                new Pair("median", median), new Pair("spread", spread),
                new Pair("unit", unit));
    }
}
