/*
 * Builds and shows the flight form used both to add a leg to a trip and to edit an existing one,
 * then writes the result back into the trip. open seeds the fields from the edited leg, or for a
 * new leg from the last leg in timeline order. It scans the text of the trip's ticket files for
 * suggestion chips and lays the fields out in two-column rows through pair, dateBox and timeBox.
 * Tapping a chip routes its value through apply and two into the matching field. Saving checks
 * every date and time with fix before changing the leg, storing the trip and calling changed() on
 * the activity.
 */
package app.garvibex;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

// سازندهٔ فرم «پرواز»؛ مشترک میان «پرواز جدید» و «ویرایش پرواز».
final class LegEditor {
    // متن با حروف بزرگ (شمارهٔ پرواز و کد فرودگاه)
    private static final int LATIN_TEXT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;

    /**
     * The class holds only static helpers, so it is never instantiated.
     */
    private LegEditor() {}

    // دو ستون کنار هم (پرواز/شرکت، مبدأ/مقصد، تاریخ/ساعت…)
    private static LinearLayout pair(MainActivity a, CharSequence l1, View f1, CharSequence l2, View f2) {
        // Each column stacks its label above its field; the row keeps LinearLayout's default
        // horizontal orientation, so the two columns sit side by side.
        LinearLayout row = new LinearLayout(a);
        LinearLayout c1 = new LinearLayout(a);
        LinearLayout c2 = new LinearLayout(a);
        c1.setOrientation(LinearLayout.VERTICAL);
        c2.setOrientation(LinearLayout.VERTICAL);
        c1.addView(Dialogs.label(a, l1));
        c1.addView(f1);
        c2.addView(Dialogs.label(a, l2));
        c2.addView(f2);

        // Both columns get width 0 and weight 1, so they split the row evenly; the 4 sits in
        // mirrored margin slots and spaces the columns apart.
        row.addView(c1, Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        row.addView(c2, Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        return row;
    }

    // تاریخ: خانهٔ متن + دکمهٔ انتخاب با تقویم؛ تاریخ نامعتبر یا خالی از امروز شروع می‌کند.
    private static LinearLayout dateBox(MainActivity a, FixedCursorEditText field) {
        LinearLayout box = new LinearLayout(a);
        box.setGravity(Gravity.CENTER_VERTICAL);
        // The text field takes width 0 with weight 1, so it fills the remaining width and the
        // picker button keeps its natural size at the end.
        box.addView(field, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView btn = Ui.button(a, "\uD83D\uDCC5", Ui.BTN, Ui.TEXT, v -> {
            // The typed text is normalized first so the picker opens on the date already in the
            // field; when Tools.date cannot read it and gives null, the picker opens on today.
            java.time.LocalDate d = Tools.date(Tools.normDate(field.getText().toString()));
            if (d == null) d = java.time.LocalDate.now();
            // DatePickerDialog counts months from 0 while LocalDate counts from 1, hence the -1
            // here and the +1 in the callback: March goes in as 2 and comes back as 2, and is
            // stored as month 3, written by LocalDate.toString in the yyyy-mm-dd form of the hint.
            new android.app.DatePickerDialog(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                    (picker, y, m, day) -> field.setText(
                            java.time.LocalDate.of(y, m + 1, day).toString()),
                    d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth()).show();
        });
        box.addView(btn, Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0, 0));
        return box;
    }

    // ساعت: خانهٔ متن + دکمهٔ انتخاب ساعت (۲۴ساعته)؛ خانهٔ خالی از ۱۲:۰۰ شروع می‌کند.
    private static LinearLayout timeBox(MainActivity a, FixedCursorEditText field) {
        LinearLayout box = new LinearLayout(a);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.addView(field, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView btn = Ui.button(a, "\uD83D\uDD52", Ui.BTN, Ui.TEXT, v -> {
            // An empty or unreadable field normalizes to an empty string and opens the picker at
            // 12:00; otherwise hours come from the first two characters and minutes from index 3
            // on, so 07:45 opens at hour 7, minute 45, which relies on normTime giving hh:mm.
            String current = Tools.normTime(field.getText().toString());
            int h = current.isEmpty() ? 12 : Integer.parseInt(current.substring(0, 2));
            int m = current.isEmpty() ? 0 : Integer.parseInt(current.substring(3));
            // The last argument true selects the 24-hour clock, and the result is zero-padded
            // under Locale.ROOT so the digits stay ASCII: hour 9, minute 5 is written as 09:05.
            new android.app.TimePickerDialog(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                    (picker, hh, mm) -> field.setText(
                            String.format(Locale.ROOT, "%02d:%02d", hh, mm)),
                    h, m, true).show();
        });
        box.addView(btn, Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0, 0));
        return box;
    }

    // فرم پرواز؛ leg == null یعنی «پرواز جدید». هر دو حالت از یک فرم و یک ثبت‌کنندهٔ واحد می‌گذرند.
    static void open(MainActivity a, Trip trip, Leg leg) {
        // isNew also decides at save time whether a fresh Leg is appended or the passed leg is
        // changed in place.
        final boolean isNew = leg == null;

        // مبنای فرم: پروازِ جدید، ادامهٔ آخرین پرواز است (مبدأ← مقصد آن و تاریخِ فرودش)
        Leg src = new Leg();
        if (!isNew) {
            src.airline = leg.airline;
            src.flight = leg.flight;
            src.from = leg.from;
            src.to = leg.to;
            src.depDate = leg.depDate;
            src.depTime = leg.depTime;
            src.arrDate = leg.arrDate;
            src.arrTime = leg.arrTime;
            src.terminal = leg.terminal;
            src.gate = leg.gate;
            src.seat = leg.seat;
            src.booking = leg.booking;
            src.note = leg.note;
        } else if (!trip.legs.isEmpty()) {
            // For a new leg the latest leg in timeline order is used: its destination becomes the
            // new origin, and its landing date, or its departure date when no landing date is set,
            // becomes the new departure date. All other fields come from the fresh Leg, as they do
            // when the trip has no legs.
            List<Leg> order = Timeline.sorted(trip);
            Leg last = order.get(order.size() - 1);
            src.from = last.to;
            src.depDate = !last.arrDate.isEmpty() ? last.arrDate : last.depDate;
        }

        LinearLayout col = Dialogs.formColumn(a, a.getString(isNew ? R.string.add_flight : R.string.edit_flight));
        FixedCursorEditText flight = Dialogs.field(a, "TK961", src.flight, false);
        // Flight and airport fields ask for the capital-letters keyboard, but saving uppercases
        // them again whatever was typed.
        flight.setInputType(LATIN_TEXT);
        FixedCursorEditText airline = Dialogs.field(a, a.getString(R.string.airline), src.airline, false);

        FixedCursorEditText from = Dialogs.field(a, "GOT", src.from, false);
        FixedCursorEditText to = Dialogs.field(a, "IST", src.to, false);
        from.setInputType(LATIN_TEXT);
        to.setInputType(LATIN_TEXT);

        FixedCursorEditText depDate = Dialogs.field(a, "yyyy-mm-dd", src.depDate, false);
        FixedCursorEditText depTime = Dialogs.field(a, "hh:mm", src.depTime, false);

        FixedCursorEditText arrDate = Dialogs.field(a, "yyyy-mm-dd", src.arrDate, false);
        FixedCursorEditText arrTime = Dialogs.field(a, "hh:mm", src.arrTime, false);

        FixedCursorEditText terminal = Dialogs.field(a, a.getString(R.string.terminal), src.terminal, false);
        FixedCursorEditText gate = Dialogs.field(a, a.getString(R.string.gate), src.gate, false);
        FixedCursorEditText seat = Dialogs.field(a, a.getString(R.string.seat), src.seat, false);
        FixedCursorEditText booking = Dialogs.field(a, a.getString(R.string.booking_ref), src.booking, false);
        // Only the note field is created with true as its last argument; every other field passes
        // false.
        FixedCursorEditText note = Dialogs.field(a, a.getString(R.string.note), src.note, true);

        // اطلاعات پرواز را از متن بلیت‌های پیوست‌شده به سفر استخراج می‌کند و روی فرم پیشنهاد می‌دهد.
        String tripText = Blocks.ticketText(trip.files);
        // The known airport codes are copied into a HashSet for the parser, and the current year
        // is passed along to the scan.
        java.util.Set<String> knownCodes = new java.util.HashSet<>(Store.airportCodes(a));
        TicketParser.Found found = TicketParser.scan(tripText,
                java.time.LocalDate.now().getYear(), knownCodes);
        // Chips are built only when the scan found something; otherwise a single note takes their
        // place.
        if (!found.isEmpty()) {
            col.addView(Dialogs.label(a, a.getString(R.string.suggestions)));
            HorizontalScrollView strip = new HorizontalScrollView(a);
            strip.setHorizontalScrollBarEnabled(false);
            LinearLayout row = new LinearLayout(a);
            strip.addView(row);
            // seen holds type:value keys so a value found several times yields one chip;
            // duplicates are skipped before the counter, so they do not use up the limit.
            java.util.Set<String> seen = new java.util.HashSet<>();
            int shown = 0;
            for (TicketParser.Tok tk : found.all) {
                if (!seen.add(tk.type + ":" + tk.value)) continue;
                // The count is compared before it is incremented, so at most 60 distinct chips are
                // added: the 61st distinct token sees 60 and ends the loop.
                if (shown++ >= 60) break;
                String[] prefix = {"\u2708 ", "\uD83D\uDD52 ", "\uD83D\uDCC5 ", "\uD83D\uDCCD ",
                        "# ", "\uD83D\uDCBA ", "T ", "G "};
                // The prefix is chosen by using the token's type code as an index into the array
                // above.
                String label = prefix[tk.type] + tk.value;
                // Each chip captures its token and every target field, so a tap fills the form
                // straight away without scanning again.
                row.addView(Ui.chip(a, label, false, vv ->
                                apply(a, tk, flight, airline, from, to, depDate, depTime,
                                        arrDate, arrTime, terminal, gate, seat, booking)),
                        Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8, 0));
            }
            col.addView(strip);
            col.addView(Blocks.note(a, a.getString(R.string.suggestions_note)),
                    Blocks.gap(a, 2));
        } else {
            // پیشنهادی پیدا نشد؛ یادداشتی در این باره نشان داده می‌شود
            col.addView(Blocks.note(a, a.getString(R.string.suggestions_none)),
                    Blocks.gap(a, 4));
        }

        col.addView(pair(a, a.getString(R.string.flight_number), flight,
                a.getString(R.string.airline), airline));
        col.addView(pair(a, a.getString(R.string.from_airport), from,
                a.getString(R.string.to_airport), to));
        // Departure and landing each get a heading label followed by a date and time pair built
        // from the picker boxes.
        col.addView(Dialogs.label(a, a.getString(R.string.departure)));
        col.addView(pair(a, a.getString(R.string.date), dateBox(a, depDate),
                a.getString(R.string.time), timeBox(a, depTime)), Blocks.gap(a, 0));

        col.addView(Dialogs.label(a, a.getString(R.string.landing)));
        col.addView(pair(a, a.getString(R.string.date), dateBox(a, arrDate),
                a.getString(R.string.time), timeBox(a, arrTime)), Blocks.gap(a, 0));
        col.addView(Blocks.note(a, a.getString(R.string.landing_date_note)),
                Blocks.gap(a, 2));

        col.addView(pair(a, a.getString(R.string.terminal), terminal,
                a.getString(R.string.gate), gate));
        col.addView(pair(a, a.getString(R.string.seat), seat,
                a.getString(R.string.booking_ref), booking));
        col.addView(Dialogs.label(a, a.getString(R.string.note)));
        col.addView(note);

        // A one-element array lets the button lambdas reach the dialog that showForm creates only
        // at the end; the buttons can be tapped only after it is shown, by which time dialog[0] is
        // set.
        final AlertDialog[] dialog = new AlertDialog[1];
        LinearLayout bar = new LinearLayout(a);
        bar.addView(Ui.button(a, a.getString(R.string.save), Ui.ACCENT, Color.BLACK, v -> {
            // All four date and time fields are checked before anything is written, so one bad
            // entry leaves the leg unchanged; empty fields pass as empty strings.
            String date = fix(depDate, true);
            String time = fix(depTime, false);
            String arrDateV = fix(arrDate, true);
            String arrTimeV = fix(arrTime, false);
            if (date == null || time == null || arrDateV == null || arrTimeV == null) {
                Toast.makeText(a, R.string.bad_date_time, Toast.LENGTH_LONG).show();
                return;
            }
            // When editing, l is the same object already held in trip.legs, so changes apply in
            // place and only a new leg has to be appended below.
            Leg l = isNew ? new Leg() : leg;
            // Flight numbers are trimmed, uppercased and stripped of inner spaces, so " ab 12 " is
            // saved as "AB12".
            l.flight = flight.getText().toString().trim().toUpperCase(Locale.ROOT).replace(" ", "");
            l.airline = airline.getText().toString().trim();
            // A blank airline is filled in from the flight number through
            // TicketParser.airlineName.
            if (l.airline.isEmpty()) l.airline = TicketParser.airlineName(l.flight);

            // Airport codes, seat and booking are uppercased as well; terminal, gate and note are
            // only trimmed.
            l.from = from.getText().toString().trim().toUpperCase(Locale.ROOT);
            l.to = to.getText().toString().trim().toUpperCase(Locale.ROOT);
            l.depDate = date;
            l.depTime = time;
            l.arrDate = arrDateV;
            l.arrTime = arrTimeV;
            l.terminal = terminal.getText().toString().trim();
            l.gate = gate.getText().toString().trim();
            l.seat = seat.getText().toString().trim().toUpperCase(Locale.ROOT);
            l.booking = booking.getText().toString().trim().toUpperCase(Locale.ROOT);
            l.note = note.getText().toString().trim();
            if (isNew) trip.legs.add(l);
            // The trip is stored first, then the dialog is closed and changed() is called on the
            // activity.
            Store.updateTrip(a, trip);
            dialog[0].dismiss();
            a.changed();
        }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        bar.addView(Ui.button(a, a.getString(R.string.cancel), Ui.BTN, Ui.TEXT,
                        v -> dialog[0].dismiss()), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT,
                1, 4, 0, 0, 0));
        col.addView(bar, Blocks.gap(a, 16));

        // حذف پرواز، پس از تأیید (فقط در حالت ویرایش).
        if (!isNew) {
            // The confirm title names the flight by its number, or by origin and destination when
            // the number is empty; the leg is removed only after confirmation, then the trip is
            // stored and the dialog closed just as on save.
            col.addView(Ui.button(a, a.getString(R.string.delete), Ui.BTN, Ui.WARN, v ->
                    Dialogs.confirm(a, leg.flight.isEmpty() ? leg.from + " \u2192 " + leg.to : leg.flight,
                            a.getString(R.string.delete_flight_ask), R.string.delete, () -> {
                                trip.legs.remove(leg);
                                Store.updateTrip(a, trip);
                                dialog[0].dismiss();
                                a.changed();
                            })), Blocks.gap(a, 8));
        }

        // The dialog returned by showForm is kept here, and every callback above reads dialog[0]
        // only after this assignment.
        dialog[0] = Dialogs.showForm(a, col);
    }

    // خانهٔ خالی ← ""، مقدار نامعتبر ← null، وگرنه شکل استانداردِ تاریخ/ساعت.
    private static String fix(FixedCursorEditText field, boolean date) {
        // Trimming first makes a field that holds only spaces count as empty rather than invalid.
        String t = field.getText().toString().trim();
        if (t.isEmpty()) return "";
        // Validity rests entirely on the normalizer: an empty result from normDate or normTime is
        // what marks the input as invalid.
        String n = date ? Tools.normDate(t) : Tools.normTime(t);
        return n.isEmpty() ? null : n;
    }

    // پیشنهاد را بسته به نوعش در خانهٔ متناسب می‌گذارد.
    private static void apply(MainActivity a, TicketParser.Tok t,
                              FixedCursorEditText flight, FixedCursorEditText airline,
                              FixedCursorEditText from, FixedCursorEditText to,
                              FixedCursorEditText depDate, FixedCursorEditText depTime,
                              FixedCursorEditText arrDate, FixedCursorEditText arrTime,
                              FixedCursorEditText terminal, FixedCursorEditText gate,
                              FixedCursorEditText seat, FixedCursorEditText booking) {
        String v = t.value;
        // Type codes follow the prefix order in open. GATE and any other value fall to the gate.
        switch (t.type) {
            case TicketParser.FLIGHT:
                flight.setText(v);
                // The airline is derived from the flight number only while the airline field is
                // still blank, so a name the user typed is kept.
                if (airline.getText().toString().trim().isEmpty())
                    airline.setText(TicketParser.airlineName(v));
                break;
            case TicketParser.TIME:
                // Times, dates and airports can belong in either of two fields, so two picks the
                // field or asks the user.
                two(a, v, a.getString(R.string.departure_time), depTime,
                        a.getString(R.string.landing_time), arrTime);
                break;
            case TicketParser.DATE:
                two(a, v, a.getString(R.string.departure_date), depDate,
                        a.getString(R.string.landing_date), arrDate);
                break;
            case TicketParser.AIRPORT:
                two(a, v, a.getString(R.string.from_airport), from,
                        a.getString(R.string.to_airport), to);
                break;
            // Booking, seat and terminal each have one target field, which is overwritten even if
            // it already holds text.
            case TicketParser.BOOKING: booking.setText(v); break;
            case TicketParser.SEAT: seat.setText(v); break;
            case TicketParser.TERMINAL: terminal.setText(v); break;
            default: gate.setText(v); break;
        }
    }

    // یک مقدار، دو جای ممکن (مبدأ/مقصد، ساعت حرکت/فرود) — اگر فقط یکی خالی است همان را پر کن، وگرنه بپرس.
    private static void two(MainActivity a, String v,
                            String n1, FixedCursorEditText f1, String n2, FixedCursorEditText f2) {
        // Fields holding only whitespace count as empty.
        boolean e1 = f1.getText().toString().trim().isEmpty();
        boolean e2 = f2.getText().toString().trim().isEmpty();
        if (e1 && !e2) { f1.setText(v); return; }
        if (!e1 && e2) { f2.setText(v); return; }
        // When both fields are empty or both are filled, a menu offers the two field names; choice
        // 0 writes the first field, any other choice the second, overwriting what is there.
        Dialogs.menu(a, v, new String[]{n1, n2},
                which -> (which == 0 ? f1 : f2).setText(v));
    }
}
