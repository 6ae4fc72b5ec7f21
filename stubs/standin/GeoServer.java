/*
 * Stand-in for Nominatim's search (Geo.nominatim, read by app.garvibex.Geo.search) and for the
 * OpenStreetMap tile server (Geo.tileBase, loaded by MapPick), which cannot be reached here.
 * A JDK HttpServer on 127.0.0.1: /search answers from the small gazetteer places.json next to
 * this class (every word of q must begin a word of the place), and /tile/{z}/{x}/{y}.png gives one
 * plain 256x256 PNG, made in code, for every tile of the slippy map (no map is drawn).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeoServer {

    private final HttpServer http;
    private final JSONArray places;
    private final byte[] tile;

    private GeoServer(HttpServer http) throws IOException, JSONException {
        this.http = http;
        try (InputStream in = GeoServer.class.getResourceAsStream("places.json")) {
            places = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // One light grey tile for all.
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[256 * 256];
        Arrays.fill(px, 0xE8E6E1);
        img.setRGB(0, 0, 256, 256, px, 0, 256);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        tile = b.toByteArray();
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public static GeoServer start(int port) throws IOException {
        // Without it each answer waits ~40 ms for the client's delayed ACK (read once per JVM).
        System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        GeoServer s;
        try {
            s = new GeoServer(h);
        } catch (JSONException e) {
            throw new IOException("bad places.json", e);
        }
        h.createContext("/search", s::search);
        h.createContext("/tile/", s::tile);
        h.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** For Geo.nominatim, without a trailing slash. */
    public String nominatim() {
        return "http://127.0.0.1:" + port();
    }

    /** For Geo.tileBase, without a trailing slash. */
    public String tileBase() {
        return nominatim() + "/tile";
    }

    public void stop() {
        http.stop(0);
    }

    /** Starts the stand-in by hand: [port], 8092 by default. */
    public static void main(String[] args) throws IOException {
        GeoServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        System.out.println("nominatim " + s.nominatim());
        System.out.println("tileBase  " + s.tileBase());
    }

    /** GET /search?q=..&format=jsonv2&limit=n: the places holding every word of q. */
    private void search(HttpExchange x) throws IOException {
        String q = "";
        int limit = 10;
        String raw = x.getRequestURI().getRawQuery();
        // Only q and limit are read. format and every other parameter are ignored, so the answer
        // always has the jsonv2 shape, where Nominatim also serves json, xml and geojson.
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
            if (k.equals("q")) {
                q = v;
            } else if (k.equals("limit") && v.matches("\\d{1,3}")) {
                // Any limit of up to three digits is taken here, where Nominatim never returns
                // more than 40 results.
                limit = Integer.parseInt(v);
            }
        }
        if (q.trim().isEmpty()) {
            send(x, 400, "application/json", "{\"error\":\"q is required\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            JSONArray out = new JSONArray();
            for (int i = 0; i < places.length() && out.length() < limit; i++) {
                JSONObject p = places.getJSONObject(i);
                if (!matches(q, p.getString("name") + " " + p.getString("display_name"))) {
                    continue;
                }
                // Nominatim's jsonv2 entries also carry licence, osm_type, osm_id, boundingbox,
                // place_rank and importance, which are left out here; place_id is only the
                // gazetteer position plus one.
                JSONObject o = new JSONObject().put("place_id", i + 1)
                        .put("lat", String.format(Locale.ROOT, "%.7f", p.getDouble("lat")))
                        .put("lon", String.format(Locale.ROOT, "%.7f", p.getDouble("lon")))
                        .put("category", p.getString("category")).put("type", p.getString("type"))
                        .put("addresstype", p.getString("addresstype"))
                        .put("name", p.getString("name")).put("display_name", p.getString("display_name"));
                if (p.has("house_number")) {
                    o.put("house_number", p.getString("house_number"));
                }
                out.put(o);
            }
            send(x, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Every word of q begins some word of the text, ignoring case. */
    private static boolean matches(String q, String text) {
        List<String> words = Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
        for (String w : q.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            boolean found = w.isEmpty();
            for (int i = 0; i < words.size() && !found; i++) {
                found = words.get(i).startsWith(w);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** GET /tile/{z}/{x}/{y}.png for any tile that exists at that zoom. */
    private void tile(HttpExchange x) throws IOException {
        String[] f = x.getRequestURI().getPath().split("/"); // "", "tile", z, x, "y.png"
        boolean ok = f.length == 5 && f[2].matches("\\d{1,2}") && f[3].matches("\\d{1,7}")
                && f[4].matches("\\d{1,7}\\.png");
        if (ok) {
            int z = Integer.parseInt(f[2]);
            ok = z <= 19 && Integer.parseInt(f[3]) < 1 << z
                    && Integer.parseInt(f[4].substring(0, f[4].length() - 4)) < 1 << z;
        }
        if (ok) {
            send(x, 200, "image/png", tile);
        } else {
            send(x, 404, "text/plain", "no such tile".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }
}
