package app.report;

import java.util.Comparator;

/**
 * Orders MotionRecord items by sequence. All variants compare the same way, and other item types
 * fail the cast.
 */
public final class KeyEventComparator implements Comparator {
    public final int variant;

    public KeyEventComparator(int i) {
        this.variant = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                return Long.compare(((MotionRecord) obj).sequence, ((MotionRecord) obj2).sequence);
            case 1:
                return Long.compare(((MotionRecord) obj).sequence, ((MotionRecord) obj2).sequence);
            default:
                return Long.compare(((MotionRecord) obj).sequence, ((MotionRecord) obj2).sequence);
        }
    }
}
