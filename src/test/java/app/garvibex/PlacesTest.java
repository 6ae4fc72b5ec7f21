/*
 * Drives the app under Robolectric to check places and routes: stop search in the route editor,
 * address search with its street and map fallbacks, the tile map's pan and zoom, the map-app
 * intent, and nearby stops with their lines. Each test starts the activity through Drive, fills
 * fields and taps labelled views, then waits with Drive.await for the expected text before it
 * asserts on the screen or on what Store saved. Geo.pauseMs is a static shared by all tests, so a
 * @Before lowers it to 1 and an @After puts the old value back. The helpers below find views by
 * class or text, build touch events and save places.
 */
package app.garvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Locale;

/** Routes and places on the stand-ins: stop search, address search, the map, nearby stops. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    /**
     * Holds Geo.pauseMs as it was before the test so that restoreGeo can put it back.
     */
    private int pause;

    @Before
    public void fastGeo() {
        // The value is saved before it is changed, so the saved copy is always the one from before
        // this test.
        pause = Geo.pauseMs;
        Geo.pauseMs = 1;
    }

    /**
     * Runs even when the test fails, so the lowered Geo.pauseMs never carries over into a later
     * test.
     */
    @After
    public void restoreGeo() {
        Geo.pauseMs = pause;
    }

    /** Home → routes tab → + → the add entry named label. */
    private static MainActivity add(String label) {
        MainActivity a = Drive.start();
        Drive.tap(a, "Routes");
        Drive.tapIcon(a, R.drawable.ic_add);
        Drive.tap(a, label);
        return a;
    }

    /**
     * Depth-first search from v, parent before children, that returns the first view that is an
     * instance of c, or null when there is none; v itself is checked first.
     */
    private static <T extends View> T view(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T hit = view(((ViewGroup) v).getChildAt(i), c);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * Taps the n-th visible TextView, counting from 0 in depth-first order, whose whole text
     * equals text; the texts are read first only for the failure message. With two Find buttons, n
     * = 1 picks the second.
     */
    private static void tapNth(MainActivity a, String text, int n) {
        List<String> seen = Drive.texts(Drive.top(a));
        // One-element arrays let the recursive find share a countdown and a result without
        // returning a value.
        int[] left = {n};
        View[] hit = {null};
        find(Drive.top(a), text, left, hit);
        assertNotNull("no " + text + " #" + n + ": " + seen, hit[0]);
        Drive.press(hit[0], false);
    }

    private static void find(View v, String text, int[] left, View[] hit) {
        // Stops once a hit is set or at any view that is not VISIBLE, so the children of hidden
        // groups are skipped too.
        if (hit[0] != null || v.getVisibility() != View.VISIBLE) return;
        // left is decremented after it is compared on each exact match: with left = 1 the first
        // match turns it to 0 and is passed over, and the second match sees 0 and is taken.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && left[0]-- == 0) hit[0] = v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), text, left, hit);
    }

    /** Draws the map as the screen would; it asks the tile server for what it shows. */
    private static void draw(MapPick.TileCanvas map) {
        // Bitmap.createBitmap rejects zero sizes, so width and height are raised to at least 1 for
        // a view that has not been laid out.
        map.draw(new Canvas(Bitmap.createBitmap(Math.max(1, map.getWidth()), Math.max(1, map.getHeight()),
                Bitmap.Config.ARGB_8888)));
    }

    private static boolean tileAt(MainActivity a, int zoom) {
        // list() gives null while the tiles folder does not exist yet, and that counts as no tile.
        // The prefix includes the underscore, so zoom 1 does not match a file starting with 18_.
        String[] names = new File(a.getCacheDir(), "tiles").list();
        if (names != null) for (String n : names) if (n.startsWith(zoom + "_")) return true;
        return false;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant. The event comes from MotionEvent's pool,
        // so it is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static String geoUri(MainActivity a) {
        // Each call takes the next intent the shadow recorded, so two calls need two started
        // activities.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("no map app started", i);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getData().toString();
    }

    /**
     * Copies the stop's name and gid only when a stop is given, then adds the place through Store;
     * the tests read p.id from the returned object afterwards.
     */
    private static Place place(MainActivity a, String name, double lat, double lon, Vt.Stop stop) {
        Place p = new Place();
        p.name = name;
        p.lat = lat;
        p.lon = lon;
        if (stop != null) {
            p.stopName = stop.name;
            p.stopGid = stop.gid;
        }
        Store.addPlace(a, p);
        return p;
    }

    @Test
    public void routeEditorFindsStopsAndSavesTheRoute() throws Exception {
        Drive.vt();
        MainActivity a = add("New route");
        // Fields 1 and 3 are the start and end inputs, and each one has its own Find button, which
        // is why tapNth is called with 0 and then 1.
        Drive.field(a, 1).setText("Brunns");
        tapNth(a, "Find", 0);
        Drive.await("stop hits", () -> Drive.shows(a, "Pick a stop"));
        Drive.tap(a, "Brunnsparken");
        Drive.field(a, 3).setText("Korsv");
        tapNth(a, "Find", 1);
        Drive.await("stop hits", () -> Drive.shows(a, "Pick a stop"));
        Drive.tap(a, "Korsvägen");
        Drive.tap(a, "Save");

        // Exactly one route is saved, carrying the gids of the two picked hits.
        assertEquals(1, Store.routes(a).size());
        Route r = Store.routes(a).get(0);
        assertEquals("Brunnsparken", r.fromName);
        assertEquals("9021014001760000", r.fromGid);
        assertEquals("9021014003980000", r.toGid);
    }

    @Test
    public void addressSearchPicksOnTheMapAndOpensAMapApp() throws Exception {
        Drive.geo();
        MainActivity a = add("New place");
        Drive.type(a, "e.g. Home", "Office");
        Drive.type(a, "Type an address", "Kungsgatan 12");
        Drive.tap(a, "Find");
        Drive.await("address hits", () -> Drive.shows(a, "Which one?"));
        Drive.tap(a, "Kungsgatan 12");
        assertTrue("the map is on top: " + Drive.screen(a), Drive.shows(a, "Move the map"));

        // The picked address opens the map at zoom 18. Drawing it makes the canvas ask for tiles,
        // and the await passes once one is cached at that zoom.
        MapPick.TileCanvas map = view(Drive.top(a), MapPick.TileCanvas.class);
        assertEquals(18, map.zoom);
        draw(map);
        Drive.await("tiles at zoom 18", () -> tileAt(a, 18));
        // The drag from (100,100) to (40,160) moves the finger left and down, so the map centre
        // moves east and north past the hit's start point.
        touch(map, MotionEvent.ACTION_DOWN, 100, 100);
        touch(map, MotionEvent.ACTION_MOVE, 40, 160);
        touch(map, MotionEvent.ACTION_UP, 40, 160);
        assertTrue("panned east and north", map.lon > 11.96420 && map.lat > 57.70460);
        // Five decimals in Locale.ROOT keep the dot separator whatever the device locale is; the
        // same string is then matched on screen, in the geo URI and against the saved place.
        String at = String.format(Locale.ROOT, "%.5f, %.5f", map.lat, map.lon);
        assertTrue(Drive.shows(a, "📍 " + at));
        View mapPick = view(Drive.top(a), MapPick.class);
        // Two zoom-outs and one zoom-in take zoom 18 to 17.
        Drive.press(Drive.find(mapPick, "−"), false);
        Drive.press(Drive.find(mapPick, "−"), false);
        Drive.press(Drive.find(mapPick, "+"), false);
        assertEquals(17, map.zoom);
        draw(map);
        Drive.await("tiles at zoom 17", () -> tileAt(a, 17));

        Drive.press(Drive.find(mapPick, "Open in map"), false);
        // The geo URI has no space after the comma, hence the replace.
        assertTrue(geoUri(a).startsWith("geo:" + at.replace(", ", ",")));
        Drive.tap(a, "Use this point");
        assertTrue("the editor is back with the point: " + Drive.screen(a), Drive.shows(a, "📍 " + at));
        Drive.tap(a, "Save");

        Place p = Store.places(a).get(0);
        assertEquals("Office", p.name);
        assertEquals("Kungsgatan 12", p.address);
        assertEquals(at, String.format(Locale.ROOT, "%.5f, %.5f", p.lat, p.lon));
        Drive.tap(a, "Open in map");
        // The saved place's own Open in map ends the URI with its name in parentheses.
        assertTrue(geoUri(a).endsWith("(Office)"));
    }

    @Test
    public void addressSearchFallsBackToTheStreetThenToTheMap() throws Exception {
        Drive.geo();
        MainActivity a = add("New place");
        Drive.type(a, "Type an address", "Storgatan 7, Götene");
        Drive.tap(a, "Find");
        Drive.await("street hits", () -> Drive.shows(a, "Which one?"));
        // A house number with no exact hit is expected to fall back to hits along the street, here
        // numbers 1 and 20.
        assertTrue(Drive.shows(a, "Storgatan 1") && Drive.shows(a, "Storgatan 20"));
        // Cancelling the hits dialog and then idling leaves the form open for the second search.
        Drive.dialog().cancel();
        Drive.idle();

        Drive.type(a, "Type an address", "Nowhere 5");
        Drive.tap(a, "Find");
        Drive.await("the map", () -> Drive.shows(a, "Move the map"));
        // When nothing is found at all, the map opens with this toast; the test pins the zoom and
        // latitude that the map opens at.
        assertEquals("Nothing found. Pick the point on the map instead.", Drive.toast());
        MapPick.TileCanvas map = view(Drive.top(a), MapPick.TileCanvas.class);
        assertEquals(9, map.zoom);
        assertEquals(58.45, map.lat, 1e-9);
    }

    @Test
    public void backFromTheMapBringsTheFormBack() throws Exception {
        // No Drive.geo here: the map is opened by hand and left with back, and the typed name must
        // still be there afterwards.
        MainActivity a = add("New place");
        Drive.type(a, "e.g. Home", "Gym");
        Drive.tap(a, "Pick on map");
        assertTrue("the map is on top: " + Drive.screen(a), Drive.shows(a, "Move the map"));
        Drive.back(a);

        assertNotNull("the form is back: " + Drive.screen(a), Drive.dialog());
        assertEquals("Gym", Drive.field(a, "e.g. Home").getText().toString());
        Drive.tap(a, "Save");
        assertEquals("Gym", Store.places(a).get(0).name);
    }

    @Test
    public void placeFetchesNearbyStopsAndShowsTheLinesAtOne() throws Exception {
        Drive.vt();
        MainActivity a = Drive.start();
        // The place has no stop, so opening it fetches nearby stops; nearAt above 0 shows that the
        // fetch was stored, with the first stop's name checked.
        Place p = place(a, "Office", 57.7069, 11.9683, null);
        Drive.tap(a, "Routes");
        Drive.tap(a, "Office");
        Drive.await("nearby stops", () -> Drive.shows(a, "Fetched"));
        assertTrue(Store.place(a, p.id).nearAt > 0);
        assertEquals("Brunnsparken", Store.place(a, p.id).near.get(0).name);

        Drive.tap(a, "Brunnsparken");
        Drive.tap(a, "Lines here");
        Drive.await("lines", () -> Drive.shows(a, "Lines leaving in the next 3 hours."));
        String lines = Drive.screen(a);
        // Each line reads as the line number, an arrow with two spaces on each side, and the
        // destination.
        assertTrue(lines, lines.contains("6  →  Korsvägen") && lines.contains("601  →  Landvetter flygplats"));
    }

    @Test
    public void routeFromAndToAPlaceUsesItsStop() throws Exception {
        MainActivity a = Drive.start();
        Vt.Stop s = new Vt.Stop("9021014003980000", "Korsvägen");
        // NaN coordinates leave only the stop, so both route ends can come only from that stop.
        Place p = place(a, "Office", Double.NaN, Double.NaN, s);
        Drive.tap(a, "Routes");
        Drive.tap(a, "Office");

        // Route to here fills field 3, the end. Cancel drops that editor, and Route from here then
        // fills field 1, the start.
        Drive.tap(a, "Route to here");
        assertEquals("Korsvägen", Drive.field(a, 3).getText().toString());
        Drive.tap(a, "Cancel");
        Drive.tap(a, "Route from here");
        assertEquals("Korsvägen", Drive.field(a, 1).getText().toString());
        Drive.tap(a, "Save");

        // Only the start was set, so the route keeps the stop's gid and the place id at its start
        // and an empty end gid.
        Route r = Store.routes(a).get(0);
        assertEquals(s.gid, r.fromGid);
        assertEquals(p.id, r.fromPlace);
        assertEquals("", r.toGid);
    }

    @Test
    public void aNearbyStopWithoutPositionIsSavedWithThePlace() {
        MainActivity a = Drive.start();
        Place p = place(a, "Cabin", 58.52, 13.48, null);
        p.near.add(new Vt.Stop("9021014034000000", "Götene"));
        Store.updatePlace(a, p);
        // The near stop carries only a gid and a name. After Store.resetForTest, the place read
        // back must keep that stop and compare equal by sameContent.
        Store.resetForTest();
        Place back = Store.place(a, p.id);
        assertEquals("Götene", back.near.get(0).name);
        assertTrue(back.sameContent(p));
    }
}
