/*
 * Exercises the route screen on the test transit server for ticket plans and zone borders,
 * disruption notices, saved answers (snaps) and Götene's on-demand ride area. Each test saves one
 * route through open, which starts the activity, stores a fixed Demand setup when either end is an
 * on-demand area, and opens the route from the routes tab. The test then taps chips, fills the
 * date and time pickers through day and time, and waits for results. Assertions read visible
 * texts, toasts, started intents and what Store saved; journey cards are recognised by HEAD.
 */
package app.garvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Route-screen jobs on the Västtrafik stand-in: tickets, disruptions, saved answers, on-demand rides. */
@RunWith(RobolectricTestRunner.class)
public class RouteDemandTest {
    /**
     * NT is the on-demand area's name, used as fromDemand or toDemand; CENTRAL is the gid paired
     * with Göteborg Centralstation in the routes below.
     */
    private static final String NT = "Götene närtrafik", CENTRAL = "9021014001950000";
    /** A journey card's header: departure, then arrival (a day may stand before either). */
    private static final Pattern HEAD = Pattern.compile("(\\d\\d:\\d\\d) → (?:\\S+ \\S+ )?(\\d\\d:\\d\\d)$");

    /** A saved route "Test route", opened from the routes tab; demand routes get the test's setup. */
    private static MainActivity open(Route r) throws Exception {
        MainActivity a = Drive.start();
        Drive.vt();
        // The joined names are empty only when both demand fields are empty strings, so a plain
        // stop-to-stop route skips the demand setup.
        if (!(r.fromDemand + r.toDemand).isEmpty()) {
            // The Götene stops with real windows of the test's own, a booking phone and two walks.
            Demand d = Demand.gotene();
            d.phone = "0511-386 00";
            // These four windows replace the defaults; outboundWindowCallAndExactPickup taps the
            // 12:00–14:00 one as a chip.
            d.windows = new ArrayList<>(List.of("07:00-09:00", "12:00-14:00", "17:00-19:00", "21:00-23:00"));
            d.extra.clear();
            // Stop entries are name, gid and a number joined by pipes. The walk tests expect 9 and
            // 25 minute walks to these two stops, matching the third fields.
            d.stops.set(0, "Götene busstation|9021014034000000|9");
            d.stops.set(5, "Källby station|9021014034001000|25");
            Store.setDemand(a, d);
        }
        // Every route gets this same name, and the tap below opens the route by it.
        r.name = "Test route";
        Store.addRoute(a, r);
        Drive.tap(a, a.getString(R.string.tab_routes));
        Drive.tap(a, "Test route");
        return a;
    }

    private static MainActivity toLandvetter() throws Exception {
        Route r = new Route();
        r.fromName = "Åkareplatsen"; r.fromGid = "9021014001035000";
        r.toName = "Landvetter Resecentrum"; r.toGid = "9021014042110000";
        return open(r);
    }

    /** Götene's on-demand area to Göteborg (or back when home is the end). */
    private static MainActivity demandRoute(boolean homeIsEnd) throws Exception {
        Route r = new Route();
        if (homeIsEnd) { r.fromName = "Göteborg Centralstation"; r.fromGid = CENTRAL; r.toDemand = NT; }
        else { r.toName = "Göteborg Centralstation"; r.toGid = CENTRAL; r.fromDemand = NT; }
        return open(r);
    }

    private static void results(MainActivity a) {
        // Results count as shown once a ⏭ text appears.
        Drive.await("results", () -> Drive.shows(a, "⏭"));
    }

    private static void day(LocalDate d) {
        DatePickerDialog p = (DatePickerDialog) Drive.dialog();
        // The date dialog's months count from 0, hence the minus one. Confirming and idling lets
        // posted work run before the next dialog is read.
        p.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.idle();
    }

    private static void time(int h, int m) {
        TimePickerDialog p = (TimePickerDialog) Drive.dialog();
        p.updateTime(h, m);
        p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.idle();
    }

