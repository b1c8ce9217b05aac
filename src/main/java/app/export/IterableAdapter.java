package app.export;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

// Pairs a list with a mapping function.

public final class IterableAdapter implements kotlin.collections.Grouping {
    public final Object source;
    public Object transform;

    public IterableAdapter(Object source, Object transform) {
        this.source = source;
        this.transform = transform;
    }

    /**
     * Only source is set here; transform stays null.
     */
    public IterableAdapter(Matcher matcher, String str) {
        this.source = matcher;
    }

    @Override // kotlin.collections.Grouping
    public Iterator sourceIterator() {
        // Requires source to be a List; any other type makes this cast throw ClassCastException.
        return ((List) this.source).iterator();
    }

    // Applies the mapping function to one item.
    @Override // kotlin.collections.Grouping
    public Object keyOf(Object arg) {
        return ((kotlin.jvm.functions.Function1) this.transform).invoke(arg);
    }
}
