/*
 * Holds one trial's check results and its Java/native field comparisons, and renders them into a
 * nested map. overallStatus and isInputSequenceValid rescan the checks on every call, and toMap
 * calls both, so the rendered verdicts always match the checks listed beside them. Record ids are
 * cut to 20 per check while their full count is kept, and at most 200 non-matching comparisons are
 * listed.
 */
package app.report;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import java.util.Iterator;
import java.util.LinkedHashMap;
import report.ReportBuilder;
import kotlin.Pair;

/** A trial report: overall verdict, data-quality checks and the Java/native comparison. */
public final class TrialReport {
    public final String trialId;
    public final java.util.ArrayList<CheckResult> checks;
    /**
     * Raw list whose elements toMap casts to FieldMismatch; any other element type throws
     * ClassCastException there.
     */
    public final java.util.ArrayList comparisons;
    public final boolean incomplete;

    /**
     * Only trialId is null-checked; a null checks or comparisons list makes the status methods or
     * toMap throw NullPointerException when they iterate it.
     */
    public TrialReport(String trialId, java.util.ArrayList<CheckResult> checks,
                       java.util.ArrayList comparisons, boolean incomplete) {
        Intrinsics.checkNotNullParameter(trialId, "trialId");
        this.trialId = trialId;
        this.checks = checks;
        this.comparisons = comparisons;
        this.incomplete = incomplete;
    }

    /**
     * Check ids that decide isInputSequenceValid; ids outside this set still affect
     * overallStatus.
     */
    public static final java.util.Set REQUIRED_CHECKS =
        kotlin.collections.SetsKt.setOf(new String[]{"pointer_array_consistency", "action_index_valid", "pointer_ids_unique",
                                   "contact_transitions", "event_times_ordered", "history_ordered",
                                   "down_time_consistent"});

    // Only the input-sequence checks decide validity; none of them may fail.
    public final boolean isInputSequenceValid() {
        java.util.ArrayList inputChecks = new java.util.ArrayList();
        for (CheckResult check : checks) {
            if (REQUIRED_CHECKS.contains(check.checkId)) inputChecks.add(check);
        }
        // With no required check present the sequence counts as valid, so a report holding only
        // other checks, or none, yields true even if overallStatus is "fail".
        if (inputChecks.isEmpty()) return true;
        java.util.Iterator it = inputChecks.iterator();
        while (it.hasNext()) if (Intrinsics.areEqual(((CheckResult) it.next()).status, "fail")) return false;
        return true;
    }

    /**
     * Returns "fail" if any check failed, else "warn" if any warned, else "pass"; statuses such as
     * "skip" or null count as pass. For statuses [warn, fail] the first scan finds fail, so the
     * result is "fail" even though warn comes first.
     */
    public final String overallStatus() {
        if (!checks.isEmpty()) {
            java.util.Iterator it = checks.iterator();
            while (it.hasNext()) if (Intrinsics.areEqual(((CheckResult) it.next()).status, "fail")) return "fail";
        }
        // An empty list returns "pass" here; with checks but no fail, the second scan looks for
        // warn.
        if (checks.isEmpty()) return "pass";
        java.util.Iterator it = checks.iterator();
        while (it.hasNext()) if (Intrinsics.areEqual(((CheckResult) it.next()).status, "warn")) return "warn";
        return "pass";
    }

    /**
     * Builds the output map; overall status and validity are computed at render time from the
     * current checks.
     */
    public final LinkedHashMap toMap() {
        String overall = overallStatus();
        java.util.ArrayList checkMaps = new java.util.ArrayList(CollectionsKt.collectionSizeOrDefault(checks, 10));
        Iterator checksIterator = checks.iterator();
        while (checksIterator.hasNext()) {
            CheckResult check = (CheckResult) checksIterator.next();
            // recordRefs is cut to its first 20 ids while recordRefsTotal keeps the full size, so
            // a check with 35 refs renders 20 ids and a total of 35.
            checkMaps.add(ReportBuilder.pairsToMap(new Pair("id", check.checkId),
                                                new Pair("status", check.status),
                                                new Pair("detail", check.detail),
                                                new Pair("recordRefs", CollectionsKt.take(check.recordRefs, 20)),
                                                new Pair("recordRefsTotal", check.recordRefs.size())));
        }
        // count the distinct sequences compared; list at most the first 200 non-matching entries
        java.util.ArrayList comparedSeqs = new java.util.ArrayList(CollectionsKt.collectionSizeOrDefault(comparisons, 10));
        Iterator comparedIterator = comparisons.iterator();
        while (comparedIterator.hasNext()) {
            FieldMismatch comparison = (FieldMismatch) comparedIterator.next();
            // Sequences are keyed by javaSequence, so three mismatching fields on two sequences
            // give compared = 2; matching entries are counted too.
            comparedSeqs.add(comparison.javaSequence);
        }
        Integer compared = CollectionsKt.distinct(comparedSeqs).size();
        java.util.ArrayList mismatches = new java.util.ArrayList();
        Iterator comparisonIterator = comparisons.iterator();
        while (comparisonIterator.hasNext()) {
            FieldMismatch d = (FieldMismatch) comparisonIterator.next();
            // Anything not tagged "match" is a difference; a null classification throws
            // NullPointerException here.
            if (!d.classification.equals("match")) mismatches.add(d);
        }
        // Mismatches keep their order from comparisons; with 250 mismatches only the first 200 are
        // rendered, and the number left out is not written.
        Iterable firstMismatches = CollectionsKt.take(mismatches, 200);
        java.util.ArrayList diffOut = new java.util.ArrayList(CollectionsKt.collectionSizeOrDefault(firstMismatches, 10));
        Iterator mismatchIterator = firstMismatches.iterator();
        while (mismatchIterator.hasNext()) {
            FieldMismatch d = (FieldMismatch) mismatchIterator.next();
            diffOut.add(ReportBuilder.pairsToMap(new Pair("javaSequence", d.javaSequence),
                                                 new Pair("field", d.field),
                                                 new Pair("java", d.javaValue),
                                                 new Pair("native", d.nativeValue),
                                                 new Pair("classification", d.classification)));
        }
        // The note string is written verbatim into every report's comparison section.
        LinkedHashMap javaNative = ReportBuilder.pairsToMap(new Pair("compared", compared),
                new Pair("differences", diffOut),
                new Pair("note",
                        "native copy is of the same delivered event: agreement checks the accessor path, it is not a second observation"));
        // schemaVersion is always the literal "1.0", whatever the report contains.
        return ReportBuilder.pairsToMap(new Pair("schemaVersion", "1.0"),
                new Pair("trialId", trialId),
                new Pair("overall", overall),
                new Pair("incomplete", incomplete),
                new Pair("validInputSequence", isInputSequenceValid()),
                new Pair("validInputSequenceMeaning", "event stream is internally coherent; says nothing about whether a fixture recognized the intended action"),
                new Pair("checks", checkMaps),
                new Pair("javaNativeComparison", javaNative));
    }
}
