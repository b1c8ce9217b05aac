package app.export;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.LinkedHashMap;

import report.ReportBuilder;
import s.a_2;

public final class TextChangeWatcher implements TextWatcher {
    public final s.e_2 beforeLength;
    public final TrialEditText editText;

    public TextChangeWatcher(s.e_2 beforeLength, TrialEditText editText) {
        this.beforeLength = beforeLength;
        this.editText = editText;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // The length before the edit is recorded here because onTextChanged sees only the new
        // text. A null sequence counts as 0.
        this.beforeLength.a = s != null ? s.length() : 0;
    }

    /**
     * The third argument is the replaced length and the fourth is the inserted length, which
     * matches how they are reported below.
     */
    @Override
    public final void onTextChanged(CharSequence s, int start, int count, int after) {
        // Changes made while the view is detached produce no records.
        if (this.editText.isAttachedToWindow()) {
            // The text is compared with the expected test text only in text-testing mode.
            // Otherwise the comparison is labelled as not compared.
            String comparison = Telemetry.isTextTesting() ? a_2.a(s != null ? s.toString() : null, "keel test 123") ? "matches_expected_test_text" : "differs_from_expected_test_text" : "not_compared_default_mode";
            LinkedHashMap map = ReportBuilder.mapOf(new l.a_2[]{new l.a_2("fixtureId", "fix_text"), new l.a_2("beforeLength", Integer.valueOf(this.beforeLength.a)), new l.a_2("afterLength", Integer.valueOf(s != null ? s.length() : 0)), new l.a_2("start", Integer.valueOf(start)), new l.a_2("removedCount", Integer.valueOf(count)), new l.a_2("addedCount", Integer.valueOf(after)), new l.a_2("selectionStart", Integer.valueOf(this.editText.getSelectionStart())), new l.a_2("selectionEnd", Integer.valueOf(this.editText.getSelectionEnd())), new l.a_2("comparison", comparison)});
            if (Telemetry.isTextTesting()) {
                // The raw text goes only into the text record, and only in text-testing mode. It
                // never goes into the fixture record.
                map.put("text", s != null ? s.toString() : null);
            }
            Telemetry.recordText(ReportBuilder.displayIdOf(this.editText), "text_change", map);
            Telemetry.recordFixture("fix_text", ReportBuilder.displayIdOf(this.editText), "text_changed", true, ReportBuilder.mapOf(new l.a_2[]{new l.a_2("beforeLength", Integer.valueOf(this.beforeLength.a)), new l.a_2("afterLength", Integer.valueOf(s != null ? s.length() : 0)), new l.a_2("comparison", comparison)}));
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
