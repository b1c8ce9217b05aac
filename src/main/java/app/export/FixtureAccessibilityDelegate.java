package app.export;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import app.report.SessionEvent;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function1;
import kotlin.collections.CollectionsKt;
import report.ReportBuilder;
import kotlin.Pair;

/**
 * Optional hooks adjust node info and can take over actions. Every performed action is logged as a
 * session event under the fixture id.
 */
public final class FixtureAccessibilityDelegate extends View.AccessibilityDelegate {
    public final String fixtureId;
    public final Function1 onInitialize;
    public final Function3 onPerform;

    public FixtureAccessibilityDelegate(String fixtureId, Function1 onInitialize, Function3 onPerform) {
        this.fixtureId = fixtureId;
        this.onInitialize = onInitialize;
        this.onPerform = onPerform;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        Function1 recordOrdering = this.onInitialize;
        if (recordOrdering != null) {
            // The hook runs after the default setup, so it can override the default node info.
            recordOrdering.invoke(info);
        }
    }

    // Performs the action (through the fixture handler if it answers) and records it as a session event.
    @Override
    public final boolean performAccessibilityAction(View host, int action, Bundle args) {
        List argumentKeys;
        Set setKeySet;
        Function3 handler = this.onPerform;
        // A null from the handler falls back to the default action. A Boolean becomes the result
        // and skips the default entirely.
        Boolean handledByFixture = handler != null ? (Boolean) handler.invoke(host, action, args) : null;
        boolean z = handledByFixture != null ? handledByFixture.booleanValue() : super.performAccessibilityAction(host, action, args);
        int viewId = ReportBuilder.displayIdOf(host);
        // Missing args or a missing key set give the Absent list, never null.
        if (args == null || (setKeySet = args.keySet()) == null) {
            argumentKeys = CollectionsKt.emptyList();
        } else {
            argumentKeys = CollectionsKt.toList(setKeySet);
        }
        LinkedHashMap handledByMap = ReportBuilder.pairsToMap(new Pair("handledBy", handledByFixture != null ? "fixture_delegate" : "view_default"));
        String str = this.fixtureId;
        // Views with no assigned target are logged under "_unassigned", which shares one sequence
        // with all such views.
        String str2 = InputTraceRecorder.targetFor(viewId).markFired(null);
        if (str2 == null) {
            str2 = "_unassigned";
        }
        String str3 = str2;
        // The sequence advances per stream and target even when no trial is collecting for that
        // target.
        long sequence = InputTraceRecorder.getRecorder().nextSequence("target-a11y", str3);
        SampleCollector sampleCollector = (SampleCollector) InputTraceRecorder.trials.get(str3);
        if (sampleCollector != null) {
            sampleCollector.addValue("target-a11y", sequence);
        }
        Pair[] keyValueArr = new Pair[6];
        keyValueArr[0] = new Pair("targetFixtureId", str);
        keyValueArr[1] = new Pair("actionId", Integer.valueOf(action));
        // Ids not listed below are logged as UNKNOWN_ plus the id, for example UNKNOWN_1024.
        String str4 = "UNKNOWN_" + action;
        switch (action) {
            case 1:
                str4 = "SELECT";
                break;
            case 2:
                str4 = "CLEAR_SELECTION";
                break;
            case 4:
                str4 = "FOCUS";
                break;
            case 8:
                str4 = "CLEAR_FOCUS";
                break;
            case 16:
                str4 = "CLICK";
                break;
            case 32:
                str4 = "LONG_CLICK";
                break;
            case 64:
                str4 = "ACCESSIBILITY_FOCUS";
                break;
            case 128:
                str4 = "CLEAR_ACCESSIBILITY_FOCUS";
                break;
            case 256:
                str4 = "NEXT_AT_MOVEMENT_GRANULARITY";
                break;
            case 512:
                str4 = "PREVIOUS_AT_MOVEMENT_GRANULARITY";
                break;
            case 4096:
                str4 = "SCROLL_FORWARD";
                break;
            case 8192:
                str4 = "SCROLL_BACKWARD";
                break;
            case 16384:
                str4 = "COPY";
                break;
            case 32768:
                str4 = "PASTE";
                break;
            case 65536:
                str4 = "CUT";
                break;
            case 131072:
                str4 = "SET_SELECTION";
                break;
            case 262144:
                str4 = "EXPAND";
                break;
            case 524288:
                str4 = "COLLAPSE";
                break;
            case 1048576:
                str4 = "DISMISS";
                break;
            case 2097152:
                str4 = "SET_TEXT";
                break;
            // These later actions are resource ids, not single bits like the cases above, so they
            // must stay separate cases.
            case android.R.id.accessibilityActionSetProgress:
                str4 = "SET_PROGRESS";
                break;
            case android.R.id.accessibilityActionScrollUp:
                str4 = "SCROLL_UP";
                break;
            case android.R.id.accessibilityActionScrollLeft:
                str4 = "SCROLL_LEFT";
                break;
            case android.R.id.accessibilityActionScrollDown:
                str4 = "SCROLL_DOWN";
                break;
            case android.R.id.accessibilityActionScrollRight:
                str4 = "SCROLL_RIGHT";
                break;
        }
        keyValueArr[2] = new Pair("actionName", str4);
        keyValueArr[3] = new Pair("result", Boolean.valueOf(z));
        keyValueArr[4] = new Pair("argumentKeys", argumentKeys);
        // Callback time and the event timestamp come from two separate clock reads, so they can
        // differ slightly. The value is a string of boot-time nanoseconds.
        keyValueArr[5] = new Pair("callbackTime", ReportBuilder.pairsToMap(new Pair("value", String.valueOf(SystemClock.elapsedRealtimeNanos())), new Pair("unit", "ns"), new Pair("clock", "boottime"), new Pair("status", "captured")));
        LinkedHashMap eventData = ReportBuilder.pairsToMap(keyValueArr);
        // handledBy is added after the six fixed keys, so it comes last in the ordered map.
        eventData.putAll(handledByMap);
        InputTraceRecorder.enqueueRecord(new SessionEvent("target-a11y", str3, sequence, "accessibility_action", SystemClock.elapsedRealtimeNanos(), "accessibility_delegate", InputTraceRecorder.getEnv().envId, eventData));
        // The result is returned only after the event has been enqueued, whichever path handled
        // it.
        return z;
    }
}
