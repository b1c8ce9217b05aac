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
    public final EditText labelField;
    public final MainActivity activity;
    public final List pathways;
    public final Spinner pathwaySpinner;
    public final Spinner typeSpinner;
    public final EditText noteField;
    public final EditText durationField;
    public final EditText seedField;
    public final EditText rateField;
    public final EditText countField;
    public final EditText limitField;

    // Handles the view click.
    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object it) {
        String trim;
        String str;

        View view = (View) it;
        int i = MainActivity.DEFAULT_CODE;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "it");

        // The label is trimmed; if it is blank, a toast is shown and nothing is launched.
        trim = kotlin.text.StringsKt.trim(this.labelField.getText().toString()).toString();
        if (trim.length() == 0) {
            Toast.makeText(this.activity, "Enter a pathway label first", 0).show();
        } else {
            // The spinner position indexes pathways, so the list must be in the same order as the
            // spinner's items.
            String str5 = ((Fixture) this.pathways.get(this.pathwaySpinner.getSelectedItemPosition())).fixtureId;
            String listener = this.typeSpinner.getSelectedItem().toString();
            String note = this.noteField.getText().toString();
            boolean isBlank = kotlin.text.StringsKt.isBlank(note);
            Context activity = this.activity;
            // A blank note is passed as null, not as an empty string.
            if (isBlank) {
                str = null;
            } else {
                str = note;
            }

            // All values go into a URL that becomes the intent data for LabActivity; the numeric
            // fields are converted by the calls below.
            activity.startActivity(new Intent(activity, LabActivity.class).setData(Uri.parse(ReportBuilder.buildArmUrl(str5, trim, listener, str,
                    kotlin.text.StringsKt.toFloatOrNull(this.durationField.getText().toString()),
                    kotlin.text.StringsKt.toFloatOrNull(this.seedField.getText().toString()),
                    kotlin.text.StringsKt.toLongOrNull(this.rateField.getText().toString()),
                    kotlin.text.StringsKt.toFloatOrNull(this.countField.getText().toString()),
                    kotlin.text.StringsKt.toFloatOrNull(this.limitField.getText().toString())))));
        }
        return kotlin.Unit.INSTANCE;
    }

    public PathwayLaunchListener(EditText editText, MainActivity mainActivity, List list, Spinner spinner, Spinner spinner2, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7) {
        this.labelField = editText;
        this.activity = mainActivity;
        this.pathways = list;
        this.pathwaySpinner = spinner;
        this.typeSpinner = spinner2;
        this.noteField = editText2;
        this.durationField = editText3;
        this.seedField = editText4;
        this.rateField = editText5;
        this.countField = editText6;
        this.limitField = editText7;
    }
}