    private static LocalDate tomorrow() {
        // Tomorrow in the zone Vt.SE, so the date agrees with the one the app computes there even
        // near midnight.
        return LocalDate.now(Vt.SE).plusDays(1);
    }

    private static int count(MainActivity a, String s) {
        int n = 0;
        // Counts texts that contain s, so a text holding s twice still counts once.
        for (String t : Drive.texts(Drive.top(a))) if (t.contains(s)) n++;
        return n;
    }

    private static void settings(MainActivity a) {
        Drive.tapIcon(a, R.drawable.ic_settings);
    }

    @Test
    public void ticketPlanCountsHeldTicketAndRefinesZoneBorder() throws Exception {
        MainActivity a = toLandvetter();
        Drive.tap(a, a.getString(R.string.route_now));
        results(a);
        assertTrue(Drive.shows(a, "🎫  Zones A → B"));
        assertTrue(Drive.shows(a, "Buy AB (76 kr) when boarding at Åkareplatsen"));

        settings(a);
        Drive.tap(a, a.getString(R.string.tariff_edit));
        // A single price is rejected with the tariff_bad toast; two comma-separated prices are
        // accepted.
        Drive.type(a, "90, 180", "90");
        Drive.tap(a, a.getString(R.string.save));
        assertEquals(a.getString(R.string.tariff_bad), Drive.toast());
        Drive.type(a, "90, 180", "90, 180");
        Drive.tap(a, a.getString(R.string.tariff_held_add));
        // The held ticket's zones are typed as a lower-case a and are read back as A, with no
        // until time.
        Drive.type(a, "CB", "a");
        Drive.tap(a, a.getString(R.string.save));
        Drive.tap(a, a.getString(R.string.save));
        Drive.back(a);
        assertEquals("A", Store.tariff(a).held.get(0).zones);
        assertNull(Store.tariff(a).held.get(0).until);

        Drive.tap(a, a.getString(R.string.route_now));
        results(a);
        // With zone A held, only B is bought: 38 kr against 76 kr for AB.
        assertTrue(Drive.shows(a, "✓  Your ticket A covers part of it"));
        assertTrue(Drive.shows(a, "Buy B (38 kr) when boarding at "));
        assertTrue(Drive.shows(a, " → Landvetter Resecentrum, valid until"));
        assertTrue(Drive.shows(a, "In all 38 kr (one ticket for all zones: 76 kr)"));
        int estimated = count(a, a.getString(R.string.tk_estimated));

        // The stops of the first journey put the zone border at Korsvägen.
        Drive.tap(a, a.getString(R.string.tk_refine));
        Drive.await("refined", () -> Drive.shows(a, "Buy B (38 kr) when boarding at Korsvägen, valid"));
        // Refining settles the border on one journey, so exactly one estimated mark goes away.
        assertEquals(estimated - 1, count(a, a.getString(R.string.tk_estimated)));
    }

    @Test
    public void disruptionsOnCardAndInDialog() throws Exception {
        MainActivity a = toLandvetter();
        Drive.tap(a, a.getString(R.string.route_now));
        results(a);
        assertTrue(Drive.shows(a, "⚠ Landvetter Resecentrum: line 601 uses a temporary stop"));
        assertTrue(Drive.shows(a, "⚠ Tram 6: fewer trams"));
        Drive.tap(a, "⚠ " + a.getString(R.string.disruptions));
        String dlg = Drive.screen(a);
        assertTrue(dlg, dlg.contains("⚠ Tram 6: fewer trams\nTram 6 runs less often"));
        // The notice ends two days after today in Vt.SE, shown as day and short month plus 23:59.
        assertTrue(dlg, dlg.contains("→ " + LocalDate.now(Vt.SE).plusDays(2)
                .format(DateTimeFormatter.ofPattern("d MMM")) + " 23:59"));
        assertTrue(dlg, dlg.contains("⚠ Landvetter Resecentrum: line 601"));
        // Train 70 runs on none of the journeys shown.
        assertFalse(dlg, dlg.contains("Train 70"));
        Drive.dialog().dismiss();

        // Without traffic situations the journeys still come, and the dialog says why.
        String ts = Vt.tsApi;
        Vt.tsApi = ts + "/none";
        try {
            Drive.tap(a, a.getString(R.string.route_now));
            results(a);
        } finally {
            Vt.tsApi = ts;
        }
        assertFalse(Drive.shows(a, "⚠ Tram 6"));
        Drive.tap(a, "⚠ " + a.getString(R.string.disruptions));
        // With no traffic situations, the dialog shows the server error text instead of notices.
        assertTrue(Drive.shows(a, a.getString(R.string.vt_err_server)));
    }

