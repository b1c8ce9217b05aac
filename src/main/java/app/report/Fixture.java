package app.report;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Fixture {
    public final String fixtureId;
    public final String label;
    public final Map eventTypes;

    public Fixture(String fixtureId, String label, Map eventTypes) {
        this.fixtureId = fixtureId;
        this.label = label;
        this.eventTypes = eventTypes;
    }

    /**
     * Lowercasing uses Locale.ROOT so the result does not depend on the device locale. An unknown
     * action yields kotlin.collections.SetsKt.emptySet() rather than null. A null action throws.
     */
    public final Set<String> eventsFor(String action) {
        Set set = (Set) this.eventTypes.get(action.toLowerCase(Locale.ROOT));
        return set == null ? kotlin.collections.SetsKt.emptySet() : set;
    }
}
