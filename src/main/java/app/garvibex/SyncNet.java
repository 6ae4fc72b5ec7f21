package app.garvibex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device end of the shared address book. One POST, one answer.
 *
 * {@link #fake}, when set, answers in place of the network.
 */
final class SyncNet {

    /** Set from a test. Otherwise it is null and HTTP is used. */
    static volatile Fake fake;

    interface Fake {
        JSONObject post(String urlBase, String code, long since, JSONObject recs) throws IOException;
    }

    private SyncNet() {}

    /**
     * @return the server's answer, which always holds {@code seq}.
     * @throws Fail with {@code code} one of key|many|big|http|net|answer so the screen
     *              can say what happened.
     */
    static JSONObject post(String urlBase, String code, long since, JSONObject recs) throws IOException {
        Fake f = fake;
        // A fake skips the URL, the headers and the status mapping. Its answer is not checked for
        // seq.
        if (f != null) return f.post(urlBase, code, since, recs);

        URL url = new URL(Pairing.baseUrl(urlBase) + "sync");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(25000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // The sync code travels only in this header, never in the body.
            c.setRequestProperty("X-Sync-Key", code);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("User-Agent", "GarviBex-app-sync/1");

            byte[] body = new JSONObject().put("since", since).put("recs", recs).toString()
                    .getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }

            int status = c.getResponseCode();
            if (status == 401) throw new Fail("key", null);
            if (status == 429) throw new Fail("many", null);
            if (status == 413) throw new Fail("big", null);
            if (status != 200)  throw new Fail("http", String.valueOf(status));

            // The answer must be JSON no larger than 16 MB and must carry a seq; anything
            // else is reported as a bad answer rather than read as "no changes".
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n, total = 0;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    total += n;
                    // The limit is checked after each chunk, so up to 16,777,216 bytes plus one
                    // buffer are read before the call fails.
                    if (total > 16 * 1024 * 1024) throw new Fail("answer", "too big");
                }
                JSONObject r = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                if (!r.has("seq")) throw new Fail("answer", null);
                return r;
            }
        } catch (Fail fail) {
            throw fail;
        } catch (JSONException je) {
            throw new Fail("answer", null);
        } catch (IOException io) {
            // Only the exception's class name is kept as the detail.
            throw new Fail("net", io.getClass().getSimpleName());
        } finally {
            // The connection is disconnected on every path, including after a Fail.
            c.disconnect();
        }
    }

    /** A sync failure; {@code code} names the kind of failure. */
    static final class Fail extends IOException {
        final String code;
        Fail(String code, String detail) {
            // For example, Fail("http", "500") has the message "http: 500", and a null detail
            // leaves just the code.
            super(detail == null ? code : code + ": " + detail);
            this.code = code;
        }
    }
}
