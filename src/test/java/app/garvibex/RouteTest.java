/*
 * Runs one route at a time through the route screen against the test transit server and checks the
 * journeys listed, edits to the ends, favourites, card actions, quick search and the search log.
 * setUp clears SearchLog and Store before each test. Each test then saves routes or places
 * straight into Store, and open starts the activity and taps the route by its title, keeping the
 * activity in the field a. The helpers work on page(), which is the route view or any dialog over
 * it: shown() turns card headers into HH:mm-HH:mm strings, direct() computes from the known
 * timetable what should appear, and dep and ride turn those strings into minutes.
 */
package app.garvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The route screen's searches, ends, favourites, journey cards, quick route and log on the Västtrafik stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    /**
     * Stop gids, each named after the stop that the routes below pair it with.
     */
    private static final String BRUNNSPARKEN = "9021014001760000", KORSVAGEN = "9021014003980000",
            CENTRAL = "9021014001950000", GOTENE = "9021014034000000", LIDKOPING = "9021014033000000";
    /** A journey card's head: departure, then arrival (a day may stand before either). */
    private static final Pattern HEAD = Pattern.compile("(\\d\\d:\\d\\d) → (?:\\S+ \\S+ )?(\\d\\d:\\d\\d)$");

    /**
     * ctx is the application context used for every Store read and write.
     */
    private Context ctx;
    /**
     * The activity that open or a test started last; page, screen and tap all read from it.
     */
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Drive.vt();
        // Clearing both stores here keeps routes, places and log lines from an earlier test out of
        // this one.
        SearchLog.resetForTest();
        Store.resetForTest();
    }

    @Test
    public void searchesASavedRouteAtItsTimesAndPages() {
        Route r = saved("Brunnsparken", BRUNNSPARKEN, "Korsvägen", KORSVAGEN, "07:30");
        // A more count of 2 adds two journeys before the window when Earlier is tapped.
        Store.setMoreCount(ctx, 2);
        open("Brunnsparken → Korsvägen");
        LocalDateTime t0 = LocalDateTime.now(Vt.SE);
        tap("Now");
        searched();
        // A departure in the very minute of the tap may just have gone.
        assertTrue(shown().toString(), shown().equals(direct(t0, 5)) || shown().equals(direct(t0.plusMinutes(1), 5)));

        LocalDateTime at = LocalDate.now().atTime(7, 30);
        tap("07:30");
        searched();
        assertEquals(direct(at, 5), shown());
        // Everything from 10 min before the asked time on, and the more count (2) before that.
        tap("Earlier");
        searched();
        // From 07:30, going back 10 min adds the 07:20 bus and 07:25 tram, and the more count adds
        // 07:05 and 07:15, giving nine journeys from 07:05, which is 25 min before.
        assertEquals(direct(at.minusMinutes(25), 9), shown());
        tap("Later");
        searched();
        // Later keeps those nine and adds the next two, at 08:15 and 08:20.
        assertEquals(direct(at.minusMinutes(25), 11), shown());

        LocalDateTime other = LocalDate.now(Vt.SE).plusDays(20).atTime(23, 40);
        String day = other.format(DateTimeFormatter.ofPattern("EEE d MMM"));
        tap("Other day");
        pick(other);
        searched();
        assertTrue(screen().contains("Leaving " + day + " 23:40"));
        // From 23:40 the list runs past midnight, to 00:05 and 00:15; ride copes with that.
        assertEquals(direct(other, 5), shown());
        tap("Save 23:40 as a usual time");
        // Saving adds the time after 07:30 in the route's times.
        assertEquals(List.of("07:30", "23:40"), Store.route(ctx, r.id).times);

        // The second Other day chip is the arrive-by one.
        tap("Other day", 1);
        pick(other.withHour(8).withMinute(0));
        searched();
        assertTrue(screen().contains("Arriving by " + day + " 08:00"));
        // The five latest that are there by 08:00 (the 07:55 tram is at 08:01), then three before them.
        assertEquals(direct(other.withHour(7).withMinute(20), 5), shown());
        tap("3 earlier");
        searched();
        // Three earlier puts 06:55, 07:05 and 07:15 before 07:20, eight journeys in all.
        assertEquals(direct(other.withHour(6).withMinute(55), 8), shown());
    }

    @Test
    public void reversesChangesTheEndsAndSavesTheChange() {
        Route r = saved("Brunnsparken", BRUNNSPARKEN, "Korsvägen", KORSVAGEN);
        place("Home", "Göteborg Centralstation", CENTRAL);
        open("Brunnsparken → Korsvägen");
        tap("Reverse");
        assertTrue(screen().contains("Korsvägen → Brunnsparken"));
        tap("Now");
        searched();
        assertEquals(5, shown().size());
        // Back: tram 6 leaves Korsvägen at :x2 (6 min), bus 601 at :05, :20, :35, :50 (7 min).
        for (String j : shown()) assertTrue(j, dep(j) % 10 == 2 && ride(j) == 6 || dep(j) % 15 == 5 && ride(j) == 7);
        tap("Reverse");

        tap("Change");
        tap("Change start");
        stop("Götene", "Götene busstation");
        tap("Change");
        tap("Change end");
        // 🏠 picks the place named Home, whose stop is Göteborg Centralstation.
        tap("🏠");
        assertTrue(screen().contains("Götene busstation → Home"));
        // Changing the ends leaves the stored route as it was.
        assertEquals(BRUNNSPARKEN, Store.route(ctx, r.id).fromGid);
        tap("Now");
        searched();
        // Bus 1 leaves Götene at :16 and :46 and is at Källby 22 min later; train 70 leaves Källby at :25
        // and is at Göteborg C 92 min later, so the :46 bus is the one taken.
        for (String j : shown()) assertTrue(j, dep(j) % 60 == 46 && ride(j) == 131);
        // The :46 bus reaches Källby at :08 and the train leaves at :25, which gives 17 min.
        assertTrue(screen().contains("Change at Källby station: 17 min"));

        tap("Back to saved route");
        assertTrue(screen().contains("Brunnsparken → Korsvägen"));
        // Back to saved route restores the stored ends and then hides itself.
        assertFalse(screen().contains("Back to saved route"));

        tap("Change");
        tap("Change end");
        tap("🏠");
        // Save as route adds a second route with the changed end and the place's name; the screen
        // then shows the new route's name.
        tap("💾 Save as route");
        Drive.type(a, "Name (optional)", "To home");
        tap("Save");
        assertEquals(2, Store.routes(ctx).size());
        Route made = Store.routes(ctx).get(1);
        assertEquals(BRUNNSPARKEN, made.fromGid);
        assertEquals(CENTRAL, made.toGid);
        assertEquals("Home", made.toPlaceName);
        assertTrue(screen().startsWith("To home"));
    }

    @Test
    public void addsAndRemovesOtherEndsAndAStopOnTheWay() {
        saved("Götene busstation", GOTENE, "Göteborg Centralstation", CENTRAL);
        place("Work", "Lidköping resecentrum", LIDKOPING);
        open("Götene busstation → Göteborg Centralstation");
        tap("Change");
        tap("Via a stop");
        stop("Källby", "Källby station");
        tap("Stay 30 min");
        assertTrue(screen().contains("Götene busstation → Göteborg Centralstation  (via Källby station, 30 min)"));
        tap("Now");
        searched();
        // 30 min at Källby: the :46 bus misses the :25 train, so the :16 bus is taken.
        String first = shown().get(0);
        assertTrue(first, dep(first) % 60 == 16 && ride(first) == 161);
        // The :16 bus reaches Källby at :38, and after 30 min there the next :25 train is 47 min
        // later; the trip is 16 to 60 + 25 + 92 = 177, a 161 min ride.
        assertTrue(screen().contains("Change at Källby station: 47 min"));
        tap("Change");
        tap("Remove the stop on the way");
        assertFalse(screen().contains("via Källby"));

        tap("Change");
        tap("More places");
        tap("Add another end");
        tap("📍");
        tap("Work");
        // An added end shows as a ● row.
        assertTrue(screen().contains("● Göteborg Centralstation"));
        tap("Now");
        searched();
        assertEquals(131, ride(shown().get(0)));
        // The extra end is searched after the first one and shows … until it is done.
        Drive.await("the other end searched along", () -> !screen().contains("…"));
        tap("Work");
        assertTrue(screen().contains("Götene busstation → Work"));
        // Bus 1 runs on to Lidköping, 32 min from Götene.
        for (String j : shown()) assertTrue(j, dep(j) % 30 == 16 && ride(j) == 32);
        tap("Change");
        tap("More places");
        tap("To: remove Work");
        assertFalse(screen().contains("● "));
        assertTrue(screen().contains("Götene busstation → Göteborg Centralstation"));
    }

    @Test
    public void favouriteIsMadeRunAutoRunEditedAndRemoved() {
        Route r = saved("Brunnsparken", BRUNNSPARKEN, "Korsvägen", KORSVAGEN);
        open("Brunnsparken → Korsvägen");
        tap("Now");
        searched();
        String pin = shown().get(0).substring(0, 5);
        LocalDateTime now = LocalDateTime.now(Vt.SE);
        // The pinned time counts as today unless it is more than a minute before now, which makes
        // it tomorrow; the favourite gets that weekday and the next one.
        DayOfWeek day = (LocalTime.parse(pin).isBefore(now.toLocalTime().minusMinutes(1))
                ? now.plusDays(1) : now).getDayOfWeek();
        tap("☆");
        tap(day.plus(1).getDisplayName(TextStyle.SHORT, Locale.getDefault()));
        Drive.type(a, "Name (optional)", "Morning");
        tap("Save");
        Fav f = Store.route(ctx, r.id).favs.get(0);
        assertEquals(pin, f.pin);
        assertEquals(pin, f.time);
        // days is a bit mask by DayOfWeek ordinal, with Monday at bit 0.
        assertEquals((1 << day.ordinal()) | (1 << day.plus(1).ordinal()), f.days);
        assertEquals("Morning", f.label);
        // As in direct, a departure at :x5 is tram 6 and any other is bus 601.
        assertEquals(List.of(LocalTime.parse(pin).getMinute() % 10 == 5 ? "6" : "601"), f.lines);

        tap("★ Morning");
        searched();
        assertEquals(pin, shown().get(0).substring(0, 5));
        assertTrue(screen().contains("★ Your favourite: Morning"));

        Drive.back(a);
        Drive.tap(a, "Brunnsparken → Korsvägen");
        // Reopening the route runs the favourite by itself.
        Drive.await("the favourite run on opening", () -> screen().contains("★ Your favourite: Morning"));
        assertEquals(pin, shown().get(0).substring(0, 5));

        // The press with true on the chip opens its editor.
        Drive.press(Drive.find(page(), "★ Morning"), true);
        Drive.type(a, "Name (optional)", "Early");
        tap("Save");
        assertEquals("Early", Store.route(ctx, r.id).favs.get(0).label);
        assertTrue(screen().contains("★ Early"));
        Drive.press(Drive.find(page(), "★ Early"), true);
        tap("Remove favourite");
        assertTrue(Store.route(ctx, r.id).favs.isEmpty());
        assertTrue(screen().contains("Tap the star on a journey"));
    }

    @Test
    public void journeyCardFoldsChangesAlternativesLiveBusAndPin() {
        Route r = saved("Götene busstation", GOTENE, "Göteborg Centralstation", CENTRAL);
        saved("Brunnsparken", BRUNNSPARKEN, "Korsvägen", KORSVAGEN);
        open("Götene busstation → Göteborg Centralstation");
        tap("Now");
        searched();
        String j0 = shown().get(0);
        int keeps = count("Keep this journey");
        // Tapping a card's header folds it and hides its Keep button; a second tap opens it again.
        Drive.press(Drive.find(page(), j0.substring(0, 5) + " → "), false);
        assertEquals(keeps - 1, count("Keep this journey"));
        Drive.press(Drive.find(page(), j0.substring(0, 5) + " → "), false);
        assertEquals(keeps, count("Keep this journey"));

        tap("Change at Källby station: 17 min");
        tap("I need 20 min");
        assertEquals("Saved: 20 min for this change", Drive.toast());
        // The saved minutes are keyed by the change's from and to stop, both Källby here; -1 means
        // none are saved.
        assertEquals(20, Store.changeMin(ctx, "Källby station", "Källby station"));
        assertTrue(screen().contains("Change at Källby station: 17 min  ✓ yours 20 min"));
        tap("yours 20 min");
        tap("Forget my minutes");
        assertEquals(-1, Store.changeMin(ctx, "Källby station", "Källby station"));

        tap("Alternatives");
        tap("Other ways from Källby station");
        tap("Pick a time");
        time(18, 0);
        Drive.await("alternatives", () -> screen().contains("From Källby station after 18:00"));
        // Inside the first card: train 70 leaves Källby at :25 and is at Göteborg C at :57 the next hour.
        assertEquals("18:25-19:57", shown().get(1));

        tap("Keep this journey");
        assertEquals("Journey kept at the top.", Drive.toast());
        // The kept journey is stored under the route id followed by |f.
        assertNotNull(Store.tempTrip(ctx, r.id + "|f"));
        assertTrue(screen().contains("Kept journey"));
        tap("Stop keeping");
        assertNull(Store.tempTrip(ctx, r.id + "|f"));
        assertFalse(screen().contains("Kept journey"));

        Drive.back(a);
        Drive.tap(a, "Brunnsparken → Korsvägen");
        tap("Now");
        searched();
        // The line is worked out from the first departure minute, as in direct.
        String line = dep(shown().get(0)) % 10 == 5 ? "6" : "601";
        tap("Where is the bus?");
        assertTrue(Drive.shows(a, "Where is " + line + "?"));
        Drive.await("the bus", () -> !Drive.shows(a, "Looking for the bus"));
        String s = Drive.screen(a);
        // Either distance text may show, in m or km.
        assertTrue(s, s.matches("(?s).*(The bus is [\\d.]+ k?m from Brunnsparken|[\\d.]+ k?m left to Korsvägen)"
                + ".*Exact match, 1 buses seen.*"));
        Drive.tap(a, "Close");
        assertNull(Drive.dialog());
    }

    @Test
    public void quickRouteIsSearchedAndSaved() {
        a = Drive.start();
        Drive.tap(a, "Routes");
        Drive.tapIcon(a, R.drawable.ic_add);
        Drive.tap(a, "Quick search");
        assertTrue(screen().contains("Pick where to start and where to go."));
        tap("Change start");
        stop("Brunnsparken", "Brunnsparken");
        tap("Change end");
        stop("Göteborg", "Göteborg Centralstation");
        assertTrue(screen().contains("Brunnsparken → Göteborg Centralstation"));
        tap("Now");
        searched();
        // Tram 6 back leaves Brunnsparken at :x8 and is at Åkareplatsen 3 min later; then 4 min on foot.
        for (String j : shown()) assertTrue(j, dep(j) % 10 == 8 && ride(j) == 7);
        assertTrue(screen().contains("Walk 4 min"));
        tap("Save as route");
        Drive.type(a, "Name (optional)", "Town");
        tap("Save");
        // The new route is the only one, so it is at index 0.
        Route made = Store.routes(ctx).get(0);
        assertEquals("Town", made.name);
        assertEquals(BRUNNSPARKEN, made.fromGid);
        assertEquals(CENTRAL, made.toGid);
        assertTrue(screen().startsWith("Town"));
    }

    @Test
    public void searchLogShowsTheLastSearches() {
        saved("Brunnsparken", BRUNNSPARKEN, "Korsvägen", KORSVAGEN);
        open("Brunnsparken → Korsvägen");
        tap("Now");
        searched();
        List<String> got = shown();
        // last is the departure of the last journey shown before Later.
        String last = got.get(got.size() - 1).substring(0, 5);
        tap("Later");
        searched();
        // The first journey that Later added comes right after the ones already shown.
        String added = shown().get(got.size());
        tap("Search log");
        String log = Drive.screen(a);
        assertTrue(log, log.contains("SEARCH leave "));
        assertTrue(log, log.contains("ask journeys Brunnsparken [" + BRUNNSPARKEN + "] -> Korsvägen ["
                + KORSVAGEN + "], leave "));
        assertTrue(log, log.contains("showing 5 journeys"));
        assertTrue(log, log.contains("LATER, after the last journey shown (" + last + ")"));
        // The log lists each journey as its line, then the from stop with its departure and the to
        // stop with its arrival in brackets.
        assertTrue(log, log.contains((dep(added) % 10 == 5 ? "6" : "601") + " [Brunnsparken "
                + added.substring(0, 5) + " -> Korsvägen " + added.substring(6) + "]"));
        Drive.tap(a, "Clear");
        assertTrue(SearchLog.isEmpty());
        tap("Search log");
        assertTrue(Drive.shows(a, "The log is empty."));
    }

    // ---- helpers ----

    private Route saved(String from, String fromGid, String to, String toGid, String... times) {
        Route r = new Route();
        r.fromName = from; r.fromGid = fromGid;
        r.toName = to; r.toGid = toGid;
        // times are the route's usual departure times; an empty varargs array leaves none.
        r.times.addAll(List.of(times));
        Store.addRoute(ctx, r);
        return r;
    }

    private void place(String name, String stop, String gid) {
        Place p = new Place();
        p.name = name; p.stopName = stop; p.stopGid = gid;
        Store.addPlace(ctx, p);
    }

    private void open(String title) {
        a = Drive.start();
        Drive.tap(a, "Routes");
        Drive.tap(a, title);
    }

    /** The open route screen, or the dialog on top of it. */
    private View page() {
        // With a dialog open, Drive.top gives that dialog; otherwise the RouteView is searched
        // from the decor view down.
        return Drive.dialog() != null ? Drive.top(a) : routeView(a.getWindow().getDecorView());
    }

    private static View routeView(View v) {
        // Depth-first search that returns the first RouteView found, or null.
        if (v instanceof RouteView) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = routeView(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    private String screen() {
        return String.join(" | ", Drive.texts(page()));
    }

    private int count(String s) {
        int n = 0;
        for (String t : Drive.texts(page())) if (t.contains(s)) n++;
        return n;
    }

    private void tap(String s) {
        tap(s, 0);
    }

    /** Taps the nth view showing s on the route screen (or its dialog). */
    private void tap(String s, int nth) {
        List<TextView> hits = new ArrayList<>();
        collect(page(), s, hits);
        // collect matches substrings, so tap("Now") hits any visible text containing Now; nth
        // picks among those hits in depth-first order.
        assertTrue("no \"" + s + "\" #" + nth + ": " + screen(), hits.size() > nth);
        Drive.press(hits.get(nth), false);
    }

    private static void collect(View v, String s, List<TextView> out) {
        // A hidden view and all its children are skipped.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) out.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            collect(((ViewGroup) v).getChildAt(i), s, out);
    }

    private void searched() {
        // Done once no text on the page contains Searching.
        Drive.await("the search", () -> !screen().contains("Searching"));
    }

    /** Finds a stop in the end picker and picks it. */
    private void stop(String query, String pick) {
        Drive.type(a, "Type at least two letters", query);
        Drive.tap(a, "Find");
        Drive.await("stops", () -> Drive.shows(a, "Pick a stop"));
        Drive.tap(a, pick);
    }

    private static void pick(LocalDateTime t) {
        DatePickerDialog d = (DatePickerDialog) Drive.dialog();
        // The date dialog's months count from 0; the time dialog that follows is filled by time.
        d.updateDate(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.idle();
        time(t.getHour(), t.getMinute());
    }

    private static void time(int h, int m) {
        TimePickerDialog d = (TimePickerDialog) Drive.dialog();
        d.updateTime(h, m);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.idle();
    }

    /** The journeys shown, as "HH:mm-HH:mm", top to bottom. */
    private List<String> shown() {
        List<String> out = new ArrayList<>();
        for (String t : Drive.texts(page())) {
            Matcher m = HEAD.matcher(t);
            if (m.find()) out.add(m.group(1) + "-" + m.group(2));
        }
        return out;
    }

    private static int dep(String j) {
        // Minutes since midnight of the first five characters; 07:35-07:41 gives 455.
        return LocalTime.parse(j.substring(0, 5)).toSecondOfDay() / 60;
    }

    private static int ride(String j) {
        // floorMod by 1440 keeps rides past midnight positive: 23:55-00:01 gives 1 - 1435 = -1434,
        // which becomes 6.
        return Math.floorMod(LocalTime.parse(j.substring(6)).toSecondOfDay() / 60 - dep(j), 1440);
    }

    /** Brunnsparken → Korsvägen by the stand-in's timetable from t on: tram 6 leaves at :x5 (6 min),
     *  bus 601 at :05, :20, :35, :50 (7 min) unless a tram leaves then too. */
    private static List<String> direct(LocalDateTime t, int n) {
        List<String> out = new ArrayList<>();
        // c starts at t's minute, moved up one when t has seconds, so a departure that has already
        // gone this minute is left out.
        LocalTime c = t.toLocalTime().withSecond(0).withNano(0);
        if (c.isBefore(t.toLocalTime())) c = c.plusMinutes(1);
        for (; out.size() < n; c = c.plusMinutes(1)) {
            // Each minute is tried in turn: :x5 is a tram of 6 min, then :05, :20, :35 or :50 is a
            // bus of 7 min, and any other minute has none. From 07:30 this gives 07:35 tram, 07:45
            // tram and 07:50 bus.
            int m = c.getMinute(), ride = m % 10 == 5 ? 6 : m % 15 == 5 ? 7 : 0;
            if (ride > 0) out.add(c + "-" + c.plusMinutes(ride));
        }
        return out;
    }
}
