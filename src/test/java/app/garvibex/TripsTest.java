/*
 * Tests the trip screens through the UI: building and deleting trips, adding and validating legs,
 * the ordered timeline with layovers and totals, and the airport info buttons. open seeds Store
 * with one trip directly, starts the app and taps the trip by name, so a test begins on its view.
 * only reads the single stored trip back to check what the editors saved. flightTimes joins every
 * on-screen line that begins with the flight-time prefix, in screen order, so one comparison
 * covers all durations and shifts.
 */
package app.garvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** TripEditor, LegEditor and TripView: timeline, zones, totals and the airport ⓘ. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class TripsTest {

    /**
     * Sets only airports, date and times; other fields keep their defaults. An empty date makes an
     * undated leg.
     */
    static Leg leg(String from, String to, String date, String dep, String arr) {
        Leg l = new Leg();
        l.from = from;
        l.to = to;
        l.depDate = date;
        l.depTime = dep;
        l.arrTime = arr;
        return l;
    }

    /** Stores a trip with these legs, starts the app and opens the trip from the list. */
    static MainActivity open(String name, Leg... legs) {
        // Cleared first so this trip is the only one, which only relies on.
        Store.resetForTest();
        Trip t = new Trip();
        t.name = name;
        for (Leg l : legs) t.legs.add(l);
        Store.addTrip(RuntimeEnvironment.getApplication(), t);
        MainActivity a = Drive.start();
        Drive.tap(a, name);
        return a;
    }

    static Trip only(MainActivity a) {
        return Store.trips(a).get(0);
    }

    static String flightTimes(MainActivity a) {
        StringBuilder sb = new StringBuilder();
        // flight_time formatted with an empty argument gives the fixed prefix shared by every such
        // line.
        String lead = "⏱ " + a.getString(R.string.flight_time, "");
        for (String s : Drive.texts(a.getWindow().getDecorView())) if (s.startsWith(lead)) sb.append(s).append('\n');
        return sb.toString();
    }

    @Test
    public void tripEditorSavesNameNoteAndRowsAndDeletes() {
        MainActivity a = Drive.start();
        Drive.tapIcon(a, R.drawable.ic_add);
        Drive.tap(a, a.getString(R.string.new_trip));
        // Saving an untouched editor stores the default name and selects the new trip.
        Drive.tap(a, a.getString(R.string.save));
        Trip t = only(a);
        assertEquals(a.getString(R.string.new_trip_name), t.name);
        assertEquals(t.id, a.selId);

        Drive.tap(a, a.getString(R.string.edit));
        Drive.type(a, a.getString(R.string.trip_name), "Bali");
        Drive.type(a, a.getString(R.string.note), "Villa by the beach");
        // Fields 2 and 3 are taken as the first row's label and value, as the checks below show.
        Drive.field(a, 2).setText("Hotel booking");
        Drive.field(a, 3).setText("HX-2231");
        Drive.tap(a, a.getString(R.string.save));
        assertEquals("Bali", t.name);
        assertEquals("HX-2231", t.items.get(0).value);
        assertTrue(Drive.shows(a, "Villa by the beach"));
        assertTrue(Drive.shows(a, "Hotel booking"));

        Drive.tap(a, a.getString(R.string.edit));
        Drive.tap(a, a.getString(R.string.delete));
        HomeTest.yes();
        assertTrue(Store.trips(a).isEmpty());
        assertNull(a.selKind);
    }

    @Test
    public void legEditorAddsValidatesContinuesEditsAndDeletes() {
        MainActivity a = open("Bali");
        Drive.tap(a, a.getString(R.string.add_flight));
        // By the checks below, fields 0, 2, 3, 4, 5 and 7 are flight, from, to, date, departure
        // and arrival. 31.2.2030 names a day February lacks, so this save is refused and no leg is
        // stored.
        String[] form = {"tk 1754", "", "got", "ist", "31.2.2030", "7:05", "", "1140"};
        for (int i = 0; i < form.length; i++) Drive.field(a, i).setText(form[i]);
        Drive.tap(a, a.getString(R.string.save));
        assertEquals(a.getString(R.string.bad_date_time), Drive.toast());
        assertTrue(only(a).legs.isEmpty());
        // day-first dates are read
        Drive.field(a, 4).setText("15.1.2030");
        Drive.tap(a, a.getString(R.string.save));
        Leg l = only(a).legs.get(0);
        // The flight code is upper-cased and its space dropped. The airline, left empty in the
        // form, is filled from the code.
        assertEquals("TK1754", l.flight);
        assertEquals(TicketParser.airlineName("TK1754"), l.airline);
        assertFalse(l.airline.isEmpty());
        assertEquals("GOT", l.from);
        assertEquals("IST", l.to);
        assertEquals("2030-01-15", l.depDate);
        // 7:05 is padded to 07:05, and 1140 is split into 11:40.
        assertEquals("07:05", l.depTime);
        assertEquals("11:40", l.arrTime);

        // the next leg starts where the last one landed
        Drive.tap(a, a.getString(R.string.add_flight));
        // The new form starts at the last leg's destination and date.
        assertEquals("IST", Drive.field(a, 2).getText().toString());
        assertEquals("2030-01-15", Drive.field(a, 4).getText().toString());
        // the date picker opens at the field's date and writes the picked one back
        Drive.press(CardsTest.all(a, "\uD83D\uDCC5").get(0), false);
        DatePickerDialog picker = (DatePickerDialog) Drive.dialog();
        // Month is zero-based, so 0 is January, matching 2030-01-15.
        assertEquals(0, picker.getDatePicker().getMonth());
        assertEquals(15, picker.getDatePicker().getDayOfMonth());
        // Month 1 is February, written back as 2030-02-02.
        picker.updateDate(2030, 1, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.idle();
        assertEquals("2030-02-02", Drive.field(a, 4).getText().toString());
        Drive.field(a, 3).setText("dps");
        // 24:10 is out of range, so this save adds nothing.
        Drive.field(a, 5).setText("24:10");
        Drive.tap(a, a.getString(R.string.save));
        assertEquals(1, only(a).legs.size());
        // A dot separator is accepted: 12.45 becomes 12:45.
        Drive.field(a, 5).setText("12.45");
        Drive.tap(a, a.getString(R.string.save));
        assertEquals("12:45", only(a).legs.get(1).depTime);

        // Rows are found by their exact text, with three spaces between the parts.
        Drive.tap(a, "Departs   07:05   GOT");
        assertTrue(Drive.shows(a, a.getString(R.string.edit_flight)));
        Drive.field(a, 9).setText("D4");
        Drive.tap(a, a.getString(R.string.save));
        // l is the stored leg object itself, so the edit shows through it.
        assertEquals("D4", l.gate);
        assertEquals(2, only(a).legs.size());

        Drive.tap(a, "Departs   07:05   GOT");
        Drive.tap(a, a.getString(R.string.delete));
        HomeTest.yes();
        assertEquals(1, only(a).legs.size());
        // Deleting the GOT leg leaves only the IST to DPS one.
        assertEquals("DPS", only(a).legs.get(0).to);
    }

    @Test
    public void timelineOrdersLegsAndTotalsTheJourney() {
        MainActivity a = open("Bali",
                leg("XYZ", "ABC", "", "09:00", "10:00"),
                leg("IST", "DPS", "2030-01-15", "12:45", "06:05"),
                leg("GOT", "IST", "2030-01-15", "07:05", "11:40"),
                leg("ARN", "GOT", "2030-01-15", "", ""));
        List<String> t = Drive.texts(a.getWindow().getDecorView());
        // indexOf gives -1 for a missing row, which the check 0 <= arn catches.
        int arn = t.indexOf("Departs   --:--   ARN"), got = t.indexOf("Departs   07:05   GOT"),
                ist = t.indexOf("Departs   12:45   IST"), xyz = t.indexOf("Departs   09:00   XYZ");
        // a date without a time is that day's start; an undated leg sinks to the end
        assertTrue(t.toString(), 0 <= arn && arn < got && got < ist && ist < xyz);
        // Landing at 06:05 after a 12:45 departure falls on the next day, marked +1.
        assertTrue(t.contains("Lands   06:05   DPS  +1"));
        // GOT to IST lands at 11:40 and the next leg leaves at 12:45, so the layover is 1 h 05
        // min.
        assertTrue(Drive.shows(a, "⏱  " + a.getString(R.string.layover_at, "1 h 05 min", "IST")));
        // 07:05 to 11:40 is 4 h 35 min on the clocks, less a +2 h shift, giving 2 h 35 min. 12:45
        // to 06:05 the next day is 17 h 20 min, less +5 h, giving 12 h 20 min.
        assertEquals("⏱ " + a.getString(R.string.flight_time_diff, "2 h 35 min", "+2 h") + "\n"
                + "⏱ " + a.getString(R.string.flight_time_diff, "12 h 20 min", "+5 h") + "\n",
                flightTimes(a));
        // 2 h 35 min plus 12 h 20 min is 14 h 55 min in the air, and the 1 h 05 min layover brings
        // it to 16 h. The ARN and XYZ legs stay out of the path.
        assertTrue(Drive.shows(a, a.getString(R.string.journey_total,
                "GOT → IST → DPS", "16 h", "14 h 55 min", "1 h 05 min")));
    }

    @Test
    public void infoButtonOpensTheAirportCardOrSaysThereIsNone() {
        MainActivity a = open("Far", leg("IST", "XYZ", "2030-01-20", "10:00", "12:00"));
        List<android.widget.TextView> info = CardsTest.all(a, "ⓘ");
        // The buttons follow row order: 0 is IST and 1 is XYZ. XYZ has no card, so only a toast
        // appears and the trip stays selected.
        Drive.press(info.get(1), false);
        assertEquals(a.getString(R.string.no_airport_card, "XYZ"), Drive.toast());
        assertEquals("trip", a.selKind);
        Drive.press(info.get(0), false);
        // IST opens its seeded card, and the app switches to the airports tab.
        assertEquals("seed-ist", a.selId);
        assertEquals("airports", Store.tab(a));
    }

    @Test
    public void airportCardZonesDecideFlightTimesAndShifts() {
        MainActivity a = open("Far",
                leg("GOT", "IST", "2030-01-15", "07:05", "11:40"),
                leg("IST", "XYZ", "2030-01-20", "10:00", "12:00"));
        // XYZ has no card and no built-in zone: no flight time, no shift
        assertEquals("⏱ " + a.getString(R.string.flight_time_diff, "2 h 35 min", "+2 h") + "\n", flightTimes(a));

        Drive.tap(a, a.getString(R.string.tab_airports));
        Drive.tapIcon(a, R.drawable.ic_add);
        Drive.type(a, a.getString(R.string.airport_code), "XYZ");
        Drive.type(a, a.getString(R.string.zone_hint), "Asia/Tokyo");
        Drive.tap(a, a.getString(R.string.save));
        // the IST card's own zone wins over the built-in one
        Drive.tap(a, "Istanbul");
        Drive.tap(a, a.getString(R.string.edit));
        // The zone field is found by its current text.
        Drive.type(a, "Europe/Istanbul", "Europe/London");
        Drive.tap(a, a.getString(R.string.save));

        Drive.back(a);
        Drive.tap(a, a.getString(R.string.tab_trips));
        Drive.tap(a, "Far");
        // With IST in London time: 4 h 35 min on the clocks and a shift of minus 1 h give 5 h 35
        // min. 10:00 to 12:00 the next day is 26 h on the clocks, less +9 h, giving 17 h; the +1
        // on the landing row shows that next day.
        assertEquals("⏱ " + a.getString(R.string.flight_time_diff, "5 h 35 min", "\u22121 h") + "\n"
                + "⏱ " + a.getString(R.string.flight_time_diff, "17 h", "+9 h") + "\n", flightTimes(a));
        assertTrue(Drive.shows(a, "Lands   12:00   XYZ  +1"));
    }
}
