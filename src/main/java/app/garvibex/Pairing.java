package app.garvibex;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Pairing codes: the ISSUSYNC1: prefix followed by unpadded URL-safe base64 of
 * a JSON object holding the app name, the server URL and the key.
 */
final class Pairing {
    static final String PREFIX = "ISSUSYNC1:";
    static final String APP = "garvibex";

    /** A decoded pairing code. */
    static final class Code {
        String app = "", url = "", key = "";
    }

    private Pairing() {}

    /** Loose http(s) URL check — scheme + one token, no whitespace anywhere, any case. */
    static boolean validUrl(String u) {
        return u != null && u.matches("(?i)^https?://\\S+$");
    }

    static String make(String url, String key, String app) {
        try {
            String json = new JSONObject().put("a", app).put("u", url).put("k", key).toString();
            // Padding is dropped because '=' is outside the character set parse accepts.
            return PREFIX + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Parse a pasted or scanned code. Strips whitespace, anchors on the PREFIX,
     * takes the base64 run after it and then tries ever-shorter slices of it
     * (up to 400 chars cut off the tail) until one decodes to a JSON object.
     *
     * Null whenever there is no decodable object with a valid url and a key at
     * least 8 chars long.
     */
    static Code parse(String text) {
        if (text == null) return null;
        // Whitespace is removed first so codes broken across lines still parse.
        String t = text.replaceAll("\\s+", "");
        int i = t.indexOf(PREFIX);
        if (i < 0) return null;
        // The body ends at the first character outside the URL-safe base64 alphabet, such as
        // trailing punctuation.
        Matcher m = Pattern.compile("^[A-Za-z0-9_\\-]+").matcher(t.substring(i + PREFIX.length()));
        if (!m.find()) return null;
        String body = m.group();
        // Trailing characters that happen to be base64-valid are cut one at a time. A 100-char
        // body tries lengths 100 down to 16; a 1000-char body tries 1000 down to 601.
        for (int n = body.length(); n > Math.max(body.length() - 400, 15); n--) {
            try {
                byte[] raw = Base64.getUrlDecoder().decode(body.substring(0, n));
                JSONObject o = new JSONObject(new String(raw, StandardCharsets.UTF_8));
                Code c = new Code();
                c.app = o.optString("a");
                c.url = o.optString("u");
                c.key = o.optString("k");
                // The first slice that parses as JSON decides the result. A bad url or a short key
                // returns null without trying shorter slices.
                return (validUrl(c.url) && c.key.length() >= 8) ? c : null;
            } catch (Exception ignored) { }
        }
        return null;
    }

    /** The server URL with a trailing slash, safe to append a path or fragment to. */
    static String baseUrl(String url) {
        String u = url == null ? "" : url.trim();
        return u.endsWith("/") ? u : u + "/";
    }
}
