/*
 * Builds the trip screen as a vertical layout: a fixed header with an edit button, and under it a
 * scroll view whose single column holds the date summary, one row per timeline step, journey
 * totals, two action buttons, the note, the data rows and the attachment block. The constructor
 * builds everything once from the trip it is given. Taps hand off to the trip and leg editors, the
 * ticket reader, the airport page or file picking. The ticket and attachment paths save the trip
 * through Store.updateTrip and call the activity's changed callback. stepView makes each step row,
 * and infoButton adds the airport link.
 */
package app.garvibex;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Function;

/**
 * The trip page: a timeline of flight legs and the gaps between them, followed by
 * travel-time totals, actions, the note, data rows and attached files.
 */
final class TripView extends LinearLayout {

    /**
     * The scrolling body under the header, kept as a field so other code in the package can reach
     * it.
     */
    final ScrollView scroll;

    TripView(MainActivity ctx, Trip trip) {
        super(ctx);
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        // An empty trip name falls back to a localized placeholder, so the header always has a
        // title.
        String name = trip.name.isEmpty() ? ctx.getString(R.string.new_trip_name) : trip.name;
        addView(Blocks.header(ctx, name,
                        Blocks.iconBtn(ctx, R.drawable.ic_edit, Ui.TEXT,
                                ctx.getString(R.string.edit), v -> TripEditor.open(ctx, trip))),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        scroll = new ScrollView(ctx);
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(VERTICAL);
        int pad = Ui.dp(ctx, 16);
        // The bottom padding is twice the side padding, which is 32 dp at k = 1, and leaves extra
        // room under the last block.
        col.setPadding(pad, Ui.dp(ctx, 4), pad, pad * 2);
        scroll.addView(col);
        // Zero height with weight 1 makes the scroll view take all the space left below the
        // header, so the header stays put while the column scrolls.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // ── trip summary: dates and days remaining ───
        LocalDateTime first = Timeline.first(trip);
        // When Timeline.first returns null, the whole summary line is left out.
        if (first != null) {
            String dates = HomeView.dayText(ctx, first);
            LocalDateTime last = Timeline.last(trip);
            // The end day is appended only when it falls on a different calendar date from the
            // start, so a one-day trip shows a single date.
            if (last != null && !last.toLocalDate().equals(first.toLocalDate()))
                dates += " – " + HomeView.dayText(ctx, last);
            Long days = Timeline.daysUntil(trip, LocalDate.now());
            boolean ended = Timeline.isPast(trip, LocalDate.now());
            // The label is chosen in this order: ended wins over everything, a null day count
            // gives no label, more than 1 gives "in N days", 1 gives tomorrow, 0 gives today, and
            // any negative count on a trip that is not past gives ongoing. For example, days = -2
            // with ended false gives trip_ongoing.
            String rel = ended ? ctx.getString(R.string.trip_past)
                    : days == null ? ""
                    : days > 1 ? ctx.getString(R.string.trip_in_days, days)
                    : days == 1 ? ctx.getString(R.string.trip_tomorrow)
                    : ctx.getString(days == 0 ? R.string.trip_today : R.string.trip_ongoing);
            // The dot separator and label are added only when the label is non-empty, so a null
            // day count leaves just the dates.
            col.addView(Ui.text(ctx, dates + (rel.isEmpty() ? "" : "   ·   " + rel),
                    15, Ui.ACCENT, true));
        }

        // ── steps ──────────────────────────────────
        col.addView(Blocks.heading(ctx, ctx.getString(R.string.steps_title)));

        // One resolver built from the stored cards is shared by the step list and the journey
        // totals, so both resolve airports to the same zones.
        Function<String, ZoneId> zones = AirportZones.resolver(Store.cards(ctx));
        List<Timeline.Step> steps = Timeline.build(trip, zones);
        // With no steps, a hint takes the place of the timeline. The totals and actions still
        // follow.
        if (steps.isEmpty()) col.addView(Blocks.note(ctx, ctx.getString(R.string.no_flights_hint)));

        for (Timeline.Step s : steps)
            col.addView(stepView(ctx, trip, s), Blocks.gap(ctx, 6));

        // total travel time, one line per journey
        addTotals(ctx, col, Timeline.journeys(trip, zones));

        // ── stand-alone actions — add a leg, or read a ticket ──
        var actions = new LinearLayout(ctx);
        // Both buttons have zero width and weight 1, so they split the row evenly. The 4 dp end
        // margin on the first and the 4 dp start margin on the second leave 8 dp between them at k
        // = 1.
        actions.addView(Ui.button(ctx, ctx.getString(R.string.add_flight), Ui.ACCENT, Color.BLACK,
                        v -> LegEditor.open(ctx, trip, null)),
                Ui.lpMargin(ctx, 0, LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        actions.addView(Ui.button(ctx, ctx.getString(R.string.read_ticket), Ui.BTN, Ui.TEXT,
                        v -> readTicket(ctx, trip)),
                Ui.lpMargin(ctx, 0, LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(actions, Blocks.gap(ctx, 10));

        // ── note, data rows and attached files ────
        if (!trip.note.isEmpty()) {
            col.addView(Blocks.heading(ctx, ctx.getString(R.string.note)));
            col.addView(Blocks.textCard(ctx, trip.note));
        }
        if (!trip.items.isEmpty()) {
            col.addView(Blocks.heading(ctx, ctx.getString(R.string.rows_title)));
            col.addView(Blocks.items(ctx, trip.items));
        }

        // The attachment block gets this save runnable and ctx::changed, so its edits persist the
        // trip and notify the activity the same way readTicket does.
        Runnable save = () -> Store.updateTrip(ctx, trip);
        col.addView(Blocks.attachments(ctx, trip.files, save, ctx::changed, trip));
    }

    /** One line per journey of at least two legs with a known total. */
    private static void addTotals(MainActivity ctx, LinearLayout col, List<Timeline.Journey> journeys) {
        // Lines are gathered before any view is added, so the heading appears only if at least one
        // journey qualifies. For example, journeys of 1 leg, 3 legs with total 300, and 2 legs
        // with total -1 produce one line.
        StringBuilder sb = new StringBuilder();
        for (Timeline.Journey j : journeys) {
            if (j.legs.size() < 2 || j.total < 0) continue;
            // A newline goes only between lines, never before the first.
            if (sb.length() > 0) sb.append('\n');
            // Split into flying and waiting time when both are known.
            if (j.air >= 0 && j.wait >= 0)
                sb.append(ctx.getString(R.string.journey_total,
                        j.route, Tools.duration(j.total),
                        Tools.duration(j.air), Tools.duration(j.wait)));
            else
                sb.append(ctx.getString(R.string.journey_total_only,
                        j.route, Tools.duration(j.total)));
        }
        // When no journey qualified, neither the heading nor the card is added.
        if (sb.length() == 0) return;
        col.addView(Blocks.heading(ctx, ctx.getString(R.string.travel_time_title)));
        col.addView(Blocks.textCard(ctx, sb.toString()));
    }

    /** Read a ticket; with files attached, choose one or add another file. */
    private static void readTicket(MainActivity ctx, Trip trip) {
        // Both branches capture the same save runnable and pass it to Reader.open, so the reader
        // can persist changes to this trip.
        Runnable save = () -> Store.updateTrip(ctx, trip);
        // With no files attached, the picker opens at once. An empty pick changes nothing.
        // Otherwise the picked files are appended, the trip is saved, the activity is notified,
        // and the first picked file is opened.
        if (trip.files.isEmpty()) {
            ctx.pickFiles(files -> {
                if (files.isEmpty()) return;
                trip.files.addAll(files);
                save.run();
                ctx.changed();
                Reader.open(ctx, files.get(0), trip, save);
            });
            return;
        }
        // The menu lists every file name plus one final entry. For example, with 2 files the array
        // has 3 entries, and index 2 means add another file.
        String[] names = new String[trip.files.size() + 1];
        for (int i = 0; i < trip.files.size(); i++) names[i] = trip.files.get(i).name;
        names[trip.files.size()] = ctx.getString(R.string.add_another_file);
        Dialogs.menu(ctx, ctx.getString(R.string.read_ticket), names, i -> {
            // An index below the file count opens that file. The last index runs the same pick,
            // save, notify and open sequence as the no-file case.
            if (i < trip.files.size()) Reader.open(ctx, trip.files.get(i), trip, save);
            else ctx.pickFiles(files -> {
                if (files.isEmpty()) return;
                trip.files.addAll(files);
                save.run();
                ctx.changed();
                Reader.open(ctx, files.get(0), trip, save);
            });
        });
    }

    /**
     * Returns a card for a departure or landing, which opens the leg editor when tapped, or a
     * tinted gap row for a layover or airport change.
     */
    private static View stepView(MainActivity ctx, Trip trip, Timeline.Step s) {
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 6), Ui.dp(ctx, 8));

        // Layovers and airport changes get the gap row below.
        if (s.type != Timeline.LAYOVER && s.type != Timeline.CHANGE) {
            // Any type other than DEPART, LAYOVER or CHANGE is shown as a landing.
            boolean depart = s.type == Timeline.DEPART;
            // Gives the card its rounded ripple background and makes the row clickable.
            Ui.pressable(row, Ui.CARD, 12, ctx);
            Leg leg = s.leg;

            TextView icon = Ui.text(ctx, depart ? "🛫" : "🛬", 24, Ui.TEXT, false);
            row.addView(icon, Ui.lpMargin(ctx, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, 0, 0, 0, 10, 0));

            LinearLayout col = new LinearLayout(ctx);
            col.setOrientation(VERTICAL);

            // A missing time shows as --:-- and a missing place shows as ?.
            String time = s.time.isEmpty() ? "--:--" : s.time;
            String place = s.place.isEmpty() ? "?" : s.place;
            // A landing with a non-zero dayShift shows that shift with its sign, so 2 gives " +2"
            // and -1 gives " -1". Otherwise nextDay adds " +1". Departures only ever use nextDay.
            String when = ctx.getString(depart ? R.string.step_depart : R.string.step_land)
                    + "   " + time + "   " + place
                    + (s.dayShift != 0 && !depart ? "  " + (s.dayShift > 0 ? "+" : "") + s.dayShift
                    : s.nextDay ? "  +1" : "");
            col.addView(Ui.text(ctx, when, 16, Ui.TEXT, true));

            // When the date cannot be parsed, dayName returns empty and no day line is added.
            String day = dayName(s.date);
            if (!day.isEmpty()) col.addView(Ui.text(ctx, day, 13, Ui.DIM, false));

            // The flight time appears only on landings, and only when flightMinutes is not
            // negative.
            if (!depart && s.flightMinutes >= 0) {
                String t;
                // Timeline.NONE marks an unknown zone difference; a zero difference is left out too.
                if (s.zoneDiff != Timeline.NONE && s.zoneDiff != 0)
                    t = ctx.getString(R.string.flight_time_diff,
                            Tools.duration(s.flightMinutes), Tools.signedDuration(s.zoneDiff));
                else
                    t = ctx.getString(R.string.flight_time, Tools.duration(s.flightMinutes));
                col.addView(Ui.text(ctx, "⏱ " + t, 14, Ui.ACCENT, false));
            }

            // Departures add the flight and airline line and then a details line. Each part is
            // added only when non-empty and parts are joined by a dot. For example, an empty
            // terminal with gate and seat set gives "gate label B12 · seat label 14A".
            if (depart) {
                StringBuilder flight = new StringBuilder();
                if (!leg.flight.isEmpty()) flight.append(leg.flight);
                if (!leg.airline.isEmpty())
                    flight.append(flight.length() == 0 ? "" : "  ").append(leg.airline);
                if (flight.length() > 0) col.addView(Ui.text(ctx, flight.toString(), 14, Ui.ACCENT, false));

                StringBuilder det = new StringBuilder();
                if (!leg.terminal.isEmpty()) det.append(ctx.getString(R.string.terminal)).append(' ').append(leg.terminal);
                if (!leg.gate.isEmpty()) det.append(det.length() == 0 ? "" : "  ·  ")
                        .append(ctx.getString(R.string.gate)).append(' ').append(leg.gate);
                if (!leg.seat.isEmpty()) det.append(det.length() == 0 ? "" : "  ·  ")
                        .append(ctx.getString(R.string.seat)).append(' ').append(leg.seat);
                // The booking value is appended without a label.
                if (!leg.booking.isEmpty()) det.append(det.length() == 0 ? "" : "  ·  ").append(leg.booking);
                if (det.length() > 0) col.addView(Ui.text(ctx, det.toString(), 13, Ui.DIM, false));

                if (!leg.note.isEmpty()) col.addView(Ui.text(ctx, leg.note, 13, Ui.TEXT, false));
            }

            // The text column takes weight 1, so the info button, if any, sits at the end of the
            // row.
            row.addView(col, Ui.lp(0, LayoutParams.WRAP_CONTENT, 1));
            // Open the airport information page, from any row that names the airport.
            if (!s.place.isEmpty()) row.addView(infoButton(ctx, s.place));
            // Tapping anywhere on the card opens the editor for this step's leg.
            row.setOnClickListener(v -> LegEditor.open(ctx, trip, leg));
            return row;
        }

        // gap row
        Ui.pressable(row, Color.parseColor("#2A2515"), 12, ctx);
        // Gap rows use Tools.duration for known minutes and a place-only wording when the minutes
        // are negative.
        String txt;
        // Anything but a layover here is an airport change; negative minutes mean the gap is
        // unknown.
        if (s.type == Timeline.LAYOVER)
            txt = s.minutes >= 0
                    ? ctx.getString(R.string.layover_at, Tools.duration(s.minutes), s.place)
                    : ctx.getString(R.string.layover_unknown, s.place);
        else
            txt = s.minutes >= 0
                    ? ctx.getString(R.string.change_airport_gap, s.place.isEmpty() ? "?" : s.place,
                    Tools.duration(s.minutes))
                    : ctx.getString(R.string.change_airport, s.place.isEmpty() ? "?" : s.place);
        // The gap text is bold and accent-coloured at 15 sp, and weight 1 leaves room for the info
        // button.
        TextView note = Ui.text(ctx, "⏱  " + txt, 15, Ui.ACCENT, true);
        row.addView(note, Ui.lp(0, LayoutParams.WRAP_CONTENT, 1));
        // A layover names the connecting airport — offer to open its information page.
        if (s.type == Timeline.LAYOVER && !s.place.isEmpty()) row.addView(infoButton(ctx, s.place));
        return row;
    }

    /** A small info button that opens the airport information page. */
    private static View infoButton(MainActivity ctx, String code) {
        // Returns a 44 dp square tappable symbol. Its content description names the airport code,
        // and a tap calls openAirport with that code.
        TextView b = Ui.text(ctx, "ⓘ", 22, Ui.ACCENT, false);
        b.setGravity(Gravity.CENTER);
        b.setContentDescription(ctx.getString(R.string.airport_info, code));
        // Fill colour 0 is fully transparent, so only the ripple shows when pressed.
        Ui.pressable(b, 0, 22, ctx);
        b.setOnClickListener(v -> ctx.openAirport(code));
        b.setLayoutParams(new LayoutParams(Ui.dp(ctx, 44), Ui.dp(ctx, 44)));
        return b;
    }

    /**
     * Returns an empty string when Tools.date gives null. Otherwise it formats the weekday name,
     * day number, full month name and four-digit year using the default locale.
     */
    private static String dayName(String date) {
        LocalDate d = Tools.date(date);
        if (d == null) return "";
        return d.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy"));
    }
}
