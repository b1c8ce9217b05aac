package app.export;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import dev.zalmetro.MainActivity;

import app.report.Fixture;

import java.util.List;

// Refills the type spinner when a fixture is selected.

public final class PathwaySpinnerListener implements AdapterView.OnItemSelectedListener {
    public final Spinner spinner;
    public final MainActivity activity;
    public final List fixtures;

    // Handles the selected item.
    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        // position indexes fixtures, so fixtures must be in the same order as the fixture spinner.
        // The type spinner lists that fixture's eventTypes keys.
        List actionNames = kotlin.collections.CollectionsKt.toList(((Fixture) this.fixtures.get(position)).eventTypes.keySet());
        // A new adapter on each selection replaces the earlier type choices.
        this.spinner.setAdapter(new ArrayAdapter(this.activity, android.R.layout.simple_spinner_dropdown_item, actionNames));
    }

    // Handles the empty selection.
    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView adapterView) {
    }

    public PathwaySpinnerListener(Spinner spinner, MainActivity mainActivity, List fixtures) {
        this.spinner = spinner;
        this.activity = mainActivity;
        this.fixtures = fixtures;
    }
}
