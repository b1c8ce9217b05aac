/*
 * Compares two File objects by name, ascending or descending according to kind, for use when
 * sorting file lists.
 */
package app.export;

import java.io.File;
import java.util.Comparator;

/** Orders files by name; kinds other than 0 to 2 order them in reverse. */
public final class FileNameComparator implements Comparator {
    public final int kind;

    public FileNameComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (kind) {
            // Kinds 0, 1 and 2 behave identically and sort ascending; any other kind, negative
            // ones included, takes the default branch.
            case 0:
                return kotlin.comparisons.ComparisonsKt.compareValues(((File) first).getName(), ((File) second).getName());
            case 1:
                return kotlin.comparisons.ComparisonsKt.compareValues(((File) first).getName(), ((File) second).getName());
            case 2:
                return kotlin.comparisons.ComparisonsKt.compareValues(((File) first).getName(), ((File) second).getName());
            default:
                // Swapping the arguments reverses the order: "a.jsonl" sorts after "b.jsonl" here.
                return kotlin.comparisons.ComparisonsKt.compareValues(((File) second).getName(), ((File) first).getName());
        }
    }
}
