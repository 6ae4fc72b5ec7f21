package app.garvibex;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zone math: how many fare zones a journey crosses, and the cheapest way to buy tickets for it.
 * Each leg of the ride is walked call by call where the calls allow it, so riding A → B → C is
 * paid for A, B and C.
 */
final class Zones {

    private Zones() {
    }

    /**
     * Position of a one-letter zone in the tariff's order. Null, longer names and unknown letters
     * give -1, which every caller treats as outside the tariff.
     */
    private static int idx(String order, String zone) {
        return zone != null && zone.length() == 1 ? order.indexOf(zone) : -1;
    }

    /**
     * Picks the from/to pair crossing the fewest zones, e.g. from {A, B} to {C} gives B to C. On a
     * tie the first pair found stays. Null when no pair has both zones in the order.
     */
    private static int[] closest(List<String> from, List<String> to, String order) {
        int[] best = null;
        for (String f : from)
            for (String t : to) {
                int a = idx(order, f);
                int b = idx(order, t);
                if (a < 0 || b < 0)
                    continue;
                if (best == null || Math.abs(b - a) < Math.abs(best[1] - best[0]))
                    best = new int[]{a, b};
            }
        return best;
    }

    /**
     * Every zone the journey passes through, in order, each with the time spent in it.
     * Returns an empty list when a ride has no times or no known zones.
     */
    static List<Visit> visits(Vt.Journey j, String order) {
        List<Visit> out = new ArrayList<>();
        for (Vt.Part p : j.parts) {
            if (p.walk)
                continue;
            // One ride without both times makes the whole journey unknown, not just that ride.
            if (p.dep == null || p.arr == null)
                return new ArrayList<>();

            // The endpoint zones must be known even when the calls alone would do.
            int[] pair = closest(p.fromZones, p.toZones, order);
            if (pair == null)
                return new ArrayList<>();

            if (fromCalls(out, p, order))
                continue;

            int step = pair[1] >= pair[0] ? 1 : -1;
            int n = Math.abs(pair[1] - pair[0]) + 1;
            // The ride's seconds are split evenly over its zones: A to C in 1800 s gives A 0–600,
            // B 600–1200, C 1200–1800. Multiplying before dividing keeps the last border exactly
            // at arrival.
            long total = Duration.between(p.dep, p.arr).getSeconds();

            for (int i = 0; i < n; i++) {
                Visit v = new Visit();
                v.zone = String.valueOf(order.charAt(pair[0] + step * i));
                v.enter = p.dep.plusSeconds(total * i / n);
                v.leave = p.dep.plusSeconds(total * (i + 1) / n);
                v.line = p.line;
                v.fromStop = p.from;
                v.toStop = p.to;
                v.boarded = i == 0;
                v.board = p.from;
                // A ride that starts in the zone the previous one ended in extends that visit.
                push(out, v);
            }
        }
        return out;
    }

    /**
     * True when some ride spans several zones but has no usable calls, so the zones in between
     * were spread over the ride by time from its endpoints alone.
     */
    static boolean estimated(Vt.Journey j, String order) {
        for (Vt.Part p : j.parts) {
            if (p.walk)
                continue;
            // Usable calls always give fromCalls a result, so such a ride never counts as
            // estimated.
            if (usableCalls(p, order) != null)
                continue;
            int[] pair = closest(p.fromZones, p.toZones, order);
            // A ride inside one zone has nothing to estimate.
            if (pair != null && pair[0] != pair[1])
                return true;
        }
        return false;
    }

    /**
     * Merges a visit into the previous one when both are in the same zone. The earlier visit's
     * line, stops and flags stay; only its leave time moves.
     */
    private static void push(List<Visit> out, Visit v) {
        Visit last = out.isEmpty() ? null : out.get(out.size() - 1);
        if (last != null && last.zone.equals(v.zone))
            last.leave = v.leave;
        else
            out.add(v);
    }

    /**
     * The calls that can be used as borders between zones. Calls without zones drop out; null
     * when any call has no time, when fewer than two calls remain, or when a remaining call has
     * no zone in the tariff's order.
     */
    private static List<Vt.Call> usableCalls(Vt.Part p, String order) {
        if (p.calls.size() < 2)
            return null;
        List<Vt.Call> out = new ArrayList<>();
        for (Vt.Call c : p.calls) {
            // Checked before the zone test, so even a zone-less call without a time voids all
            // calls.
            if (c.time == null)
                return null;
            if (c.zones.isEmpty())
                continue;
            out.add(c);
        }
        if (out.size() < 2)
            return null;
        // Every kept call names a known zone; fromCalls relies on this.
        for (Vt.Call c : out) {
            boolean any = false;
            for (String z : c.zones) {
                if (idx(order, z) >= 0)
                    any = true;
            }
            if (!any)
                return null;
        }
        return out;
    }

