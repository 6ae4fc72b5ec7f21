/*
 * Covers app start-up and the home panel. Several tests write preferences or store trips before
 * Drive.start, which drops only the caches, so the new activity reads what was written. Checks
 * then go both through Store and through the texts on screen. yes and no answer the confirm dialog
 * that a delete opens. Many assertions rely on the tall screen so every list row is laid out and
 * visible to Drive's view walk.
 */
package app.garvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

/** App start (seeds, migration, back) and the home panel: tabs, search, filters, +, long press. */
// tall enough for every row of a list to be laid out
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class HomeTest {

    static SharedPreferences prefs() {
        // The tests write and read this preferences file, and the app reacts to it, so it is the
        // app's own file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("garvibex", Context.MODE_PRIVATE);
    }

    static int count(int type) {
        int n = 0;
        // All stored cards are counted, whatever tab or filter is shown.
        for (Card c : Store.cards(RuntimeEnvironment.getApplication())) if (c.type == type) n++;
        return n;
    }

    /** A trip with one leg from GOT to IST on day (null: undated), stored before the app starts. */
    static Trip trip(String name, LocalDate day) {
        // Each call drops the caches again. The filter test adds three trips this way and sees all
        // three, so stored trips survive the reset.
        Store.resetForTest();
        Trip t = new Trip();
        t.name = name;
        Leg l = new Leg();
        l.from = "GOT";
        l.to = "IST";
        // An undated leg leaves depDate unset. A dated one is stored in the ISO form that
        // LocalDate.toString gives.
        if (day != null) l.depDate = day.toString();
        t.legs.add(l);
        Store.addTrip(RuntimeEnvironment.getApplication(), t);
        return t;
    }

    static void yes() {
        ((AlertDialog) Drive.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Drive.idle();
    }

    static void no() {
        ((AlertDialog) Drive.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Drive.idle();
    }

    @Test
    public void firstStartSeedsStarterCardsOnce() {
        MainActivity a = Drive.start();
        // A fresh install gets seven airport, four info and three stop cards.
        assertEquals(7, count(Card.AIRPORT));
        assertEquals(4, count(Card.INFO));
        assertEquals(3, count(Card.STOP));
        assertTrue(Store.card(a, Seeds.GOTENE_ID) != null);
        // a fresh install is not an old one: no demand setup is written
        assertFalse(prefs().contains("demand"));

        Store.deleteCard(a, "seed-got");
        // After one seed card is deleted, a restart finds six airports, so the seeds are not
        // written again.
        Drive.start();
        assertEquals(6, count(Card.AIRPORT));
    }

    @Test
    public void olderInstallGetsDemandFromItsPlaces() throws Exception {
        Place home = new Place();
        home.name = "Stugan";
        home.demand = true;
        Place work = new Place();
        work.name = "Jobbet";
        // The seeded flag marks this as an older install. Its two stored places differ only in
        // demand, so only Stugan is expected among the homes.
        prefs().edit().putBoolean("seeded", true)
                .putString("places", new JSONArray().put(home.toJson()).put(work.toJson()).toString())
                .apply();
        MainActivity a = Drive.start();
        assertTrue(prefs().contains("demand"));
        assertEquals(Arrays.asList("Stugan"), Store.demand(a).homes);
        // it runs once: a later start does not derive the setup again
        prefs().edit().remove("demand").apply();
        Drive.start();
        assertFalse(prefs().contains("demand"));
    }

    @Test
    public void backClosesOverlayThenItemThenApp() {
        MainActivity a = Drive.start();
        Drive.tap(a, a.getString(R.string.tab_info));
        Drive.tap(a, "Passport");
        Drive.tapIcon(a, R.drawable.ic_settings);
        assertTrue(Drive.shows(a, a.getString(R.string.settings)));
        // The first back closes settings and keeps the card selected. The second clears the
        // selection, and only the third finishes the activity.
        Drive.back(a);
        assertFalse(Drive.shows(a, a.getString(R.string.settings)));
        assertEquals("card", a.selKind);
        Drive.back(a);
        assertNull(a.selKind);
        assertFalse(a.isFinishing());
        Drive.back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void tabsAndSearchFilterTheList() {
        MainActivity a = Drive.start();
        Drive.tap(a, a.getString(R.string.tab_airports));
        assertEquals("airports", Store.tab(a));
        assertTrue(Drive.shows(a, "Göteborg"));
        Drive.type(a, a.getString(R.string.search_hint), "moskva");
        // The search for "moskva" finds the SVO card but hides the Göteborg one.
        assertTrue(Drive.shows(a, "SVO"));
        assertFalse(Drive.shows(a, "Göteborg"));
        Drive.type(a, a.getString(R.string.search_hint), "nowhere");
        // A search with no match shows the nothing_title message.
        assertTrue(Drive.shows(a, a.getString(R.string.nothing_title)));
        // the tab is remembered over a restart
        a = Drive.start();
        assertTrue(Drive.shows(a, "Göteborg"));
        Drive.tap(a, a.getString(R.string.tab_stops));
        assertTrue(Drive.shows(a, "Åkareplatsen"));
        assertFalse(Drive.shows(a, "Göteborg"));
    }

    @Test
    public void tripFilterSplitsUpcomingAndPast() {
        // The dates are relative to today, so the test does not age.
        LocalDate today = LocalDate.now();
        trip("Gone", today.minusDays(10));
        trip("Someday", null);
        trip("Soon", today.plusDays(10));
        MainActivity a = Drive.start();
        List<String> all = Drive.texts(a.home);
        // All three trips are listed by default in the order Soon, Someday, Gone. indexOf is -1
        // for a missing trip, so the chain of comparisons also proves each one is present.
        assertTrue(all.toString(), all.indexOf("Soon") < all.indexOf("Someday")
                && all.indexOf("Someday") < all.indexOf("Gone") && all.indexOf("Soon") >= 0);
        Drive.tap(a, a.getString(R.string.filter_past));
        // The filter is stored under the tab's key.
        assertEquals("past", Store.filter(a, "trips"));
        assertTrue(Drive.shows(a, "Gone"));
        assertFalse(Drive.shows(a, "Soon"));
        // An undated trip counts as upcoming, not past.
        assertFalse(Drive.shows(a, "Someday"));
        Drive.tap(a, a.getString(R.string.filter_upcoming));
        assertTrue(Drive.shows(a, "Soon"));
        assertTrue(Drive.shows(a, "Someday"));
        assertFalse(Drive.shows(a, "Gone"));
    }

    @Test
    public void infoGroupChipsFilterAndAStaleGroupIsCleared() {
        MainActivity a = Drive.start();
        Drive.tap(a, a.getString(R.string.tab_info));
        // The All chip shows the card count of the tab, 4 for the seeds.
        assertTrue(Drive.shows(a, a.getString(R.string.filter_all) + " 4"));
        Drive.tap(a, "Parking");
        assertEquals("Parking", Store.filter(a, "info"));
        assertTrue(Drive.shows(a, "Long-term parking"));
        assertFalse(Drive.shows(a, "Passport"));
        // deleting the group's last card leaves no chip for it, so the filter goes
        Drive.longPress(a, "Long-term parking");
        Drive.tap(a, a.getString(R.string.delete));
        yes();
        // The stored filter is reset to "", and the list shows every group again with All 3.
        assertEquals("", Store.filter(a, "info"));
        assertTrue(Drive.shows(a, "Passport"));
        assertTrue(Drive.shows(a, a.getString(R.string.filter_all) + " 3"));
    }

    @Test
    public void plusOffersTheAddsOfEachTab() {
        MainActivity a = Drive.start();
        // Each tab is paired with the add option that its + dialog must offer.
        int[][] tabs = {
                {R.string.tab_trips, R.string.new_trip_ticket},
                {R.string.tab_routes, R.string.quick_new},
                {R.string.tab_stops, R.string.add_stop},
                {R.string.tab_airports, R.string.add_airport},
                {R.string.tab_info, R.string.add_info},
        };
        for (int[] t : tabs) {
            Drive.tap(a, a.getString(t[0]));
            Drive.tapIcon(a, R.drawable.ic_add);
            assertTrue(Drive.screen(a), Drive.shows(a, a.getString(t[1])));
            // The dialog is dismissed and the looper run, so the next tap lands on the home panel
            // and not on the old dialog.
            Drive.dialog().dismiss();
            Drive.idle();
        }
    }

    @Test
    public void newRouteRefusesAnUnreadableTimeAndNormalisesTheRest() {
        MainActivity a = Drive.start();
        Drive.tap(a, a.getString(R.string.tab_routes));
        Drive.tapIcon(a, R.drawable.ic_add);
        Drive.tap(a, a.getString(R.string.new_route));
        Drive.type(a, a.getString(R.string.route_name), "Work");
        Drive.type(a, a.getString(R.string.route_times), "7:05, 25:00");
        Drive.tap(a, a.getString(R.string.save));
        // An hour of 25 makes the save fail with a toast naming that time, and no route is stored.
        assertEquals(a.getString(R.string.route_times_bad, "25:00"), Drive.toast());
        assertTrue(Store.routes(a).isEmpty());
        Drive.type(a, a.getString(R.string.route_times), "7:05; 0705 16.30 6");
        Drive.tap(a, a.getString(R.string.save));
        assertEquals(1, Store.routes(a).size());
        // The input "7:05; 0705 16.30 6" is split on semicolons and spaces. 7:05 and 0705 both
        // become 07:05 and are kept once, 16.30 becomes 16:30 and 6 becomes 06:00, and the result
        // comes back sorted.
        assertEquals(Arrays.asList("06:00", "07:05", "16:30"), Store.routes(a).get(0).times);
    }

    @Test
    public void longPressEditsOrDeletesAfterConfirm() {
        Trip t = trip("Bali", LocalDate.now().plusDays(3));
        MainActivity a = Drive.start();
        Drive.longPress(a, "Bali");
        Drive.tap(a, a.getString(R.string.edit));
        // Edit opens the trip dialog with the name already filled in.
        assertEquals("Bali", Drive.field(a, a.getString(R.string.trip_name)).getText().toString());
        Drive.dialog().dismiss();
        Drive.idle();
        Drive.longPress(a, "Bali");
        Drive.tap(a, a.getString(R.string.delete));
        no();
        // Answering no keeps the trip, while yes deletes it and leaves the empty trips message.
        assertTrue(Store.trip(a, t.id) != null);
        Drive.longPress(a, "Bali");
        Drive.tap(a, a.getString(R.string.delete));
        yes();
        assertNull(Store.trip(a, t.id));
        assertTrue(Drive.shows(a, a.getString(R.string.empty_trips_title)));
    }
}
