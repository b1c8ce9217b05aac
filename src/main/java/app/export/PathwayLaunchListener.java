/*
 * Launches LabActivity for a declared pathway from MainActivity's form. On click it checks the
 * label, takes the fixture from the spinner position and the action from the type spinner, and
 * parses the optional note and numeric fields. It then passes them all through
 * ReportBuilder.buildArmUrl as the intent's data URI.
 */
package app.export;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import dev.zalmetro.LabActivity;
import dev.zalmetro.MainActivity;

import app.report.Fixture;

import report.ReportBuilder;

import java.util.List;

// Responds to the matching view click.

public final class PathwayLaunchListener implements kotlin.jvm.functions.Function1 {
    /**
     * The form fields are read at click time, so the values used are those present when the button
     * is pressed.
     */
    public final EditText labelField;
    public final MainActivity activity;
    /**
     * Fixtures in spinner order, indexed by the fixture spinner's position.
     */
    public final List fixtures;
    public final Spinner fixtureSpinner;
    public final Spinner typeSpinner;
    public final EditText noteField;
    public final EditText declaredXField;
    public final EditText declaredYField;
    public final EditText declaredDurationField;
    public final EditText declaredEndXField;
    public final EditText declaredEndYField;

    // Handles the view click.
    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object it) {
        String label;
        String noteOrNull;

        View view = (View) it;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "it");

        // The label is trimmed first, so a label of only spaces counts as empty and only a toast
        // is shown; nothing is launched.
        label = kotlin.text.StringsKt.trim(this.labelField.getText().toString()).toString();
        if (label.length() == 0) {
            Toast.makeText(this.activity, "Enter a pathway label first", Toast.LENGTH_SHORT).show();
        } else {
            // The spinner position indexes fixtures, so the list must be in the same order as the
            // spinner's items.
            String fixtureId = ((Fixture) this.fixtures.get(this.fixtureSpinner.getSelectedItemPosition())).fixtureId;
            // The action is the type spinner's selected text, which PathwaySpinnerListener fills
            // from the chosen fixture's eventTypes keys.
            String action = this.typeSpinner.getSelectedItem().toString();
            String note = this.noteField.getText().toString();
            boolean isBlank = kotlin.text.StringsKt.isBlank(note);
            Context activity = this.activity;
            // A blank note, such as spaces only, is passed as null rather than as text.
            if (isBlank) {
                noteOrNull = null;
            } else {
                noteOrNull = note;
            }

            // Each numeric field becomes null when empty or unparsable, e.g. 12.5 gives 12.5f and
            // abc gives null. The duration uses toLongOrNull, so 1.5 there also becomes null.
            activity.startActivity(new Intent(activity, LabActivity.class).setData(Uri.parse(ReportBuilder.buildArmUrl(fixtureId, label, action, noteOrNull,
                    kotlin.text.StringsKt.toFloatOrNull(this.declaredXField.getText().toString()),
                    kotlin.text.StringsKt.toFloatOrNull(this.declaredYField.getText().toString()),
                    kotlin.text.StringsKt.toLongOrNull(this.declaredDurationField.getText().toString()),
                    kotlin.text.StringsKt.toFloatOrNull(this.declaredEndXField.getText().toString()),
                    kotlin.text.StringsKt.toFloatOrNull(this.declaredEndYField.getText().toString())))));
        }
        return kotlin.Unit.INSTANCE;
    }

    public PathwayLaunchListener(EditText labelField, MainActivity activity, List fixtures, Spinner fixtureSpinner, Spinner typeSpinner, EditText noteField, EditText declaredXField, EditText declaredYField, EditText declaredDurationField, EditText declaredEndXField, EditText declaredEndYField) {
        this.labelField = labelField;
        this.activity = activity;
        this.fixtures = fixtures;
        this.fixtureSpinner = fixtureSpinner;
        this.typeSpinner = typeSpinner;
        this.noteField = noteField;
        this.declaredXField = declaredXField;
        this.declaredYField = declaredYField;
        this.declaredDurationField = declaredDurationField;
        this.declaredEndXField = declaredEndXField;
        this.declaredEndYField = declaredEndYField;
    }
}
