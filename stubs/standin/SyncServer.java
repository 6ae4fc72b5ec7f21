/*
 * Stand-in for the family sync server that a pairing code's URL points at (the real one cannot be
 * had). It answers what app.garvibex.SyncNet sends: POST {url}sync with header X-Sync-Key and body
 * {since, recs}. It keeps a store per access key where the larger u wins, stamps every kept record
 * with the family's next seq and answers {seq, recs with a seq above since}. Records stay sealed:
 * it never decrypts. Runs on 127.0.0.1 with the JDK's HttpServer; main starts it by hand.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncServer {

    /** Larger bodies get 413, which SyncNet reports as "big". */
    private static final int MAX_BODY = 16 * 1024 * 1024;
    private static final String[] FIELDS = {"u", "d", "e"};

    private final HttpServer http;
    /** Access key -> record id -> {u, d, e, seq}. */
    private final Map<String, Map<String, JSONObject>> stores = new HashMap<>();
    /** Access key -> last seq given out. */
    private final Map<String, Long> seqs = new HashMap<>();

    private SyncServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public static SyncServer start(int port) throws IOException {
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        SyncServer s = new SyncServer(h);
        h.createContext("/sync", s::handle);
        h.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL as TravelSync stores it, with the trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        int status = 200;
        byte[] out = null;
        String key = x.getRequestHeaders().getFirst("X-Sync-Key");
        if (!"POST".equals(x.getRequestMethod())) status = 405;
        else if (key == null || key.isEmpty()) status = 401;
        else {
            byte[] body = x.getRequestBody().readNBytes(MAX_BODY + 1);
            if (body.length > MAX_BODY) {
                status = 413;
            } else {
                try {
                    out = answer(key, new JSONObject(new String(body, StandardCharsets.UTF_8)))
                            .toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    status = 400;
                }
            }
        }
        x.sendResponseHeaders(status, out == null ? -1 : out.length);
        if (out != null) {
            try (OutputStream os = x.getResponseBody()) {
                os.write(out);
            }
        }
        x.close();
    }

    private synchronized JSONObject answer(String key, JSONObject req) throws JSONException {
        Map<String, JSONObject> store = stores.computeIfAbsent(key, k -> new HashMap<>());
        long seq = seqs.getOrDefault(key, 0L);
        JSONObject in = req.optJSONObject("recs");
        if (in != null) {
            for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject r = in.optJSONObject(id);
                if (r == null) continue;
                JSONObject old = store.get(id);
                // Last writer wins on u; an equal or older u is dropped.
                if (old != null && old.optLong("u") >= r.optLong("u")) continue;
                store.put(id, new JSONObject().put("u", r.optLong("u")).put("d", r.optInt("d"))
                        .put("e", r.optString("e")).put("seq", ++seq));
            }
            seqs.put(key, seq);
        }
        long since = req.optLong("since");
        JSONObject recs = new JSONObject();
        for (Map.Entry<String, JSONObject> e : store.entrySet()) {
            if (e.getValue().optLong("seq") > since) recs.put(e.getKey(), new JSONObject(e.getValue(), FIELDS));
        }
        return new JSONObject().put("seq", seq).put("recs", recs);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8093).url());
    }
}
