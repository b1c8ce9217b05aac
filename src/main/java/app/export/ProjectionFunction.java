package app.export;

import android.view.accessibility.AccessibilityNodeInfo;
import app.report.CheckResult;
import app.report.MotionRecord;
import app.report.TelemetrySummary;
import java.util.Set;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Small function object whose behaviour is selected by {@code kind}: it projects report records to
 * one of their fields, adds expand/collapse/dismiss actions to accessibility nodes, and resolves the
 * advertised motion-range snapshot id of a device axis.
 */
public final class ProjectionFunction implements Function1<Object, Object>, Function3<Object, Integer, Object, Object> {
    public final int kind;

    public ProjectionFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object deviceId, Integer source, Object axis) {
        // deviceId, source and axis must all be Integers; any other type throws
        // ClassCastException.
        int id = (Integer) deviceId;
        EnvSnapshotter env = InputTraceRecorder.getEnv();
        Set<Long> ranges = env.deviceMotionRangeSets.get(id);
        String snapshotOrNull = null;
        if (ranges != null) {
            // source in the high 32 bits, the axis in the low 32 bits
            long packed = (((long) source) << 32) | (((Integer) axis) & 0xFFFFFFFFL);
            // Source 2 with axis 5 packs to 0x0000000200000005, which must be in the device's set
            // exactly.
            if (ranges.contains(packed)) {
                // The id has the form "<snapshotId>#range:<axis>:0x<source hex>", e.g.
                // "…#range:5:0x2".
                snapshotOrNull = env.deviceSnapshotIds.get(id) + "#range:" + axis + ":"
                        + ("0x" + Integer.toHexString(source));
            }
        }
        // Null when the device has no range set or the pair is not in it.
        return snapshotOrNull;
    }

    @Override
    public Object invoke(Object item) {
        // Kind 3 and any unlisted kind fall to the default and expect a CheckResult.
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter((MotionRecord) item, "it");
                return ((MotionRecord) item).producerId;
            case 1:
                Intrinsics.checkNotNullParameter((MotionRecord) item, "it");
                return ((MotionRecord) item).sequence;
            case 2:
                AccessibilityNodeInfo info = (AccessibilityNodeInfo) item;
                Intrinsics.checkNotNullParameter(info, "info");
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS);
                // Kind 2 mutates the node and returns Unit.INSTANCE rather than a field.
                return Unit.INSTANCE;
            case 4:
                Intrinsics.checkNotNullParameter((MotionRecord) item, "it");
                // Hex without padding: a source of 4098 gives "0x1002".
                return "0x" + Integer.toHexString(((MotionRecord) item).source);
            case 5:
                Intrinsics.checkNotNullParameter((MotionRecord) item, "it");
                return String.valueOf(((MotionRecord) item).deviceId);
            case 6:
                Intrinsics.checkNotNullParameter((TelemetrySummary) item, "it");
                return ((TelemetrySummary) item).sourceCounts;
            case 7:
                Intrinsics.checkNotNullParameter((TelemetrySummary) item, "it");
                return ((TelemetrySummary) item).toolTypeCounts;
            case 8:
                Intrinsics.checkNotNullParameter((TelemetrySummary) item, "it");
                return ((TelemetrySummary) item).deviceIdCounts;
            case 9:
                Intrinsics.checkNotNullParameter((TelemetrySummary) item, "it");
                return ((TelemetrySummary) item).flagCounts;
            default:
                Intrinsics.checkNotNullParameter((CheckResult) item, "it");
                return ((CheckResult) item).checkId;
        }
    }
}