    /**
     * Zones along the ride, based on real intermediate stops rather than on the first and last
     * ones alone. The current zone is kept as long as the calls still lie in it.
     *
     * Returns false when the calls are unusable or give no start and finish zone; the caller then
     * falls back to spreading the zones between the endpoints.
     */
    private static boolean fromCalls(List<Visit> out, Vt.Part p, String order) {
        List<Vt.Call> calls = usableCalls(p, order);
        if (calls == null)
            return false;

        // Cannot be null after usableCalls, since the first and last calls each have a known zone.
        int[] pair = closest(calls.get(0).zones, calls.get(calls.size() - 1).zones, order);
        if (pair == null)
            return false;
        String cur = String.valueOf(order.charAt(pair[0]));

        String goal = String.valueOf(order.charAt(pair[1]));
        Visit v = new Visit();
        v.zone = cur;
        v.enter = p.dep;
        v.line = p.line;
        v.fromStop = p.from;
        v.toStop = p.to;
        v.boarded = true;
        v.board = p.from;

        // prev is the last call seen in the current zone; borders are timed there.
        Vt.Call prev = calls.get(0);
        for (int i = 1; i < calls.size(); i++) {
            Vt.Call c = calls.get(i);
            // Prefer the current zone, then the one closest to the destination.
            if (c.zones.contains(cur))
                prev = c;
            else {
                String next = null;
                int best = Integer.MAX_VALUE;
                for (String z : c.zones) {
                    // Unknown zones get the largest distance and are never picked. usableCalls
                    // guarantees one known zone per call, so next is always set.
                    int d = idx(order, z) < 0 ? Integer.MAX_VALUE : Math.abs(idx(order, z) - idx(order, goal));
                    if (d < best) {
                        best = d;
                        next = z;
                    }
                }
                // A call jumping from A straight to C opens C next; B gets no visit.
                if (next != null) {
                    // The border goes at the last call still in the old zone, which also names the
                    // boarding stop of the new visit.
                    v.leave = prev.time;
                    push(out, v);
                    v = new Visit();
                    v.zone = next;
                    v.enter = prev.time;
                    v.line = p.line;
                    v.fromStop = p.from;
                    v.toStop = p.to;
                    v.board = prev.name;
                    v.exact = true;
                    cur = next;
                    prev = c;
                }
            }
        }
        // The last visit ends at the ride's arrival, not at the last call's time.
        v.leave = p.arr;
        push(out, v);
        return true;
    }

    /**
     * A ticket already held: a list of zones with an optional validity window. A missing bound
     * means the ticket is not limited on that side.
     */
    static final class Held {
        String zones = "";
        String label = "";
        LocalDateTime from;
        LocalDateTime until;

        boolean covers(String zone, LocalDateTime enter, LocalDateTime leave) {
            if (!zones.contains(zone))
                return false;
            // A bound is only checked when both it and the visit's time exist.
            if (from != null && enter != null && enter.isBefore(from))
                return false;
            if (until != null && leave != null && leave.isAfter(until))
                return false;
            return true;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("zones", zones)
                    .put("label", label)
                    .put("from", from == null ? "" : from.toString())
                    .put("until", until == null ? "" : until.toString());
        }

        static Held fromJson(JSONObject o) {
            if (o == null) {
                return null;
            }
            Held h = new Held();
            // Non-letters are dropped and the rest upper-cased, so "a, b" reads as "AB".
            h.zones = o.optString("zones", "").replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
            h.label = o.optString("label", "").trim();
            // An empty or unparseable bound reads as null, i.e. no limit. toJson writes null as
            // "", so bounds round-trip.
            h.from = time(o.optString("from", ""));
            h.until = time(o.optString("until", ""));
            // A ticket with no zone letters is not kept.
            return h.zones.isEmpty() ? null : h;
        }
    }

