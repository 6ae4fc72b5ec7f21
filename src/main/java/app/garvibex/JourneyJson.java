/*
 * Converts saved journeys to JSON and back, nesting each journey's parts and each part's calls.
 * Times are stored as ISO-8601 local date-time strings, and an empty string stands for a missing
 * time; reading turns empty or unparseable strings back into null. Reading never throws: absent
 * fields fall back to empty strings, zero, false or -1, non-object array entries are skipped, and
 * a journey left with no parts is dropped. The class holds no state, so its methods can be called
 * in any order.
 */
package app.garvibex;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persistence for saved {@link Vt.Journey}s. */
final class JourneyJson {

    private JourneyJson() {}

    /**
     * Serializes journeys in list order; a JSONException from any nested put propagates to the
     * caller.
     */
    static JSONArray toJson(List<Vt.Journey> list) throws JSONException {
        JSONArray a = new JSONArray();
        for (Vt.Journey j : list) a.put(toJson(j));
        return a;
    }

    /**
     * Only ref, plan and the parts array are written at this level; each part carries its own
     * calls.
     */
    static JSONObject toJson(Vt.Journey j) throws JSONException {
        JSONArray parts = new JSONArray();
        for (Vt.Part p : j.parts) parts.put(toJson(p));
        return new JSONObject()
                .put("ref", j.ref).put("plan", j.plan).put("parts", parts);
    }

    /**
     * Every time goes through str, so a null time is written as an empty string and read back by
     * time as null again.
     */
    private static JSONObject toJson(Vt.Part p) throws JSONException {
        JSONArray calls = new JSONArray();
        for (Vt.Call c : p.calls)
            calls.put(new JSONObject()
                    .put("name", c.name).put("zones", new JSONArray(c.zones)).put("time", str(c.time)));
        return new JSONObject()
                .put("calls", calls)
                .put("mode", p.mode).put("line", p.line).put("direction", p.direction)
                .put("lineIds", new JSONArray(p.lineIds))
                .put("from", p.from).put("fromPlatform", p.fromPlatform).put("fromArea", p.fromArea)
                .put("to", p.to).put("toPlatform", p.toPlatform).put("toArea", p.toArea)
                .put("dep", str(p.dep)).put("arr", str(p.arr))
                .put("depPlanned", str(p.depPlanned)).put("arrPlanned", str(p.arrPlanned))
                .put("walk", p.walk).put("cancelled", p.cancelled).put("walkMeters", p.walkMeters)
                .put("index", p.index).put("designation", p.designation).put("ref", p.ref)
                .put("fromLat", p.fromLat).put("fromLon", p.fromLon)
                .put("toLat", p.toLat).put("toLon", p.toLon)
                .put("fromZones", new JSONArray(p.fromZones))
                .put("toZones", new JSONArray(p.toZones));
    }

    /** Reads journeys back, skipping entries that are missing or have no parts. */
    static List<Vt.Journey> fromJson(JSONArray a) {
        List<Vt.Journey> out = new ArrayList<>();
        // A null array gives an empty list, and entries that are not objects reach journey as null
        // and are skipped.
        for (int i = 0; a != null && i < a.length(); i++) {
            Vt.Journey j = journey(a.optJSONObject(i));
            if (j != null) out.add(j);
        }
        return out;
    }

    static Vt.Journey journey(JSONObject o) {
        if (o == null) return null;
        Vt.Journey j = new Vt.Journey();
        j.ref = o.optString("ref", "");
        // A missing ref reads as empty and a missing plan as -1.
        j.plan = o.optInt("plan", -1);
        JSONArray parts = o.optJSONArray("parts");
        for (int i = 0; parts != null && i < parts.length(); i++) {
            Vt.Part p = part(parts.optJSONObject(i));
            if (p != null) j.parts.add(p);
        }
        // Returning null for a journey with no readable parts is what makes fromJson drop it.
        return j.parts.isEmpty() ? null : j;
    }

    private static Vt.Part part(JSONObject o) {
        if (o == null) return null;
        Vt.Part p = new Vt.Part();
        p.mode = o.optString("mode", "");
        p.line = o.optString("line", "");
        p.direction = o.optString("direction", "");
        strings(o.optJSONArray("lineIds"), p.lineIds);
        p.from = o.optString("from", "");
        p.fromPlatform = o.optString("fromPlatform", "");
        p.fromArea = o.optString("fromArea", "");
        p.to = o.optString("to", "");
        p.toPlatform = o.optString("toPlatform", "");
        p.toArea = o.optString("toArea", "");
        // Missing, empty or malformed times all become null here.
        p.dep = time(o.optString("dep", ""));
        p.arr = time(o.optString("arr", ""));
        p.depPlanned = time(o.optString("depPlanned", ""));
        p.arrPlanned = time(o.optString("arrPlanned", ""));
        p.walk = o.optBoolean("walk", false);
        p.cancelled = o.optBoolean("cancelled", false);
        p.walkMeters = o.optInt("walkMeters", 0);
        p.index = o.optInt("index", 0);
        p.designation = o.optString("designation", "");
        p.ref = o.optString("ref", "");
        p.fromLat = o.optDouble("fromLat", 0);
        p.fromLon = o.optDouble("fromLon", 0);
        p.toLat = o.optDouble("toLat", 0);
        p.toLon = o.optDouble("toLon", 0);
        strings(o.optJSONArray("fromZones"), p.fromZones);
        strings(o.optJSONArray("toZones"), p.toZones);
        JSONArray calls = o.optJSONArray("calls");
        for (int i = 0; calls != null && i < calls.length(); i++) {
            JSONObject co = calls.optJSONObject(i);
            // Non-object call entries are skipped; a part whose calls array is absent or empty is
            // still kept.
            if (co == null) continue;
            Vt.Call c = new Vt.Call();
            c.name = co.optString("name", "");
            strings(co.optJSONArray("zones"), c.zones);
            c.time = time(co.optString("time", ""));
            p.calls.add(c);
        }
        return p;
    }

    /**
     * Appends the array's non-empty strings to into in order, so ["A", "", "B"] adds A and B; a
     * null array adds nothing.
     */
    private static void strings(JSONArray a, List<String> into) {
        for (int i = 0; a != null && i < a.length(); i++) {
            String s = a.optString(i, "");
            if (!s.isEmpty()) into.add(s);
        }
    }

    private static String str(LocalDateTime t) { return t == null ? "" : t.toString(); }
    private static LocalDateTime time(String s) {
        if (s == null || s.isEmpty()) return null;
        // LocalDateTime.parse throws DateTimeParseException, a RuntimeException, on bad text;
        // catching it leaves one corrupt time unset rather than failing the whole load.
        try { return LocalDateTime.parse(s); } catch (RuntimeException e) { return null; }
    }
}
