/*
 * Orders MotionRecord objects by ascending sequence number; any argument that is not a
 * MotionRecord makes compare throw ClassCastException.
 */
package app.report;

import java.util.Comparator;

public final class KeyEventComparator implements Comparator {
    public final int variant;

    public KeyEventComparator(int variant) {
        this.variant = variant;
    }

    @Override
    public final int compare(Object first, Object second) {
        // Every branch compares sequence with Long.compare, which gives -1, 0 or 1 without the
        // overflow that subtracting two longs could cause.
        switch (this.variant) {
            case 0:
                return Long.compare(((MotionRecord) first).sequence, ((MotionRecord) second).sequence);
            case 1:
                return Long.compare(((MotionRecord) first).sequence, ((MotionRecord) second).sequence);
            default:
                return Long.compare(((MotionRecord) first).sequence, ((MotionRecord) second).sequence);
        }
    }
}