    /** Walk instead → leave tomorrow 08:00 from the two walkable stops. */
    private static void walkSearch(MainActivity a) {
        // Leave-after opens a date dialog and then a time dialog, which day and time fill in that
        // order.
        Drive.tap(a, a.getString(R.string.route_walk_chip));
        Drive.tap(a, a.getString(R.string.route_leave_after));
        day(tomorrow());
        time(8, 0);
        results(a);
    }

    /** Saves the answer shown and opens it from the routes tab. */
    private static Snap saveAndOpen(MainActivity a) {
        // The test's only snap is at index 0. Back leaves the route screen, and the snap is then
        // opened by its name.
        Drive.tap(a, a.getString(R.string.snap_save_btn));
        assertEquals(a.getString(R.string.snap_saved), Drive.toast());
        Snap s = Store.snaps(a).get(0);
        Drive.back(a);
        Drive.tap(a, s.name);
        return s;
    }

    @Test
    public void walkSearchSavedAnswerOpensPicksAndSearchesAgain() throws Exception {
        MainActivity a = demandRoute(false);
        walkSearch(a);
        // Källby's train at 08:25 is just reachable on its 25 min walk; Götene's bus needs 9.
        assertTrue(Drive.shows(a, "🚶 Leave home 08:00, 25 min walk to Källby station"));
        assertTrue(Drive.shows(a, "🚶 Leave home 08:37, 9 min walk to Götene busstation"));
        Snap s = saveAndOpen(a);
        assertTrue(s.shot);

        // Each start stop shows its earliest journey, and no Shortest line is expected.
        assertTrue(Drive.shows(a, "Earliest: 08:25 → 09:57 (1 h 32 min)"));
        assertTrue(Drive.shows(a, "Earliest: 08:46 → 10:57 (2 h 11 min)"));
        assertFalse(Drive.shows(a, "Shortest:"));
        // Taking a stop stores a choice that contains T08:25|; tapping the other journey moves it
        // to T08:46|, and unpicking leaves it empty.
        Drive.tap(a, a.getString(R.string.snap_take_stop));
        assertTrue(Drive.shows(a, a.getString(R.string.snap_your_pick)));
        assertTrue(Store.snap(a, s.id).chosen.contains("T08:25|"));
        Drive.tap(a, "· 08:46 → 10:57");
        assertTrue(Store.snap(a, s.id).chosen.contains("T08:46|"));
        Drive.tap(a, a.getString(R.string.snap_unpick));
        assertEquals("", Store.snap(a, s.id).chosen);
        assertFalse(Drive.shows(a, a.getString(R.string.snap_your_pick)));

        // The screenshot opens over the answer: back closes it, not the answer.
        Drive.tap(a, a.getString(R.string.snap_screenshot));
        Drive.back(a);
        assertTrue(Drive.shows(a, a.getString(R.string.snap_by_stop)));
        // Search again leads to the quick-route screen with the same ends.
        Drive.tap(a, a.getString(R.string.snap_again));
        assertTrue(Drive.shows(a, a.getString(R.string.quick_title)));
        assertTrue(Drive.shows(a, NT + " → Göteborg Centralstation"));
    }

