/*
 * Both fields are final, and the list is stored by reference, not copied, so later changes to it
 * show through names.
 */
package app.report;

import java.util.List;

/** The names of the bits a flag table knows, and the bits no entry claimed. */
public final class FlagDecodeResult {
    public final List<String> names;
    public final int unknownBits;

    public FlagDecodeResult(List<String> names, int unknownBits) {
        this.names = names;
        this.unknownBits = unknownBits;
    }
}
