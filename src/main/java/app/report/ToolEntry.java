package app.report;

/**
 * One tool of the tool test plan: its id (the plan's prefs key is "t_" + id), name and variant,
 * the fixture and action it is tested on, the expected outcome, its run policy and a note.
 */
public final class ToolEntry {
    public final String id;
    public final String name;
    public final String variant;
    /** Null for tools that are never run. */
    public final String fixtureId;
    public final String action;
    public final String expected;
    public final String policy;
    public final String note;

    public ToolEntry(String id, String name, String variant, String fixtureId, String action, String expected,
                     String policy, String note) {
        this.id = id;
        this.name = name;
        this.variant = variant;
        this.fixtureId = fixtureId;
        this.action = action;
        this.expected = expected;
        this.policy = policy;
        this.note = note;
    }

    /**
     * The pathway label a trial of this tool is armed with: the name, followed by the variant when
     * there is one, so that variants of one tool stay separate pathways.
     */
    public final String pathway() {
        return variant.isEmpty() ? name : name + " " + variant;
    }
}
