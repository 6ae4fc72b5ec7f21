/*
 * Builds and shows a form dialog for creating a trip (existing is null) or editing one. Save
 * copies the name, note and rows into the trip, stores it as new or updated, closes the dialog and
 * opens the trip in the trips tab. Editing an existing trip also offers a delete button behind a
 * confirmation.
 */
package app.garvibex;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

final class TripEditor {

    private TripEditor() {}

    static void open(MainActivity a, Trip existing) {
        boolean isNew = existing == null;
        LinearLayout col = Dialogs.formColumn(a, a.getString(isNew ? R.string.new_trip : R.string.edit));

        FixedCursorEditText name = Dialogs.field(a, a.getString(R.string.trip_name),
                isNew ? "" : existing.name, false);
        col.addView(Dialogs.label(a, a.getString(R.string.trip_name)));
        col.addView(name);

        FixedCursorEditText note = Dialogs.field(a, a.getString(R.string.note),
                isNew ? "" : existing.note, true);
        note.setMinLines(3);
        col.addView(Dialogs.label(a, a.getString(R.string.note)));
        col.addView(note);

        col.addView(Dialogs.label(a, a.getString(R.string.rows_title)));
        // Rows are edited through ItemsEditor; the trip's list is replaced by items.result() only
        // when Save is pressed.
        ItemsEditor items = new ItemsEditor(a, isNew ? new ArrayList<>() : existing.items);
        col.addView(items.view());
        col.addView(items.addButton(), Blocks.gap(a, 8));
        col.addView(Blocks.note(a, a.getString(R.string.trip_rows_note)), Blocks.gap(a, 4));

        // A one-slot array lets the button lambdas reach the dialog, which is created only at the
        // end by showForm.
        final AlertDialog[] dlg = new AlertDialog[1];
        LinearLayout bar = new LinearLayout(a);
        bar.addView(Ui.button(a, a.getString(R.string.save), Ui.ACCENT, Color.BLACK, v -> {
            // An existing trip is changed in place before updateTrip stores it.
            Trip t = isNew ? new Trip() : existing;
            t.name = name.getText().toString().trim();
            // A blank name falls back to the default trip name, so a saved trip never has an empty
            // name.
            if (t.name.isEmpty()) t.name = a.getString(R.string.new_trip_name);
            t.note = note.getText().toString().trim();
            t.items = items.result();
            if (isNew) Store.addTrip(a, t); else Store.updateTrip(a, t);
            // The dialog is closed first, then the trips tab is shown and the saved trip opened by
            // its id.
            dlg[0].dismiss();
            a.home.showTab("trips");
            a.openTrip(t.id);
        }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        bar.addView(Ui.button(a, a.getString(R.string.cancel), Ui.BTN, Ui.TEXT,
                v -> dlg[0].dismiss()), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(bar, Blocks.gap(a, 16));

        // Delete is offered only for an existing trip.
        if (!isNew) {
            col.addView(Ui.button(a, a.getString(R.string.delete), Ui.BTN, Ui.WARN, v ->
                    Dialogs.confirm(a, existing.name, a.getString(R.string.delete_trip_ask),
                            R.string.delete, () -> {
                        // After the trip is deleted, the form is dismissed and the detail view
                        // closed.
                        Store.deleteTrip(a, existing.id);
                        dlg[0].dismiss();
                        a.closeDetail();
                    })), Blocks.gap(a, 8));
        }
        dlg[0] = Dialogs.showForm(a, col);
    }
}
