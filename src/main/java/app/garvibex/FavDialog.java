/*
 * Builds a form dialog for one recurring departure: a read-only time summary, seven weekday toggle
 * chips and a label field. Chip state lives in a local boolean array that only Save turns into the
 * Fav's days mask. Save and Remove change the route's favs list, persist the route through
 * Store.updateRoute, dismiss the dialog and then run the optional callback; Cancel only dismisses.
 */
package app.garvibex;

import android.view.ViewGroup;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.Locale;

/**
 * Edit a recurring departure: days of week, free-text label.
 */
final class FavDialog {
    private FavDialog() {}

    static void open(MainActivity a, Route r, Fav f, boolean isNew, Runnable done) {
        LinearLayout col = Dialogs.formColumn(a, a.getString(R.string.fav_title));

        // The pin follows an arrow unless the Fav is a window whose pin equals its start, e.g.
        // 07:50–08:10 with pin 07:50 shows only the range.
        col.addView(Ui.text(a, (f.isWindow() ? f.time + "–" + f.winEnd : f.time)
                + (!f.pin.isEmpty() && !(f.isWindow() && f.pin.equals(f.time))
                ? "  →  " + f.pin : ""), 16f, Ui.TEXT, true), Blocks.gap(a, 6));
        col.addView(Blocks.note(a, a.getString(R.string.fav_days_note)), Blocks.gap(a, 4));
        final boolean[] on = new boolean[7]; // Mon..Sun
        LinearLayout row = new LinearLayout(a);
        final TextView[] chips = new TextView[7];
        for (int i = 0; i < 7; i++) {
            final int idx = i;
            on[i] = f.days == 0 || (f.days & (1 << i)) != 0;
            // An every-day value (0) opens with all chips off rather than on; Save maps an empty
            // selection back to 0.
            if (f.days == 0) on[i] = false;
            String nm = DayOfWeek.of(i + 1).getDisplayName(TextStyle.SHORT, Locale.getDefault());
            chips[i] = Ui.chip(a, nm, on[i], v -> {
                on[idx] = !on[idx];
                Ui.pressable(chips[idx], on[idx] ? Ui.ACCENT : Ui.BTN, 16f, a);
                chips[idx].setTextColor(on[idx] ? Color.BLACK : Ui.TEXT);
            });
            row.addView(chips[i],
                    Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f, i == 0 ? 0 : 2, 0, i == 6 ? 0 : 2, 0));
        }
        col.addView(row, Blocks.gap(a, 6));

        col.addView(Dialogs.label(a, a.getString(R.string.fav_name)));
        final FixedCursorEditText name = Dialogs.field(a, a.getString(R.string.fav_name), f.label, false);
        col.addView(name);

        // Held in an array so the button lambdas can reach the dialog, which exists only once
        // showForm runs at the end.
        final AlertDialog[] dlg = new AlertDialog[1];
        LinearLayout btns = new LinearLayout(a);
        btns.addView(Ui.button(a, a.getString(R.string.save), Ui.ACCENT, Color.BLACK, v -> {
            int mask = 0;
            for (int i = 0; i < 7; i++) if (on[i]) mask |= 1 << i;
            // All seven chips on collapses to 0, the same every-day value as none selected, so the
            // stored mask is never 0x7F.
            f.days = (mask == 0x7F) ? 0 : mask;
            f.label = name.getText().toString().trim();
            // A new Fav joins the route only here, so cancelling leaves the route untouched.
            if (isNew) r.favs.add(f);
            Store.updateRoute(a, r);
            dlg[0].dismiss(); if (done != null) done.run();
        }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 0, 0, 4, 0));
        btns.addView(Ui.button(a, a.getString(R.string.cancel), Ui.BTN, Ui.TEXT, v -> dlg[0].dismiss()),
                Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 4, 0, 0, 0));
        col.addView(btns, Blocks.gap(a, 16));
        if (!isNew) col.addView(Ui.button(a, a.getString(R.string.fav_remove), Ui.BTN, Ui.WARN, v -> {
            r.favs.remove(f);
            Store.updateRoute(a, r);
            dlg[0].dismiss(); if (done != null) done.run();
        }), Blocks.gap(a, 8));
        dlg[0] = Dialogs.showForm(a, col);
    }
}
