/*
 * Keeps the pairing settings and sync bookkeeping in one private preferences file, and runs a
 * two-step sync round against a server. A round first pulls the records newer than the stored
 * sequence and applies them through Store, then pushes the shared records that changed or
 * disappeared locally, encrypted with the pairing secret. run queues round on a background
 * executor and posts the Result to the main thread, and autoIfDue adds a time gate in front of it.
 * Per-record metadata in the "meta" JSON holds a hash "h", a timestamp "u", a deleted flag "d" and
 * a sent flag "s". makePush and apply both read and update it to decide what changed and what to
 * skip.
 */
package app.garvibex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TravelSync {

    private static final String PREFS = "garvibex_sync";

    /**
     * Three minutes, which is 180000 ms.
     */
    static final long AUTO_EVERY_MS = 3 * 60 * 1000L;

    /**
     * A single worker thread, so queued rounds run one after another; round is also synchronized,
     * which serializes direct callers too.
     */
    static volatile Executor executor = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** True kun ajo on kesken. */
    private static volatile boolean running;

    private TravelSync() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Both the url and the secret must be non-empty; run and round check this before any network
     * work.
     */
    static boolean configured(Context c) {
        return !url(c).isEmpty() && !secret(c).isEmpty();
    }

    static String url(Context c) {
        return prefs(c).getString("url", "");
    }

    private static String secret(Context c) {
        return prefs(c).getString("secret", "");
    }

    static long lastAt(Context c) {
        return prefs(c).getLong("at", 0);
    }

    static String lastErr(Context c) {
        return prefs(c).getString("err", "");
    }

    /** "5,2,1" - lahetettiin, vastaanotettiin, poistettiin. */
    static String lastSummary(Context c) {
        return prefs(c).getString("sum", "");
    }

    /** Palvelimen nimi urlista ilman skeemaa ja polkua. */
    static String serverLabel(Context c) {
        String s = url(c).replaceFirst("^[a-zA-Z]+://", "");
        int i = s.indexOf('/');
        return i > 0 ? s.substring(0, i) : s;
    }

    /** Perheen yhteinen koodi tälle palvelimelle, tai tyhjä. */
    static String familyCode(Context c) {
        // Empty when not paired; otherwise the code is derived from the stored url and secret.
        return configured(c) ? Pairing.make(url(c), secret(c), Pairing.APP) : "";
    }

    static void setCode(Context c, Pairing.Code code) {
        // clear() runs first, so since, meta, at, err and sum are dropped too. The new pairing
        // then starts from sequence 0 with every record unsent.
        prefs(c).edit().clear()
                .putString("url", Pairing.baseUrl(code.url))
                .putString("secret", code.key)
                .apply();
    }

    /** Katkaisu: unohda avain JA meta. */
    static void forget(Context c) {
        prefs(c).edit().clear().apply();
    }

    static boolean running() {
        return running;
    }

    /** Ajaa kierroksen taustalla ja kertoo tuloksen käyttöliittymäsäikeessä. */
    static void run(Context c, Done done) {
        // The application context is held instead of the caller's, since the background task
        // outlives the call.
        Context app = c.getApplicationContext();
        // When not paired, done is called at once on the caller's thread with "notset", and
        // nothing is queued.
        if (!configured(app)) {
            Result r = new Result();
            r.err = "notset";
            if (done != null) done.done(r);
            return;
        }
        // Ei aja kahta kertaa rinnakkain.
        if (running) return;
        // A second call made while a round is in flight returns above without ever calling its
        // done.
        running = true;
        executor.execute(() -> {
            Result r = round(app);
            MAIN.post(() -> {
                // running is cleared on the main thread before done is called, so done may start
                // another run.
                running = false;
                if (done != null) done.done(r);
            });
        });
    }

    /** Ajaa vain jos aikaa on kulunut kylliksi. */
    static void autoIfDue(Context c, Done done) {
        // lastAt is 0 before the first round, so that round is always due. Example: a round at
        // time t skips a call at t+179999 and runs one at t+180000. "at" is written after failed
        // rounds too, so a failure also delays the next automatic run.
        if (configured(c) && System.currentTimeMillis() - lastAt(c) >= AUTO_EVERY_MS) {
            run(c, done);
        }
    }

    static final class Result {
        /** "" = ok. Muutoin "notset", "net", "answer", "secret" tai palvelimen koodi. */
        String err = "";
        /**
         * sent is the number of records pushed; received counts applied non-deleted records;
         * removed counts remote deletions that actually removed a local shared item.
         */
        int sent, received, removed;
        /**
         * Set when at least one remote record was applied, including deletions of items already
         * absent.
         */
        boolean changed;

        boolean ok() { return err.isEmpty(); }
    }

    interface Done {
        void done(Result r);
    }

    /** Synkronoi varaston verkon yli. Blokkaa kutsujan. */
    static synchronized Result round(Context c) {
        Result res = new Result();
        if (!configured(c)) { res.err = "notset"; return res; }
        String url = url(c);
        String secret = secret(c);
        // Only the derived access key goes to the server with each post; the secret itself is kept
        // for encrypting and decrypting record payloads.
        String akey = SyncCrypto.accessKey(secret);
        SharedPreferences p = prefs(c);
        // The last server sequence seen; 0 means fetch everything.
        long since = p.getLong("since", 0);
        JSONObject meta = loadMeta(c);
        try {
            // 1) haetaan muutokset palvelimelta
            JSONObject ans = SyncNet.post(url, akey, since, new JSONObject());
            apply(c, secret, ans, meta, res);
            // A reply without "seq" keeps the old sequence.
            since = ans.optLong("seq", since);

            // 2) lähetetään omat muutokset, vain jos haku onnistui
            JSONObject push = res.ok() ? makePush(c, secret, meta) : new JSONObject();
            if (push.length() > 0) {
                JSONObject resp = SyncNet.post(url, akey, since, push);
                // Records are marked sent only after the post returned without throwing. If it
                // throws, they keep s=0 and go out in a later round.
                Iterator<String> it = push.keys();
                while (it.hasNext()) {
                    JSONObject m = meta.optJSONObject(it.next());
                    if (m != null) m.put("s", 1);
                }
                res.sent = push.length();
                // The push reply may carry other devices' records; apply skips any that are not
                // newer than the local timestamp.
                apply(c, secret, resp, meta, res);
                since = resp.optLong("seq", since);
            }
        } catch (SyncNet.Fail f) {
            res.err = f.code;
        } catch (IOException io) {
            res.err = "net";
        } catch (JSONException | RuntimeException | GeneralSecurityException e) {
            res.err = "answer";
        }
        // A new code or a disconnect while this round ran cleared the file: nothing is written over
        // it, so the new pairing starts from sequence 0 with every record unsent.
        if (!url.equals(url(c)) || !secret.equals(secret(c))) return res;
        // Otherwise written on every outcome, so timestamps given by makePush survive a failed
        // push and go out in a later round.
        SharedPreferences.Editor ed = prefs(c).edit()
                .putLong("at", System.currentTimeMillis())
                .putString("err", res.err)
                .putString("meta", meta.toString())
                .putLong("since", since);
        // The summary is written only on success, so lastSummary reflects the last successful
        // round.
        if (res.ok()) ed.putString("sum", res.sent + "," + res.received + "," + res.removed);
        ed.apply();
        return res;
    }

    /**
     * Unparsable meta falls back to empty. Every snapshot record then looks new and is pushed
     * again with fresh timestamps.
     */
    private static JSONObject loadMeta(Context c) {
        try {
            return new JSONObject(prefs(c).getString("meta", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static final class Rec {
        final String id;
        final JSONObject plain;

        Rec(String id, JSONObject plain) {
            this.id = id;
            this.plain = plain;
        }
    }

    /**
     * Jaetut paikat, jaetut reitit jotka eivät viittaa yksityiseen paikkaan
     * tai kotiin, sekä demand ja tariff.
     */
    private static Map<String, Rec> snapshot(Context c) throws JSONException {
        // Insertion order is routes, then places, then demand and tariff. Route and place ids get
        // "r-" and "p-" prefixes, so they share one key space with "demand" and "tariff".
        Map<String, Rec> out = new LinkedHashMap<>();
        Set<String> privateIds = new HashSet<>();
        Set<String> privateNames = new HashSet<>();
        // Unshared places become private by id and by lower-cased name, so route ends that name
        // them only by text are caught too.
        for (Place p : Store.places(c)) {
            if (p.shared) continue;
            privateIds.add(p.id);
            privateNames.add(p.name.toLowerCase(Locale.ROOT));
        }
        // Each home name in demand also counts as private.
        for (String h : Store.demand(c).homes) {
            privateNames.add(h.toLowerCase(Locale.ROOT));
        }

        for (Route r : Store.routes(c)) {
            if (!r.shared) continue;
            // A route with any alternative endpoints is never shared.
            if (!r.fromAlts.isEmpty() || !r.toAlts.isEmpty()) continue;
            if (privateEnd(r.fromPlace, r.fromDemand, privateIds, privateNames)) continue;
            if (privateEnd(r.toPlace, r.toDemand, privateIds, privateNames)) continue;
            JSONObject o = r.toJson();
            // The shared flag is dropped from the payload and the hash; the receiver sets it to
            // true itself.
            o.remove("shared");
            out.put("r-" + r.id, new Rec("r-" + r.id, o));
        }
        for (Place p : Store.places(c)) {
            if (!p.shared) continue;
            JSONObject o = p.toJson();
            o.remove("shared");
            // These fields are left out of the payload and the hash, so a change in them alone
            // never triggers a push.
            o.remove("near");
            o.remove("nearAt");
            out.put("p-" + p.id, new Rec("p-" + p.id, o));
        }
        out.put("demand", new Rec("demand", Store.demand(c).sharedJson()));
        JSONObject t = Store.tariff(c).toJson();
        // held stays local: it is stripped here and merged back from the local tariff when one is
        // received.
        t.remove("held");
        out.put("tariff", new Rec("tariff", t));
        return out;
    }

    private static boolean privateEnd(String placeId, String demand,
                                      Set<String> privateIds, Set<String> privateNames) {
        // Example: a route starting at private place id "x7" is private; so is one whose demand
        // text "Home" lower-cases to a private name "home".
        if (!placeId.isEmpty() && privateIds.contains(placeId)) return true;
        return !demand.isEmpty() && privateNames.contains(demand.toLowerCase(Locale.ROOT));
    }

    private static JSONObject makePush(Context c, String secret, JSONObject meta)
            throws JSONException, GeneralSecurityException {
        Map<String, Rec> shot = snapshot(c);
        long now = System.currentTimeMillis();

        // 1) muuttuneet tietueet saavat uuden aikaleiman
        for (Rec r : shot.values()) {
            JSONObject m = meta.optJSONObject(r.id);
            String hash = hash(r.plain);
            // A record is unchanged when it has live, non-deleted metadata with the same hash; it
            // then keeps its timestamp and sent flag.
            if (m != null && m.optInt("d") != 1 && hash.equals(m.optString("h"))) {
                continue;
            }
            // The timestamp always moves past the previous one even if the clock went back.
            // Example: previous u=1000 with now=900 gives 1001.
            long ts = Math.max(now, m == null ? 0 : m.optLong("u") + 1);
            meta.put(r.id, new JSONObject().put("h", hash).put("u", ts).put("d", 0).put("s", 0));
        }

        // 2) kadonneet tietueet merkitään poistetuiksi
        Set<String> routeIds = new HashSet<>(), placeIds = new HashSet<>();
        // These sets cover every local route and place, shared or not.
        for (Route r : Store.routes(c)) routeIds.add("r-" + r.id);
        for (Place p : Store.places(c)) placeIds.add("p-" + p.id);
        List<String> ids = new ArrayList<>();
        // Keys are copied first so meta can be written while looping. The list also includes
        // records added in step 1.
        Iterator<String> kit = meta.keys();
        while (kit.hasNext()) ids.add(kit.next());
        for (String id : ids) {
            JSONObject m = meta.optJSONObject(id);
            if (m == null || m.optInt("d") == 1) continue;
            if (shot.containsKey(id)) continue;
            // An item that still exists but left the snapshot, because it was unshared or ends at
            // a private place, gets no tombstone.
            boolean entity = routeIds.contains(id) || placeIds.contains(id)
                    || id.equals("demand") || id.equals("tariff");
            // yhä olemassa, mutta ei enää jaettu: ei poisteta
            if (entity) continue;
            // A tombstone carries an empty hash and d=1; its s=0 makes step 3 send it.
            meta.put(id, new JSONObject().put("h", "")
                    .put("u", Math.max(now, m.optLong("u") + 1)).put("d", 1).put("s", 0));
        }

        // 3) lähettämättömät muutokset
        JSONObject recs = new JSONObject();
        for (String id : ids) {
            JSONObject m = meta.optJSONObject(id);
            // Already-sent entries are skipped, so each change goes out until a push succeeds.
            if (m == null || m.optInt("s") == 1) continue;
            if (m.optInt("d") == 1) {
                // A deletion carries no payload, only its timestamp.
                recs.put(id, new JSONObject().put("u", m.optLong("u")).put("d", 1).put("e", ""));
            } else if (shot.containsKey(id)) {
                recs.put(id, new JSONObject().put("u", m.optLong("u"))
                        .put("d", 0).put("e", SyncCrypto.encrypt(secret, shot.get(id).plain.toString())));
            }
        }
        return recs;
    }

    private static void apply(Context c, String secret, JSONObject resp, JSONObject meta, Result res)
            throws JSONException {
        JSONObject recs = resp.optJSONObject("recs");
        if (recs == null) return;
        List<String> applied = new ArrayList<>();
        List<long[]> marks = new ArrayList<>();
        int tried = 0, ok = 0;
        Iterator<String> it = recs.keys();
        while (it.hasNext()) {
            String id = it.next();
            JSONObject r = recs.optJSONObject(id);
            if (r == null) continue;
            long u = r.optLong("u");
            boolean d = r.optInt("d") == 1;
            JSONObject m = meta.optJSONObject(id);
            // ei vanhempia kuin paikallinen
            if (m != null && u <= m.optLong("u")) continue;

            int outcome = applyOne(c, secret, id, r, d);
            // A decrypt or parse failure counts as tried but not as applied.
            if (outcome < 0) { tried++; continue; }
            if (outcome == 0) continue;

            ok++;
            applied.add(id);
            marks.add(new long[]{u, d ? 1 : 0});
            // A deletion whose local item was already gone (outcome 1) raises neither counter but
            // is still recorded in meta.
            if (d) { if (outcome == 2) res.removed++; } else res.received++;
            res.changed = true;
        }
        // mikään ei auennut: todennäköisesti väärä avain
        if (tried > 0 && ok == 0) {
            res.err = "secret";
        }
        if (applied.isEmpty()) return;
        // The snapshot is taken after all records are written, so each stored hash matches what
        // makePush will compute next round and nothing is echoed back. A record the snapshot
        // filters out gets an empty hash.
        Map<String, Rec> shot = snapshot(c);
        for (int i = 0; i < applied.size(); i++) {
            String id = applied.get(i);
            Rec rec = shot.get(id);
            long[] mk = marks.get(i);
            boolean del = mk[1] == 1;
            JSONObject m = new JSONObject()
                    .put("h", del || rec == null ? "" : hash(rec.plain))
                    .put("u", mk[0]).put("d", del ? 1 : 0).put("s", 1);
            meta.put(id, m);
        }
    }

    /**
     * Palauttaa 2 = paikallinen poistettu, 1 = käytetty, 0 = ohitettu,
     * -1 = purku epäonnistui.
     */
    private static int applyOne(Context c, String secret, String id, JSONObject r, boolean del) {
        // A local unshared route or place with the same id is never overwritten or deleted by
        // remote data (outcome 0).
        try {
            if (id.startsWith("r-")) {
                String rid = id.substring(2);
                Route local = Store.route(c, rid);
                if (del) {
                    // Deleting an absent item still counts as applied, so its tombstone is stored
                    // in meta.
                    if (local == null) return 1;
                    if (!local.shared) return 0;
                    Store.deleteRoute(c, rid);
                    return 2;
                }
                if (local != null && !local.shared) return 0;
                String ps = SyncCrypto.decrypt(secret, r.optString("e"));
                if (ps == null) return -1;
                Route nr = Route.fromJson(new JSONObject(ps));
                if (nr == null) return -1;
                nr.id = rid;
                nr.shared = true;
                // tuntemattomat paikat irrotetaan
                if (!nr.fromPlace.isEmpty() && Store.place(c, nr.fromPlace) == null)
                    nr.fromPlace = "";
                if (!nr.toPlace.isEmpty() && Store.place(c, nr.toPlace) == null)
                    nr.toPlace = "";
                Store.putRouteSynced(c, nr);
                return 1;
            }
            if (id.startsWith("p-")) {
                String pid = id.substring(2);
                Place local = Store.place(c, pid);
                if (del) {
                    if (local == null) return 1;
                    if (!local.shared) return 0;
                    Store.deletePlace(c, pid);
                    return 2;
                }
                if (local != null && !local.shared) return 0;
                String ps = SyncCrypto.decrypt(secret, r.optString("e"));
                if (ps == null) return -1;
                Place np = Place.fromJson(new JSONObject(ps));
                if (np == null) return -1;
                np.id = pid;
                np.shared = true;
                Store.putPlaceSynced(c, np);
                return 1;
            }
            if (id.equals("demand") || id.equals("tariff")) {
                // demand and tariff are never deleted remotely.
                if (del) return 0;
                String ps = SyncCrypto.decrypt(secret, r.optString("e"));
                if (ps == null) return -1;
                JSONObject o = new JSONObject(ps);
                if (id.equals("demand")) {
                    // The received shared part is merged into the local demand; a null result is
                    // treated like a decode failure.
                    Demand d = Demand.withShared(Store.demand(c), o);
                    if (d == null) return -1;
                    Store.setDemand(c, d);
                } else {
                    Zones.Tariff t = Zones.Tariff.fromJson(o);
                    // The received tariff keeps this device's held entries, which were stripped
                    // before sending.
                    t.held.addAll(Store.tariff(c).held);
                    Store.setTariff(c, t);
                }
                return 1;
            }
            // Ids with any other prefix are ignored.
            return 0;
        } catch (JSONException e) {
            return -1;
        }
    }

    /** SHA-256 kanonisesta JSON-muodosta (avaimet järjestyksessä). */
    static String hash(JSONObject o) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest(canon(o).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return sb.toString();
        } catch (GeneralSecurityException e) {
            // Every Java platform is required to provide SHA-256, so this path is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keys are sorted, so two objects with equal content hash alike whatever their insertion
     * order. Every element gets a trailing comma. Example: {"b":1,"a":"x"} becomes
     * {"a":"x","b":1,}. Arrays keep their order.
     */
    private static String canon(Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            List<String> keys = new ArrayList<>();
            Iterator<String> ki = o.keys();
            while (ki.hasNext()) keys.add(ki.next());
            Collections.sort(keys);
            StringBuilder sb = new StringBuilder("{");
            for (String k : keys) {
                sb.append(JSONObject.quote(k)).append(':').append(canon(o.opt(k))).append(',');
            }
            return sb.append('}').toString();
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < a.length(); i++) sb.append(canon(a.opt(i))).append(',');
            return sb.append(']').toString();
        }
        if (v instanceof String) return JSONObject.quote((String) v);
        // Numbers, booleans and JSONObject.NULL fall through to their string form, so NULL prints
        // as "null".
        return String.valueOf(v);
    }
}