    private static LocalDateTime time(String s) {
        if (s == null || s.isEmpty())
            return null;
        try {
            return LocalDateTime.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static final class Visit {
        String zone = "";
        LocalDateTime enter;
        LocalDateTime leave;
        String line = "";
        String fromStop = "";
        String toStop = "";
        /** True for the zone where the ride was boarded; false for zones crossed in transit. */
        boolean boarded;
        /** The name of the stop where this visit to the zone began. */
        String board = "";
        /** A border lies between two real observations, not between endpoints only. */
        boolean exact;
    }

    /** One ticket to buy: the zones it must cover (by letter, in travel direction), when and what it costs. */
    static final class Buy {
        String zones = "";
        int price;
        boolean boarded;
        boolean exact;
        /** The stop where the ticket is bought, or the ride's from → to when crossed in transit. */
        String where = "";
        String line = "";
        LocalDateTime at;
        /** Indexes into visits: which part of the ride the ticket covers. */
        int from;
        int to;
        /** The ticket's minutes run out before the traveller leaves its stretch of the ride. */
        boolean tooShort;
        /** When the ticket's minutes run out. */
        LocalDateTime until;
    }

    static final class Plan {
        List<Visit> visits = new ArrayList<>();
        List<Buy> buys = new ArrayList<>();
        /** The held tickets that cover part of the ride. */
        List<Held> usedHeld = new ArrayList<>();
        /** The price of one ticket covering every zone of the ride. */
        int single;
        /** How long that one ticket is still valid at arrival, in minutes. */
        int oneLasts;
        int cost;
        LocalDateTime arrive;
        /** How long the last chosen ticket is valid, measured from arrival. Below zero means it ran out. */
        int lastLasts;
        boolean known;
        /** At least one zone between two stops was derived from endpoint timings. */
        boolean estimated;

        String route() {
            StringBuilder b = new StringBuilder();
            for (Visit v : visits)
                b.append(b.length() == 0 ? "" : " → ").append(v.zone);
            return b.toString();
        }
    }

    static final class Tariff {
        /** Zone letters in order, e.g. "ABC". */
        String order = "ABC";
        /** price[n-1] is the price of a ticket covering n consecutive zones. */
        int[] price = {38, 76, 114};
        /** Minutes a ticket lasts for one zone and for more than one. */
        int minOne = 90;
        int minMany = 180;
        /** Tickets already held; visits they cover cost nothing. */
        final List<Held> held = new ArrayList<>();

        int priceOf(int zones) {
            if (zones <= 0)
                return 0;
            // Beyond the table the last price's per-zone share is used: defaults give 114 / 3 * 5
            // = 190 for five zones. Dividing first drops any remainder.
            return zones <= price.length ? price[zones - 1] : price[price.length - 1] / price.length * zones;
        }

        int minutesOf(int zones) {
            // Zero zones counts as one.
            return zones <= 1 ? minOne : minMany;
        }

        JSONObject toJson() throws JSONException {
            JSONArray pr = new JSONArray();
            JSONArray hs = new JSONArray();
            for (int p : price)
                pr.put(p);
            for (Held h : held)
                hs.put(h.toJson());
            return new JSONObject()
                    .put("order", order)
                    .put("price", pr)
                    .put("minOne", minOne)
                    .put("minMany", minMany)
                    .put("held", hs);
        }

        static Tariff fromJson(JSONObject o) {
            Tariff t = new Tariff();
            if (o == null)
                return t;
            String ord = o.optString("order", "").replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
            if (!ord.isEmpty())
                t.order = ord;
            JSONArray pr = o.optJSONArray("price");
            // An empty array keeps the default, so price is never empty and priceOf can always
            // index it.
            if (pr != null && pr.length() > 0) {
                int[] p = new int[pr.length()];
                for (int i = 0; i < p.length; i++)
                    p[i] = Math.max(0, pr.optInt(i, 0));
                t.price = p;
            }
            // Durations are at least one minute.
            t.minOne = Math.max(1, o.optInt("minOne", t.minOne));
            t.minMany = Math.max(1, o.optInt("minMany", t.minMany));
            JSONArray hs = o.optJSONArray("held");
            for (int i = 0; hs != null && i < hs.length(); i++) {
                Held h = Held.fromJson(hs.optJSONObject(i));
                if (h != null)
                    t.held.add(h);
            }
            return t;
        }
    }

    /**
     * Pick the ticket sequence that costs the least. At the same price the one whose last ticket
     * lasts longest is taken, and after that the one with the fewest tickets.
     *
     * cost[i] is the cost of covering visits[i..], filled from the back.
     */
    static Plan plan(Vt.Journey j, Tariff t) {
        Plan pl = new Plan();
        pl.visits = visits(j, t.order);
        // With no visits the plan stays unknown and all totals stay zero.
        if (pl.visits.isEmpty())
            return pl;
        pl.known = true;
        pl.estimated = estimated(j, t.order);

        int n = pl.visits.size();
        // The single ticket spans lowest to highest letter, including letters between them the
        // route never enters.
        int lo = Integer.MAX_VALUE, hi = -1;
        for (Visit v : pl.visits) {
            lo = Math.min(lo, idx(t.order, v.zone));
            hi = Math.max(hi, idx(t.order, v.zone));
        }
        pl.single = t.priceOf(hi - lo + 1);

        // the held ticket, if any, that covers each visit
        Held[] coveredBy = new Held[n];
        for (int i = 0; i < n; i++) {
            Visit v = pl.visits.get(i);
            for (Held h : t.held) {
                // The first held ticket in list order that covers the visit wins.
                if (h.covers(v.zone, v.enter, v.leave)) {
                    coveredBy[i] = h;
                    break;
                }
            }
        }

        // Index n is the empty tail: cost 0, no tickets, no expiry.
        int[] cost = new int[n + 1];
       int[] cnt = new int[n + 1];
        int[] end = new int[n + 1];
        LocalDateTime[] lastUntil = new LocalDateTime[n + 1];

        for (int i = n - 1; i >= 0; i--) {
            // A covered visit is free; end -1 marks it as skipped when the receipts are built.
            if (coveredBy[i] != null) {
                cost[i] = cost[i + 1];
                cnt[i] = cnt[i + 1];
                end[i] = -1;
                lastUntil[i] = lastUntil[i + 1];
                continue;
            }
            int best = Integer.MAX_VALUE;
            int bestCnt = 0;
            int bestEnd = i;
            LocalDateTime bestUntil = null; 
            int a = Integer.MAX_VALUE;
            int b = -1;
            for (int k = i; k < n; k++) {
                int zone = idx(t.order, pl.visits.get(k).zone);
                a = Math.min(a, zone);
                b = Math.max(b, zone);
                int zones = b - a + 1;
                // Validity runs from entering visit i, where the ticket is bought.
                LocalDateTime until = pl.visits.get(i).enter.plusMinutes(t.minutesOf(zones));
                boolean runsOutLater = pl.visits.get(k).leave.isAfter(until);
                
                // continue, not break: a wider span can move from minOne to minMany minutes and
                // let a later k fit again. k == i is never skipped, so every visit gets an option.
                if (runsOutLater && k > i)
                    continue;
                int currentCost = t.priceOf(zones) + cost[k + 1];
                int currentCnt = cnt[k + 1] + 1;
                
                // The expiry of this option's last ticket: the tail's last one, or this one when
                // nothing is bought after it.
                LocalDateTime currentLast = (lastUntil[k + 1] != null) ? lastUntil[k + 1] : until;
                boolean isBetter = currentCost < best
                        || (currentCost == best && currentLast.isAfter(bestUntil))
                        || (currentCost == best && currentLast.equals(bestUntil) && currentCnt < bestCnt);

                if (isBetter) {
                    best = currentCost;
                    bestCnt = currentCnt;
                    bestEnd = k;
                    bestUntil = currentLast;
                }
            }
            cost[i] = best;
            cnt[i] = bestCnt;
            end[i] = bestEnd;
            lastUntil[i] = bestUntil;
        }
        pl.cost = cost[0];

        // build the receipts and the held list from the chosen path
        int i = 0;
        while (i < n) {
            if (coveredBy[i] != null) {
                // a held ticket already covers this slice — not bought, not charged
                if (!pl.usedHeld.contains(coveredBy[i]))
                    pl.usedHeld.add(coveredBy[i]);
                i++;
                continue;
            }
            int k = end[i];
            int a = Integer.MAX_VALUE, b = -1;
            for (int m = i; m <= k; m++) {
                // Held visits inside i..k are covered by this ticket and not added to usedHeld.
                int x = idx(t.order, pl.visits.get(m).zone);
                a = Math.min(a, x);
                b = Math.max(b, x);
            }
            Buy buy = new Buy();
            buy.zones = t.order.substring(a, b + 1);
            // Reversed when travelling toward earlier letters: C to A gives "CBA". Only the first
            // and last visit set the direction.
            if (idx(t.order, pl.visits.get(i).zone) > idx(t.order, pl.visits.get(k).zone))
                buy.zones = new StringBuilder(buy.zones).reverse().toString();
            buy.price = t.priceOf(b - a + 1);
            buy.from = i;
            buy.to = k;
            Visit first = pl.visits.get(i);
            buy.at = first.enter;
            buy.until = first.enter.plusMinutes(t.minutesOf(b - a + 1));
            buy.boarded = first.boarded;
            buy.exact = first.exact;
            buy.where = first.boarded || first.exact ? first.board : first.fromStop + " → " + first.toStop;
            buy.line = first.line;
            // Only possible when the ticket covers a single visit, since planning skips too-short
            // wider spans.
            buy.tooShort = pl.visits.get(k).leave.isAfter(buy.until);
            pl.buys.add(buy);
            i = k + 1;
        }
        pl.arrive = pl.visits.get(n - 1).leave;
        if (!pl.buys.isEmpty())
            pl.lastLasts = (int) Duration.between(pl.arrive, pl.buys.get(pl.buys.size() - 1).until).toMinutes();
        // As if one ticket for the whole span were bought on entering the first visit.
        pl.oneLasts = (int) Duration.between(pl.arrive, pl.visits.get(0).enter.plusMinutes(t.minutesOf(hi - lo + 1))).toMinutes();
        return pl;
    }
}
