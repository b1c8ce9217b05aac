package app.export;

import kotlin.jvm.internal.Intrinsics;

/**
 * Serialization context of one session, handed to each record's toMap: the session id, the schema
 * version and the advertised-range resolver.
 */
public final class SessionManifest {
    public final String sessionId;
    /**
     * The ProjectionFunction that resolves a device axis to its advertised-range snapshot id.
     */
    public final Object rangeResolver;
    public Object schemaVersion;

    public SessionManifest(String sessionId, ProjectionFunction projection) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        this.sessionId = sessionId;
        this.schemaVersion = "1.0";
        this.rangeResolver = projection;
    }
}
