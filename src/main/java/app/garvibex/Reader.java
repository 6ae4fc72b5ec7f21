package app.garvibex;

import android.view.ViewGroup;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Tap a scan → its text, editable.
 *
 *  With a trip given, the text can also be searched for flights: TicketParser turns it into
 *  draft legs, shown as tickable rows. Adding the ticked ones writes them to the trip and
 *  names an unnamed trip after its route. */
final class Reader {

    private Reader() {
    }

    /** Open the reader now when the text exists; otherwise read first (a wait dialog stands in)
     *  and open over it. {@code trip} given ⇒ "find flights" is offered. */
    static void open(MainActivity act, Attach att, Trip trip, Runnable persist) {
        // A null `ocr` means the scan was never read. An empty string counts as already read, so
        // it is not read again.
        if (att.ocr != null) {
            show(act, att, trip, persist);
            return;
        }
        // Not cancelable, so the wait dialog stays until the read callback dismisses it.
        AlertDialog wait = new AlertDialog.Builder(act, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.reading).setMessage(att.name).setCancelable(false).create();
        wait.show();
        Ocr.read(act, att, (text, unreadable) -> {
            wait.dismiss();
            if (unreadable) {
                Toast.makeText(act, R.string.read_failed, Toast.LENGTH_LONG).show();
                att.ocr = "";           // no text reads as no text from now on
            } else {
                persist.run();
            }
            // The reader opens even after a failed read, so the text can be typed in by hand.
            show(act, att, trip, persist);
        });
    }

    private static void show(MainActivity act, Attach att, Trip trip, Runnable persist) {
        LinearLayout col = Dialogs.formColumn(act, act.getString(R.string.text_of, att.name));
        col.addView(Blocks.note(act, act.getString(trip != null ? R.string.reader_note_trip : R.string.reader_note)), Blocks.gap(act, 4));
        // Multi-line box so long texts stay readable.
        FixedCursorEditText box = Dialogs.field(act, act.getString(R.string.text_hint), att.ocr == null ? "" : att.ocr, true);
        box.setMinLines(6);
        box.setMaxLines(12);
        col.addView(box, Blocks.gap(act, 10));

        LinearLayout results = new LinearLayout(act);
        results.setOrientation(LinearLayout.VERTICAL);
        col.addView(results);

        // This holder lets the button lambdas reach the dialog, which is created only at the end.
        // It is set before any button can be pressed.
        AlertDialog[] dlg = new AlertDialog[1];
        // Find and Close keep what was typed: the box is the file's text.
        Runnable save = () -> {
            String t = box.getText().toString();
            // Persists only when the text actually changed.
            if (!t.equals(att.ocr)) {
                att.ocr = t;
                persist.run();
            }
        };
        if (trip != null)
            col.addView(Ui.button(act, act.getString(R.string.find_flights), Ui.ACCENT, Color.BLACK,
                            v -> { save.run(); showDrafts(act, results, att.ocr, trip, persist, dlg); }),
                    Blocks.gap(act, 10));
        // With text already present, drafts are shown straight away, without pressing Find.
        if (trip != null && att.ocr != null && !att.ocr.isEmpty())
            showDrafts(act, results, att.ocr, trip, persist, dlg);

        // Copy · Close
        LinearLayout bar = new LinearLayout(act);
        bar.addView(Ui.button(act, act.getString(R.string.copy), Ui.BTN, Ui.TEXT,
                        v -> Actions.copy(act, att.name, box.getText().toString(), R.string.copied)),
                Ui.lpMargin(act, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 0, 0, 4, 0));
        bar.addView(Ui.button(act, act.getString(R.string.close), Ui.BTN, Ui.TEXT,
                        v -> { save.run(); dlg[0].dismiss(); act.changed(); }),
                Ui.lpMargin(act, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 4, 0, 0, 0));
        col.addView(bar, Blocks.gap(act, 12));

        dlg[0] = Dialogs.showForm(act, col);
    }

    /** Parse the box as it stands and show the candidate legs as tick rows. */
    private static void showDrafts(MainActivity act, LinearLayout results, String text,
                                   Trip trip, Runnable persist, AlertDialog[] dlg) {
        results.removeAllViews();
        // Dates on the ticket without a year take the current year.
        int defaultYear = LocalDate.now().getYear();
        List<Leg> drafts = TicketParser.draftLegs(text, defaultYear, Store.airportCodes(act));
        if (drafts.isEmpty()) {
            results.addView(Blocks.note(act, act.getString(R.string.no_flights_found)), Blocks.gap(act, 8));
            return;
        }

        results.addView(Blocks.heading(act, act.getString(R.string.drafts_title)));
        boolean[] ticked = new boolean[drafts.size()];
        List<TextView> rows = new ArrayList<>();
        for (int idx = 0; idx < drafts.size(); idx++) {
            final int i = idx;
            // Every draft starts ticked. A tap flips the tick and rewrites that row's prefix.
            ticked[i] = true;
            final TextView row = Ui.text(act, "", 14, Ui.TEXT, false);
            row.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
            row.setLineSpacing(0, 1.1f);
            Ui.pressable(row, Ui.BTN, 10, act);
            rows.add(row);
            row.setOnClickListener(v -> {
                ticked[i] = !ticked[i];
                row.setText((ticked[i] ? "☑  " : "☐  ") + describe(act, drafts.get(i)));
            });
            row.setText("☑  " + describe(act, drafts.get(i)));
            results.addView(row, Blocks.gap(act, 6));
        }
        results.addView(Blocks.note(act, act.getString(R.string.drafts_note)), Blocks.gap(act, 4));
        results.addView(Ui.button(act, act.getString(R.string.add_ticked), Ui.ACCENT, Color.BLACK, v -> {
            int added = 0;
            for (int i = 0; i < drafts.size(); i++) {
                if (ticked[i]) {
                    trip.legs.add(drafts.get(i));
                    added++;
                }
            }
            // When nothing is ticked, nothing is stored and the dialog stays open.
            if (added == 0) return;
            // An unnamed trip is named after its route; an existing name is kept.
            if (trip.name.isEmpty() || trip.name.equals(act.getString(R.string.new_trip_name))) {
                String route = Timeline.route(trip);
                // An empty route leaves the name unchanged.
                if (!route.isEmpty()) trip.name = route.replace(" → ", "–");
            }
            Store.updateTrip(act, trip);
            Toast.makeText(act, act.getResources().getQuantityString(R.plurals.flights_added, added, added),
                    Toast.LENGTH_LONG).show();
            dlg[0].dismiss();
            act.changed();
        }), Blocks.gap(act, 8));
    }

    /** One read-back line per leg — eyeball it against the ticket. */
    private static String describe(MainActivity act, Leg leg) {
        StringBuilder s = new StringBuilder();
        // Missing fields read as "?" or "--:--", so a gap is visible when checking against the
        // ticket.
        s.append(leg.flight.isEmpty() ? act.getString(R.string.flight_unknown) : leg.flight)
                .append("   ")
                .append(leg.from.isEmpty() ? "?" : leg.from).append(' ').append(leg.depTime.isEmpty() ? "--:--" : leg.depTime)
                .append(" → ")
                .append(leg.to.isEmpty() ? "?" : leg.to).append(' ').append(leg.arrTime.isEmpty() ? "--:--" : leg.arrTime);
        if (!leg.depDate.isEmpty())
            s.append("\n").append(leg.depDate).append(leg.arrDate.isEmpty() ? "" : " → " + leg.arrDate);
        if (!leg.booking.isEmpty())
            s.append("   ").append(leg.booking);
        return s.toString();
    }
}
