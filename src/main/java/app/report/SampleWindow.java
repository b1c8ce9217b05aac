/*
 * Pairs a raw ArrayList of values with an int limit; neither is checked or enforced here.
 */
package app.report;

public final class SampleWindow {
    public final java.util.ArrayList values;
    public final int limit;

    public SampleWindow(java.util.ArrayList values, int limit) {
        this.values = values;
        this.limit = limit;
    }
}
