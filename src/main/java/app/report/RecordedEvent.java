package app.report;

import kotlin.jvm.internal.Intrinsics;

/** A named record with a validity flag; the map argument is not kept. */
public final class RecordedEvent {
    public final String name;
    public final boolean valid;
    public final String recordId;

    /**
     * payload is accepted but never stored. recordId is required; name may be null.
     */
    public RecordedEvent(String name, boolean valid, String recordId, java.util.Map payload) {
        Intrinsics.checkNotNullParameter(recordId, "recordId");
        this.name = name;
        this.valid = valid;
        this.recordId = recordId;
    }
}
