/*
 * Logs each edit to the text fixture twice, as a detailed text_change trace and as a text_changed
 * outcome. beforeTextChanged stores the old length in a shared holder for onTextChanged to read,
 * relying on the TextWatcher order of before then on. With text testing enabled, the new text is
 * also compared with a fixed expected string and included raw.
 */
package app.export;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.LinkedHashMap;

import report.ReportBuilder;
import kotlin.jvm.internal.Intrinsics;

public final class TextChangeWatcher implements TextWatcher {
    public final kotlin.jvm.internal.Ref.IntRef beforeLength;
    public final TrialEditText editText;

    public TextChangeWatcher(kotlin.jvm.internal.Ref.IntRef beforeLength, TrialEditText editText) {
        this.beforeLength = beforeLength;
        this.editText = editText;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        this.beforeLength.element = s != null ? s.length() : 0;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Edits made while the field is detached from a window are not recorded.
        if (this.editText.isAttachedToWindow()) {
            // Three-way: with testing off the text is not compared at all; with it on, an exact
            // match of the whole content decides.
            String comparison = InputTraceRecorder.isTextTestingEnabled() ? Intrinsics.areEqual(s != null ? s.toString() : null, "keel test 123") ? "matches_expected_test_text" : "differs_from_expected_test_text" : "not_compared_default_mode";
            // E.g. typing one character after "ab" at the end gives beforeLength 2, afterLength 3,
            // start 2, removedCount 0, addedCount 1.
            LinkedHashMap map = ReportBuilder.pairsToMap(new kotlin.Pair[]{new kotlin.Pair("fixtureId", "fix_text"), new kotlin.Pair("beforeLength", Integer.valueOf(this.beforeLength.element)), new kotlin.Pair("afterLength", Integer.valueOf(s != null ? s.length() : 0)), new kotlin.Pair("start", Integer.valueOf(start)), new kotlin.Pair("removedCount", Integer.valueOf(before)), new kotlin.Pair("addedCount", Integer.valueOf(count)), new kotlin.Pair("selectionStart", Integer.valueOf(this.editText.getSelectionStart())), new kotlin.Pair("selectionEnd", Integer.valueOf(this.editText.getSelectionEnd())), new kotlin.Pair("comparison", comparison)});
            if (InputTraceRecorder.isTextTestingEnabled()) {
                // The raw text goes into the trace only in testing mode; the outcome record
                // carries just the lengths and the comparison.
                map.put("text", s != null ? s.toString() : null);
            }
            InputTraceRecorder.recordTextInput(ReportBuilder.displayIdOf(this.editText), "text_change", map);
            InputTraceRecorder.recordFixtureOutcome("fix_text", ReportBuilder.displayIdOf(this.editText), "text_changed", true, ReportBuilder.pairsToMap(new kotlin.Pair[]{new kotlin.Pair("beforeLength", Integer.valueOf(this.beforeLength.element)), new kotlin.Pair("afterLength", Integer.valueOf(s != null ? s.length() : 0)), new kotlin.Pair("comparison", comparison)}));
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
