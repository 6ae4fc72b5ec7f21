/*
 * Models the setup of one demand-responsive service: operator name, phone and note, the user's
 * home places, booking windows, extra windows, stops written as name|gid|walk minutes, skipped
 * stop gids, and ride, margin and lead limits in minutes. toJson and fromJson convert it to and
 * from JSON, and fromJson raises the numbers to their minimums. sharedJson and withShared split
 * the setup into a part that can be exchanged and a local part (homes, skips, walk minutes) that
 * is kept on the device and merged back in.
 */
package app.garvibex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The demand-responsive traffic setup: operator, windows, stops and limits.
final class Demand {

    static final String NIGHT = "";

    /**
     * Text fields start empty rather than null, so callers can use isEmpty without null checks.
     */
    String name="", phone="", note="";

    List<String> homes = new ArrayList<>();
    List<String> windows = new ArrayList<>();
    List<String> stops = new ArrayList<>();
    List<String> extra = new ArrayList<>();
    // Gids of skipped stops.
    List<String> skip = new ArrayList<>();

    /**
     * These defaults also apply when fromJson finds a key missing.
     */
    int rideMin=12, rideMax=40;
    int margin=10;
    int leadMin=60;

    boolean skipped(String gid) { return skip.contains(gid); }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("name",name).put("phone",phone).put("note",note)
                .put("homes",new JSONArray(homes)).put("windows",new JSONArray(windows))
                .put("extra",new JSONArray(extra))
                .put("stops",new JSONArray(stops)).put("skip",new JSONArray(skip))
                .put("rideMin",rideMin).put("rideMax",rideMax).put("margin",margin)
                .put("leadMin",leadMin).put("",3); }

    /**
     * Missing arrays leave the lists empty, and missing numbers keep the field defaults.
     */
    static Demand fromJson(JSONObject o) {
        if (o == null) return null;
        Demand d = new Demand();
        d.name = o.optString("name","").trim();
        d.phone = o.optString("phone","").trim();
        d.note = o.optString("note","").trim();
        strings(o.optJSONArray("homes"), d.homes);
        strings(o.optJSONArray("windows"), d.windows);
        strings(o.optJSONArray("extra"), d.extra);
        // Older saves had no extra windows: the Götene default gets its one.
        if (!o.has("extra") && d.name.startsWith("G\u00f6tene"))
            d.extra.add("");
        strings(o.optJSONArray("stops"), d.stops);
        strings(o.optJSONArray("skip"), d.skip);
        // rideMin is clamped first because rideMax is then raised to at least that value; for
        // example, rideMin 20 with rideMax 15 loads as 20 and 20, and rideMin 0 loads as 1.
        d.rideMin = Math.max(1, o.optInt("rideMin", d.rideMin));
        d.rideMax = Math.max(d.rideMin, o.optInt("rideMax", d.rideMax));
        d.margin = Math.max(0, o.optInt("margin", d.margin));
        d.leadMin = Math.max(0, o.optInt("leadMin", d.leadMin));

        return d;
    }

    /**
     * Entries are trimmed and blank ones dropped, so loaded lists hold no empty strings; a null
     * array adds nothing.
     */
    private static void strings(JSONArray a, List<String> into) {
        for (int i=0; a != null && i<a.length(); i++){
            String s = a.optString(i,"").trim();
            if(!s.isEmpty()) into.add(s); }}

    // A stop is written as "name|gid|walk minutes"; gid and minutes are optional.
    static String stopName(String s) { int k = s.indexOf('|'); return (k < 0 ? s : s.substring(0, k)).trim(); }
    /**
     * "Torget" gives an empty gid, "A|123|5" gives "123", and "A|123" gives everything after the
     * first bar.
     */
    static String stopGid(String s) { int k = s.indexOf('|'); if (k < 0) return "";
        int e = s.indexOf('|', k + 1); return (e < 0 ? s.substring(k + 1) : s.substring(k + 1, e)).trim(); }
    /**
     * Minutes come only from text after a second bar: "A|123|5" gives 5, "A|123" and "A" give 0,
     * and a negative or non-numeric value also gives 0.
     */
    static int stopWalk(String s) { int k = s.indexOf('|'), e = k < 0 ? -1 : s.indexOf('|', k + 1);
        if (e < 0) return 0; try { return Math.max(0, Integer.parseInt(s.substring(e + 1).trim())); }
        catch (NumberFormatException ex) { return 0; }}

    // Walk minutes to the stop with this gid (0 if unknown).
    int walkOfGid(String gid) {
        // An empty gid never matches, so stops without a gid can't be found here.
        for (String s : stops)
            if (!gid.isEmpty() && stopGid(s).equals(gid)) return stopWalk(s);
        return 0; }

    int walkOfName(String name) {
        if (name == null || name.isEmpty()) return 0;
        String n = name.toLowerCase(Locale.ROOT);
        // Returns the first stop, in list order, whose name starts the given name, ignoring case;
        // stops without walk minutes are ignored. For example, "Torget norra" matches a stop
        // "Torget||4" and gives 4.
        for (String s : stops) {
            int w = stopWalk(s);
            if (w > 0 && n.startsWith(stopName(s).toLowerCase(Locale.ROOT)))
                return w; }
        return 0; }

    // Stops with a gid and walk minutes.
    List<String> walkStops() {
        // Keeps only stops where the walk minutes can be tied to a gid.
        List<String> out = new ArrayList<>();
        for (String s : stops)
            if (stopWalk(s) > 0 && !stopGid(s).isEmpty()) out.add(s);
        return out; }

    // Homes followed by the stop names.
    List<String> places() {
        // Names are appended as they are, with no removal of duplicates.
        List<String> out = new ArrayList<>(homes);
        for (String s : stops) out.add(stopName(s));
        return out;
    }

    // The Götene default, with the places marked as demand places as homes.
    static Demand forOldInstall(List<Place> places) {
        // Each demand place's name is added once; empty names are skipped.
        Demand d = gotene();
        for (Place p : places)
            if (p.demand && !p.name.isEmpty() && !d.homes.contains(p.name)) d.homes.add(p.name);
        return d; }

    // A copy without homes, skips and walk minutes.
    JSONObject sharedJson() throws JSONException {
        // The round trip through JSON yields a separate object with new lists, so clearing them
        // leaves this setup untouched.
        Demand d = fromJson(toJson());
        d.homes.clear();
        d.skip.clear();
        for (int i = 0; i < d.stops.size(); i++) {
            String s = d.stops.get(i);
            // Each stop keeps its name and gid but loses its walk minutes: "A|123|5" becomes
            // "A|123", and "B||3" becomes "B".
            d.stops.set(i, stopGid(s).isEmpty() ? stopName(s) : stopName(s) + "|" + stopGid(s));
        }
        return d.toJson(); }

    // The shared setup with the local homes, skips and walk minutes put back.
    static Demand withShared(Demand local, JSONObject remote) {
        Demand d = fromJson(remote);
        // A missing or nameless remote setup leaves the local one in use, unchanged.
        if (d == null || d.name.isEmpty()) return local;
        d.homes.clear();
        d.homes.addAll(local.homes);
        d.skip.clear();
        d.skip.addAll(local.skip);
        for (int i = 0; i < d.stops.size(); i++) {
            String s = d.stops.get(i);
            // Walk minutes come back only through a gid match. Stops with no gid, or with a gid
            // the local setup has no minutes for, get none.
            int w = stopGid(s).isEmpty() ? 0 : local.walkOfGid(stopGid(s));
            if (w > 0) d.stops.set(i, stopName(s) + "|" + stopGid(s) + "|" + w);
        }
        return d; }

    /**
     * Built-in default setup. Stops listed by name alone have no gid, so walkOfGid and gid-based
     * skips never match them.
     */
    static Demand gotene() {
        Demand d = new Demand();
        d.name = "G\u00f6tene n\u00e4rtrafik";
        d.phone = "";
        d.note = "Book at least 1 hour before the window starts (06-22 on weekdays, 08-22 at weekends). The exact pick-up time is given when you book. The ride can be shared, which makes it longer.";
        for (String w : new String[]{"","","","","","",""}) d.windows.add(w);
        d.extra.add("");
        for (String s : new String[]{
                "G\u00f6tene busstation|9021014034000000",
                "Helenag\u00e5rden|9021014034269000",
                "Simhallen",
                "Torget",
                "H\u00e4llekis station|9021014034124000",
                "K\u00e4llby station|9021014034001000",
                "Smedjev\u00e4gen|9021014034146000",
                "Folkets hus|9021014034221000",
                "Koll\u00e4ngen|9021014034229000",
                "Stationsv\u00e4gen",
                "Lundag\u00e5rden|9021014034248000",
                "Lundsbrunn Kurorten|9021014034246000"}) d.stops.add(s);
        return d; }
}
