/*
 * Adapts a list to Kotlin's Grouping interface, so grouping operations such as eachCount can walk
 * the items and take one key from each. The variant chooses whether each key comes from a
 * MotionRecord's flags or is the item itself.
 */
package app.report;

import kotlin.collections.Grouping;

import java.util.Iterator;
import java.util.List;

public final class MappedIterable implements Grouping {
    // 0: records are keyed by their hex flags; otherwise items are their own keys.
    public final int variant;
    public final List items;

    public MappedIterable(List items, int variant) {
        this.variant = variant;
        this.items = items;
    }

    @Override
    public Iterator sourceIterator() {
        switch (this.variant) {
            case 0:
                return this.items.iterator();
            default:
                return this.items.iterator();
        }
    }

    @Override
    public Object keyOf(Object value) {
        switch (this.variant) {
            case 0:
                // Lowercase hex without padding: flags 4096 gives 0x1000, 0 gives 0x0, and -1
                // gives 0xffffffff.
                return "0x" + Integer.toHexString(((MotionRecord) value).flags);
            default:
                // An item that is not a String throws ClassCastException here.
                return (String) value;
        }
    }
}