    @Test
    public void altDeltaAgainstThePick() throws Exception {
        MainActivity a = demandRoute(false);
        // A held zone C ticket that runs out at 09:00 tomorrow covers the 08:25 train's zone C only.
        Zones.Tariff t = new Zones.Tariff();
        Zones.Held h = new Zones.Held();
        h.zones = "C";
        // The ticket runs out at 09:00 tomorrow, during the 08:25 train's trip.
        h.until = tomorrow().atTime(9, 0);
        t.held.add(h);
        Store.setTariff(a, t);
        walkSearch(a);
        saveAndOpen(a);

        Drive.tap(a, "· 08:25 → 09:57");
        View way = (View) Drive.find(Drive.top(a), "· 08:46 → 10:57").getParent();
        // Travel time +39 min is 2 h 11 min minus 1 h 32 min, and the price gap is the 38 kr the
        // held C ticket saves on the pick.
        assertNotNull(Drive.find(way, "Compared with the pick: travel time +39 min, changes +1, price +38 kr"));
    }

    /** Checks each card's safe/possible mark against its departure. */
    private static void marks(MainActivity a, String possibleFrom, String safeFrom) {
        // dep keeps the latest card header seen, so each mark is checked against the card above
        // it, and the times compare as zero-padded HH:mm strings. Safe marks need dep at or after
        // safeFrom, possible marks need dep from possibleFrom up to but not including safeFrom,
        // and more than one mark must appear.
        String dep = null;
        int n = 0;
        for (String t : Drive.texts(Drive.top(a))) {
            Matcher m = HEAD.matcher(t);
            if (m.find()) dep = m.group(1);
            if (t.equals(a.getString(R.string.nt_safe))) assertTrue(dep, dep.compareTo(safeFrom) >= 0);
            if (t.equals(a.getString(R.string.nt_possible))) {
                assertTrue(dep, dep.compareTo(possibleFrom) >= 0 && dep.compareTo(safeFrom) < 0);
            }
            if (t.equals(a.getString(R.string.nt_safe)) || t.equals(a.getString(R.string.nt_possible))) n++;
        }
        assertTrue(n > 1);
    }

    @Test
    public void outboundWindowCallAndExactPickup() throws Exception {
        MainActivity a = demandRoute(false);
        // Tapping the window chip searches that window.
        Drive.tap(a, "12:00–14:00");
        results(a);
        assertTrue(Drive.shows(a, "🚕  Ride from " + NT + " to the stop"));
        // Booking closes at 11:00, an hour before the 12:00 window opens.
        assertTrue(Drive.screen(a).matches("(?s).*Window 12:00–14:00 \\S+ \\d+ \\S+ · book by 11:00.*"));
        // A 12 to 40 minute ride over the 12:00–14:00 window gives arrivals from 12:12 to 14:40.
        assertTrue(Drive.shows(a, "Ride 12–40 min · arrival 12:12–14:40"));
        // Possible from 12:22 is the earliest arrival, 12:12, plus 10 min; safe from 14:50 is the
        // latest arrival, 14:40, plus 10 min.
        marks(a, "12:22", "14:50");

        Drive.tap(a, a.getString(R.string.nt_call));
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number 0511-386 00 is dialled without its dash and space.
        assertEquals("tel:051138600", dial.getData().toString());

        Drive.tap(a, a.getString(R.string.nt_exact_btn));
        // An exact pickup at 13:10 narrows arrivals to 13:22–13:50, so the marks move to 13:32 and
        // 14:00, and the exact button goes.
        time(13, 10);
        results(a);
        assertTrue(Drive.shows(a, "Pickup at 13:10"));
        assertTrue(Drive.shows(a, "Ride 12–40 min · arrival 13:22–13:50"));
        assertFalse(Drive.shows(a, a.getString(R.string.nt_exact_btn)));
        marks(a, "13:32", "14:00");
    }

