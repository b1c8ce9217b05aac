package app.export;

import android.content.Context;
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
    public Object invoke(Object deviceId, Integer axis, Object callback) {
        // deviceId, axis and callback must all be Integers; any other type throws
        // ClassCastException.
        int id = (Integer) deviceId;
        Context context = InputTraceRecorder.appContext;
        EnvSnapshotter env = InputTraceRecorder.getEnv();
        Set<Long> ranges = (Set<Long>) env.deviceMotionRangeSets.get(id);
        String snapshotOrNull = null;
        if (ranges != null) {
            // axis in the high 32 bits, the second value in the low 32 bits
            long packed = (((long) ((Integer) axis)) << 32) | (((Integer) callback) & 0xFFFFFFFFL);
            // Axis 2 with value 5 packs to 0x0000000200000005, which must be in the device's set
            // exactly.
            if (ranges.contains(packed)) {
                // The id has the form "<snapshotId>#range:<value>:0x<axis hex>", e.g.
                // "…#range:5:0x2".
                snapshotOrNull = env.deviceSnapshotIds.get(id) + "#range:" + callback + ":"
                        + ("0x" + Integer.toHexString((Integer) axis));
            }
        }
        // Null when the device has no range set or the pair is not in it.
        return snapshotOrNull;
    }

    @Override
    public Object invoke(Object fixture) {
        // Kind 3 and any unlisted kind fall to the default and expect a CheckResult.
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter((MotionRecord) fixture, "it");
                return ((MotionRecord) fixture).producerId;
            case 1:
                Intrinsics.checkNotNullParameter((MotionRecord) fixture, "it");
                return ((MotionRecord) fixture).sequence;
            case 2:
                AccessibilityNodeInfo info = (AccessibilityNodeInfo) fixture;
                Intrinsics.checkNotNullParameter(info, "info");
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS);
                // Kind 2 mutates the node and returns Unit.INSTANCE rather than a field.
                return Unit.INSTANCE;
            case 4:
                Intrinsics.checkNotNullParameter((MotionRecord) fixture, "it");
                // Hex without padding: a source of 4098 gives "0x1002".
                return "0x" + Integer.toHexString(((MotionRecord) fixture).source);
            case 5:
                Intrinsics.checkNotNullParameter((MotionRecord) fixture, "it");
                return String.valueOf(((MotionRecord) fixture).deviceId);
            case 6:
                Intrinsics.checkNotNullParameter((TelemetrySummary) fixture, "it");
                return ((TelemetrySummary) fixture).sourceCounts;
            case 7:
                Intrinsics.checkNotNullParameter((TelemetrySummary) fixture, "it");
                return ((TelemetrySummary) fixture).toolTypeCounts;
            case 8:
                Intrinsics.checkNotNullParameter((TelemetrySummary) fixture, "it");
                return ((TelemetrySummary) fixture).deviceIdCounts;
            case 9:
                Intrinsics.checkNotNullParameter((TelemetrySummary) fixture, "it");
                return ((TelemetrySummary) fixture).flagCounts;
            default:
                Intrinsics.checkNotNullParameter((CheckResult) fixture, "it");
                return ((CheckResult) fixture).fixtureId;
        }
    }
}
