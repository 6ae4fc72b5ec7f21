/*
 * Holds one saved route as plain mutable fields and turns it into JSON and back. fromJson cleans
 * what it reads: strings are trimmed, viaStay is kept at zero or above, times are normalised,
 * deduplicated and sorted, at most MAX_ALTS usable alternatives per side are kept, and unreadable
 * favourites are dropped. A route with no title comes back as null. copy and sameContent both go
 * through toJson, so a field that toJson does not write is lost by copy and ignored by
 * sameContent.
 */
package app.garvibex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A saved route: from and to ends, an optional via stop, a list of known
 *  departure times and the marked journeys (favourites). */
final class Route {

    /**
     * Applied only when alternatives are read back in endsFrom; toJson writes the lists as they
     * are, so extra entries vanish on the next load.
     */
    static final int MAX_ALTS = 2;

    /**
     * Each new instance draws a fresh id; fromJson replaces it with the stored one when that is
     * not empty, and copy forces the source id.
     */
    String id = Tools.newId(), name = "", note = "";
    String fromName = "", fromGid = "", toName = "", toGid = "";
    String fromDemand = "", toDemand = "";
    /** tagged places of the ends, next to the stop names above */
    String fromPlace = "", fromPlaceName = "", toPlace = "", toPlaceName = "";
    String viaName = "", viaGid = "";     // intermediate stop
    boolean viaMust;
    /**
     * fromJson clamps a negative stored value to 0.
     */
    int viaStay;
    /** alternative ends per side, at most MAX_ALTS are read back */
    List<RouteEnd> fromAlts = new ArrayList<>(), toAlts = new ArrayList<>();
    List<String> times = new ArrayList<>();   // normalized times, sorted
    List<Fav> favs = new ArrayList<>();   // marked journeys
    /**
     * Creation time in epoch milliseconds; fromJson keeps the stored value and falls back to the
     * current time, and sameContent leaves it out.
     */
    long added = System.currentTimeMillis();
    boolean shared = true;

    /**
     * Each side falls back from tagged place name to demand place to stop name. For example, an
     * empty name with fromPlaceName Home and toDemand Airport gives Home → Airport. Only when both
     * sides are empty is the result empty, which fromJson and the editor treat as an unusable
     * route.
     */
    String title() {
        if (!name.isEmpty()) return name;
        String a = !fromPlaceName.isEmpty() ? fromPlaceName
                : fromDemand.isEmpty() ? fromName : fromDemand;
        String b = !toPlaceName.isEmpty() ? toPlaceName
                : toDemand.isEmpty() ? toName : toDemand;
        return a.isEmpty() && b.isEmpty() ? "" : a + " → " + b;
    }

    /** searchable once from and to each have a stop or a demand place */
    boolean ready() {
        return (!fromGid.isEmpty() || !fromDemand.isEmpty())
                && (!toGid.isEmpty() || !toDemand.isEmpty());
    }

    /**
     * A null or blank query matches every route. Otherwise this is a case-insensitive substring
     * test over the joined text: demand names and the via stop are not searched, and a query can
     * span two neighbouring fields.
     */
    boolean matches(String q) {
        if (q == null || q.trim().isEmpty()) return true;
        String hay = (name + " " + fromName + " " + toName + " "
                + fromPlaceName + " " + toPlaceName + " " + note).toLowerCase(Locale.ROOT);
        return hay.contains(q.trim().toLowerCase(Locale.ROOT));
    }

    JSONObject toJson() throws JSONException {
        JSONArray fa = new JSONArray();
        for (Fav f : favs) fa.put(f.toJson());
        JSONObject o = new JSONObject()
                .put("id", id).put("name", name).put("note", note)
                .put("fromName", fromName).put("fromGid", fromGid)
                .put("toName", toName).put("toGid", toGid)
                .put("fromDemand", fromDemand).put("toDemand", toDemand)
                .put("fromPlace", fromPlace).put("fromPlaceName", fromPlaceName)
                .put("toPlace", toPlace).put("toPlaceName", toPlaceName)
                .put("viaName", viaName)
                .put("viaGid", viaGid).put("viaMust", viaMust).put("viaStay", viaStay)
                .put("times", new JSONArray(times))
                .put("favs", fa)
                .put("added", added).put("shared", shared);
        /* empty alternatives are omitted */
        if (!fromAlts.isEmpty()) o.put("fromAlts", endsJson(fromAlts));
        if (!toAlts.isEmpty()) o.put("toAlts", endsJson(toAlts));
        return o;
    }

    private static JSONArray endsJson(List<RouteEnd> ends) throws JSONException {
        JSONArray ja = new JSONArray();
        for (RouteEnd e : ends) ja.put(e.toJson());
        return ja;
    }