    @Test
    public void beThereByFromHome() throws Exception {
        MainActivity a = demandRoute(false);
        // The "Other day" chip under the arrive-by heading.
        View head = Drive.find(Drive.top(a), a.getString(R.string.route_arrive_head));
        ViewGroup col = (ViewGroup) head.getParent();
        // The chip is searched only in the view right after the heading, so a chip with the same
        // label elsewhere is not hit.
        Drive.press(Drive.find(col.getChildAt(col.indexOfChild(head) + 1), a.getString(R.string.nt_other_day)), false);
        day(tomorrow());
        time(15, 0);
        results(a);
        // EEE d MMM HH:mm is formatted in the default locale, as the screen shows it.
        assertTrue(Drive.shows(a, "Arriving by " + tomorrow().atTime(15, 0)
                .format(DateTimeFormatter.ofPattern("EEE d MMM HH:mm"))));
        int cards = 0;
        for (String t : Drive.texts(Drive.top(a))) {
            Matcher m = HEAD.matcher(t);
            if (m.find()) {
                cards++;
                // Every card's arrival must be at or before the 15:00 asked for.
                assertTrue(t, m.group(2).compareTo("15:00") <= 0);
            }
        }
        assertTrue(cards > 1);
        // The last one in time is open: its taxi window and the walk to Källby.
        assertTrue(Drive.shows(a, "Window 12:00–14:00 " + tomorrow().format(DateTimeFormatter.ofPattern("EEE d MMM"))
                + " · book by 11:00"));
        assertTrue(Drive.shows(a, "🚶 Leave home 13:00, 25 min walk to Källby station"));
    }

    @Test
    public void groupedReturnBoxesRecommendAndTake() throws Exception {
        // homeIsEnd is true: the route runs from Central to the on-demand area.
        MainActivity a = demandRoute(true);
        Drive.tap(a, a.getString(R.string.route_now));
        results(a);
        // Either walking stop may be offered, with its own walk minutes.
        assertTrue(Drive.screen(a).matches("(?s).*Walk from (Källby station, 25|Götene busstation, 9) min .*"));
        assertTrue(Drive.shows(a, "Home at "));

        TextView rec = Drive.find(Drive.top(a), "Recommended: ");
        // The recommended box is two parents up from its label, and the taxi text is searched in
        // the box's parent.
        ViewGroup box = (ViewGroup) rec.getParent().getParent();
        assertTrue(Drive.find((View) box.getParent(), "🚕  ").getText().toString().contains(" · book by "));
        // Expanding the other ways shows the take buttons; the journey text beside the first one
        // is compared with the Your pick line after taking it.
        Drive.press(Drive.find(box, " other ways"), false);
        TextView take = Drive.find(box, a.getString(R.string.alt_take));
        View way = (View) take.getParent();
        assertNotNull(Drive.find(way, "Compared with the pick: "));
        String taken = Drive.find(way, " → ").getText().toString();
        Drive.press(take, false);
        TextView mine = Drive.find(Drive.top(a), "Your pick: ");
        assertEquals(taken, Drive.find((View) mine.getParent(), " → ").getText().toString());
        // Going back to the recommended journey removes the pick line.
        Drive.tap(a, a.getString(R.string.alt_recommended_back));
        assertFalse(Drive.shows(a, "Your pick: "));

        // Saved, the answer's stop cards give the time home by each start stop.
        saveAndOpen(a);
        assertTrue(Drive.shows(a, a.getString(R.string.snap_by_stop_note_home)));
        String snap = Drive.screen(a);
        // Each stop card is expected to show Home with a weekday, day number and month before an
        // HH:mm time.
        assertTrue(snap, snap.matches("(?s).*\\| Home \\S+ \\d+ \\S+ \\d\\d:\\d\\d \\|.*"));
    }
}
