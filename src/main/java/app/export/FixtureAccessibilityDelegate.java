/*
 * Wraps a view's accessibility handling so that each accessibility action performed on it is
 * logged as a session event. An optional initialize hook can edit the node info after the default
 * setup. An optional perform hook can take over an action. Each action is tied to a trial taken
 * from the target for the host's display and given a per-trial sequence number. It is added to
 * that trial's sample collector and queued to the recorder with its name, result, argument keys
 * and callback time.
 */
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

public final class FixtureAccessibilityDelegate extends View.AccessibilityDelegate {
    public final String fixtureId;
    /**
     * Called with the AccessibilityNodeInfo after the default initialization; when null, nothing
     * extra is applied.
     */
    public final Function1 onInitialize;
    /**
     * Called with host, action id and arguments. A non-null Boolean becomes the result and the
     * view's default action is skipped. Null leaves the action to the view.
     */
    public final Function3 onPerform;

    public FixtureAccessibilityDelegate(String fixtureId, Function1 onInitialize, Function3 onPerform) {
        this.fixtureId = fixtureId;
        this.onInitialize = onInitialize;
        this.onPerform = onPerform;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        // Default node setup runs first, so the hook can override whatever it filled in.
        super.onInitializeAccessibilityNodeInfo(host, info);
        Function1 hook = this.onInitialize;
        if (hook != null) {
            hook.invoke(info);
        }
    }

    // Performs the action (through the fixture handler if it answers) and records it as a session event.
    @Override
    public final boolean performAccessibilityAction(View host, int action, Bundle args) {
        List argumentKeys;
        Set keys;
        Function3 handler = this.onPerform;
        Boolean handledByFixture = handler != null ? (Boolean) handler.invoke(host, action, args) : null;
        boolean result = handledByFixture != null ? handledByFixture.booleanValue() : super.performAccessibilityAction(host, action, args);
        int displayId = ReportBuilder.displayIdOf(host);
        // Null arguments and a null key set both give an empty list, so argumentKeys is never null
        // in the event.
        if (args == null || (keys = args.keySet()) == null) {
            argumentKeys = CollectionsKt.emptyList();
        } else {
            argumentKeys = CollectionsKt.toList(keys);
        }
        // Built separately and merged last, so handledBy comes after the six pairs in the map's
        // insertion order.
        LinkedHashMap handledByMap = ReportBuilder.pairsToMap(new Pair("handledBy", handledByFixture != null ? "fixture_delegate" : "view_default"));
        String targetFixtureId = this.fixtureId;
        // The trial id comes from the target for the host's display; a null id files the event
        // under "_unassigned".
        String trialId = InputTraceRecorder.targetFor(displayId).markFired(null);
        if (trialId == null) {
            trialId = "_unassigned";
        }
        // Sequence numbers count per stream and trial. The same number goes to the trial's
        // collector, if it has one, and into the event.
        long sequence = InputTraceRecorder.getRecorder().nextSequence("target-a11y", trialId);
        SampleCollector sampleCollector = InputTraceRecorder.trials.get(trialId);
        if (sampleCollector != null) {
            sampleCollector.addValue("target-a11y", sequence);
        }
        Pair[] keyValueArr = new Pair[6];
        keyValueArr[0] = new Pair("targetFixtureId", targetFixtureId);
        keyValueArr[1] = new Pair("actionId", Integer.valueOf(action));
        // Fallback name for ids not matched below; for example, action 7 gives "UNKNOWN_7".
        String actionName = "UNKNOWN_" + action;
        switch (action) {
            case 1:
                actionName = "SELECT";
                break;
            case 2:
                actionName = "CLEAR_SELECTION";
                break;
            case 4:
                actionName = "FOCUS";
                break;
            case 8:
                actionName = "CLEAR_FOCUS";
                break;
            case AccessibilityNodeInfo.ACTION_CLICK:
                actionName = "CLICK";
                break;
            case AccessibilityNodeInfo.ACTION_LONG_CLICK:
                actionName = "LONG_CLICK";
                break;
            case AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS:
                actionName = "ACCESSIBILITY_FOCUS";
                break;
            case AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
                actionName = "CLEAR_ACCESSIBILITY_FOCUS";
                break;
            case AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY:
                actionName = "NEXT_AT_MOVEMENT_GRANULARITY";
                break;
            case AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY:
                actionName = "PREVIOUS_AT_MOVEMENT_GRANULARITY";
                break;
            case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:
                actionName = "SCROLL_FORWARD";
                break;
            case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:
                actionName = "SCROLL_BACKWARD";
                break;
            case AccessibilityNodeInfo.ACTION_COPY:
                actionName = "COPY";
                break;
            case AccessibilityNodeInfo.ACTION_PASTE:
                actionName = "PASTE";
                break;
            case AccessibilityNodeInfo.ACTION_CUT:
                actionName = "CUT";
                break;
            case AccessibilityNodeInfo.ACTION_SET_SELECTION:
                actionName = "SET_SELECTION";
                break;
            case AccessibilityNodeInfo.ACTION_EXPAND:
                actionName = "EXPAND";
                break;
            case AccessibilityNodeInfo.ACTION_COLLAPSE:
                actionName = "COLLAPSE";
                break;
            case AccessibilityNodeInfo.ACTION_DISMISS:
                actionName = "DISMISS";
                break;
            case AccessibilityNodeInfo.ACTION_SET_TEXT:
                actionName = "SET_TEXT";
                break;
            case android.R.id.accessibilityActionSetProgress:
                actionName = "SET_PROGRESS";
                break;
            case android.R.id.accessibilityActionScrollUp:
                actionName = "SCROLL_UP";
                break;
            case android.R.id.accessibilityActionScrollLeft:
                actionName = "SCROLL_LEFT";
                break;
            case android.R.id.accessibilityActionScrollDown:
                actionName = "SCROLL_DOWN";
                break;
            case android.R.id.accessibilityActionScrollRight:
                actionName = "SCROLL_RIGHT";
                break;
        }
        keyValueArr[2] = new Pair("actionName", actionName);
        keyValueArr[3] = new Pair("result", Boolean.valueOf(result));
        keyValueArr[4] = new Pair("argumentKeys", argumentKeys);
        // Callback time is sent as a string of boot-time nanoseconds, which include deep sleep.
        // The event timestamp below is read separately, so the two can differ slightly.
        keyValueArr[5] = new Pair("callbackTime", ReportBuilder.pairsToMap(new Pair("value", String.valueOf(SystemClock.elapsedRealtimeNanos())), new Pair("unit", "ns"), new Pair("clock", "boottime"), new Pair("status", "captured")));
        LinkedHashMap eventData = ReportBuilder.pairsToMap(keyValueArr);
        eventData.putAll(handledByMap);
        // Queued only after the action has run, so the result is what the fixture hook or the view
        // actually returned.
        InputTraceRecorder.enqueueRecord(new SessionEvent("target-a11y", trialId, sequence, "accessibility_action", SystemClock.elapsedRealtimeNanos(), "accessibility_delegate", InputTraceRecorder.getEnv().envId, eventData));
        return result;
    }
}
