/*
 * Holds one saved place: name, free-text address, note, an optional position, a chosen stop with
 * optional coordinates, a cached list of nearby stops, and flags. NaN marks any unset coordinate,
 * and hasPos, hasStop and valid are the tests for set values. toJson writes only coordinates that
 * are set. fromJson reads them back, drops out-of-range coordinates and nameless stops, and
 * rejects a place with no name. sameContent compares two places through their JSON with identity
 * and cache keys removed.
 */
package app.garvibex;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved place with an optional position and stop.
 */
final class Place {

    String id = Tools.newId();
    String name = "";
    /** Free text the traveller typed. */
    String address = "";
    String note = "";

    double lat = Double.NaN, lon = Double.NaN;

    boolean demand;
    String stopName = "", stopGid = "";
    double stopLat = Double.NaN, stopLon = Double.NaN;

    /**
     * Stops cached near the position, with nearAt beside them; the editor empties the list and
     * sets nearAt to 0 whenever the position changes.
     */
    final List<Vt.Stop> near = new ArrayList<>();
    long nearAt;

    /** When this place was created. */
    long added = System.currentTimeMillis();

    boolean shared;

    boolean hasPos() { return !Double.isNaN(lat) && !Double.isNaN(lon); }
    boolean hasStop() { return !stopGid.isEmpty(); }

    String coords() {
        // Locale.ROOT keeps the dot as decimal separator, so 57.7 and 11.97 become "57.70000,
        // 11.97000" in any device language.
        return hasPos() ? String.format(java.util.Locale.ROOT, "%.5f, %.5f", lat, lon) : "";
    }

    /** True when the filter is blank or found in the name, address, stop or note. */
    boolean matches(String filter) {
        if (filter == null || filter.trim().isEmpty()) return true;
        // Case-insensitive substring test over four fields joined by spaces, so filter " Kyrk "
        // matches a stop named "Kyrkan".
        String hay = (name + " " + address + " " + stopName + " " + note)
                .toLowerCase(java.util.Locale.ROOT);
        return hay.contains(filter.trim().toLowerCase(java.util.Locale.ROOT));
    }

    org.json.JSONObject toJson() throws org.json.JSONException {
        org.json.JSONObject o = new org.json.JSONObject()
                .put("id", id).put("name", name).put("address", address).put("note", note)
                .put("demand", demand).put("stopName", stopName).put("stopGid", stopGid)
                .put("added", added).put("shared", shared);
        // Coordinates are written only when set, because org.json rejects NaN. fromJson leaves
        // missing keys as NaN. The same holds for the nearby stops.
        if (hasPos()) o.put("lat", lat).put("lon", lon);
        if (!Double.isNaN(stopLat) && !Double.isNaN(stopLon))
            o.put("stopLat", stopLat).put("stopLon", stopLon);
        org.json.JSONArray arr = new org.json.JSONArray();
        for (Vt.Stop s : near) {
            org.json.JSONObject so = new org.json.JSONObject().put("gid", s.gid).put("name", s.name)
                    .put("m", s.meters);
            // A stop without a position is written without lat and lon, and fromJson reads those
            // back as NaN.
            if (s.hasPos()) so.put("lat", s.lat).put("lon", s.lon);
            arr.put(so);
        }
        o.put("near", arr).put("nearAt", nearAt);
        return o;
    }

    /**
     * Two places differing only in id, creation time or the nearby-stop cache count as equal; a
     * JSONException counts as different.
     */
    boolean sameContent(Place other) {
        try {
            org.json.JSONObject a = toJson();
            org.json.JSONObject b = other.toJson();
            for (String k : new String[] { "id", "added", "near", "nearAt" }) {
                a.remove(k);
                b.remove(k);
            }
            return a.toString().equals(b.toString());
        } catch (org.json.JSONException e) {
            return false;
        }
    }

    /**
     * Returns null for null input or a blank name; a missing id keeps the freshly generated one.
     */
    static Place fromJson(org.json.JSONObject o) {
        if (o == null) return null;
        Place p = new Place();
        String id = o.optString("id", "");
        if (!id.isEmpty()) p.id = id;
        p.name = o.optString("name", "").trim();
        p.address = o.optString("address", "").trim();
        p.note = o.optString("note", "").trim();
        if (o.has("lat") && o.has("lon")) {
            double lat = o.optDouble("lat", Double.NaN);
            double lon = o.optDouble("lon", Double.NaN);
            // Both keys must be present and in range, so lat 95 or a lone lat leaves the position
            // unset.
            if (valid(lat, lon)) { p.lat = lat; p.lon = lon; }
        }
        p.demand = o.optBoolean("demand", false);
        p.stopName = o.optString("stopName", "").trim();
        p.stopGid = o.optString("stopGid", "").trim();
        if (o.has("stopLat") && o.has("stopLon")) {
            double lat = o.optDouble("stopLat", Double.NaN);
            double lon = o.optDouble("stopLon", Double.NaN);
            if (valid(lat, lon)) { p.stopLat = lat; p.stopLon = lon; }
        }
        org.json.JSONArray arr = o.optJSONArray("near");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            org.json.JSONObject s = arr.optJSONObject(i);
            if (s == null) continue;
            Vt.Stop st = new Vt.Stop(s.optString("gid", ""), s.optString("name", ""));
            st.lat = s.optDouble("lat", Double.NaN);
            st.lon = s.optDouble("lon", Double.NaN);
            // -1 when the entry has no distance.
            st.meters = s.optInt("m", -1);
            if (!st.gid.isEmpty() && !st.name.isEmpty()) p.near.add(st);
        }
        p.nearAt = o.optLong("nearAt", 0);
        // A missing value keeps the construction time of this new object.
        p.added = o.optLong("added", p.added);
        p.shared = o.optBoolean("shared", false);
        return p.name.isEmpty() ? null : p;
    }

    static boolean valid(double lat, double lon) {
        return !Double.isNaN(lat) && !Double.isNaN(lon)
                && lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
    }
}
