/*
 * Looks up Swedish addresses through the OpenStreetMap search service and converts between
 * coordinates and Web Mercator world pixels for the tile map. search builds up to three query
 * variants and calls searchOnce for each until one returns hits, pausing between requests.
 * searchOnce sends the GET through Vt.net and maps failures to Vt.VtException codes; parseHits
 * turns the JSON array into Hit rows. The remaining helpers compute distances, walking time and
 * tile addresses.
 */
package app.garvibex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nominatim (OpenStreetMap's search) plus the slippy-map math the map
 * picker uses.
 */
final class Geo {
    private Geo() {}

    /** A geocoding result row. */
    static final class Hit {
        double lat;
        double lon;
        String name = "";
        String detail = "";
        boolean exact;     // house-level match for the query
    }

    // Endpoints and the pause between search tries; overridable.
    static String nominatim = "https://nominatim.openstreetmap.org";
    static String tileBase = "https://tile.openstreetmap.org";
    static int pauseMs = 1100;

    static final String UA = "GarviBex-Android/1.5 (private use; address lookup)";

    /**
     * Swedish geocoder: tries the query as typed, then with the house number
     * stripped, then with the commas replaced by spaces.
     */
    static List<Hit> search(String q) throws Vt.VtException {
        String query = (q == null ? "" : q.trim());
        List<String> tries = new ArrayList<>();
        // A query under two characters yields no tries, so search returns an empty list without
        // any request.
        if (query.length() >= 2) tries.add(query);
        // Drops a house number plus optional letter that ends a comma part: "Storgatan 12B, Umeå"
        // becomes "Storgatan, Umeå".
        String streetOnly = query.replaceFirst("\\s+\\d+\\s?[A-Za-z]?(?=\\s*(,|$))", "").trim();
        if (!streetOnly.equals(query) && streetOnly.length() >= 2) tries.add(streetOnly);
        // Commas become spaces, giving "Storgatan 12B Umeå"; for a comma-free query this equals
        // the query and contains() skips it.
        String flat = query.replace(",", " ").replaceAll("\\s+", " ").trim();
        if (!tries.contains(flat) && flat.length() >= 2) tries.add(flat);

        for (int i = 0; i < tries.size(); i++) {
            if (i > 0 && pauseMs > 0) {
                // One request per second at most.
                try { Thread.sleep(pauseMs); } catch (InterruptedException ignored) {
                    // Restores the interrupt flag and carries on with the next try.
                    Thread.currentThread().interrupt();
                }
            }
            // A network or HTTP failure throws out of the loop, so later variants are not tried.
            List<Hit> hits = searchOnce(tries.get(i));
            if (!hits.isEmpty()) return hits;
        }
        return new ArrayList<>();
    }

    private static List<Hit> searchOnce(String q) throws Vt.VtException {
        String url;
        try {
            url = nominatim + "/search?q=" + URLEncoder.encode(q, "UTF-8")
                    + "&format=jsonv2&limit=6&countrycodes=se&accept-language=sv,en";
        } catch (UnsupportedEncodingException e) { return new ArrayList<>(); }
        Map<String, String> h = new HashMap<>();
        h.put("User-Agent", UA);
        h.put("Accept", "application/json");
        Vt.Response r;
        try {
            r = Vt.net.send("GET", url, h, null);
        } catch (IOException e) {
            // An I/O failure is reported as offline with status 0.
            throw new Vt.VtException(Vt.OFFLINE, 0, String.valueOf(e.getMessage()));
        }
        // Rate limiting gets its own BUSY code, distinct from other non-200 statuses.
        if (r.code == 429) throw new Vt.VtException(Vt.BUSY, 429, "HTTP 429");
        if (r.code != 200) throw new Vt.VtException(Vt.SERVER, r.code, "HTTP " + r.code);
        return parseHits(r.body);
    }

    static List<Hit> parseHits(String body) throws Vt.VtException {
        List<Hit> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(body);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                double lat = o.optDouble("lat", Double.NaN);
                double lon = o.optDouble("lon", Double.NaN);
                // Rows without usable coordinates are skipped; a missing lat or lon reads as NaN
                // before the check.
                if (!Place.valid(lat, lon)) continue;
                Hit hit = new Hit();
                hit.lat = lat; hit.lon = lon;
                // Name from "name" or the first display part; detail from up
                // to three following parts.
                String displayName = o.optString("display_name", "");
                String[] p = displayName.split(",\\s*");
                // With an empty name, "Storgatan 1, Centrum, Umeå, Västerbotten, Sverige" gives
                // name "Storgatan 1" and detail "Centrum, Umeå, Västerbotten"; an empty
                // display_name gives an empty name.
                String street = o.optString("name", "").isEmpty()
                        ? (p.length > 0 ? p[0] : displayName) : o.optString("name");
                StringBuilder d = new StringBuilder();
                for (int k = 1; k < p.length && k < 4; k++) {
                    d.append(d.length() == 0 ? "" : ", ").append(p[k]);
                }
                hit.name = street;
                hit.detail = d.toString();
                // addresstype is preferred, with type as the fallback when it is absent.
                String addrType = o.optString("addresstype", o.optString("type", ""));
                hit.exact = addrType.equals("house") || addrType.equals("building")
                        || addrType.equals("apartments")
                        || (addrType.equals("residential")
                            && o.has("house_number"));
                out.add(hit);
            }
            return out;
        } catch (JSONException e) {
            // Invalid JSON becomes BAD_ANSWER even though the HTTP status was 200.
            throw new Vt.VtException(Vt.BAD_ANSWER, 200, "not json");
        }
    }

    /** Haversine, metres. */
    static double meters(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371000.0;
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        // Clamping at 1 keeps asin in its domain when rounding pushes the value slightly above 1
        // for near-antipodal points.
        return 2 * R * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** Walking minutes: straight line x 1.3 path factor at 80 m/min. */
    static int walkMinutes(int meters) {
        // 1000 m gives 1300 / 80 = 16.25, rounded to 16; any distance, even 0, gives at least 1.
        return Math.max(1, (int) Math.round(meters * 1.3 / 80.0));
    }

    static String distText(int meters) {
        if (meters < 0) return "";
        if (meters < 1000) return meters + " m";
        // Locale.ROOT keeps a dot separator: 1500 gives "1.5 km", while 999 gives "999 m".
        return String.format(Locale.ROOT, "%.1f km", meters / 1000.0);
    }

    // --- Slippy map math (Web Mercator, 256 px tiles) ---

    /** World pixel x/y at a zoom level for a coordinate. */
    static double worldX(double lon, int zoom) {
        // At zoom 0 the world is 256 px wide, so lon 0 maps to 128; each zoom level doubles the
        // width.
        return (lon + 180.0) / 360.0 * 256.0 * (1 << zoom);
    }

    static double worldY(double lat, int zoom) {
        // Latitude clamped to the Web Mercator limit.
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        // The equator maps to the vertical middle, 128 at zoom 0; northern latitudes give smaller
        // y.
        return (0.5 - Math.log((s + 1.0) / (1.0 - s)) / (4 * Math.PI)) * 256.0 * (1 << zoom);
    }

    /**
     * lonAt and latAt invert worldX and worldY at the same zoom.
     */
    static double lonAt(double worldX, int zoom) {
        return worldX / ((1 << zoom) * 256.0) * 360.0 - 180.0;
    }

    static double latAt(double worldY, int zoom) {
        double n = Math.PI - 2 * Math.PI * worldY / ((1 << zoom) * 256.0);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    static String tileUrl(int z, int x, int y) {
        return tileBase + "/" + z + "/" + x + "/" + y + ".png";
    }
}
