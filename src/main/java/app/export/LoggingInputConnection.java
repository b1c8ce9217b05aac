/*
 * Wraps an input method's connection to a TrialEditText: each override first runs the real call,
 * then builds a small map of its arguments and hands it, with the returned boolean, to logCall.
 * logCall adds the field's tag, selection, length and current text mode and records an "ime_call"
 * text-input event through InputTraceRecorder. textSummary decides whether argument text itself
 * appears in a record.
 */
package app.export;

import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import report.ReportBuilder;
import kotlin.jvm.internal.Intrinsics;

/**
 * Wraps the text target's IME connection. Only redacted summaries - lengths, cursor/selection, and the
 * method name, never raw text - reach the report, unless the explicit text-testing mode is on.
 */
public final class LoggingInputConnection extends InputConnectionWrapper {
    public final TrialEditText host;

    public LoggingInputConnection(InputConnection target, TrialEditText host) {
        // The second argument makes the wrapper mutable, so its target can later be replaced; host
        // is checked only after super because the super call must come first.
        super(target, true);
        Intrinsics.checkNotNullParameter(host, "host");
        this.host = host;
    }

    /**
     * Null text counts as length 0; in text-testing mode a null text is still recorded under
     * "text", as null.
     */
    public static LinkedHashMap<String, Object> textSummary(CharSequence text) {
        if (InputTraceRecorder.isTextTestingEnabled()) {
            return ReportBuilder.pairsToMap(
                new Pair("textLength", text != null ? text.length() : 0),
                new Pair("text", text != null ? text.toString() : null)
            );
        } else {
            return ReportBuilder.pairsToMap(
                new Pair("textLength", text != null ? text.length() : 0)
            );
        }
    }

    /**
     * Selection and length are read from host when this runs, which is after the wrapped call, so
     * the record shows the field's state after the edit.
     */
    public final void logCall(String method, Map<String, Object> detail, boolean result) {
        TrialEditText et = host;
        LinkedHashMap<String, Object> base = ReportBuilder.pairsToMap(
            new Pair("fixtureId", et.getTag()),
            new Pair("method", method),
            new Pair("result", result),
            new Pair("selectionStart", et.getSelectionStart()),
            new Pair("selectionEnd", et.getSelectionEnd()),
            new Pair("textLength", et.getText() != null ? et.getText().length() : 0),
            new Pair("textMode", InputTraceRecorder.isTextTestingEnabled() ? "full_text_test_mode" : "lengths_and_selection_only")
        );
        // Detail entries overwrite base entries with the same key but keep the base key's
        // position: committing "ab" into a field that then holds 12 characters records textLength
        // 2, not 12.
        base.putAll(detail);
        InputTraceRecorder.recordTextInput(ReportBuilder.displayIdOf(et), "ime_call", base);
    }

    @Override public boolean commitText(CharSequence text, int newCursorPosition) {
        // The wrapped call runs first so its result can be logged; logging never changes the value
        // returned.
        boolean r = super.commitText(text, newCursorPosition);
        LinkedHashMap<String, Object> summary = textSummary(text);
        Map<String, Object> cursorPosition = Collections.<String, Object>singletonMap("newCursorPosition", newCursorPosition);
        Intrinsics.checkNotNullExpressionValue(cursorPosition, "singletonMap(...)");
        // The summary is copied into a fresh map so the cursor position follows textLength (and
        // text) in the record's key order.
        Map<String, Object> merged = new LinkedHashMap<String, Object>(summary);
        merged.putAll(cursorPosition);
        logCall("commitText", merged, r);
        return r;
    }
    @Override public boolean setComposingText(CharSequence text, int newCursorPosition) {
        boolean r = super.setComposingText(text, newCursorPosition);
        LinkedHashMap<String, Object> summary = textSummary(text);
        Map<String, Object> cursorPosition = Collections.<String, Object>singletonMap("newCursorPosition", newCursorPosition);
        Intrinsics.checkNotNullExpressionValue(cursorPosition, "singletonMap(...)");
        Map<String, Object> merged = new LinkedHashMap<String, Object>(summary);
        merged.putAll(cursorPosition);
        logCall("setComposingText", merged, r);
        return r;
    }
    @Override public boolean setComposingRegion(int start, int end) {
        boolean r = super.setComposingRegion(start, end);
        logCall("setComposingRegion", MapsKt.mapOf(new Pair("start", start), new Pair("end", end)), r);
        return r;
    }
    @Override public boolean finishComposingText() {
        boolean r = super.finishComposingText();
        // Only the base fields are recorded for this call.
        logCall("finishComposingText", MapsKt.emptyMap(), r);
        return r;
    }
    @Override public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        boolean r = super.deleteSurroundingText(beforeLength, afterLength);
        logCall("deleteSurroundingText", MapsKt.mapOf(new Pair("beforeLength", beforeLength), new Pair("afterLength", afterLength)), r);
        return r;
    }
    @Override public boolean setSelection(int start, int end) {
        boolean r = super.setSelection(start, end);
        logCall("setSelection", MapsKt.mapOf(new Pair("start", start), new Pair("end", end)), r);
        return r;
    }
    @Override public boolean performEditorAction(int actionCode) {
        boolean r = super.performEditorAction(actionCode);
        Pair editorAction = new Pair("editorAction", actionCode);
        // The pair is turned into a one-entry map keyed "editorAction" holding the raw action
        // code.
        Map singleton = Collections.singletonMap(editorAction.getFirst(), editorAction.getSecond());
        Intrinsics.checkNotNullExpressionValue(singleton, "singletonMap(...)");
        logCall("performEditorAction", singleton, r);
        return r;
    }

}
