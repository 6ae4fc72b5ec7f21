/*
 * Stand-in for Västtrafik's interface as app.garvibex.Vt calls it (the real one needs a paid key
 * and the internet): the token endpoint (Vt.tokenUrl), the planning interface pr/v4 (Vt.api:
 * stops by text and by position, departures, journeys, journey details, vehicle positions) and
 * traffic situations ts/v1 (Vt.tsApi). A JDK HttpServer on 127.0.0.1 that computes every answer
 * from the timetable in vt-timetable.json next to this class (stops, walks between stops, lines
 * that run all day as first/headway/last) and the real clock, in Europe/Stockholm time like Vt.
 * Journeys: direct, or with one change at the same stop or over a walk.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VtServer {

    static final ZoneId SE = ZoneId.of("Europe/Stockholm");
    /** Token lifetime in seconds, as expires_in. */
    static final int TOKEN_SECONDS = 3600;
    /** Least change time at the same stop; a walk adds its own minutes to this. */
    static final int CHANGE_MIN = 3;
    /** How far a journey search looks from the asked time. */
    static final int WINDOW_HOURS = 24;
    /** Minutes a vehicle shows at its first stop before its trip starts. */
    static final int LAYOVER = 15;

    private static final class Stop {
        String gid, name;
        double lat, lon;
        final List<String> zones = new ArrayList<>();
        final List<Walk> walks = new ArrayList<>();
    }

    private static final class Walk {
        Stop from, to;
        int meters, minutes;
    }

    private static final class Line {
        String id, name, shortName, designation, mode, platform;
    }

    /** One direction of a line: its stops, the minutes from the first stop, the departures. */
    private static final class Pattern {
        Line line;
        int dir;
        final List<Stop> stops = new ArrayList<>();
        int[] at;
        int first, headway, last;

        int total() {
            return at[at.length - 1];
        }
    }

    /** One run of a pattern, starting at its first stop at start. */
    private static final class Trip {
        final Pattern p;
        final LocalDateTime start;

        Trip(Pattern p, LocalDateTime start) {
            this.p = p;
            this.start = start;
        }

        LocalDateTime time(int i) {
            return start.plusMinutes(p.at[i]);
        }
    }

    /** The part of a trip from call a to call b. */
    private static final class Ride {
        final Trip t;
        final int a, b;

        Ride(Trip t, int a, int b) {
            this.t = t;
            this.a = a;
            this.b = b;
        }

        /** lineId-dir-yyyyMMdd-startMinute-from-to; journeys join their rides with "_". */
        String ref() {
            return t.p.line.id + "-" + t.p.dir + "-"
                    + t.start.toLocalDate().format(DateTimeFormatter.BASIC_ISO_DATE) + "-"
                    + (t.start.getHour() * 60 + t.start.getMinute()) + "-" + a + "-" + b;
        }
    }

    /** A found journey: one ride, with a walk to the end or to a second ride. */
    private static final class Journey {
        final Ride first;
        final Walk walk;
        final Ride second;

        Journey(Ride first, Walk walk, Ride second) {
            this.first = first;
            this.walk = walk;
            this.second = second;
        }

        LocalDateTime dep() {
            return first.t.time(first.a);
        }

        LocalDateTime arr() {
            return second != null ? second.t.time(second.b)
                    : first.t.time(first.b).plusMinutes(walk == null ? 0 : walk.minutes);
        }

        int changes() {
            return second == null ? 0 : 1;
        }
    }

    /** An answer other than 200. */
    private static final class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final String clientId, secret;
    /** Issued tokens and when they run out. */
    private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
    private final Map<String, Stop> stops = new LinkedHashMap<>();
    private final Map<String, Line> lines = new HashMap<>();
    private final List<Pattern> patterns = new ArrayList<>();
    private final JSONArray situations;

    private VtServer(HttpServer http, String clientId, String secret) throws IOException, JSONException {
        this.http = http;
        this.clientId = clientId;
        this.secret = secret;
        JSONObject data;
        try (InputStream in = VtServer.class.getResourceAsStream("vt-timetable.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray ss = data.getJSONArray("stops");
        for (int i = 0; i < ss.length(); i++) {
            JSONObject o = ss.getJSONObject(i);
            Stop s = new Stop();
            s.gid = o.getString("gid");
            s.name = o.getString("name");
            s.lat = o.getDouble("lat");
            s.lon = o.getDouble("lon");
            JSONArray z = o.getJSONArray("zones");
            for (int k = 0; k < z.length(); k++) {
                s.zones.add(z.getString(k));
            }
            stops.put(s.gid, s);
        }
        JSONArray ws = data.getJSONArray("walks");
        for (int i = 0; i < ws.length(); i++) {
            JSONObject o = ws.getJSONObject(i);
            Stop a = stops.get(o.getString("from"));
            Stop b = stops.get(o.getString("to"));
            // Walks go both ways.
            for (Stop[] e : new Stop[][]{{a, b}, {b, a}}) {
                Walk w = new Walk();
                w.from = e[0];
                w.to = e[1];
                w.meters = o.getInt("meters");
                w.minutes = o.getInt("minutes");
                e[0].walks.add(w);
            }
        }
        JSONArray ls = data.getJSONArray("lines");
        for (int i = 0; i < ls.length(); i++) {
            JSONObject o = ls.getJSONObject(i);
            Line l = new Line();
            l.id = o.getString("id");
            l.name = o.getString("name");
            l.shortName = o.getString("shortName");
            l.designation = o.getString("designation");
            l.mode = o.getString("mode");
            l.platform = o.optString("platform", "");
            lines.put(l.id, l);
            JSONArray st = o.getJSONArray("stops");
            JSONArray mins = o.getJSONArray("minutes");
            // Direction 0 runs the stops as listed, direction 1 backwards with the same gaps.
            for (int dir = 0; dir < 2; dir++) {
                Pattern p = new Pattern();
                p.line = l;
                p.dir = dir;
                p.at = new int[st.length()];
                for (int k = 0; k < st.length(); k++) {
                    int src = dir == 0 ? k : st.length() - 1 - k;
                    p.stops.add(stops.get(st.getString(src)));
                    if (k > 0) {
                        p.at[k] = p.at[k - 1] + mins.getInt(dir == 0 ? k - 1 : src);
                    }
                }
                p.first = minuteOfDay(o.getString("first"));
                p.last = minuteOfDay(o.getString("last"));
                p.headway = o.getInt("headway");
                patterns.add(p);
            }
        }
        situations = data.getJSONArray("situations");
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. Only this key pair gets a token. */
    public static VtServer start(int port, String clientId, String secret) throws IOException {
        // Without it each answer waits ~40 ms for the client's delayed ACK (read once per JVM).
        System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        VtServer s;
        try {
            s = new VtServer(h, clientId, secret);
        } catch (JSONException e) {
            throw new IOException("bad vt-timetable.json", e);
        }
        h.createContext("/", s::handle);
        h.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "vt-standin");
            t.setDaemon(true);
            return t;
        }));
        h.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private String base() {
        return "http://127.0.0.1:" + port();
    }

    /** For Vt.tokenUrl. */
    public String tokenUrl() {
        return base() + "/token";
    }

    /** For Vt.api, without a trailing slash. */
    public String api() {
        return base() + "/pr/v4";
    }

    /** For Vt.tsApi, without a trailing slash. */
    public String tsApi() {
        return base() + "/ts/v1";
    }

    public void stop() {
        http.stop(0);
    }

    /** Starts the stand-in by hand: [port [clientId secret]]; port 8091 and a new pair by default. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        String id = args.length > 2 ? args[1] : "id-" + UUID.randomUUID().toString().substring(0, 8);
        String secret = args.length > 2 ? args[2] : UUID.randomUUID().toString();
        VtServer s = start(port, id, secret);
        System.out.println("tokenUrl " + s.tokenUrl());
        System.out.println("api      " + s.api());
        System.out.println("tsApi    " + s.tsApi());
        System.out.println("id       " + id);
        System.out.println("secret   " + secret);
    }

    // ---- HTTP ----

    private void handle(HttpExchange x) throws IOException {
        int code = 200;
        String body;
        try {
            body = answer(x);
        } catch (Fail f) {
            code = f.code;
            body = "{\"error\":" + JSONObject.quote(f.getMessage()) + "}";
        } catch (RuntimeException | JSONException e) {
            code = 500;
            body = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    private String answer(HttpExchange x) throws Fail, JSONException, IOException {
        String path = x.getRequestURI().getRawPath();
        if (path.equals("/token")) {
            return token(x);
        }
        if (!path.startsWith("/pr/v4/") && !path.equals("/ts/v1/traffic-situations")) {
            throw new Fail(404, "no such resource");
        }
        if (!"GET".equals(x.getRequestMethod())) {
            throw new Fail(405, "GET only");
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        Instant until = auth == null || !auth.startsWith("Bearer ") ? null
                : tokens.get(auth.substring(7).trim());
        if (until == null || Instant.now().isAfter(until)) {
            throw new Fail(401, "missing, unknown or expired token");
        }
        Map<String, List<String>> q = query(x.getRequestURI().getRawQuery());
        String[] seg = path.split("/"); // "", "pr", "v4", ...
        if (path.equals("/ts/v1/traffic-situations")) {
            return trafficSituations().toString();
        }
        String rest = path.substring("/pr/v4/".length());
        if (rest.equals("locations/by-text")) {
            return byText(q).toString();
        }
        if (rest.equals("locations/by-coordinates")) {
            return byCoordinates(q).toString();
        }
        if (rest.equals("journeys")) {
            return journeys(q).toString();
        }
        if (rest.equals("positions")) {
            return positions(q).toString();
        }
        if (seg.length == 6 && seg[3].equals("stop-areas") && seg[5].equals("departures")) {
            return departures(decode(seg[4]), q).toString();
        }
        if (seg.length == 6 && seg[3].equals("journeys") && seg[5].equals("details")) {
            return details(decode(seg[4])).toString();
        }
        throw new Fail(404, "no such resource");
    }

    /** POST /token: client credentials in Basic auth, body grant_type=client_credentials. */
    private String token(HttpExchange x) throws Fail, JSONException, IOException {
        if (!"POST".equals(x.getRequestMethod())) {
            throw new Fail(405, "POST only");
        }
        String form = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!query(form).getOrDefault("grant_type", List.of()).contains("client_credentials")) {
            throw new Fail(400, "unsupported_grant_type");
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String pair = "";
        if (auth != null && auth.startsWith("Basic ")) {
            try {
                pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()),
                        StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                pair = "";
            }
        }
        if (!pair.equals(clientId + ":" + secret)) {
            throw new Fail(401, "invalid_client");
        }
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, Instant.now().plusSeconds(TOKEN_SECONDS));
        return new JSONObject().put("access_token", t).put("token_type", "Bearer")
                .put("expires_in", TOKEN_SECONDS).toString();
    }

    // ---- locations ----

    /** Stop areas whose name holds every word of q, names starting with q first. */
    private JSONObject byText(Map<String, List<String>> q) throws Fail, JSONException {
        // Only stop areas are searched. Västtrafik's text search also returns addresses and points
        // of interest, told apart by locationType, which here is always stoparea.
        String text = need(q, "q").trim().toLowerCase(Locale.ROOT);
        int limit = num(q, "limit", 10);
        List<Stop> starts = new ArrayList<>();
        List<Stop> others = new ArrayList<>();
        for (Stop s : stops.values()) {
            String n = s.name.toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : text.split("\\s+")) {
                all &= n.contains(w);
            }
            if (all) {
                (n.startsWith(text) ? starts : others).add(s);
            }
        }
        starts.addAll(others);
        JSONArray out = new JSONArray();
        for (int i = 0; i < starts.size() && i < limit; i++) {
            out.put(location(starts.get(i), -1));
        }
        return new JSONObject().put("results", out);
    }

    /** Stop areas within the radius, nearest first. */
    private JSONObject byCoordinates(Map<String, List<String>> q) throws Fail, JSONException {
        double lat = dbl(q, "latitude");
        double lon = dbl(q, "longitude");
        int radius = num(q, "radiusInMeters", 1000);
        int limit = num(q, "limit", 10);
        List<Stop> near = new ArrayList<>();
        for (Stop s : stops.values()) {
            if (meters(lat, lon, s.lat, s.lon) <= radius) {
                near.add(s);
            }
        }
        near.sort((a, b) -> Double.compare(meters(lat, lon, a.lat, a.lon),
                meters(lat, lon, b.lat, b.lon)));
        JSONArray out = new JSONArray();
        for (int i = 0; i < near.size() && i < limit; i++) {
            Stop s = near.get(i);
            out.put(location(s, (int) Math.round(meters(lat, lon, s.lat, s.lon))));
        }
        return new JSONObject().put("results", out);
    }

    private static JSONObject location(Stop s, int meters) throws JSONException {
        JSONObject o = new JSONObject().put("gid", s.gid).put("name", s.name)
                .put("locationType", "stoparea").put("latitude", s.lat).put("longitude", s.lon);
        return meters < 0 ? o : o.put("straightLineDistanceInMeters", meters);
    }

    // ---- departures ----

    /** The departures from a stop area in [startDateTime, + timeSpanInMinutes). */
    private JSONObject departures(String gid, Map<String, List<String>> q) throws Fail, JSONException {
        Stop s = stop(gid);
        LocalDateTime from = time(q, "startDateTime");
        LocalDateTime to = from.plusMinutes(num(q, "timeSpanInMinutes", 60));
        int perLine = num(q, "maxDeparturesPerLineAndDirection", Integer.MAX_VALUE);
        int limit = num(q, "limit", 10);
        List<Ride> found = new ArrayList<>();
        for (Pattern p : patterns) {
            int i = p.stops.indexOf(s);
            // The last stop of a direction has arrivals only.
            if (i < 0 || i == p.stops.size() - 1) {
                continue;
            }
            int n = 0;
            for (Trip t = next(p, i, from); t != null && t.time(i).isBefore(to) && n < perLine;
                 t = next(p, i, t.time(i).plusSeconds(1)), n++) {
                found.add(new Ride(t, i, p.stops.size() - 1));
            }
        }
        found.sort((a, b) -> a.t.time(a.a).compareTo(b.t.time(b.a)));
        JSONArray out = new JSONArray();
        for (int k = 0; k < found.size() && k < limit; k++) {
            Ride r = found.get(k);
            // Every departure is on time and never cancelled, with the estimate equal to the
            // planned time. The real service fills estimates and cancellations from live traffic
            // data.
            out.put(new JSONObject().put("detailsReference", r.ref())
                    .put("serviceJourney", serviceJourney(r.t.p))
                    .put("stopPoint", stopPoint(s, r.t.p.line.platform))
                    .put("plannedTime", iso(r.t.time(r.a)))
                    .put("estimatedOtherwisePlannedTime", iso(r.t.time(r.a)))
                    .put("isCancelled", false));
        }
        return new JSONObject().put("results", out);
    }

    // ---- journeys ----

    private JSONObject journeys(Map<String, List<String>> q) throws Fail, JSONException {
        Stop o = stop(need(q, "originGid"));
        Stop d = stop(need(q, "destinationGid"));
        LocalDateTime when = time(q, "dateTime");
        boolean arrive = "arrival".equals(first(q, "dateTimeRelatesTo"));
        int limit = num(q, "limit", 5);
        JSONArray out = new JSONArray();
        for (Journey j : plan(o, d, when, arrive, limit)) {
            out.put(journey(j));
        }
        return new JSONObject().put("results", out);
    }

    /** Journeys leaving at or after when (or arriving at or before it), sorted by departure. */
    private List<Journey> plan(Stop o, Stop d, LocalDateTime when, boolean arrive, int limit) {
        LocalDateTime from = arrive ? when.minusHours(WINDOW_HOURS) : when;
        LocalDateTime to = arrive ? when : when.plusHours(WINDOW_HOURS);
        List<Journey> all = new ArrayList<>();
        if (o == d) {
            return all;
        }
        for (Pattern p : patterns) {
            int i = p.stops.indexOf(o);
            if (i < 0) {
                continue;
            }
            for (Trip t = next(p, i, from); t != null && t.time(i).isBefore(to);
                 t = next(p, i, t.time(i).plusSeconds(1))) {
                for (int k = i + 1; k < p.stops.size(); k++) {
                    Stop x = p.stops.get(k);
                    Ride r = new Ride(t, i, k);
                    if (x == d) {
                        all.add(new Journey(r, null, null));
                        break;
                    }
                    // A change at the same stop, or after a walk to another.
                    onward(all, r, null, x, d, t.time(k).plusMinutes(CHANGE_MIN));
                    for (Walk w : x.walks) {
                        if (w.to == d) {
                            all.add(new Journey(r, w, null));
                        } else if (w.to != o) {
                            onward(all, r, w, w.to, d, t.time(k).plusMinutes(w.minutes + CHANGE_MIN));
                        }
                    }
                }
            }
        }
        List<Journey> ok = new ArrayList<>();
        for (Journey j : all) {
            if (!arrive || !j.arr().isAfter(when)) {
                ok.add(j);
            }
        }
        // Drop what another journey beats: leaves no earlier, arrives no later, changes no more.
        List<Journey> keep = new ArrayList<>();
        for (int a = 0; a < ok.size(); a++) {
            Journey j = ok.get(a);
            boolean beaten = false;
            for (int b = 0; b < ok.size() && !beaten; b++) {
                Journey k = ok.get(b);
                if (b == a || k.dep().isBefore(j.dep()) || k.arr().isAfter(j.arr())
                        || k.changes() > j.changes()) {
                    continue;
                }
                boolean same = k.dep().equals(j.dep()) && k.arr().equals(j.arr())
                        && k.changes() == j.changes();
                beaten = !same || b < a;
            }
            if (!beaten) {
                keep.add(j);
            }
        }
        keep.sort(Comparator.comparing(Journey::dep).thenComparing(Journey::arr));
        // Arrive-by keeps the latest ones, the others the earliest.
        int n = Math.min(limit, keep.size());
        return arrive ? keep.subList(keep.size() - n, keep.size()) : keep.subList(0, n);
    }

    /** Adds the first ride of every other line from x to d leaving at or after ready. */
    private void onward(List<Journey> all, Ride r, Walk w, Stop x, Stop d, LocalDateTime ready) {
        for (Pattern p : patterns) {
            int i = p.stops.indexOf(x);
            int k = p.stops.indexOf(d);
            if (p.line == r.t.p.line || i < 0 || k <= i) {
                continue;
            }
            Trip t = next(p, i, ready);
            if (t != null) {
                all.add(new Journey(r, w, new Ride(t, i, k)));
            }
        }
    }

    private JSONObject journey(Journey j) throws JSONException {
        JSONArray legs = new JSONArray().put(leg(j.first, 0));
        JSONArray links = new JSONArray();
        String ref = j.first.ref();
        if (j.second != null) {
            legs.put(leg(j.second, 2));
            ref += "_" + j.second.ref();
        }
        if (j.walk != null) {
            LocalDateTime a = j.first.t.time(j.first.b);
            LocalDateTime b = a.plusMinutes(j.walk.minutes);
            links.put(new JSONObject().put("journeyLegIndex", 1).put("transportMode", "walk")
                    .put("distanceInMeters", j.walk.meters)
                    .put("plannedDurationInMinutes", j.walk.minutes)
                    .put("origin", new JSONObject().put("stopPoint", stopPoint(j.walk.from, ""))
                            .put("plannedTime", iso(a)))
                    .put("destination", new JSONObject().put("stopPoint", stopPoint(j.walk.to, ""))
                            .put("plannedTime", iso(b))));
        }
        JSONObject o = new JSONObject().put("detailsReference", ref).put("tripLegs", legs);
        return links.length() == 0 ? o : o.put("connectionLinks", links);
    }

    private JSONObject leg(Ride r, int index) throws JSONException {
        double m = 0;
        for (int k = r.a; k < r.b; k++) {
            Stop s = r.t.p.stops.get(k), e = r.t.p.stops.get(k + 1);
            m += meters(s.lat, s.lon, e.lat, e.lon);
        }
        // As with departures, legs are never cancelled and their estimated times always equal the
        // planned ones, with no live data behind them.
        return new JSONObject().put("journeyLegIndex", index).put("isCancelled", false)
                .put("distanceInMeters", (int) Math.round(m))
                .put("plannedDurationInMinutes", r.t.p.at[r.b] - r.t.p.at[r.a])
                .put("serviceJourney", serviceJourney(r.t.p))
                .put("origin", end(r.t, r.a)).put("destination", end(r.t, r.b));
    }

    private static JSONObject end(Trip t, int i) throws JSONException {
        String time = iso(t.time(i));
        return new JSONObject().put("stopPoint", stopPoint(t.p.stops.get(i), t.p.line.platform))
                .put("plannedTime", time).put("estimatedOtherwisePlannedTime", time);
    }

    // ---- details ----

    /** The calls of each ride of a detailsReference, boarding to alighting. */
    private JSONObject details(String ref) throws Fail, JSONException {
        List<Ride> rides = rides(ref);
        if (rides == null) {
            throw new Fail(404, "unknown detailsReference");
        }
        JSONArray legs = new JSONArray();
        for (Ride r : rides) {
            JSONArray calls = new JSONArray();
            for (int k = r.a; k <= r.b; k++) {
                JSONObject c = new JSONObject().put("index", k)
                        .put("stopPoint", stopPoint(r.t.p.stops.get(k), r.t.p.line.platform));
                String time = iso(r.t.time(k));
                // The first stop of a trip has no arrival, the last no departure.
                if (k > 0) {
                    c.put("plannedArrivalTime", time).put("estimatedOtherwisePlannedArrivalTime", time);
                }
                if (k < r.t.p.stops.size() - 1) {
                    c.put("plannedDepartureTime", time)
                            .put("estimatedOtherwisePlannedDepartureTime", time);
                }
                calls.put(c);
            }
            legs.put(new JSONObject().put("serviceJourneys", new JSONArray()
                    .put(serviceJourney(r.t.p))).put("callsOnTripLeg", calls));
        }
        return new JSONObject().put("tripLegs", legs);
    }

    /** The rides of a reference, or null when it names no trip of the timetable. */
    private List<Ride> rides(String ref) {
        List<Ride> out = new ArrayList<>();
        for (String one : ref.split("_")) {
            String[] f = one.split("-");
            if (f.length != 6) {
                return null;
            }
            try {
                Line l = lines.get(f[0]);
                int dir = Integer.parseInt(f[1]);
                LocalDate day = LocalDate.parse(f[2], DateTimeFormatter.BASIC_ISO_DATE);
                int start = Integer.parseInt(f[3]);
                int a = Integer.parseInt(f[4]);
                int b = Integer.parseInt(f[5]);
                Pattern p = null;
                for (Pattern c : patterns) {
                    if (c.line == l && c.dir == dir) {
                        p = c;
                    }
                }
                if (p == null || start < p.first || start > p.last
                        || (start - p.first) % p.headway != 0 || a < 0 || b <= a
                        || b >= p.stops.size()) {
                    return null;
                }
                out.add(new Ride(new Trip(p, day.atStartOfDay().plusMinutes(start)), a, b));
            } catch (RuntimeException e) {
                return null;
            }
        }
        return out;
    }

    // ---- positions ----

    /** The trips running now (or about to start) inside the box, placed between their last and
     * next call. */
    private JSONArray positions(Map<String, List<String>> q) throws Fail, JSONException {
        double lowLat = dbl(q, "lowerLeftLat"), lowLon = dbl(q, "lowerLeftLong");
        double upLat = dbl(q, "upperRightLat"), upLon = dbl(q, "upperRightLong");
        int limit = num(q, "limit", 100);
        List<String> designations = q.getOrDefault("lineDesignations", List.of());
        List<Trip> wanted = null;
        if (q.containsKey("detailsReferences")) {
            wanted = new ArrayList<>();
            for (String ref : q.get("detailsReferences")) {
                List<Ride> rs = rides(ref);
                for (int i = 0; rs != null && i < rs.size(); i++) {
                    wanted.add(rs.get(i).t);
                }
            }
        }
        // Vehicle positions are worked out from the timetable by placing each trip between its
        // last and next call. They are not reported by the vehicles, as they are in the real
        // service.
        LocalDateTime now = LocalDateTime.now(SE);
        JSONArray out = new JSONArray();
        for (Pattern p : patterns) {
            if (!designations.isEmpty() && !onLine(p.line, designations)) {
                continue;
            }
            for (Trip t = next(p, 0, now.minusMinutes(p.total()));
                 t != null && !t.start.isAfter(now.plusMinutes(LAYOVER)) && out.length() < limit;
                 t = next(p, 0, t.start.plusSeconds(1))) {
                if (wanted != null && !has(wanted, t)) {
                    continue;
                }
                int k = 0;
                while (k < p.stops.size() - 2 && !t.time(k + 1).isAfter(now)) {
                    k++;
                }
                Stop a = p.stops.get(k), b = p.stops.get(k + 1);
                double f = Math.max(0, Math.min(1.0, Duration.between(t.time(k), now).getSeconds()
                        / (60.0 * (p.at[k + 1] - p.at[k]))));
                double lat = a.lat + (b.lat - a.lat) * f, lon = a.lon + (b.lon - a.lon) * f;
                if (lat < lowLat || lat > upLat || lon < lowLon || lon > upLon) {
                    continue;
                }
                Line l = p.line;
                out.put(new JSONObject().put("detailsReference", new Ride(t, 0, p.stops.size() - 1).ref())
                        .put("name", l.designation + " " + t.start.toLocalTime())
                        .put("direction", direction(p)).put("latitude", lat).put("longitude", lon)
                        .put("line", new JSONObject().put("name", l.name).put("shortName", l.shortName)
                                .put("designation", l.designation).put("transportMode", l.mode)));
            }
        }
        return out;
    }

    private static boolean onLine(Line l, List<String> ids) {
        for (String id : ids) {
            if (id.equalsIgnoreCase(l.designation) || id.equalsIgnoreCase(l.name)
                    || id.equalsIgnoreCase(l.shortName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean has(List<Trip> trips, Trip t) {
        for (Trip w : trips) {
            if (w.p == t.p && w.start.equals(t.start)) {
                return true;
            }
        }
        return false;
    }

    // ---- traffic situations ----

    /** The situations of the data file that have not ended, their days counted from today. */
    private JSONArray trafficSituations() throws JSONException {
        LocalDate today = LocalDate.now(SE);
        LocalDateTime now = LocalDateTime.now(SE);
        JSONArray out = new JSONArray();
        for (int i = 0; i < situations.length(); i++) {
            JSONObject s = situations.getJSONObject(i);
            LocalDateTime start = today.plusDays(s.getInt("startDay"))
                    .atTime(LocalTime.parse(s.getString("startTime")));
            LocalDateTime end = today.plusDays(s.getInt("endDay"))
                    .atTime(LocalTime.parse(s.getString("endTime")));
            if (end.isBefore(now)) {
                continue;
            }
            JSONArray ls = new JSONArray();
            JSONArray ids = s.getJSONArray("lines");
            for (int k = 0; k < ids.length(); k++) {
                Line l = lines.get(ids.getString(k));
                ls.put(new JSONObject().put("designation", l.designation).put("name", l.name)
                        .put("shortName", l.shortName).put("transportMode", l.mode));
            }
            JSONArray ps = new JSONArray();
            JSONArray gids = s.getJSONArray("stops");
            for (int k = 0; k < gids.length(); k++) {
                Stop st = stops.get(gids.getString(k));
                ps.put(new JSONObject().put("stopAreaGid", st.gid).put("stopAreaName", st.name)
                        .put("name", st.name));
            }
            out.put(new JSONObject().put("situationNumber", s.getString("id"))
                    .put("title", s.getString("title")).put("description", s.getString("description"))
                    .put("severity", s.getString("severity"))
                    .put("startTime", iso(start)).put("endTime", iso(end))
                    .put("affectedLines", ls).put("affectedStopPoints", ps));
        }
        return out;
    }

    // ---- shared pieces ----

    /** The first trip of p leaving stop i at or after t, or null (none that day or the next). */
    private static Trip next(Pattern p, int i, LocalDateTime t) {
        // s: the earliest start from which a trip reaches stop i at or after t.
        LocalDateTime s = t.minusMinutes(p.at[i]);
        long step = p.headway * 60L;
        for (LocalDate day = s.toLocalDate(); !day.isAfter(s.toLocalDate().plusDays(1));
             day = day.plusDays(1)) {
            Duration since = Duration.between(day.atStartOfDay(), s);
            long x = since.getSeconds() + (since.getNano() > 0 ? 1 : 0) - p.first * 60L;
            long k = Math.max(0, Math.floorDiv(x + step - 1, step));
            long m = p.first + k * p.headway;
            if (m <= p.last) {
                return new Trip(p, day.atStartOfDay().plusMinutes(m));
            }
        }
        return null;
    }

    private static JSONObject serviceJourney(Pattern p) throws JSONException {
        Line l = p.line;
        return new JSONObject().put("direction", direction(p))
                .put("line", new JSONObject().put("name", l.name).put("shortName", l.shortName)
                        .put("designation", l.designation).put("transportMode", l.mode));
    }

    private static String direction(Pattern p) {
        return p.stops.get(p.stops.size() - 1).name;
    }

    private static JSONObject stopPoint(Stop s, String platform) throws JSONException {
        JSONObject area = new JSONObject().put("gid", s.gid).put("name", s.name)
                .put("latitude", s.lat).put("longitude", s.lon);
        for (int k = 0; k < s.zones.size() && k < 2; k++) {
            area.put("tariffZone" + (k + 1), new JSONObject().put("name", "Zon " + s.zones.get(k))
                    .put("shortName", s.zones.get(k)));
        }
        JSONObject o = new JSONObject().put("name", s.name);
        if (!platform.isEmpty()) {
            o.put("platform", platform);
        }
        return o.put("latitude", s.lat).put("longitude", s.lon).put("stopArea", area);
    }

    private Stop stop(String gid) throws Fail {
        Stop s = stops.get(gid);
        if (s == null) {
            throw new Fail(404, "unknown stop area " + gid);
        }
        return s;
    }

    /** Stockholm wall time with its offset, as Vt.time reads it. */
    private static String iso(LocalDateTime t) {
        return t.atZone(SE).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static int minuteOfDay(String hhmm) {
        LocalTime t = LocalTime.parse(hhmm);
        return t.getHour() * 60 + t.getMinute();
    }

    /** Query or form parameters, decoded; a repeated name keeps every value. */
    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = decode(eq < 0 ? kv : kv.substring(0, eq));
            out.computeIfAbsent(k, z -> new ArrayList<>()).add(eq < 0 ? "" : decode(kv.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String first(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    private static String need(Map<String, List<String>> q, String key) throws Fail {
        String v = first(q, key);
        if (v.isEmpty()) {
            throw new Fail(400, key + " is required");
        }
        return v;
    }

    private static int num(Map<String, List<String>> q, String key, int dflt) throws Fail {
        String v = first(q, key);
        try {
            return v.isEmpty() ? dflt : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Fail(400, key + " is not a number");
        }
    }

    private static double dbl(Map<String, List<String>> q, String key) throws Fail {
        try {
            return Double.parseDouble(need(q, key));
        } catch (NumberFormatException e) {
            throw new Fail(400, key + " is not a number");
        }
    }

    /** A date-time with an offset (taken to Stockholm time) or without one (taken as it is);
     * now when missing. */
    private static LocalDateTime time(Map<String, List<String>> q, String key) throws Fail {
        String v = first(q, key);
        if (v.isEmpty()) {
            return LocalDateTime.now(SE);
        }
        try {
            return OffsetDateTime.parse(v).atZoneSameInstant(SE).toLocalDateTime();
        } catch (RuntimeException e) {
            try {
                return LocalDateTime.parse(v);
            } catch (RuntimeException e2) {
                throw new Fail(400, key + " is not a date-time");
            }
        }
    }

    /** Great-circle distance in metres. */
    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}
