/*
 * Tests two static helpers of Telemetry used for upload summaries: stripTraceKeys, which removes
 * trace-data keys inside nested maps and lists, and sanitizeName, which limits names to a safe
 * character set and length.
 */
package app.export;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** The upload summary's rules: no trace data at any depth, names safe for the server. */
public class UploadPayloadTest {
    /**
     * Builds an insertion-ordered map from alternating key and value arguments; an odd argument
     * count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<Object, Object> map(Object... pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void traceKeysAreStrippedAtEveryDepth() {
        List<Object> outcomes = Arrays.asList(map("type", "tap", "Points", 3), "plain");
        Object payload = map("Trace", 1, "id", "t", 7, map("typedText", "secret", "keys", 2, "n", 1),
                "outcomes", outcomes, "nested", map("inner", map("samples", 9, "ok", true)));
        // The Integer key 7 comes back as the String "7", list order and plain list items are
        // kept, and Trace, typedText, keys, Points and samples are gone at every depth.
        Object expected = map("id", "t", "7", map("n", 1), "outcomes", Arrays.asList(map("type", "tap"), "plain"),
                "nested", map("inner", map("ok", true)));
        assertEquals(expected, Telemetry.stripTraceKeys(payload));
    }

    @Test
    public void namesAreSanitized() {
        // The space and the slash each become an underscore, while the colon, hyphen and dot are
        // kept.
        assertEquals("a_b_c:d-e.f", Telemetry.sanitizeName("a b/c:d-e.f"));
        // The accented letter and the newline are each replaced by one underscore.
        assertEquals("_x_", Telemetry.sanitizeName("\u00e9x\n"));
        assertEquals("_", Telemetry.sanitizeName(""));
        // 200 characters are cut to 128.
        assertEquals(128, Telemetry.sanitizeName("a".repeat(200)).length());
    }
}
