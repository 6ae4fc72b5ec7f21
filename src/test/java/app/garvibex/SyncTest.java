package app.garvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SyncServer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Shared by every test. Records sealed with a different secret are what produce the secret
     * error.
     */
    private static final String SECRET = "family-secret-7";
    private SyncServer server;
    private String code;

    @Before
    public void up() throws Exception {
        server = SyncServer.start(0);
        // A new code for each test, since the server's port changes with every start.
        code = Pairing.make(server.url(), SECRET, Pairing.APP);
    }

    @After
    public void down() {
        // The wait comes first so that no round is left running against a stopped server.
        Drive.await("sync to end", () -> !TravelSync.running());
        server.stop();
    }

    @Test
    public void pairAndSyncExchangesSharedData() throws Exception {
        MainActivity a = Drive.start();
        pair(a, code);
        assertTrue(Drive.shows(a, "On, through 127.0.0.1"));
        String route = addRoute(a, "School run");
        head(a, 1);
        Drive.tap(a, "New place");
        Drive.type(a, "e.g. Home, Work", "Grandma's");
        Drive.tap(a, "☐  Share with family");
        Drive.tap(a, "Save");
        // selId holds the id of what the editor just saved, so it is read right after Save.
        String place = a.selId;
        Zones.Tariff t = Store.tariff(a);
        // Three prices. The other install checks that the last one, 120, arrived.
        t.price = new int[]{40, 80, 120};
        Store.setTariff(a, t);
        Demand d = Store.demand(a);
        d.note = "Call the evening before";
        Store.setDemand(a, d);
        a.openSettings();
        syncNow(a);
        assertEquals("", TravelSync.lastErr(a));

        // An empty map gives the second install no data and no sync settings, so pairing is its
        // only source.
        swap(new HashMap<>());
        MainActivity b = Drive.start();
        pair(b, code);
        Route got = Store.route(b, route);
        assertNotNull(got);
        assertEquals("School run", got.name);
        assertTrue(got.shared);
        assertEquals("Grandma's", Store.place(b, place).name);
        assertEquals(120, Store.tariff(b).price[2]);
        assertEquals("Call the evening before", Store.demand(b).note);
        // The toast text doubles as the failure message, so a failure shows what was said.
        assertTrue(Drive.toast(), Drive.toast().contains("Sync done"));
        Drive.back(b);
        Drive.tap(b, "Routes");
        assertTrue(Drive.shows(b, "School run"));
    }

    @Test
    public void deletionReachesTheOtherInstall() throws Exception {
        MainActivity a = Drive.start();
        pair(a, code);
        String route = addRoute(a, "Swimming");
        a.openSettings();
        syncNow(a);

        // first keeps install A's preferences so A can be restored after B deletes the route.
        Map<String, Map<String, ?>> first = swap(new HashMap<>());
        MainActivity b = Drive.start();
        pair(b, code);
        assertNotNull(Store.route(b, route));
        b.openRoute(route);
        Drive.idle();
        Drive.tap(b, "Edit");
        Drive.tap(b, "Delete");
        yes();
        assertNull(Store.route(b, route));
        b.openSettings();
        syncNow(b);

        // Back to install A, which still holds the route until its own round pulls the deletion.
        swap(first);
        MainActivity a2 = Drive.start();
        assertNotNull(Store.route(a2, route));
        a2.openSettings();
        syncNow(a2);
        assertNull(Store.route(a2, route));
        assertTrue(Drive.screen(a2), Drive.shows(a2, "1 removed"));
    }

    @Test
    public void wrongCodeIsRefusedAndForeignRecordsShowSecretError() throws Exception {
        MainActivity a = Drive.start();
        // Same URL and secret but another app tag, so the code is refused before any sync.
        pair(a, Pairing.make(server.url(), SECRET, "otherapp"));
        assertEquals("That is not a family sync code.", Drive.toast());
        assertFalse(TravelSync.configured(a));
        Drive.tap(a, "Cancel");

        // Records of this family's server store sealed with another secret do not open here.
        JSONObject rec = new JSONObject().put("u", 1).put("d", 0)
                .put("e", SyncCrypto.encrypt("other-secret-9", new JSONObject().put("name", "X").toString()));
        // Puts a record straight on the server under this family's access key, sealed with a
        // foreign secret; the pairing below then has to open it.
        SyncNet.post(server.url(), SyncCrypto.accessKey(SECRET), 0, new JSONObject().put("r-x", rec));
        pair(a, code);
        assertEquals("secret", TravelSync.lastErr(a));
        assertEquals("The data could not be opened. Check the family code.", Drive.toast());
        assertTrue(Drive.shows(a, "Check the family code"));
        // Records keyed r-x belong to route id x, and no such route is stored.
        assertNull(Store.route(a, "x"));
    }

    @Test
    public void copyCodeThenDisconnectHidesShareTicks() {
        MainActivity a = Drive.start();
        pair(a, code);
        Drive.tap(a, "Copy code");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Family code copied", Drive.toast());

        Drive.tap(a, "Stop sync");
        yes();
        assertFalse(TravelSync.configured(a));
        assertTrue(Drive.shows(a, "Paste family code"));
        Drive.back(a);
        newRoute(a);
        // With sync off, the route editor shows no share tick at all.
        assertFalse(Drive.shows(a, "Share with family"));
    }

    @Test
    public void startSyncsWhenDue() throws Exception {
        MainActivity a = Drive.start();
        pair(a, code);
        String route = addRoute(a, "Grandma");
        a.openSettings();
        syncNow(a);

        Map<String, Map<String, ?>> sync = new HashMap<>();
        // Preferences of a paired install holding only url and secret. The tab is set to routes so
        // the synced route is on screen.
        sync.put("garvibex_sync", Map.of("url", server.url(), "secret", SECRET));
        sync.put("garvibex", Map.of("tab", "routes"));
        swap(sync);
        MainActivity b = Drive.start();
        Drive.await("auto sync", () -> Store.route(b, route) != null && !TravelSync.running());
        Drive.idle();
        assertTrue(Drive.shows(b, "Grandma"));

        // A second start right after a round runs no new round, and lastAt stays the same.
        long at = TravelSync.lastAt(b);
        Drive.start();
        assertFalse(TravelSync.running());
        assertEquals(at, TravelSync.lastAt(b));
    }

    @Test
    public void newCodeWhileARoundRunsSendsEverythingToTheNewServer() throws Exception {
        MainActivity a = Drive.start();
        pair(a, code);
        String route = addRoute(a, "Choir");
        a.openSettings();
        syncNow(a);

        SyncServer other = SyncServer.start(0);
        CountDownLatch paired = new CountDownLatch(1);
        // The hook catches only the next post. It clears itself, then blocks until the new code is
        // in, so the old round is still in flight while sync is stopped and re-paired.
        SyncNet.fake = (url, key, since, recs) -> {
            SyncNet.fake = null;
            try {
                paired.await();
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            // Passes on to the real post with the old round's URL and key.
            return SyncNet.post(url, key, since, recs);
        };
        Drive.tap(a, "Sync now");
        Drive.tap(a, "Stop sync");
        yes();
        Drive.tap(a, "Paste family code");
        Drive.type(a, "ISSUSYNC1:", Pairing.make(other.url(), SECRET, Pairing.APP));
        Drive.tap(a, "Use code");
        paired.countDown();
        Drive.await("the old round", () -> !TravelSync.running());
        // This round must send every record to the new server, including the route that was synced
        // to the first one.
        syncNow(a);
        // An empty post with since 0 reads back everything the other server holds.
        JSONObject got = SyncNet.post(other.url(), SyncCrypto.accessKey(SECRET), 0, new JSONObject());
        other.stop();
        // Server records are keyed r- plus the route id.
        assertTrue(got.toString(), got.getJSONObject("recs").has("r-" + route));
    }

    private static void pair(MainActivity a, String code) {
        head(a, 2);
        Drive.tap(a, "Paste family code");
        Drive.type(a, "ISSUSYNC1:", code);
        Drive.tap(a, "Use code");
        // Pairing starts a round, and waiting keeps later steps from running during it.
        Drive.await("sync", () -> !TravelSync.running());
    }

    /** Taps a button of the home header: 1 add, 2 settings (the gear). */
    private static void head(MainActivity a, int i) {
        // The header is the first child of home; i picks one of its buttons.
        Drive.press(((ViewGroup) a.home.getChildAt(0)).getChildAt(i), false);
    }

    private static void yes() {
        ((AlertDialog) Drive.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.idle();
    }

    private static void syncNow(MainActivity a) {
        Drive.tap(a, "Sync now");
        Drive.await("sync", () -> !TravelSync.running());
    }

    private static void newRoute(MainActivity a) {
        Drive.tap(a, "Routes");
        head(a, 1);
        Drive.tap(a, "New route");
    }

    /** Makes a route in the editor, shared as the tick shows by default; returns its id. */
    private static String addRoute(MainActivity a, String name) {
        // Back leaves the screen the caller was on, so the Routes tab can be reached.
        Drive.back(a);
        newRoute(a);
        assertTrue(Drive.shows(a, "☑  Share with family"));
        Drive.type(a, "Name (optional)", name);
        Drive.tap(a, "Save");
        return a.selId;
    }

    /** Puts another install's data in place of this one's (empty for a new install); returns this one's. */
    private static Map<String, Map<String, ?>> swap(Map<String, Map<String, ?>> next) {
        Map<String, Map<String, ?>> saved = new HashMap<>();
        for (String f : new String[]{"garvibex", "garvibex_sync"}) {
            SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences(f, Context.MODE_PRIVATE);
            // Copied before clear, so the saved values survive the changes below.
            saved.put(f, new HashMap<>(p.getAll()));
            SharedPreferences.Editor e = p.edit().clear();
            // Only String, Long, Integer and Boolean values are written; values of any other type
            // are dropped.
            for (Map.Entry<String, ?> v : next.getOrDefault(f, Map.of()).entrySet()) {
                Object o = v.getValue();
                if (o instanceof String) e.putString(v.getKey(), (String) o);
                else if (o instanceof Long) e.putLong(v.getKey(), (Long) o);
                else if (o instanceof Integer) e.putInt(v.getKey(), (Integer) o);
                else if (o instanceof Boolean) e.putBoolean(v.getKey(), (Boolean) o);
            }
            // commit writes synchronously, so both files are in place before Store is reset.
            e.commit();
        }
        // Runs after both files are written, so whatever Store reads next comes from the swapped
        // data.
        Store.resetForTest();
        return saved;
    }
}
