package app.garvibex;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Talk to Västtrafik: look up stops, plan journeys, follow vehicles and disruptions.
 *
 * The interface is ext-api.vasttrafik.se with an OAuth2 client-credentials token, answering
 * JSON. The key is the pair client id and secret. A token is asked for on demand and kept
 * until it runs out.
 *
 * The JSON parsing is done in small static methods that take the parsed answer.
 *
 * Vocabulary used everywhere: GID = id of a stop area. */
final class Vt {

    private Vt() {
    }

    // ---- the interface (replaceable) ----

    /** The network, replaceable.
     * headers: the headers asked for, body: the form data of a POST (otherwise null). */
    interface Net {
        Response send(String method, String url, Map<String, String> headers, String body)
                throws IOException;
    }

    /** The real one: HttpURLConnection. */
    private static final class HttpNet implements Net {
        @Override
        public Response send(String method, String url, Map<String, String> headers, String body)
                throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                c.setRequestMethod(method);
                c.setConnectTimeout(15000);
                c.setReadTimeout(20000);
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    c.setRequestProperty(h.getKey(), h.getValue());
                }
                if (body != null) {
                    c.setDoOutput(true);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = c.getResponseCode();
                // From 400 up the body is on the error stream, which can be null; then the body
                // becomes "" so callers never get a null body from this class.
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                return new Response(code, in == null ? "" : read(in));
            } finally {
                c.disconnect();
            }
        }

        private static String read(InputStream in) throws IOException {
            try (InputStream s = in) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // The loop stops once 8 MiB have been kept, so a longer answer arrives cut off, at
                // most one 8192-byte buffer past the limit, and then fails JSON parsing as
                // BAD_ANSWER.
                while ((n = s.read(buf)) > 0 && b.size() < 8 * 1024 * 1024) {
                    b.write(buf, 0, n);
                }
                return new String(b.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }

    static final class Response {
        final int code;
        final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /** Replaceable. */
    static Net net = new HttpNet();

    // ---- addresses ----

    static final ZoneId SE = ZoneId.of("Europe/Stockholm");
    static String tokenUrl = "https://ext-api.vasttrafik.se/token";
    static String api = "https://ext-api.vasttrafik.se/pr/v4";
    static String tsApi = "https://ext-api.vasttrafik.se/ts/v1";

    // ---- what can go wrong ----

    static final int NO_KEY = 1, DENIED = 2, NOT_SUBSCRIBED = 3, BUSY = 4,
            SERVER = 5, OFFLINE = 6, BAD_ANSWER = 7;

    /**
     * SERVER and any unknown kind both get the server text.
     */
    static int messageRes(VtException e) {
        switch (e.kind) {
            case NO_KEY:
                return R.string.vt_err_no_key;
            case DENIED:
                return R.string.vt_err_denied;
            case NOT_SUBSCRIBED:
                return R.string.vt_err_subscribed;
            case BUSY:
                return R.string.vt_err_busy;
            case OFFLINE:
                return R.string.vt_err_offline;
            case BAD_ANSWER:
                return R.string.vt_err_bad;
            default:
                return R.string.vt_err_server;
        }
    }

    /**
     * code is the HTTP status, 0 when there was no answer or the job failed some other way, and
     * 200 when the answer came but could not be read.
     */
    static final class VtException extends Exception {
        final int kind;
        final int code;

        VtException(int kind, int code, String message) {
            super(message);
            this.kind = kind;
            this.code = code;
        }
    }

    // ---- client with token ----

    private static final Map<String, Client> clients = new HashMap<>();

    /** A client for the saved key pair; null if there is no key pair. */
    static synchronized Client client(Context c) {
        String id = Store.vtId(c);
        String secret = Store.vtSecret(c);
        if (id.isEmpty() || secret.isEmpty()) {
            return null;
        }
        // The cache holds at most one client. A different id or secret clears it, so the old token
        // is dropped with the old pair. The newline keeps "ab"+"c" and "a"+"bc" apart.
        String key = id + "\n" + secret;
        Client cl = clients.get(key);
        if (cl == null) {
            clients.clear();
            cl = new Client(id, secret);
            clients.put(key, cl);
        }
        return cl;
    }

    /** After a key change. */
    static synchronized void forgetClients() {
        clients.clear();
    }

    static final class Client {
        private final String id;
        private final String secret;
        private String token = "";
        private long tokenUntil;

        Client(String id, String secret) {
            this.id = id;
            this.secret = secret;
        }

        private synchronized String token(boolean fresh) throws VtException {
            // Synchronized, so threads that find no valid token wait for one token request instead
            // of each sending their own. fresh=true always asks for a new one, even if the kept
            // token is still in time.
            if (!fresh && !token.isEmpty() && System.currentTimeMillis() < tokenUntil) {
                return token;
            }
            Map<String, String> h = new HashMap<>();
            String pair = id + ":" + secret;
            h.put("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
            h.put("Content-Type", "application/x-www-form-urlencoded");
            h.put("Accept", "application/json");
            Response r = send("POST", tokenUrl, h, "grant_type=client_credentials");
            if (r.code != 200) {
                throw fail(r.code);
            }
            try {
                JSONObject j = new JSONObject(r.body);
                token = j.getString("access_token");
                // Without expires_in the token is taken to last 3000 s. Worked: expires_in 3600
                // keeps it for 3540 s; expires_in 90 keeps it for max(60, 30) = 60 s, so the
                // reserve never drops the lifetime below one minute.
                long secs = j.optLong("expires_in", 3000);
                // With a small reserve so a call does not die just before this one runs out.
                tokenUntil = System.currentTimeMillis() + Math.max(60, secs - 60) * 1000L;
                return token;
            } catch (JSONException e) {
                throw new VtException(BAD_ANSWER, 200, "no token in the answer");
            }
        }

        /** Sends over the network; a network failure becomes an OFFLINE error. */
        private static Response send(String method, String url, Map<String, String> h, String body)
                throws VtException {
            try {
                return net.send(method, url, h, body);
            } catch (IOException e) {
                throw new VtException(OFFLINE, 0, String.valueOf(e.getMessage()));
            }
        }

        /** One GET on the interface, with the kept token first and a new token on a 401. */
        String get(String url) throws VtException {
            // At most two rounds: the first uses the kept token, and only a 401 on the first round
            // leads to a second one with a fresh token. A 401 on the second round, or any other
            // code, ends as a VtException.
            for (int attempt = 0; ; attempt++) {
                Map<String, String> h = new HashMap<>();
                h.put("Authorization", "Bearer " + token(attempt > 0));
                h.put("Accept", "application/json");
                Response r;
                try {
                    r = send("GET", url, h, null);
                } catch (VtException e) {
                    // A network failure is logged and passed on at once; it is not retried with a
                    // new token.
                    SearchLog.add("✗ " + shortUrl(url) + " -> no answer: " + e.getMessage());
                    throw e;
                }
                if (r.code == 200) {
                    return r.body;
                }
                if (r.code == 401 && attempt == 0) {
                    continue;
                }
                // The log keeps the server's own words.
                String msg = r.body == null ? "" : r.body.replaceAll("\\s+", " ");
                // Whitespace runs are squeezed to one space and the body is cut at 300 characters,
                // so one answer stays one log line.
                SearchLog.add("✗ " + shortUrl(url) + " -> HTTP " + r.code + " "
                        + (msg.length() > 300 ? msg.substring(0, 300) + "..." : msg));
                throw fail(r.code);
            }
        }

        private static VtException fail(int code) {
            // 401 means the key pair was refused, 403 that it is not subscribed to this interface,
            // and 429 that too many calls were made. Every other code counts as a server error.
            int kind = code == 401 ? DENIED
                    : code == 403 ? NOT_SUBSCRIBED
                            : code == 429 ? BUSY : SERVER;
            return new VtException(kind, code, "HTTP " + code);
        }

        // ---- oppslag ----

        /** Stops by name. */
        List<Stop> stops(String query) throws VtException {
            // The query is trimmed before encoding. At most 15 stop areas come back.
            String url = api + "/locations/by-text?q=" + enc(query.trim())
                    + "&types=stoparea&limit=15";
            return parseStops(getJson(url));
        }

        /** Stops close to a place, nearest first. */
        List<Stop> nearby(double lat, double lon, int radiusMeters, int limit) throws VtException {
            String url = api + "/locations/by-coordinates?latitude=" + num(lat)
                    + "&longitude=" + num(lon) + "&radiusInMeters=" + radiusMeters
                    + "&types=stoparea&limit=" + limit;
            List<Stop> out = parseStops(getJson(url));
            for (Stop s : out) {
                // Only stops whose distance the server left out, and that have a position, get a
                // computed distance.
                if (s.meters < 0 && s.hasPos()) {
                    s.meters = (int) Math.round(Geo.meters(lat, lon, s.lat, s.lon));
                }
            }
            // A distance of -1 (unknown) sorts last. The sort is stable, so stops at equal
            // distance keep the server's order.
            Collections.sort(out, (a, b) -> Integer.compare(
                    a.meters < 0 ? Integer.MAX_VALUE : a.meters,
                    b.meters < 0 ? Integer.MAX_VALUE : b.meters));
            return out;
        }

        /** The lines leaving a stop area within the next hours. */
        List<StopLine> linesAt(String stopAreaGid, LocalDateTime from, int hours)
                throws VtException {
            // from is taken as Stockholm wall time, so the offset is +01:00 or +02:00. enc turns
            // "+" into %2B; left as it is, a "+" in a query would be read as a space. Worked:
            // hours 3 asks for 180 minutes, one departure per line and direction, at most 60 in
            // all.
            String url = api + "/stop-areas/" + enc(stopAreaGid) + "/departures?startDateTime="
                    + enc(from.atZone(SE).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
                    + "&timeSpanInMinutes=" + hours * 60
                    + "&maxDeparturesPerLineAndDirection=1&limit=60";
            return parseStopLines(getJson(url));
        }

        /** Journeys from a place to another. dateTime relates by default to the leaving time. */
        List<Journey> journeys(String fromGid, String toGid, LocalDateTime when, boolean arrive)
                throws VtException {
            return journeys(fromGid, toGid, when, arrive, 5);
        }

        /** limit: how many the server should name. */
        List<Journey> journeys(String fromGid, String toGid, LocalDateTime when, boolean arrive,
                               int limit)
                throws VtException {
            // Without arrive the server's default applies, and when is taken as a departure time.
            String url = api + "/journeys?originGid=" + enc(fromGid)
                    + "&destinationGid=" + enc(toGid)
                    + "&dateTime=" + enc(when.atZone(SE).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
                    + (arrive ? "&dateTimeRelatesTo=arrival" : "")
                    + "&limit=" + limit;
            SearchLog.add("ask journeys " + SearchLog.nameOf(fromGid) + " -> "
                    + SearchLog.nameOf(toGid) + ", " + (arrive ? "arrive by " : "leave ")
                    + when.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    + ", limit " + limit);
            List<Journey> out = parseJourneys(getJson(url));
            SearchLog.add("  answer: " + out.size() + " journeys");
            for (Journey j : out) {
                SearchLog.add("    " + j.brief());
            }
            return out;
        }

        /** The calls (where it stops) for the rides of this journey. Fills in each part and
         * returns how many parts got at least two calls. */
        int fillCalls(Journey j) throws VtException {
            // Parts are grouped by ref, and in parseJourneys every ride of a journey gets the
            // journey's own ref, so this normally makes one details request per journey. Walks and
            // parts without a ref are left out.
            LinkedHashMap<String, List<Part>> byRef = new LinkedHashMap<>();
            for (Part p : j.parts) {
                if (!p.walk && !p.ref.isEmpty()) {
                    byRef.computeIfAbsent(p.ref, x -> new ArrayList<>()).add(p);
                }
            }
            int legs = 0;
            for (Map.Entry<String, List<Part>> e : byRef.entrySet()) {
                // includes=servicejourneycalls: GET /journeys/{detailsReference}/details
                String url = api + "/journeys/" + enc(e.getKey())
                        + "/details?includes=servicejourneycalls";
                SearchLog.add("ask details (the stops along the rides) of a journey with "
                        + e.getValue().size() + " rides");
                List<List<Call>> per = parseDetails(getJson(url));
                StringBuilder stops = new StringBuilder();
                for (List<Call> c : per) {
                    stops.append(stops.length() == 0 ? "" : ", ").append(c.size());
                }
                SearchLog.add("  answer: " + per.size() + " legs, stops per leg: "
                        + (stops.length() == 0 ? "none" : stops.toString()));
                // The legs of the details answer are matched to the parts by position only. When
                // one side has more, the extra ones are ignored, and parts beyond the answer keep
                // the calls they had before.
                for (int i = 0; i < per.size() && i < e.getValue().size(); i++) {
                    e.getValue().get(i).calls.clear();
                    e.getValue().get(i).calls.addAll(per.get(i));
                    if (per.get(i).size() >= 2) {
                        legs++;
                    }
                }
            }
            return legs;
        }

        private JSONObject getJson(String url) throws VtException {
            try {
                return new JSONObject(get(url));
            } catch (JSONException e) {
                throw new VtException(BAD_ANSWER, 200, "not json");
            }
        }

        private static String shortUrl(String url) {
            // For the log only: the base address is cut off and ":" and "+" are shown unescaped. A
            // different base address, such as tsApi, is shown in full.
            String u = url.startsWith(api) ? url.substring(api.length()) : url;
            return u.replaceAll("%3A", ":").replaceAll("%2B", "+");
        }

        // ---trafikläget ----

        /** The vehicle locations in a square. designations: the lines to follow (empty = all).
         * ref: detailsReference of a ride to follow just that one (empty = all). The answer has
         * "results" (or is a bare array), with what is known about each vehicle: position,
         * name, line, mode, direction. */
        List<Vehicle> positions(double lowerLat, double lowerLon, double upperLat, double upperLon,
                                List<String> designations, String ref) throws VtException {
            StringBuilder url = new StringBuilder(api)
                    .append("/positions?lowerLeftLat=").append(num(lowerLat))
                    .append("&lowerLeftLong=").append(num(lowerLon))
                    .append("&upperRightLat=").append(num(upperLat))
                    .append("&upperRightLong=").append(num(upperLon))
                    .append("&limit=200");
            // null or empty designations mean no line filter. Each designation is sent as its own
            // repeated parameter, and empty ones are skipped.
            if (designations != null) {
                for (String d : designations) {
                    if (!d.isEmpty()) {
                        url.append("&lineDesignations=").append(enc(d));
                    }
                }
            }
            if (ref != null && !ref.isEmpty()) {
                url.append("&detailsReferences=").append(enc(ref));
            }
            String body = get(url.toString());
            try {
                // Both answer shapes are handled: a bare array is wrapped under "results", so
                // parseVehicles reads one shape.
                JSONObject j = body.trim().startsWith("[")
                        ? new JSONObject().put("results", new JSONArray(body))
                        : new JSONObject(body);
                return parseVehicles(j);
            } catch (JSONException e) {
                throw new VtException(BAD_ANSWER, 200, "not json");
            }
        }

        /** All current traffic situations. */
        List<Disruption> disruptions() throws VtException {
            String body = get(tsApi + "/traffic-situations");
            try {
                JSONObject j = body.trim().startsWith("[")
                        ? new JSONObject().put("results", new JSONArray(body))
                        : new JSONObject(body);
                return parseDisruptions(j);
            } catch (JSONException e) {
                throw new VtException(BAD_ANSWER, 200, "not json");
            }
        }
    }

    // ---- trafikläget: the vehicles in a square ----

    static final class Vehicle {
        double lat, lon;
        String ref = "";        // detailsReference of the journey this vehicle drives
        String line = "";       // line name or designation
        String direction = "";
        String mode = "";       // tram, bus, train
        String name = "";       // the vehicle's own name
    }

    /** An active disruption from Västtrafik, with which lines and which stops it touches. */
    static final class Disruption {
        String title = "";
        String text = "";
        String severity = "";
        LocalDateTime start, end;
        final List<String> lines = new ArrayList<>();
        final List<String> stopAreas = new ArrayList<>(); // GIDs of the affected stop areas
        final List<String> stopNames = new ArrayList<>();

        /** Does it touch this journey (line and, if it names stops, the same place)? */
        boolean touches(Journey j) {
            if (!overlaps(j) || !onLine(j)) {
                return false;
            }
            if (stopAreas.isEmpty()) {
                return true; // No place named: count it to be on the whole line.
            }
            for (Part p : j.parts) {
                // Stop areas are compared by GID against both ends of each ride. A disruption at a
                // stop the ride only passes through does not match here.
                if (!p.walk && (stopAreas.contains(p.fromArea)
                        || stopAreas.contains(p.toArea))) {
                    return true;
                }
            }
            return false;
        }

        /** Overlaps the journey in time and is on one of its lines, whatever the stops. */
        boolean touchesLine(Journey j) {
            return overlaps(j) && onLine(j);
        }

        private boolean overlaps(Journey j) {
            LocalDateTime dep = j.dep();
            LocalDateTime arr = j.arr();
            // An unknown time on either side counts as overlapping. Only a disruption that ends
            // before the departure, or starts after the arrival, is ruled out.
            return !(dep != null && end != null && end.isBefore(dep))
                    && !(arr != null && start != null && start.isAfter(arr));
        }

        private boolean onLine(Journey j) {
            for (Part p : j.parts) {
                if (p.walk) {
                    continue;
                }
                // Any of a part's line ids (name, short name, designation) may match any
                // disruption line, ignoring case, because the two answers can use different forms.
                for (String id : p.lineIds) {
                    for (String ln : lines) {
                        if (ln.equalsIgnoreCase(id)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    // ---- the parts of an answer that are data ----

    static final class Stop {
        final String gid;
        final String name;
        double lat = Double.NaN, lon = Double.NaN;
        /**
         * -1 means the distance is unknown. NaN in lat or lon means the position is unknown.
         */
        int meters = -1;

        Stop(String gid, String name) {
            this.gid = gid;
            this.name = name;
        }

        boolean hasPos() {
            return !Double.isNaN(lat) && !Double.isNaN(lon);
        }

        /** Guesses from the name whether this is a train station. */
        boolean looksLikeTrain() {
            // Lower-cased with Locale.ROOT, so the match does not depend on the device language.
            // Any name containing one of these words counts, also as part of a longer word.
            String n = name.toLowerCase(Locale.ROOT);
            return n.contains("station") || n.contains("resecentrum") || n.contains("central")
                    || n.contains("järnväg");
        }
    }

    static final class StopLine {
        final String line;
        final String direction;
        final String mode;

        StopLine(String mode, String line, String direction) {
            this.mode = mode;
            this.line = line;
            this.direction = direction;
        }
    }

    static final class Journey {
        final List<Part> parts = new ArrayList<>();
        String ref = "";
        int plan = -1;

        LocalDateTime dep() {
            return parts.isEmpty() ? null : parts.get(0).dep;
        }

        LocalDateTime arr() {
            return parts.isEmpty() ? null : parts.get(parts.size() - 1).arr;
        }

        long minutes() {
            // -1 when either end is unknown. A leading or trailing walk is counted in the length.
            return dep() == null || arr() == null ? -1 : Duration.between(dep(), arr()).toMinutes();
        }

        /** The designations of the rides that are not trains. */
        List<String> busLines() {
            List<String> out = new ArrayList<>();
            for (Part p : parts) {
                // Rides with mode "train" in any case are left out. Each designation is listed
                // once, in ride order.
                if (!p.walk && !p.designation.isEmpty()
                        && !p.mode.equalsIgnoreCase("train")
                        && !out.contains(p.designation)) {
                    out.add(p.designation);
                }
            }
            return out;
        }

        /** A one-line summary: the times and the rides along the way. */
        String brief() {
            StringBuilder s = new StringBuilder();
            if (dep() != null) {
                s.append(dep().format(DateTimeFormatter.ofPattern("MM-dd HH:mm")));
            }
            s.append(" -> ").append(arr() == null ? "?"
                    : arr().format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))).append("  ");
            int i = 0;
            for (Part p : parts) {
                if (p.walk) {
                    continue;
                }
                // Walks are skipped. When a ride has no line name, its mode is shown instead.
                s.append(i++ == 0 ? "" : " > ").append(p.line.isEmpty() ? p.mode : p.line)
                        .append(" [").append(p.from).append(" ").append(hhmm(p.dep)).append(" -> ")
                        .append(p.to).append(" ").append(hhmm(p.arr)).append("]");
            }
            return s.toString();
        }

        /** All lines that are airport trains/coaches. */
        List<String> airportLines() {
            List<String> out = new ArrayList<>();
            for (Part p : parts) {
                if (p.walk) {
                    continue;
                }
                for (String id : p.lineIds) {
                    String s = id.toLowerCase(Locale.ROOT);
                    // Matched on the lower-cased ids, but the id is kept in its original form and
                    // listed once.
                    if ((s.contains("flygbuss") || s.contains("arlanda express")
                            || s.contains("arlandaexpress") || s.contains("airport express")
                            || s.contains("flytoget")) && !out.contains(id)) {
                        out.add(id);
                    }
                }
            }
            return out;
        }

        boolean airportOnly() {
            return !airportLines().isEmpty();
        }

        /** The last stop of the journey (the stop where the last ride arrives). */
        String lastStop() {
            for (int i = parts.size() - 1; i >= 0; i--) {
                if (!parts.get(i).walk && !parts.get(i).to.isEmpty()) {
                    return parts.get(i).to;
                }
            }
            return "";
        }

        /** First stop of the journey: the first ride with a named origin. */
        String firstStop() {
            for (Part p : parts) {
                if (!p.walk && !p.from.isEmpty()) {
                    return p.from;
                }
            }
            return "";
        }

        /** How many changes between rides. */
        int changes() {
            int rides = 0;
            for (Part p : parts) {
                if (!p.walk) {
                    rides++;
                }
            }
            // Walks do not count. No rides gives 0, not -1.
            return Math.max(0, rides - 1);
        }
    }

    static final class Part {
        String mode = "";
        String line = "";
        String designation = "";
        String direction = "";
        boolean walk;
        int walkMeters;
        final List<String> lineIds = new ArrayList<>();
        String from = "";
        String fromPlatform = "";
        String fromArea = ""; // GID of the departure stop area
        String to = "";
        String toPlatform = "";
        String toArea = "";   // GID of the arrival stop area
        LocalDateTime dep;
        LocalDateTime arr;
        LocalDateTime depPlanned;
        LocalDateTime arrPlanned;
        boolean cancelled;
        int index;
        double fromLat, fromLon, toLat, toLon;
        String ref = "";              // detailsReference of the whole journey
        final List<String> fromZones = new ArrayList<>();
        final List<String> toZones = new ArrayList<>();
        final List<Call> calls = new ArrayList<>(); // the stops along this ride, if fetched

        // Delayed minutes, 0 if on time or unknown.
        int delayMinutes() {
            // Negative when it leaves early. toMinutes truncates toward zero: 90 s late gives 1
            // and 30 s early gives 0.
            return dep != null && depPlanned != null
                    ? (int) Duration.between(depPlanned, dep).toMinutes() : 0;
        }
    }

    /** One stop of a ride: name, time (estimated, otherwise planned) and zones. */
    static final class Call {
        String name = "";
        LocalDateTime time;
        final List<String> zones = new ArrayList<>();
    }

    // ---- JSON -> objekt (test) ----

    /** The vehicles of a positions answer; those without a position are skipped. */
    static List<Vehicle> parseVehicles(JSONObject root) {
        List<Vehicle> out = new ArrayList<>();
        JSONArray arr = root.optJSONArray("results");
        if (arr == null) {
            arr = root.optJSONArray("positions");
        }
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null || !o.has("latitude") || !o.has("longitude")) {
                continue;
            }
            Vehicle v = new Vehicle();
            v.lat = o.optDouble("latitude", 0.0);
            v.lon = o.optDouble("longitude", 0.0);
            // optDouble falls back to 0 on an unreadable value, so 0,0 is treated as no position
            // and the vehicle is skipped.
            if (v.lat == 0.0 && v.lon == 0.0) {
                continue;
            }
            v.ref = first(o, "detailsReference");
            v.name = first(o, "name");
            v.direction = first(o, "direction");
            JSONObject ln = obj(o, "line");
            v.line = first(ln, "name", "designation", "shortName");
            v.mode = first(ln, "transportMode");
            out.add(v);
        }
        return out;
    }

    /** The stops of a lookup. Results without a gid or a name are skipped. */
    static List<Stop> parseStops(JSONObject root) {
        List<Stop> out = new ArrayList<>();
        JSONArray arr = root.optJSONArray("results");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject r = arr.optJSONObject(i);
            if (r == null) {
                continue;
            }
            String gid = r.optString("gid", "");
            String name = r.optString("name", "");
            if (gid.isEmpty() || name.isEmpty()) {
                continue;
            }
            Stop s = new Stop(gid, name);
            // The position is taken only when both coordinates are present; otherwise both stay
            // NaN and hasPos() is false.
            if (r.has("latitude") && r.has("longitude")) {
                s.lat = r.optDouble("latitude", Double.NaN);
                s.lon = r.optDouble("longitude", Double.NaN);
            }
            if (r.has("straightLineDistanceInMeters")) {
                // Rounded to whole metres; an unreadable distance gives -1, the same as unknown.
                s.meters = (int) Math.round(r.optDouble("straightLineDistanceInMeters", -1));
            }
            out.add(s);
        }
        return out;
    }

    /** The lines that leave from the stop area: one entry per mode, line and direction. */
    static List<StopLine> parseStopLines(JSONObject root) {
        List<StopLine> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        JSONArray arr = root.optJSONArray("results");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject sj = obj(arr.optJSONObject(i), "serviceJourney");
            JSONObject line = obj(sj, "line");
            String code = first(line, "designation", "shortName", "name");
            if (code.isEmpty()) {
                continue;
            }
            String mode = first(line, "transportMode");
            String dir = first(sj, "direction");
            // One entry per mode, line and direction. The first departure found decides the order.
            String key = mode + "|" + code + "|" + dir;
            if (seen.add(key)) {
                out.add(new StopLine(mode, code, dir));
            }
        }
        return out;
    }

    /** A journey: results[].tripLegs[] + connectionLinks[]. */
    static List<Journey> parseJourneys(JSONObject root) {
        List<Journey> out = new ArrayList<>();
        JSONArray res = root.optJSONArray("results");
        for (int i = 0; res != null && i < res.length(); i++) {
            JSONObject r = res.optJSONObject(i);
            JSONArray legs = r == null ? null : r.optJSONArray("tripLegs");
            if (legs == null) {
                continue;
            }
            Journey j = new Journey();
            j.ref = first(r, "detailsReference");
            for (int k = 0; k < legs.length(); k++) {
                Part p = parsePart(legs.optJSONObject(k));
                if (p != null) {
                    // Walks from connectionLinks do not get the ref, so fillCalls never asks for
                    // them.
                    p.ref = j.ref; // to fetch service journey calls afterwards
                    j.parts.add(p);
                }
            }
            // Walks slip in through the connectionLinks.
            JSONArray walks = r.optJSONArray("connectionLinks");
            for (int k = 0; walks != null && k < walks.length(); k++) {
                Part p = parsePart(walks.optJSONObject(k));
                if (p != null) {
                    p.walk = true;
                    j.parts.add(p);
                }
            }
            // Parts without journeyLegIndex get 0 and sort to the front. The sort is stable, so
            // parts with equal indexes keep their order, trip legs before walks.
            Collections.sort(j.parts, (a, b) -> Integer.compare(a.index, b.index));
            // A result without any usable leg is dropped, so every returned journey has at least
            // one part and dep() and arr() read its first and last part.
            if (!j.parts.isEmpty()) {
                out.add(j);
            }
        }
        return out;
    }

    /** Call lists, one per trip leg, in the order of the answer. */
    static List<List<Call>> parseDetails(JSONObject root) {
        List<List<Call>> out = new ArrayList<>();
        JSONArray legs = root.optJSONArray("tripLegs");
        // The legs may sit at the root or under "journey".
        if (legs == null && obj(root, "journey") != null) {
            legs = obj(root, "journey").optJSONArray("tripLegs");
        }
        for (int i = 0; legs != null && i < legs.length(); i++) {
            List<Call> calls = new ArrayList<>();
            JSONObject leg = legs.optJSONObject(i);
            JSONArray arr = null;
            // The first of these keys that holds an array wins; legs without any get an empty call
            // list.
            for (String key : new String[]{"callsOnTripLeg", "serviceJourneyCalls", "calls",
                    "stopCalls"}) {
                if (leg != null && arr == null) {
                    arr = leg.optJSONArray(key);
                }
            }
            for (int k = 0; arr != null && k < arr.length(); k++) {
                JSONObject c = arr.optJSONObject(k);
                if (c == null) {
                    continue;
                }
                Call call = new Call();
                call.name = stopName(c); // stopPoint first (platform), stopArea as fallback
                JSONObject area = obj(obj(c, "stopPoint"), "stopArea");
                if (area == null) {
                    area = obj(c, "stopArea");
                }
                call.zones.addAll(zonesOf(area));
                // The time field names vary; take the first one that is set.
                call.time = time(first(c, "estimatedArrivalTime", "plannedArrivalTime",
                        "estimatedOtherwisePlannedArrivalTime", "estimatedDepartureTime",
                        "plannedDepartureTime", "estimatedOtherwisePlannedDepartureTime",
                        "estimatedTime", "plannedTime", "estimatedOtherwisePlannedTime"));
                // The arrival keys are tried before the departure keys, so a call with both keeps
                // its arrival time.
                calls.add(call);
            }
            out.add(calls);
        }
        return out;
    }

    /** Tariff zones of a stop area: the short name, otherwise the name without a leading
     * "zon ", trimmed, in upper case and without duplicates. */
    static List<String> zonesOf(JSONObject stopArea) {
        List<String> out = new ArrayList<>();
        if (stopArea == null) {
            return out;
        }
        // Both zones are read. If they carry the same name only one is kept. Worked: a name "Zon a
        // " with no short name becomes "A".
        for (String key : new String[]{"tariffZone1", "tariffZone2"}) {
            JSONObject z = obj(stopArea, key);
            String name = first(z, "shortName");
            if (name.isEmpty()) {
                name = first(z, "name");
                if (name.toLowerCase(Locale.ROOT).startsWith("zon ")) {
                    name = name.substring(4);
                }
            }
            name = name.trim().toUpperCase(Locale.ROOT);
            if (!name.isEmpty() && !out.contains(name)) {
                out.add(name);
            }
        }
        return out;
    }

    private static Part parsePart(JSONObject leg) {
        if (leg == null) {
            return null;
        }
        Part p = new Part();
        JSONObject o = obj(leg, "origin");
        JSONObject d = obj(leg, "destination");
        JSONObject sj = obj(leg, "serviceJourney");
        if (sj == null) {
            // Without a single serviceJourney, the first entry of serviceJourneys stands for the
            // leg.
            JSONArray sjs = leg.optJSONArray("serviceJourneys");
            if (sjs != null && sjs.length() > 0) {
                sj = sjs.optJSONObject(0);
            }
        }
        // designation, shortName and name can differ, so keep all of them as ids.
        // The line field stays the display name.
        JSONObject line = obj(sj, "line");
        if (line == null) {
            line = obj(leg, "line");
        }
        // line prefers the display name, while designation prefers the designation, so the two can
        // differ for the same leg.
        p.line = first(line, "name", "shortName", "designation");
        String[] idKeys = {"name", "shortName", "designation"};
        for (String key : idKeys) {
            String v = first(line, key);
            if (!v.isEmpty() && !p.lineIds.contains(v)) {
                p.lineIds.add(v);
            }
        }
        p.designation = first(line, "designation", "shortName", "name");
        // The leg's own mode wins, and the line's mode is used only when the leg has none.
        p.mode = first(leg, "transportMode", "mode").isEmpty()
                ? first(line, "transportMode") : first(leg, "transportMode", "mode");
        p.direction = first(sj, "direction");
        if (p.direction.isEmpty()) {
            p.direction = first(leg, "direction");
        }
        // A part counts as a walk when it has neither a service journey nor a line, or its mode
        // says walk. Walks from connectionLinks are marked again by the caller.
        p.walk = sj == null && line == null
                || p.mode.equalsIgnoreCase("walk");
        p.walkMeters = leg.optInt("distanceInMeters", 0);
        p.index = leg.optInt("journeyLegIndex", 0);
        // Stop names and platforms.
        p.from = stopName(o);
        p.to = stopName(d);
        p.fromPlatform = first(obj(o, "stopPoint"), "platform");
        p.toPlatform = first(obj(d, "stopPoint"), "platform");
        // Coordinates of the stop points.
        p.fromLat = obj(o, "stopPoint") == null ? 0 : obj(o, "stopPoint").optDouble("latitude", 0);
        p.fromLon = obj(o, "stopPoint") == null ? 0 : obj(o, "stopPoint").optDouble("longitude", 0);
        p.toLat = obj(d, "stopPoint") == null ? 0 : obj(d, "stopPoint").optDouble("latitude", 0);
        p.toLon = obj(d, "stopPoint") == null ? 0 : obj(d, "stopPoint").optDouble("longitude", 0);
        p.fromArea = first(obj(obj(o, "stopPoint"), "stopArea"), "gid");
        p.toArea = first(obj(obj(d, "stopPoint"), "stopArea"), "gid");
        p.fromZones.addAll(zonesOf(obj(obj(o, "stopPoint"), "stopArea")));
        p.toZones.addAll(zonesOf(obj(obj(d, "stopPoint"), "stopArea")));
        // Planned times, and the estimated ones where known.
        p.depPlanned = time(first(o, "plannedTime"));
        p.dep = time(first(o, "estimatedTime", "estimatedOtherwisePlannedTime", "plannedTime"));
        p.arrPlanned = time(first(d, "plannedTime"));
        p.arr = time(first(d, "estimatedTime", "estimatedOtherwisePlannedTime", "plannedTime"));
        // Some answers only give the times on the leg, not on origin/destination.
        if (p.depPlanned == null) {
            p.depPlanned = time(first(leg, "plannedDepartureTime"));
        }
        if (p.dep == null) {
            p.dep = time(first(leg, "estimatedDepartureTime",
                    "estimatedOtherwisePlannedDepartureTime", "plannedDepartureTime"));
        }
        if (p.arrPlanned == null) {
            p.arrPlanned = time(first(leg, "plannedArrivalTime"));
        }
        if (p.arr == null) {
            p.arr = time(first(leg, "estimatedArrivalTime",
                    "estimatedOtherwisePlannedArrivalTime", "plannedArrivalTime"));
        }
        // Cancelled on the leg itself or on its service journey.
        p.cancelled = leg.optBoolean("isCancelled", false)
                || (sj != null && sj.optBoolean("isCancelled", false));
        return p;
    }

    /** Traffic situations: results[], trafficSituations[] or situations[]. */
    static List<Disruption> parseDisruptions(JSONObject root) {
        List<Disruption> out = new ArrayList<>();
        // Accept the list under any of these names.
        JSONArray arr = root.optJSONArray("results");
        // The first of these keys that holds an array is used; the others are not read.
        if (arr == null) {
            arr = root.optJSONArray("trafficSituations");
        }
        if (arr == null) {
            arr = root.optJSONArray("situations");
        }
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) {
                continue;
            }
            Disruption dis = new Disruption();
            dis.title = first(o, "title", "headline", "summary");
            dis.text = first(o, "description", "details", "text");
            // Some answers hold the text in a "descriptions" list; take the first entry.
            if (dis.text.isEmpty() && o.optJSONArray("descriptions") != null
                    && o.optJSONArray("descriptions").length() > 0) {
                dis.text = first(o.optJSONArray("descriptions").optJSONObject(0), "text",
                        "description");
            }
            dis.severity = first(o, "severity", "priority");
            dis.start = time(first(o, "startTime", "validFrom", "start"));
            dis.end = time(first(o, "endTime", "validTo", "end"));
            JSONArray ls = o.optJSONArray("affectedLines");
            for (int k = 0; ls != null && k < ls.length(); k++) {
                JSONObject l = ls.optJSONObject(k);
                for (String key : new String[]{"designation", "name", "shortName"}) {
                    String v = first(l, key);
                    if (!v.isEmpty() && !dis.lines.contains(v)) {
                        dis.lines.add(v);
                    }
                }
            }
            JSONArray pts = o.optJSONArray("affectedStopPoints");
            for (int k = 0; pts != null && k < pts.length(); k++) {
                JSONObject p = pts.optJSONObject(k);
                String gid = first(p, "stopAreaGid");
                String name = first(p, "stopAreaName", "name");
                if (!gid.isEmpty() && !dis.stopAreas.contains(gid)) {
                    dis.stopAreas.add(gid);
                }
                if (!name.isEmpty() && !dis.stopNames.contains(name)) {
                    dis.stopNames.add(name);
                }
            }
            // A situation with neither title nor text is dropped; one with only a title or only a
            // text is kept.
            if (!dis.title.isEmpty() || !dis.text.isEmpty()) {
                out.add(dis);
            }
        }
        return out;
    }

    /** Which icon a leg gets. */
    static String modeIcon(Part p) {
        return p.walk ? "🚶" : modeIcon(p.mode);
    }

    static String modeIcon(String mode) {
        String m = mode.toLowerCase(Locale.ROOT);
        // Substring matches, ignoring case. Any mode not recognised gets the bus icon.
        if (m.contains("tram")) {
            return "🚋";
        }
        if (m.contains("train") || m.contains("rail")) {
            return "🚆";
        }
        if (m.contains("ferry") || m.contains("boat")) {
            return "⛴";
        }
        if (m.contains("taxi")) {
            return "🚕";
        }
        return "🚌";
    }

    static String hhmm(LocalDateTime t) {
        return t == null ? "--:--"
                : String.format(Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute());
    }

    /** The next time "HH:MM": today if it is not more than a minute past, otherwise
     * tomorrow. Without a valid time, now. */
    static LocalDateTime nextAt(String hhmm, LocalDateTime now) {
        String t = Tools.normTime(hhmm);
        if (t.isEmpty()) {
            return now;
        }
        // Hours are read from the first two characters and minutes from the fourth on, so this
        // relies on normTime returning "" or the form "HH:MM".
        LocalDateTime c = now.toLocalDate().atTime(
                Integer.parseInt(t.substring(0, 2)), Integer.parseInt(t.substring(3)));
        // Worked with now 10:00:30: "10:00" stays today, since it is not before 09:59:30, while
        // "09:58" moves to tomorrow.
        return c.isBefore(now.minusMinutes(1)) ? c.plusDays(1) : c;
    }

    // ---- helpers ----

    /** The first set value of the keys, tried in order; "" if none. */
    private static String first(JSONObject o, String... keys) {
        // A null object gives "", so calls like first(obj(a, "b"), ...) need no null checks along
        // the way.
        if (o == null) {
            return "";
        }
        for (String k : keys) {
            String v = o.optString(k, "");
            // A JSON null can come back from optString as the text "null", so that text counts as
            // missing. Numbers and booleans come back as their text.
            if (!v.isEmpty() && !"null".equals(v)) {
                return v;
            }
        }
        return "";
    }

    private static JSONObject obj(JSONObject o, String key) {
        return o == null ? null : o.optJSONObject(key);
    }

    private static String stopName(JSONObject stop) {
        String n = first(obj(stop, "stopPoint"), "name");
        if (n.isEmpty()) {
            n = first(obj(stop, "stopArea"), "name");
        }
        if (n.isEmpty()) {
            n = first(stop, "name");
        }
        return n;
    }

    /** A time from the answer, as Swedish local time; null if missing or unreadable. */
    static LocalDateTime time(String s) {
        if (s == null || s.isEmpty() || "null".equals(s)) {
            return null;
        }
        try {
            // Times with an offset become Stockholm wall time; 12:00Z becomes 13:00 or 14:00
            // depending on daylight saving. Times without an offset are taken as they are, already
            // local.
            return OffsetDateTime.parse(s).atZoneSameInstant(SE).toLocalDateTime();
        } catch (RuntimeException e) {
            try {
                return LocalDateTime.parse(s);
            } catch (RuntimeException e2) {
                return null;
            }
        }
    }

    /** Coordinates with a dot, whatever the locale. */
    private static String num(double v) {
        // Locale.ROOT keeps a dot where some locales would write a comma. Five decimals are about
        // a metre.
        return String.format(Locale.ROOT, "%.5f", v);
    }

    private static String enc(String s) {
        try {
            // Form encoding: a space becomes "+". UTF-8 is always supported, so the fallback does
            // not run in practice.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    // ---- bakgrundsarbete ----

    interface Job<T> {
        T run() throws Exception;
    }

    /**
     * The threads are daemons, so pending jobs do not keep the process alive. The pool is
     * replaceable, like net.
     */
    static Executor executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "vt");
        t.setDaemon(true);
        return t;
    });

    /** A per-thread context, carried over to the background and UI threads. */
    static final ThreadLocal<Object> context = new ThreadLocal<>();

    /**
     * The old value is put back afterwards, so a pool thread does not keep the context into its
     * next job.
     */
    private static void withContext(Object ctx, Runnable r) {
        Object old = context.get();
        context.set(ctx);
        try {
            r.run();
        } finally {
            context.set(old);
        }
    }

    /** Runs 'job' on a background thread and delivers the result to 'ok' on the UI thread,
     * or the error to 'fail'. A VtException from the job arrives as it is. Nothing is
     * delivered once the activity is finishing. */
    static <T> void async(Activity act, Job<T> job, Consumer<T> ok, Consumer<VtException> fail) {
        // The caller's context is captured here and set both around the job and around the
        // delivery on the UI thread.
        Object ctx = context.get();
        executor.execute(() -> withContext(ctx, () -> {
            T value = null;
            VtException error = null;
            try {
                value = job.run();
            } catch (VtException e) {
                error = e;
            } catch (Exception e) {
                // Any other exception becomes a SERVER error with code 0, so fail only ever gets a
                // VtException.
                error = new VtException(SERVER, 0, String.valueOf(e));
            }
            T result = value;
            VtException err = error;
            act.runOnUiThread(() -> withContext(ctx, () -> {
                // Checked on the UI thread, just before delivery. A job whose activity is
                // finishing still runs to the end, but its result is dropped.
                if (act.isFinishing()) {
                    return;
                }
                if (err != null) {
                    fail.accept(err);
                } else {
                    ok.accept(result);
                }
            }));
        }));
    }
}
