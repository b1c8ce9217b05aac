package app.export;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

// Pairs a list with a mapping function.

public final class IterableAdapter implements m.s_2 {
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

    @Override // m.s_2
    public Iterator b() {
        // Requires source to be a List; any other type makes this cast throw ClassCastException.
        return ((List) this.source).iterator();
    }

    // Applies the mapping function to one item.
    @Override // m.s_2
    public Object c(Object arg) {
        return ((r.b_2) this.transform).c(arg);
    }
}
