/*
 * Holds static state and helpers for uploads and records: two volatile counters, a status string,
 * a single-thread executor, and functions that build mismatch maps, sanitize names and remove raw
 * trace keys from nested maps and lists.
 */
package app.export;

import android.content.Context;
import android.content.SharedPreferences;

import report.ReportBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/** Shared telemetry helpers. */
public abstract class Telemetry {
    public static volatile int sentCount = 0;
    public static volatile int failedCount = 0;

    /**
     * A single worker runs submitted tasks one at a time in submission order.
     */
    public static final ExecutorService uploadExecutor =
        Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    public static volatile String uploadStatus = "off";

    /** Keys that carry raw recognizer/typing data; stripTraceKeys drops them from every record. */
    public static final Set traceKeys =
        kotlin.collections.SetsKt.setOf(new String[]{"trace", "traces", "samples", "points", "text", "typedtext", "keys"});

    public static SharedPreferences uploadPrefs() {
        return InputTraceRecorder.appContext.getSharedPreferences("upload", Context.MODE_PRIVATE);
    }

    /** Builds a declared/actual mismatch record. */
    public static LinkedHashMap buildMismatch(Object declared, Double actual) {
        return ReportBuilder.pairsToMap(new kotlin.Pair("declared", declared), new kotlin.Pair("actual", actual));
    }

    /** Replaces characters outside [A-Za-z0-9._:-] with '_' and keeps at most 128 characters. */
    public static String sanitizeName(String s) {
        Pattern pattern = Pattern.compile("[^A-Za-z0-9._:-]");
        String replaced = pattern.matcher(s).replaceAll("_");
        // Example: "my tool!" becomes "my_tool_"; input that ends up empty returns "_".
        String taken = kotlin.text.StringsKt.take(replaced, 128);
        return taken.length() != 0 ? taken : "_";
    }

    public static Object stripTraceKeys(Object value) {
        if (value instanceof Map) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object key = entry.getKey();
                // Keys match case-insensitively, so "Trace" and "TEXT" are dropped as well.
                String lowered = String.valueOf(key).toLowerCase(Locale.ROOT);
                if (!traceKeys.contains(lowered)) {
                    // Keys are rebuilt with String.valueOf, so a null key becomes "null" and keys
                    // with the same string form collapse, the later one winning.
                    map.put(String.valueOf(key), stripTraceKeys(entry.getValue()));
                }
            }
            return map;
        }
        // Only Map and List values are walked; sets, arrays and other values are returned
        // unchanged.
        if (!(value instanceof List)) {
            return value;
        }
        Iterable<?> iterable = (Iterable<?>) value;
        // Presizes to the list's size.
        ArrayList<Object> list = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterable, 10));
        for (Object item : iterable) {
            list.add(stripTraceKeys(item));
        }
        return list;
    }
}
