package app.report;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

/**
 * One check: id, status (pass/fail/warn), detail, plus the record ids
 * backing the status.
 */
public final class CheckResult {
    public final String checkId;
    public final String status;
    public final String detail;
    public final java.util.List<String> recordRefs;

    public CheckResult(String checkId, String status, String detail) {
        // The three-argument form uses CollectionsKt.emptyList() as recordRefs.
        this(checkId, status, detail, CollectionsKt.emptyList());
    }

    public CheckResult(String checkId, String status, String detail, java.util.List<String> recordRefs) {
        // detail and recordRefs are required, but checkId and status are not. TrialReport treats
        // any status other than "fail" or "warn" as a pass.
        Intrinsics.checkNotNullParameter(detail, "detail");
        Intrinsics.checkNotNullParameter(recordRefs, "recordRefs");
        this.checkId = checkId;
        this.status = status;
        this.detail = detail;
        this.recordRefs = recordRefs;
    }
}