    private static List<RouteEnd> endsFrom(JSONArray ja) {
        List<RouteEnd> out = new ArrayList<>();
        // Stops once MAX_ALTS ends are collected. Entries that RouteEnd.fromJson rejects (no gid
        // and no demand) are skipped without counting, and a missing array gives an empty list.
        for (int i = 0; ja != null && i < ja.length() && out.size() < MAX_ALTS; i++) {
            RouteEnd e = RouteEnd.fromJson(ja.optJSONObject(i));
            if (e != null) out.add(e);
        }
        return out;
    }

    /** the main end of one side as a RouteEnd */
    RouteEnd mainEnd(boolean to) {
        return to ? new RouteEnd(toName, toGid, toDemand, toPlace, toPlaceName)
                  : new RouteEnd(fromName, fromGid, fromDemand, fromPlace, fromPlaceName);
    }

    /** all ends of one side: main end first, then alternatives */
    List<RouteEnd> endsOf(boolean to) {
        // Index 0 is always the main end, even when it is empty, so callers tell it from the
        // alternatives by position.
        List<RouteEnd> out = new ArrayList<>();
        out.add(mainEnd(to));
        out.addAll(to ? toAlts : fromAlts);
        return out;
    }

    /** a detached copy (favourites and all) with the same id */
    Route copy() {
        // The JSON round trip gives new lists and favourites. When the route has no title,
        // fromJson returns null and the result is a blank Route that keeps only the id.
        Route r = fromJson(toJsonQuiet());
        if (r == null) r = new Route();
        r.id = id;
        return r;
    }

    private JSONObject toJsonQuiet() { try { return toJson(); } catch (JSONException e) { return new JSONObject(); } }

    /** same content as the other one, ignoring id and added */
    boolean sameContent(Route o) {
        try {
            JSONObject a = toJson(), b = o.toJson();
            // shared is still compared, and times are compared in their stored order.
            for (String k : new String[]{"id", "added"}) { a.remove(k); b.remove(k); }
            return a.toString().equals(b.toString());
        } catch (JSONException e) { return false; }
    }

    /** marks of one direction */
    List<Fav> favsFor(boolean reversed) {
        List<Fav> out = new ArrayList<>();
        for (Fav f : favs) if (f.reversed == reversed) out.add(f);
        return out;
    }

    static Route fromJson(JSONObject o) {
        if (o == null) return null;
        Route r = new Route();
        String id = o.optString("id", "");
        if (!id.isEmpty()) r.id = id;
        r.name = o.optString("name", "").trim();
        r.note = o.optString("note", "").trim();
        r.fromName = o.optString("fromName", "").trim();
        r.fromGid = o.optString("fromGid", "").trim();
        r.toName = o.optString("toName", "").trim();
        r.toGid = o.optString("toGid", "").trim();
        r.fromDemand = o.optString("fromDemand", "").trim();
        r.toDemand = o.optString("toDemand", "").trim();
        r.fromPlace = o.optString("fromPlace", "").trim();
        r.fromPlaceName = o.optString("fromPlaceName", "").trim();
        r.toPlace = o.optString("toPlace", "").trim();
        r.toPlaceName = o.optString("toPlaceName", "").trim();
        r.viaName = o.optString("viaName", "").trim();
        r.viaGid = o.optString("viaGid", "").trim();
        r.viaMust = o.optBoolean("viaMust", false);
        r.viaStay = Math.max(0, o.optInt("viaStay", 0));
        JSONArray ts = o.optJSONArray("times");
        for (int i = 0; ts != null && i < ts.length(); i++) {
            // Entries that normalise to empty are dropped, and duplicates are checked after
            // normalising, so two spellings of one time count once.
            String t = Tools.normTime(ts.optString(i, ""));
            if (!t.isEmpty() && !r.times.contains(t)) r.times.add(t);
        }
        Collections.sort(r.times);   // sorted, regardless of input order
        r.fromAlts = endsFrom(o.optJSONArray("fromAlts"));
        r.toAlts = endsFrom(o.optJSONArray("toAlts"));
        JSONArray fa = o.optJSONArray("favs");
        for (int i = 0; fa != null && i < fa.length(); i++) {
            Fav f = Fav.fromJson(fa.optJSONObject(i));
            if (f != null) r.favs.add(f);
        }
        r.added = o.optLong("added", r.added);
        r.shared = o.optBoolean("shared", true);
        // Callers must handle null here; an untitled entry is discarded even when its other fields
        // are set.
        return r.title().isEmpty() ? null : r;
    }
}
