/*
 * Keeps the app's cards, trips, routes, places, snapshots, demand and zone tariff on the device as
 * JSON strings in one private SharedPreferences file, while a second file holds the Vt client id
 * and secret. Each list is parsed once into a static cache on first access, changed in that cache,
 * and written back whole with apply() after each change. Readers get a fresh copy of the list, but
 * the element objects are the cached ones. Methods that touch the caches hold the Store.class lock
 * so that loading, changing and saving happen together. Exports write plain JSON or a ZIP of
 * data.json plus attachment and snapshot files, and the imports feed that JSON back through
 * importJson.
 */
package app.garvibex;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Datalagring på enheten. Listorna ligger i SharedPreferences som JSON; varje lista läses in
 * en gång och skrivs tillbaka vid varje ändring.
 */
final class Store {

    /**
     * Name of the main preferences file; only the Vt id and secret live elsewhere, under PREFS_VT.
     */
    private static final String PREFS = "garvibex";
    /**
     * Each list cache stays null until its accessor first parses the stored JSON; after that the
     * cache, not the preferences, is the working copy that the save methods serialize.
     */
    private static List<Card> cardCache;
    private static List<Trip> tripCache;
    private static List<Route> routeCache;
    private static List<Place> placeCache;

    private Store() {}

    private static SharedPreferences prefs(Context ctx) {
        // Going through the application context means any Context, an Activity included, resolves
        // to the same preferences file.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Enbart för tester: glöm alla cachar så nästa anrop läser om från disk. */
    static synchronized void resetForTest() {
        // With every cache back to null, each accessor re-parses preferences on its next call; the
        // one-time flags such as seeded stay in preferences and are not reset.
        cardCache = null; tripCache = null; routeCache = null; placeCache = null;
        demandCache = null;
        snapCache = null;
        tariffCache = null;
    }

    // ---------- Zontaxan ----------

    private static Zones.Tariff tariffCache;

    /**
     * A missing key parses as "{}" and a parse failure falls back to a default Tariff; either way
     * the cached object itself is returned, so callers that change it change the cache too.
     */
    static synchronized Zones.Tariff tariff(Context ctx) {
        if (tariffCache == null) {
            try {
                tariffCache = Zones.Tariff.fromJson(new JSONObject(prefs(ctx).getString("tariff", "{}")));
            } catch (JSONException e) { tariffCache = new Zones.Tariff(); }
        }
        return tariffCache;
    }

    static synchronized void setTariff(Context ctx, Zones.Tariff t) {
        // The cache is set before serialization, so if toJson throws, the new tariff is used in
        // memory but the old one stays on disk.
        tariffCache = t;
        try {
            prefs(ctx).edit().putString("tariff", t.toJson().toString()).apply();
        } catch (JSONException ignored) {}
    }

    // ---------- Skärmbilder (Snap) ----------

    private static List<Snap> snapCache;

    /**
     * Entries that are not JSON objects or for which Snap.fromJson gives null are dropped
     * silently; unparsable text is copied to snaps_broken so that the next save, which overwrites
     * "snaps", does not lose it.
     */
    static synchronized List<Snap> snaps(Context ctx) {
        if (snapCache == null) {
            snapCache = new ArrayList<>();
            try {
                JSONArray a = new JSONArray(prefs(ctx).getString("snaps", "[]"));
                for (int i = 0; i < a.length(); i++) {
                    Snap s = Snap.fromJson(a.optJSONObject(i));
                    if (s != null) snapCache.add(s);
                }
            } catch (JSONException e) {
                prefs(ctx).edit().putString("snaps_broken", prefs(ctx).getString("snaps", "")).apply();
            }
        }
        // The returned list is a copy, so adding or removing on it leaves the cache untouched, but
        // its Snap objects are shared with the cache.
        return new ArrayList<>(snapCache);
    }

    /**
     * Serializes the whole cache; if any element's toJson throws, nothing is written and
     * preferences keep the previous list. Callers must already hold the lock and have loaded
     * snapCache.
     */
    private static void saveSnaps(Context ctx) {
        JSONArray a = new JSONArray();
        try { for (Snap s : snapCache) a.put(s.toJson()); }
        catch (JSONException e) { return; }
        prefs(ctx).edit().putString("snaps", a.toString()).apply();
    }

    /**
     * Searches the copy from snaps(), so the result is the cached instance itself, which
     * deleteSnap relies on.
     */
    static synchronized Snap snap(Context ctx, String id) {
        if (id == null) return null;
        for (Snap s : snaps(ctx)) if (s.id.equals(id)) return s;
        return null;
    }

    static synchronized void addSnap(Context ctx, Snap s) {
        // Called for its side effect of loading snapCache; without it the add would hit a null
        // cache on a cold start. No duplicate-id check is made.
        snaps(ctx);
        snapCache.add(s);
        saveSnaps(ctx);
    }

    /**
     * Replaces the first entry with the same id; an unknown id changes nothing and adds nothing.
     */
    static synchronized void updateSnap(Context ctx, Snap s) {
        snaps(ctx);
        for (int i = 0; i < snapCache.size(); i++) {
            if (snapCache.get(i).id.equals(s.id)) { snapCache.set(i, s); saveSnaps(ctx); return; }
        }
    }

    static synchronized void deleteSnap(Context ctx, String id) {
        // snap() returns the object held in the cache, so remove() finds that same element. Its
        // files are deleted before the shortened list is saved.
        Snap s = snap(ctx, id);
        if (s == null) return;
        snapCache.remove(s);
        s.deleteFiles(ctx);
        saveSnaps(ctx);
    }

    // ---------- Platser ----------

    static synchronized List<Place> places(Context ctx) {
        // Same load pattern as snaps(): bad entries dropped, unparsable text kept under
        // places_broken, copy returned.
        if (placeCache == null) {
            placeCache = new ArrayList<>();
            try {
                JSONArray a = new JSONArray(prefs(ctx).getString("places", "[]"));
                for (int i = 0; i < a.length(); i++) {
                    Place p = Place.fromJson(a.optJSONObject(i));
                    if (p != null) placeCache.add(p);
                }
            } catch (JSONException e) {
                prefs(ctx).edit().putString("places_broken", prefs(ctx).getString("places", "")).apply();
            }
        }
        return new ArrayList<>(placeCache);
    }

    private static void savePlaces(Context ctx) {
        JSONArray a = new JSONArray();
        try { for (Place p : placeCache) a.put(p.toJson()); }
        catch (JSONException e) { return; }
        prefs(ctx).edit().putString("places", a.toString()).apply();
    }

    static synchronized Place place(Context ctx, String id) {
        // An empty id also gives null; deletePlace writes "" into routes that lose their place, so
        // such routes never resolve to a place.
        if (id == null || id.isEmpty()) return null;
        for (Place p : places(ctx)) if (p.id.equals(id)) return p;
        return null;
    }

    static synchronized void addPlace(Context ctx, Place p) {
        // Loads the cache first so the add has a list to go into; ids are not checked for
        // duplicates.
        places(ctx);
        placeCache.add(p);
        savePlaces(ctx);
    }

    /** Hemmet: platsen med namnet "Hem"/"Home" om det finns, annars första efterfrågeplatsen,
     *  annars första platsen alls. */
    static synchronized Place homePlace(Context ctx) {
        // Three passes in priority order. Example: [Work (demand), home] gives home, because the
        // name check wins; [Work, Gym (demand)] gives Gym; [Work] gives Work; an empty library
        // gives null.
        List<Place> all = places(ctx);
        for (Place p : all) {
            if (p.name.equalsIgnoreCase("hem") || p.name.equalsIgnoreCase("home")) return p;
        }
        for (Place p : all) if (p.demand) return p;
        return all.isEmpty() ? null : all.get(0);
    }

    /** Uppdaterar en plats och skriver in dess nya värden i rutterna som pekar på den. */
    static synchronized void updatePlace(Context ctx, Place p) {
        // If no place has p's id, the library is left unchanged, yet routes that refer to that id
        // are still rewritten below.
        places(ctx);
        for (int i = 0; i < placeCache.size(); i++) {
            if (placeCache.get(i).id.equals(p.id)) { placeCache.set(i, p); savePlaces(ctx); break; }
        }
        boolean any = false;
        // routes() returns a copied list of the cached Route objects, so applyPlace changes
        // routeCache directly and saveRoutes then persists those changes.
        for (Route r : routes(ctx)) {
            // A route whose both ends point to the same place is updated on both sides.
            if (p.id.equals(r.fromPlace)) { applyPlace(r, p, true); any = true; }
            if (p.id.equals(r.toPlace)) { applyPlace(r, p, false); any = true; }
        }
        if (any) saveRoutes(ctx);
    }

    /** Skriver platsens värden in i rutens ena sida (snapshot-fälten). */
    static void applyPlace(Route r, Place p, boolean from) {
        // The route keeps the place name as its demand only for demand places; otherwise that
        // side's demand becomes "".
        String demand = p.demand ? p.name : "";
        if (from) {
            r.fromPlace = p.id; r.fromPlaceName = p.name;
            r.fromName = p.stopName; r.fromGid = p.stopGid; r.fromDemand = demand;
        } else {
            r.toPlace = p.id; r.toPlaceName = p.name;
            r.toName = p.stopName; r.toGid = p.stopGid; r.toDemand = demand;
        }
    }

    /** Tar bort en plats ur biblioteket. Rutterna som pekade på den tappar kopplingen och
     *  platsnamnet men behåller hållplatsfälten. */
    static synchronized void deletePlace(Context ctx, String id) {
        // A non-null result also means id is non-null and non-empty, so the id.equals calls below
        // are valid.
        Place p = place(ctx, id);
        if (p == null) return;
        placeCache.remove(p);
        savePlaces(ctx);
        boolean any = false;
        for (Route r : routes(ctx)) {
            // Only the place link and place name are cleared; fromName, fromGid and fromDemand
            // keep their copied values.
            if (id.equals(r.fromPlace)) { r.fromPlace = ""; r.fromPlaceName = ""; any = true; }
            if (id.equals(r.toPlace)) { r.toPlace = ""; r.toPlaceName = ""; any = true; }
        }
        if (any) saveRoutes(ctx);
    }

    // ---------- Rutter ----------

    static synchronized List<Route> routes(Context ctx) {
        // Same load pattern as the other lists, with unparsable text kept under routes_broken.
        if (routeCache == null) {
            routeCache = new ArrayList<>();
            try {
                JSONArray a = new JSONArray(prefs(ctx).getString("routes", "[]"));
                for (int i = 0; i < a.length(); i++) {
                    Route r = Route.fromJson(a.optJSONObject(i));
                    if (r != null) routeCache.add(r);
                }
            } catch (JSONException e) {
                prefs(ctx).edit().putString("routes_broken", prefs(ctx).getString("routes", "")).apply();
            }
        }
        return new ArrayList<>(routeCache);
    }

    /**
     * Writes nothing if any route fails to serialize, leaving the previous stored array in place.
     */
    private static void saveRoutes(Context ctx) {
        JSONArray a = new JSONArray();
        try { for (Route r : routeCache) a.put(r.toJson()); }
        catch (JSONException e) { return; }
        prefs(ctx).edit().putString("routes", a.toString()).apply();
    }

    /**
     * Returns the cached instance, which deleteRoute removes by identity from routeCache.
     */
    static synchronized Route route(Context ctx, String id) {
        if (id == null) return null;
        for (Route r : routes(ctx)) if (r.id.equals(id)) return r;
        return null;
    }

    static synchronized void addRoute(Context ctx, Route r) {
        // Ensures routeCache is loaded; no duplicate-id check, unlike putRouteSynced.
        routes(ctx);
        routeCache.add(r);
        saveRoutes(ctx);
    }

    /**
     * Unknown ids are ignored; use putRouteSynced to insert-or-replace.
     */
    static synchronized void updateRoute(Context ctx, Route r) {
        routes(ctx);
        for (int i = 0; i < routeCache.size(); i++) {
            if (routeCache.get(i).id.equals(r.id)) { routeCache.set(i, r); saveRoutes(ctx); return; }
        }
    }

    static synchronized void deleteRoute(Context ctx, String id) {
        Route r = route(ctx, id);
        if (r == null) return;
        routeCache.remove(r);
        saveRoutes(ctx);
    }

    /**
     * Exporterar valda rutter som en egen JSON-fil. Bilagor följer inte med. En egen "kind"
     * skiljer filen från säkerhetskopian och inställningsexporten.
     */
    static synchronized void exportRoutes(Context ctx, List<Route> chosen, OutputStream out) throws IOException {
        // The chosen routes need not be in the store. The stream is written but not closed, so the
        // caller owns it; a JSONException surfaces as IOException.
        try {
            JSONArray ra = new JSONArray();
            for (Route r : chosen) ra.put(r.toJson());
            JSONObject o = new JSONObject()
                    .put("app", "GarviBex")
                    .put("kind", "routes")
                    .put("version", 1)
                    .put("routes", ra);
            out.write(o.toString(1).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (JSONException e) { throw new IOException(e); }
    }

    /** Läser en rutt-export (högst omkring 8 MiB) och returnerar rutterna,
     *  eller null om innehållet inte är en rutt-export. */
    static List<Route> readRoutes(InputStream in) throws IOException {
        // Reads the whole stream into memory before parsing. The size check runs after each read,
        // so reading stops once at least 8 MiB are held; a longer file is cut off there and then
        // usually fails to parse, giving null.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0 && bytes.size() < 8 * 1024 * 1024) bytes.write(buf, 0, n);
        try {
            JSONObject o = new JSONObject(new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
            // Both markers are required, so the settings export (kind "settings") and the backup's
            // data.json (no kind) are rejected here.
            if (!"GarviBex".equals(o.optString("app")) || !"routes".equals(o.optString("kind"))) return null;
            List<Route> out = new ArrayList<>();
            JSONArray ra = o.optJSONArray("routes");
            // A missing "routes" array yields an empty list rather than null; unparsable entries
            // are dropped without being counted.
            for (int i = 0; ra != null && i < ra.length(); i++) {
                Route r = Route.fromJson(ra.optJSONObject(i));
                if (r != null) out.add(r);
            }
            return out;
        } catch (JSONException e) { return null; }
    }

    /** Resultat av routeStatus: ny rutt, samma innehåll finns redan, eller samma id med
     *  annat innehåll. */
    static final int ROUTE_NEW = 0, ROUTE_SAME = 1, ROUTE_DIFFERENT = 2;

    /**
     * The whole scan runs under the class lock. A content match anywhere wins at once;
     * ROUTE_DIFFERENT holds only when some route shares the id and no route has the same content.
     * Example: stored A(id 1) and B(id 2), incoming content equal to B but id 1 gives ROUTE_SAME.
     */
    static int routeStatus(Context ctx, Route r) {
        synchronized (Store.class) {
            int st = ROUTE_NEW;
            for (Route have : routes(ctx)) {
                if (have.sameContent(r)) return ROUTE_SAME;
                if (have.id.equals(r.id)) st = ROUTE_DIFFERENT;
            }
            return st;
        }
    }

    /** Importerar rutter: innehållsdubbletter hoppas över, id-krockar (annat innehåll)
     *  läggs in som kopia med nytt id och " (k)" i namnet. Returnerar {tillagda, kopior, överhoppade}. */
    static synchronized int[] importRoutes(Context ctx, List<Route> list) {
        // Because each imported route goes straight into routeCache, later routeStatus calls see
        // it, so repeats within the same list are skipped as ROUTE_SAME.
        routes(ctx);
        int added = 0, copies = 0, skipped = 0;
        for (Route r : list) {
            int st = routeStatus(ctx, r);
            if (st == ROUTE_SAME) { skipped++; continue; }
            if (st == ROUTE_DIFFERENT) {
                // The incoming Route object is changed in place, so the caller's instance ends up
                // with the new id and name.
                r.id = Tools.newId();
                String base = r.title();
                int k = 2;
                while (routeTitleTaken(base + " (" + k + ")")) k++;
                r.name = base + " (" + k + ")";
                copies++;
            } else added++;
            routeCache.add(r);
        }
        // Skipped routes alone do not cause a write.
        if (added + copies > 0) saveRoutes(ctx);
        return new int[] { added, copies, skipped };
    }

    /**
     * Callers must hold the lock with routeCache loaded.
     */
    private static boolean routeTitleTaken(String t) {
        for (Route r : routeCache) if (r.title().equalsIgnoreCase(t)) return true;
        return false;
    }

    private static final String PREFS_VT = "garvibex_vt";

    /** Ersätter rutten med samma id, eller lägger till den. */
    static synchronized void putRouteSynced(Context ctx, Route r) {
        // Unlike updateRoute, an unknown id is appended, so the route is always present
        // afterwards.
        routes(ctx);
        for (int i = 0; i < routeCache.size(); i++) {
            if (routeCache.get(i).id.equals(r.id)) {
                routeCache.set(i, r); saveRoutes(ctx); return;
            }
        }
        routeCache.add(r);
        saveRoutes(ctx);
    }

    /** Ersätter platsen med samma id, eller lägger till den. Har koordinaterna inte ändrats
     *  behålls de sparade närliggande hållplatserna. */
    static synchronized void putPlaceSynced(Context ctx, Place p) {
        // Unknown ids are appended. On a match the old place is replaced completely, except for
        // the near-stop data below.
        places(ctx);
        for (int i = 0; i < placeCache.size(); i++) {
            Place have = placeCache.get(i);
            if (!have.id.equals(p.id)) continue;
            // The near list carries over only if both positions are valid and exactly equal as
            // doubles; any move, however small, leaves p with only its own near list.
            if (Place.valid(have.lat, have.lon) && Place.valid(p.lat, p.lon)
                    && have.lat == p.lat && have.lon == p.lon) {
                // The stored near stops are appended after any p already carries, so p.near must
                // be a mutable list.
                p.near.addAll(have.near); p.nearAt = have.nearAt;
            }
            placeCache.set(i, p); savePlaces(ctx);
            return;
        }
        placeCache.add(p);
        savePlaces(ctx);
    }

    /** Importen i biblioteket: innehållsdubbletter hoppas över,
     *  id-krockar (annat innehåll) importeras som kopia med nytt id och " (k)" i namnet. */
    private static boolean importPlace(Place p) {
        // The content check runs before the id check, so an identical place with another id is
        // also skipped. Neither path saves; importJson calls savePlaces when ap > 0.
        for (Place have : placeCache) if (have.sameContent(p)) return false;
        for (Place have : placeCache) {
            if (have.id.equals(p.id)) {
                p.id = Tools.newId();
                String base = p.name;
                int k = 2;
                while (placeNameTaken(base + " (" + k + ")")) k++;
                p.name = base + " (" + k + ")";
                break;
            }
        }
        placeCache.add(p);
        return true;
    }

    /**
     * Callers must hold the lock with placeCache loaded.
     */
    private static boolean placeNameTaken(String n) {
        for (Place p : placeCache) if (p.name.equalsIgnoreCase(n)) return true;
        return false;
    }

    /** Den sparade efterfrågan; saknas den används Götene. */
    static synchronized Demand demand(Context ctx) {
        // A missing key parses as "{}". A null result, a parse failure or an empty name all fall
        // back to Demand.gotene(), which is cached but not written to preferences.
        if (demandCache == null) {
            try {
                demandCache = Demand.fromJson(new JSONObject(prefs(ctx).getString("demand", "{}")));
            } catch (JSONException e) { demandCache = null; }
            // Inget sparat: Götene som standard
            if (demandCache == null || demandCache.name.isEmpty()) demandCache = Demand.gotene();
        }
        return demandCache;
    }

    private static Demand demandCache;

    /** Engångsmigrering: en äldre installation utan sparad efterfrågan får en som
     *  härleds ur platserna. */
    static synchronized void migrate17(Context ctx) {
        // The m17 flag is stored before anything else, so the step runs at most once. "seeded" is
        // set by the first cards() load, so a fresh install, or a run before cards() was ever
        // loaded, gets no derived demand and keeps demand()'s default.
        SharedPreferences p = prefs(ctx);
        if (p.getBoolean("m17", false)) return;
        boolean oldInstall = p.getBoolean("seeded", false);
        boolean hasDemand = p.contains("demand");
        p.edit().putBoolean("m17", true).apply();
        if (oldInstall && !hasDemand) setDemand(ctx, Demand.forOldInstall(places(ctx)));
    }

    /** Tillfälligt sparad resa per nyckel; resor som kom fram för mer än 30 minuter sedan rensas bort. */
    static synchronized Vt.Journey tempTrip(Context ctx, String key) {
        // All temporary journeys share one JSON object under "temptrips", keyed by the caller's
        // key; a missing key or a failed JourneyJson parse gives null.
        try {
            JSONObject all = new JSONObject(prefs(ctx).getString("temptrips", "{}"));
            Vt.Journey j = JourneyJson.journey(all.optJSONObject(key));
            if (j == null) return null;
            // Example: arrival 12:00, now 12:31 in Vt.SE time, so the entry is removed and null
            // returned. A journey without an arrival time never expires.
            if (j.arr() != null && j.arr().isBefore(LocalDateTime.now(Vt.SE).minusMinutes(30))) {
                clearTempTrip(ctx, key); return null;
            }
            return j;
        } catch (JSONException e) { return null; }
    }

    static synchronized void setTempTrip(Context ctx, String key, Vt.Journey j) {
        try {
            JSONObject all = new JSONObject(prefs(ctx).getString("temptrips", "{}"));
            // Passing null deletes the key; this is how clearTempTrip works. The whole object is
            // rewritten on each call.
            if (j == null) all.remove(key); else all.put(key, JourneyJson.toJson(j));
            prefs(ctx).edit().putString("temptrips", all.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /**
     * Not synchronized itself; setTempTrip takes the lock.
     */
    static void clearTempTrip(Context ctx, String key) { setTempTrip(ctx, key, null); }

    /**
     * The cache is updated even if serialization fails, in which case the stored demand is
     * unchanged.
     */
    static synchronized void setDemand(Context ctx, Demand d) {
        demandCache = d;
        try { prefs(ctx).edit().putString("demand", d.toJson().toString()).apply(); }
        catch (JSONException ignored) {}
    }

    // ---------- Klient-ID och nyckel för Vt ----------

    private static SharedPreferences vtPrefs(Context ctx) {
        // Separate file from PREFS, so the Vt id and secret are not part of any export, which
        // reads only the main file's data.
        return ctx.getApplicationContext().getSharedPreferences(PREFS_VT, Context.MODE_PRIVATE);
    }

    static String vtId(Context ctx) { return vtPrefs(ctx).getString("id", ""); }

    static String vtSecret(Context ctx) { return vtPrefs(ctx).getString("secret", ""); }

    /**
     * Both values must be non-empty after the trimming done by setVtKey.
     */
    static boolean vtClientSet(Context ctx) {
        return !vtId(ctx).isEmpty() && !vtSecret(ctx).isEmpty();
    }

    static void setVtKey(Context ctx, String id, String secret) {
        // Both arguments must be non-null; trimming removes stray whitespace. The write uses
        // apply(), and Vt.forgetClients() runs after it.
        vtPrefs(ctx).edit().putString("id", id.trim()).putString("secret", secret.trim()).apply();
        Vt.forgetClients();
    }

    // ---------- Kort ----------

    static synchronized List<Card> cards(Context ctx) {
        // Besides loading, the first call in each process runs three one-time seeding steps, each
        // guarded by its own flag that is stored before the work is done.
        if (cardCache == null) {
            cardCache = new ArrayList<>();
            try {
                JSONArray a = new JSONArray(prefs(ctx).getString("cards", "[]"));
                for (int i = 0; i < a.length(); i++) {
                    Card x = Card.fromJson(a.optJSONObject(i));
                    if (x != null) cardCache.add(x);
                }
            } catch (JSONException e) {
                // Trasig data: börja tomt men spara undan originalet
                prefs(ctx).edit().putString("cards_broken", prefs(ctx).getString("cards", "")).apply();
            }
            // Första starten: lägg in exemplen
            if (!prefs(ctx).getBoolean("seeded", false)) {
                // On a first start the example cards are added even if the stored list was
                // unparsable.
                prefs(ctx).edit().putBoolean("seeded", true).apply();
                for (Card s : Seeds.cards()) cardCache.add(s);
                saveCards(ctx);
            }
            // Engångskomplettering med Götene-kortet om det saknas
            if (!prefs(ctx).getBoolean("seeded_nt", false)) {
                prefs(ctx).edit().putBoolean("seeded_nt", true).apply();
                // Matched by id only, so an existing card with the same title but another id does
                // not stop the Götene card being added.
                boolean have = false;
                for (Card x : cardCache) if (x.id.equals(Seeds.GOTENE_ID)) have = true;
                if (!have) { cardCache.add(Seeds.gotene()); saveCards(ctx); }
            }
            if (!prefs(ctx).getBoolean("seeded_stops", false)) {
                // Engångskomplettering med hållplatskorten som saknas
                prefs(ctx).edit().putBoolean("seeded_stops", true).apply();
                boolean changed = false;
                // Each stop card is added only if no card has its id; saving happens once, and
                // only if something was added.
                for (Card s : Seeds.stops()) {
                    boolean have = false;
                    for (Card x : cardCache) if (x.id.equals(s.id)) have = true;
                    if (!have) { cardCache.add(s); changed = true; }
                }
                if (changed) saveCards(ctx);
            }
        }
        return new ArrayList<>(cardCache);
    }

    /**
     * Writes nothing if any card fails to serialize.
     */
    private static void saveCards(Context ctx) {
        JSONArray a = new JSONArray();
        try { for (Card x : cardCache) a.put(x.toJson()); }
        catch (JSONException e) { return; }
        prefs(ctx).edit().putString("cards", a.toString()).apply();
    }

    static synchronized Card card(Context ctx, String id) {
        if (id == null) return null;
        for (Card x : cards(ctx)) if (x.id.equals(id)) return x;
        return null;
    }

    /**
     * Returns the first airport card whose code matches ignoring case; empty or null codes match
     * nothing.
     */
    static synchronized Card airport(Context ctx, String code) {
        if (code == null || code.isEmpty()) return null;
        for (Card x : cards(ctx)) if (x.type == Card.AIRPORT && x.code.equalsIgnoreCase(code)) return x;
        return null;
    }

    static synchronized void addCard(Context ctx, Card x) {
        cards(ctx);
        cardCache.add(x);
        saveCards(ctx);
    }

    static synchronized void updateCard(Context ctx, Card x) {
        cards(ctx);
        for (int i = 0; i < cardCache.size(); i++) {
            if (cardCache.get(i).id.equals(x.id)) { cardCache.set(i, x); saveCards(ctx); return; }
        }
    }

    /**
     * The card's attachment files are deleted before the card leaves the list and the list is
     * saved.
     */
    static synchronized void deleteCard(Context ctx, String id) {
        Card x = card(ctx, id);
        if (x == null) return;
        for (Attach a : x.files) Att.delete(ctx, a);
        cardCache.remove(x);
        saveCards(ctx);
    }

    /** Koderna för alla flygplatskort. */
    static Set<String> airportCodes(Context ctx) {
        // Codes are collected as stored, so "ARN" and "arn" on two cards end up as two entries.
        Set<String> s = new HashSet<>();
        for (Card x : cards(ctx)) if (x.type == Card.AIRPORT && !x.code.isEmpty()) s.add(x.code);
        return s;
    }

    /** Lägger till de exempel som saknas (inget kort med samma id, samma flygplatskod eller
     *  samma rubrik). Returnerar antalet tillagda. */
    static synchronized int addMissingSeeds(Context ctx) {
        // Example: a seed whose id is already present is skipped; an airport seed is skipped if
        // any airport card has its code; any other seed is skipped if a card has its title
        // ignoring case. Seeds added earlier in the loop count for later checks.
        cards(ctx);
        int n = 0;
        for (Card s : Seeds.cards()) {
            if (card(ctx, s.id) != null) continue;
            if (s.type == Card.AIRPORT) {
                if (airport(ctx, s.code) != null) continue;
            } else if (hasTitle(s.title)) continue;
            cardCache.add(s);
            n++;
        }
        if (n > 0) saveCards(ctx);
        return n;
    }

    /**
     * Callers must hold the lock with cardCache loaded.
     */
    private static boolean hasTitle(String t) {
        for (Card x : cardCache) if (x.title.equalsIgnoreCase(t)) return true;
        return false;
    }

    // ---------- Resor ----------

    static synchronized List<Trip> trips(Context ctx) {
        // Same load pattern as the other lists, with unparsable text kept under trips_broken.
        if (tripCache == null) {
            tripCache = new ArrayList<>();
            try {
                JSONArray a = new JSONArray(prefs(ctx).getString("trips", "[]"));
                for (int i = 0; i < a.length(); i++) {
                    Trip t = Trip.fromJson(a.optJSONObject(i));
                    if (t != null) tripCache.add(t);
                }
            } catch (JSONException e) {
                prefs(ctx).edit().putString("trips_broken", prefs(ctx).getString("trips", "")).apply();
            }
        }
        return new ArrayList<>(tripCache);
    }

    /**
     * Writes nothing if any trip fails to serialize.
     */
    private static void saveTrips(Context ctx) {
        JSONArray a = new JSONArray();
        try { for (Trip t : tripCache) a.put(t.toJson()); }
        catch (JSONException e) { return; }
        prefs(ctx).edit().putString("trips", a.toString()).apply();
    }

    /**
     * Returns the cached instance so deleteTrip can remove it.
     */
    static synchronized Trip trip(Context ctx, String id) {
        if (id == null) return null;
        for (Trip t : trips(ctx)) if (t.id.equals(id)) return t;
        return null;
    }

    /**
     * No duplicate-id check.
     */
    static synchronized void addTrip(Context ctx, Trip t) {
        trips(ctx);
        tripCache.add(t);
        saveTrips(ctx);
    }

    /**
     * Unknown ids are ignored.
     */
    static synchronized void updateTrip(Context ctx, Trip t) {
        trips(ctx);
        for (int i = 0; i < tripCache.size(); i++) {
            if (tripCache.get(i).id.equals(t.id)) { tripCache.set(i, t); saveTrips(ctx); return; }
        }
    }

    // ---------- Inställningar ----------

    /** Skärmläget; standard "auto". */
    static String screen(Context ctx) {
        // Read straight from preferences on every call; no cache and no lock.
        return prefs(ctx).getString("screen", "auto");
    }

    static void setScreen(Context ctx, String v) {
        prefs(ctx).edit().putString("screen", v).apply();
    }

    static synchronized void deleteTrip(Context ctx, String id) {
        // The trip's attachment files are deleted before the trip is removed and the list saved.
        Trip t = trip(ctx, id);
        if (t == null) return;
        for (Attach a : t.files) Att.delete(ctx, a);
        tripCache.remove(t);
        saveTrips(ctx);
    }

    /** Om flygplatser ska hoppas över; standard på. */
    static boolean airportSkip(Context ctx) {
        // Missing key means true.
        return prefs(ctx).getBoolean("airport_skip", true);
    }

    static void setAirportSkip(Context ctx, boolean v) {
        prefs(ctx).edit().putBoolean("airport_skip", v).apply();
    }

    // ---------- Minsta bytestid mellan två specifika hållplatser ----------

    /** Nyckel av båda hållplatsnamnen, trimmade och i gemener. */
    private static String changeKey(String from, String to) {
        // Direction matters and nulls count as empty. Example: (" Main St ", "Park") gives "main
        // st|park", a different key from ("Park", "Main St").
        return (from == null ? "" : from.trim().toLowerCase(java.util.Locale.ROOT))
                + "|" + (to == null ? "" : to.trim().toLowerCase(java.util.Locale.ROOT));
    }

    /** Minuter, eller −1 om inget anpassat värde har angivits för just det här bytet. */
    static int changeMin(Context ctx, String from, String to) {
        // All custom change times live in one JSON object under "change_min"; a missing key, a
        // non-numeric value or bad JSON gives -1.
        try {
            JSONObject o = new JSONObject(prefs(ctx).getString("change_min", "{}"));
            return o.optInt(changeKey(from, to), -1);
        } catch (JSONException e) { return -1; }
    }

    static void setChangeMin(Context ctx, String from, String to, int minutes) {
        try {
            JSONObject o = new JSONObject(prefs(ctx).getString("change_min", "{}"));
            // A negative value deletes the entry; zero is stored and later counts as a real custom
            // value.
            if (minutes < 0) o.remove(changeKey(from, to));
            else o.put(changeKey(from, to), minutes);
            prefs(ctx).edit().putString("change_min", o.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /** Bytesregeln för planeraren: anpassad minut för just det här bytet gäller,
     *  annars Via.defaultMinutes. */
    static Via.ChangeRule changeRule(Context ctx) {
        // The lambda keeps ctx and reads preferences on each call. The key is the first leg's
        // arrival stop and the second leg's departure stop; a stored 0 wins over the default,
        // while a null leg always uses Via.defaultMinutes.
        return (f, t) -> {
            int own = (f == null || t == null) ? -1 : changeMin(ctx, f.to, t.from);
            return own >= 0 ? own : Via.defaultMinutes(f, t);
        };
    }

    /** Antalet i more_count, begränsat till 1–5. */
    static int moreCount(Context ctx) {
        // Clamped on read as well as on write. Example: stored 9 gives 5, stored 0 gives 1,
        // missing gives 1.
        return Math.max(1, Math.min(5, prefs(ctx).getInt("more_count", 1)));
    }

    static void setMoreCount(Context ctx, int n) {
        prefs(ctx).edit().putInt("more_count", Math.max(1, Math.min(5, n))).apply();
    }

    /** Senast valda flik. */
    static String tab(Context ctx) { return prefs(ctx).getString("tab", "trips"); }
    /**
     * Stored as given, with no check against known tab names.
     */
    static void setTab(Context ctx, String v) { prefs(ctx).edit().putString("tab", v).apply(); }

    /** Valt filter per flik. Tomt = alla. */
    static String filter(Context ctx, String tab) {
        // One key per tab, e.g. "filter_trips"; missing means "".
        return prefs(ctx).getString("filter_" + tab, "");
    }
    static void setFilter(Context ctx, String tab, String v) {
        prefs(ctx).edit().putString("filter_" + tab, v).apply();
    }

    // ---------- Export och import av inställningar ----------

    /** Exporterar rutter, platser, efterfrågan och zontaxan som JSON med kind "settings". */
    static synchronized void exportSettings(Context ctx, OutputStream out) throws IOException {
        // Cards, trips, snapshots and attachments are left out. demand() supplies its default when
        // none is stored, so "demand" is always present; out is written but not closed.
        try {
            JSONArray ra = new JSONArray();
            JSONArray pa = new JSONArray();
            for (Route r : routes(ctx)) ra.put(r.toJson());
            for (Place p : places(ctx)) pa.put(p.toJson());
            JSONObject o = new JSONObject()
                    .put("app", "GarviBex")
                    .put("kind", "settings")
                    .put("version", 1)
                    .put("routes", ra)
                    .put("places", pa)
                    .put("demand", demand(ctx).toJson())
                    .put("tariff", tariff(ctx).toJson());
            out.write(o.toString(1).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (JSONException e) { throw new IOException(e); }
    }

    /** Importerar en inställningsexport via {@code importJson}. Returnerar {@code null} om
     *  inmatningen inte är en inställningsexport, annars {@code {rutter, platser}}. */
    static synchronized int[] importSettings(Context ctx, InputStream in) throws IOException {
        // Same read-until-8-MiB pattern as readRoutes; a cut-off file fails to parse and gives
        // null.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0 && bytes.size() < 8 * 1024 * 1024) bytes.write(buf, 0, n);
        String json = new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        try {
            // Only "kind" is checked here; importJson then requires "app" to be "GarviBex".
            if (!"settings".equals(new JSONObject(json).optString("kind"))) return null;
        } catch (JSONException e) { return null; }
        // Passing null for files means no attachments or snapshot files are copied. Routes are
        // replaced by id and places go through importPlace; a demand with a name and any tariff
        // overwrite the stored ones.
        int[] r = importJson(ctx, json, null);
        // Of importJson's six counts, only routes (index 3) and places (index 4) are returned.
        return r == null ? null : new int[] { r[3], r[4] };
    }

    // ---------- Säkerhetskopian (ZIP: data.json + alla bilagor) ----------

    static synchronized void exportZip(Context ctx, OutputStream out) throws IOException {
        // The ZIP holds data.json first, then "att/" entries, then "snap/" entries.
        JSONObject o = new JSONObject();
        JSONArray ca = new JSONArray(), ta = new JSONArray(), ra = new JSONArray(), pa = new JSONArray(), sa = new JSONArray();
        List<Attach> files = new ArrayList<>();
        List<Snap> snapList = snaps(ctx);
        String json;
        try {
            for (Card x : cards(ctx)) { ca.put(x.toJson()); files.addAll(x.files); }
            for (Trip t : trips(ctx)) { ta.put(t.toJson()); files.addAll(t.files); }
            for (Route r : routes(ctx)) ra.put(r.toJson());
            for (Place p : places(ctx)) pa.put(p.toJson());
            for (Snap s : snapList) sa.put(s.toJson());
            o.put("app", "GarviBex").put("version", 1)
                    .put("cards", ca).put("trips", ta).put("routes", ra).put("places", pa)
                    .put("demand", demand(ctx).toJson()).put("snaps", sa)
                    .put("tariff", tariff(ctx).toJson());
            // The JSON is built completely before the ZIP is opened, so a serialization failure
            // throws without writing anything to out.
            json = o.toString(1);
        } catch (JSONException e) { throw new IOException(e); }
        // Closing the ZipOutputStream also closes out, so the caller's stream is finished when
        // this method returns.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("data.json"));
            zip.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            zip.closeEntry();
            byte[] buf = new byte[16384];
            for (Attach a : files) {
                // Attachments whose file is absent on disk are skipped silently; their records
                // still appear in data.json.
                File f = Att.file(ctx, a);
                if (!f.isFile()) continue;
                zip.putNextEntry(new ZipEntry("att/" + a.fileName()));
                try (InputStream in = new FileInputStream(f)) {
                    int n; while ((n = in.read(buf)) > 0) zip.write(buf, 0, n);
                }
                zip.closeEntry();
            }
            // Snapshotternas data och skärmbild
            for (Snap s : snapList) {
                // Entries are named by plain file name only, which importJson uses to match each
                // snapshot's data and screenshot files back to their targets.
                for (File f : new File[] { s.dataFile(ctx), s.shotFile(ctx) }) {
                    if (!f.isFile()) continue;
                    zip.putNextEntry(new ZipEntry("snap/" + f.getName()));
                    try (InputStream in = new FileInputStream(f)) {
                        int n; while ((n = in.read(buf)) > 0) zip.write(buf, 0, n);
                    }
                    zip.closeEntry();
                }
            }
        }
    }

    /** Returnerar resultatet från importJson, eller null om data.json saknas eller är ogiltig. */
    static int[] importZip(Context ctx, InputStream in) throws IOException {
        synchronized (Store.class) {
            // The same cache directory is reused on every import and emptied first, so leftovers
            // from an earlier run never mix in.
            File tmp = new File(ctx.getCacheDir(), "imp");
            deleteTree(tmp);
            tmp.mkdirs();
            String data = null;
            try (ZipInputStream zip = new ZipInputStream(in)) {
                byte[] buf = new byte[16384];
                ZipEntry e;
                while ((e = zip.getNextEntry()) != null) {
                    String name = e.getName();
                    if (name.equals("data.json")) {
                        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                        int n;
                        while ((n = zip.read(buf)) > 0 && bo.size() < 64 * 1024 * 1024) bo.write(buf, 0, n);
                        data = new String(bo.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
                    } else if (name.startsWith("att/") && name.indexOf("..") < 0 && name.lastIndexOf('/') == 3
                            && name.length() > 4) {
                        // Only entries directly under "att/" with no ".." and a non-empty file
                        // name are extracted: "att/a.jpg" is taken, "att/x/a.jpg" is skipped
                        // because its last slash is not at index 3, and the folder entry "att/".
                        try (OutputStream o = new FileOutputStream(new File(tmp, name.substring(4)))) {
                            int n; while ((n = zip.read(buf)) > 0) o.write(buf, 0, n);
                        }
                    } else if (name.startsWith("snap/") && name.indexOf("..") < 0
                            && name.lastIndexOf('/') == 4 && name.length() > 5) {
                        // Created per entry; mkdirs does nothing once the directory exists.
                        File sd = new File(tmp, "snap"); sd.mkdirs();
                        try (OutputStream o = new FileOutputStream(new File(sd, name.substring(5)))) {
                            int n; while ((n = zip.read(buf)) > 0) o.write(buf, 0, n);
                        }
                    }
                }
            }
            // No data.json means nothing is imported; the extracted files are removed either way.
            // A null from importJson, for a file that is not a GarviBex export, is passed on.
            if (data == null) { deleteTree(tmp); return null; }
            int[] r = importJson(ctx, data, tmp);
            deleteTree(tmp);
            return r;
        }
    }

    /** Importerar en JSON-export; bilagor och snapshotfiler hämtas ur {@code files} om den
     *  inte är null. Returnerar {kort, resor, överhoppade, rutter, platser, snapshots},
     *  eller null om det inte är en GarviBex-export. */
    static synchronized int[] importJson(Context ctx, String json, File files) throws IOException {
        JSONObject o;
        // Unlike importSettings, no "kind" is required, so a backup's data.json, a settings export
        // and a route export are all accepted.
        try { o = new JSONObject(json); } catch (JSONException e) { return null; }
        if (!"GarviBex".equals(o.optString("app"))) return null;
        // Loading the card cache here may also run the first-start seeding, so imported cards
        // merge with any example cards.
        cards(ctx);
        trips(ctx);
        int ac = 0, at = 0, skipped = 0;
        JSONArray ca = o.optJSONArray("cards"), ta = o.optJSONArray("trips");
        for (int i = 0; ca != null && i < ca.length(); i++) {
            Card x = Card.fromJson(ca.optJSONObject(i));
            if (x == null) { skipped++; continue; }
            // Attachments are copied into place before the card record is merged; files missing
            // from the extraction folder are skipped.
            take(ctx, x.files, files);
            boolean replaced = false;
            // Cards and trips with a known id replace the stored one outright; there is no content
            // check and no renamed copy.
            for (int k = 0; k < cardCache.size() && !replaced; k++) {
                if (cardCache.get(k).id.equals(x.id)) { cardCache.set(k, x); replaced = true; }
            }
            if (!replaced) cardCache.add(x);
            ac++;
        }
        for (int i = 0; ta != null && i < ta.length(); i++) {
            Trip t = Trip.fromJson(ta.optJSONObject(i));
            // skipped counts unparsable entries of every kind together.
            if (t == null) { skipped++; continue; }
            take(ctx, t.files, files);
            boolean replaced = false;
            for (int k = 0; k < tripCache.size() && !replaced; k++) {
                if (tripCache.get(k).id.equals(t.id)) { tripCache.set(k, t); replaced = true; }
            }
            if (!replaced) tripCache.add(t);
            at++;
        }
        int ar = 0;
        JSONArray ra = o.optJSONArray("routes");
        routes(ctx);
        for (int i = 0; ra != null && i < ra.length(); i++) {
            Route r = Route.fromJson(ra.optJSONObject(i));
            if (r == null) { skipped++; continue; }
            boolean replaced = false;
            // Routes are replaced by id here, unlike importRoutes, which keeps both and renames
            // the newcomer.
            for (int k = 0; k < routeCache.size() && !replaced; k++) {
                if (routeCache.get(k).id.equals(r.id)) { routeCache.set(k, r); replaced = true; }
            }
            if (!replaced) routeCache.add(r);
            ar++;
        }
        Demand dm = Demand.fromJson(o.optJSONObject("demand"));
        // A demand without a name leaves the stored demand as it is.
        if (dm != null && !dm.name.isEmpty()) setDemand(ctx, dm);
        int ap = 0;
        JSONArray pa = o.optJSONArray("places");
        places(ctx);
        for (int i = 0; pa != null && i < pa.length(); i++) {
            Place p = Place.fromJson(pa.optJSONObject(i));
            if (p == null) { skipped++; continue; }
            // Places are not replaced by id; importPlace skips exact copies and renames id
            // clashes, so ap can be lower than the number of entries.
            if (importPlace(p)) ap++;
        }
        int as = 0;
        JSONArray sa = o.optJSONArray("snaps");
        snaps(ctx);
        for (int i = 0; sa != null && i < sa.length(); i++) {
            Snap s = Snap.fromJson(sa.optJSONObject(i));
            if (s == null) { skipped++; continue; }
            // Snapshotfilerna finns bara vid import av säkerhetskopian
            if (files != null) {
                File sd = new File(files, "snap");
                // Targets are this snapshot's own file paths; each source is looked up by the same
                // file name in the extracted snap folder.
                File[] snapFiles = { s.dataFile(ctx), s.shotFile(ctx) };
                for (File f : snapFiles) {
                    File src = new File(sd, f.getName());
                    if (!src.isFile()) continue;
                    try (InputStream in = new FileInputStream(src);
                         OutputStream out = new FileOutputStream(f)) {
                        byte[] buf = new byte[16384]; int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                }
            }
            boolean replaced = false;
            for (int k = 0; k < snapCache.size() && !replaced; k++)
                if (snapCache.get(k).id.equals(s.id)) { snapCache.set(k, s); replaced = true; }
            if (!replaced) snapCache.add(s);
            as++;
        }
        JSONObject tr = o.optJSONObject("tariff");
        // Any tariff object in the import overwrites the stored one.
        if (tr != null) setTariff(ctx, Zones.Tariff.fromJson(tr));
        // Each list is saved only when at least one of its entries was taken, so an import with
        // only skipped entries writes nothing.
        if (ac > 0) saveCards(ctx);
        if (at > 0) saveTrips(ctx);
        if (ar > 0) saveRoutes(ctx);
        if (ap > 0) savePlaces(ctx);
        if (as > 0) saveSnaps(ctx);
        return new int[] { ac, at, skipped, ar, ap, as };
    }

    /**
     * Copies each attachment from the extraction folder by its file name to its place from
     * Att.file, overwriting any existing file; without a source folder nothing is copied.
     */
    private static void take(Context ctx, List<Attach> list, File from) throws IOException {
        if (from == null) return;
        for (Attach a : list) {
            File src = new File(from, a.fileName());
            if (!src.isFile()) continue;
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(Att.file(ctx, a))) {
                byte[] buf = new byte[16384]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
        }
    }

    /**
     * Works on a file, a directory or a missing path: listFiles gives null for the first and last,
     * so only delete runs. Delete failures are ignored.
     */
    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
