package app.garvibex;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Journeys via a hub. A hub is a stop to change at, such as a town's train terminal. Each leg
 * [from -> hub, hub -> to] is searched separately and the rides are glued back together into one
 * journey each. autoHub/autoHubs work out hubs from airport stop names alone, by the town's own stop search.
 *
 * add() merges all hub answers with the direct ones, tidy() removes doubles and answers that another
 * beats. mustPass() routes through one required stop in between with a given stay time.
 */
final class Via {

    private Via() {
    }

    static final int MAX_HUBS = 3;

    /* The smallest change time in minutes. */
    static final int CHANGE_MIN = 2;

    /* Change times in minutes used by the default rule. */
    static final int CHANGE_SAME_STOP = 3;
    static final int CHANGE_MOTET_CENTRUM = 7;
    static final int CHANGE_SAME_AREA = 6;
    static final int CHANGE_OTHER_STOP = 10;

    /* One change: the change time [minutes] between the ride arriving and the ride leaving. */
    interface ChangeRule {
        int minutes(Vt.Part from, Vt.Part to);
    }

    /**
     * Swappable change rule used by stitch via changeMinutes. It is volatile so a rule set on one
     * thread is seen by searches on another. forgetHubs puts the default back.
     */
    static volatile ChangeRule rule = Via::defaultMinutes;

    static final int WALK_BUFFER = 4;

    static final int WALK_MOTET_CENTRUM = 3;

    private static boolean isMotet(String name) {
        // A prefix match on the trimmed, lower-cased name, so longer stop names that begin with
        // this one also count.
        return name != null && name.trim().toLowerCase(Locale.ROOT).startsWith("landvettermotet");
    }

    private static boolean isCentrum(String name) {
        return name != null && name.trim().toLowerCase(Locale.ROOT).startsWith("landvetter resecentrum");
    }

    /* True for a change between Landvettermotet and Landvetter Resecentrum, in either direction. */
    static boolean motetAndCentrum(String from, String to) {
        return (isMotet(from) && isCentrum(to)) || (isCentrum(from) && isMotet(to));
    }

    /* The default rule: same stop, Landvettermotet <-> Landvetter Resecentrum, same area, or any other stop.
     * Unknown rides count as a same stop change. */
    static int defaultMinutes(Vt.Part from, Vt.Part to) {
        // A side with no ride (null, e.g. a journey made only of walks) gets the shortest default
        // time.
        if (!(from != null && to != null)) {
            return CHANGE_SAME_STOP;
        }
        // An empty arrival name must not match an empty departure name, so it never counts as the
        // same stop.
        if (!from.to.isEmpty() && from.to.equalsIgnoreCase(to.from)) {
            return CHANGE_SAME_STOP;
        }
        // Checked before the area test, so this pair always gets 7 minutes even if both stops
        // share an area.
        if (motetAndCentrum(from.to, to.from)) {
            return CHANGE_MOTET_CENTRUM;
        }
        // Area names are compared case-sensitively, unlike stop names above.
        if (!from.toArea.isEmpty() && from.toArea.equals(to.fromArea)) {
            return CHANGE_SAME_AREA;
        }
        return CHANGE_OTHER_STOP;
    }

    /* The last part of a journey that is not a walk, or null. */
    static Vt.Part lastRide(Vt.Journey j) {
        for (int i = j.parts.size() - 1; i >= 0; i--) {
            if (!j.parts.get(i).walk) {
                return j.parts.get(i);
            }
        }
        return null;
    }

    /* The first part of a journey that is not a walk, or null. */
    static Vt.Part firstRide(Vt.Journey j) {
        for (Vt.Part p : j.parts) {
            if (!p.walk) {
                return p;
            }
        }
        return null;
    }

    /* The change time between the last ride of x and the first ride of y, by the current rule. */
    static int changeMinutes(Vt.Journey x, Vt.Journey y) {
        // Walks are skipped at both ends, so the rule sees the two vehicles. Either side may be
        // null, and the rule must accept that.
        return rule.minutes(lastRide(x), firstRide(y));
    }

    private static List<Vt.Journey> sorted(List<Vt.Journey> l) {
        List<Vt.Journey> s = new ArrayList<>();
        for (Vt.Journey j : l) {
            // Journeys without a departure time are dropped; the comparator below could not order
            // them.
            if (j.dep() != null) {
                s.add(j);
            }
        }
        Collections.sort(s, (x, y) -> x.dep().compareTo(y.dep()));
        return s;
    }

    /* Merge direct journeys with hub-routed journeys for one route: search each hub that isn't
     * already an endpoint, glue each together, drop the ones beaten. A hub that fails is named in the log
     * and skipped, the direct answer is never lost to it. */
    static List<Vt.Journey> add(Vt.Client cl, String fg, String tg, List<String> hubs, List<Vt.Journey> direct, LocalDateTime from,
                                int limit, boolean airportHops) {
        // With no hubs the direct list itself is returned, untidied.
        if (hubs.isEmpty()) {
            return direct;
        }
        // A copy, so the caller's direct list is never changed.
        List<Vt.Journey> all = new ArrayList<>(direct);
        for (String hub : hubs) {
            // A hub equal to either endpoint would only repeat the direct search.
            if (hub.isEmpty() || hub.equals(fg) || hub.equals(tg)) {
                continue;
            }
            try {
                List<Vt.Journey> got = through(cl, fg, hub, tg, from, limit);
                SearchLog.add("via " + SearchLog.nameOf(hub) + ": " + got.size() + " journeys put together");
                all.addAll(got);
            } catch (Vt.VtException e) {
                SearchLog.add("via " + SearchLog.nameOf(hub) + " FAILED: kind " + e.kind + ", HTTP " + e.code
                        + ", " + e.getMessage() + " (the direct answer is used)");
            }
        }
        List<Vt.Journey> out = tidy(all, airportHops);
        SearchLog.add("via: " + direct.size() + " direct + hub journeys -> " + out.size() + " after removing doubles and the ones another beats");
        return out;
    }

    /* Search from -> hub and hub -> to, glued together, with the smallest change time. */
    static List<Vt.Journey> through(Vt.Client cl, String fg, String hub, String tg, LocalDateTime from, int limit) throws Vt.VtException {
        return through(cl, fg, hub, tg, from, limit, CHANGE_MIN);
    }

    /* Search from -> hub and hub -> to and glue the rides together. The second leg is searched from the
     * earliest arrival at the hub plus the stay. An empty first leg gives nothing. */
    static List<Vt.Journey> through(Vt.Client cl, String fg, String hub, String tg, LocalDateTime from, int limit, int minChange) throws Vt.VtException {
        // The stay is never below CHANGE_MIN; minChange 0 still gives 2 minutes.
        int stay = Math.max(CHANGE_MIN, minChange);
        List<Vt.Journey> first = cl.journeys(fg, hub, from, false, limit);
        LocalDateTime hubStart = null;
        for (Vt.Journey j : first) {
            // Earliest arrival at the hub over all first legs. The second leg is searched from
            // there, so every first leg can find a connection.
            if (j.arr() != null && (hubStart == null || j.arr().isBefore(hubStart))) {
                hubStart = j.arr();
            }
        }
        // No first legs, or none with an arrival time: nothing to glue, and the second search is
        // skipped.
        if (hubStart == null) {
            return new ArrayList<>();
        }
        // Twice the limit, capped at 10: limit 3 asks for 6, limit 8 asks for 10.
        List<Vt.Journey> second = cl.journeys(hub, tg, hubStart.plusMinutes(stay), false, Math.min(10, limit * 2));
        return stitch(first, second, stay);
    }

    /* A route that must pass a stop in between and stay there at least minChange minutes. */
    static List<Vt.Journey> mustPass(Vt.Client cl, String fg, String via, String tg, LocalDateTime from, int limit, int minChange) throws Vt.VtException {
        List<Vt.Journey> got = through(cl, fg, via, tg, from, limit, minChange);
        SearchLog.add("stop in between " + SearchLog.nameOf(via) + " (stay " + minChange + " min): " + got.size() + " journeys put together");
        return tidy(got, false);
    }

    /* Glue two legs together with the smallest change time. */
    static List<Vt.Journey> stitch(List<Vt.Journey> a, List<Vt.Journey> b) {
        return stitch(a, b, CHANGE_MIN);
    }

    /* Glue each first leg to the earliest second leg that can be caught after it arrives plus the
     * larger of keep and the change time; a second leg is used only by the latest first leg that reaches it. */
    static List<Vt.Journey> stitch(List<Vt.Journey> a, List<Vt.Journey> b, int keep) {
        List<Vt.Journey> as = sorted(a);
        List<Vt.Journey> bs = sorted(b);
        List<Vt.Journey> out = new ArrayList<>();
        Vt.Journey lastHit = null;
        // Walks the first legs from latest departure back. Each one takes the earliest second leg
        // leaving at or after its arrival plus max(keep, change time). Example: arrival 10:00,
        // keep 2, change 10 gives 10:10 or later.
        for (int i = as.size() - 1; i >= 0; i--) {
            Vt.Journey x = as.get(i);
            if (x.arr() == null) {
                continue;
            }
            Vt.Journey hit = null;
            for (Vt.Journey y : bs) {
                if (y.dep() == null || y.arr() == null) {
                    continue;
                }
                if (!y.dep().isBefore(x.arr().plusMinutes(Math.max(keep, changeMinutes(x, y))))) {
                    hit = y;
                    break;
                }
            }
            // An earlier first leg that reaches the same second leg as the last one glued is left
            // out. It would leave earlier and arrive at the same time.
            if (hit != null && hit != lastHit) {
                lastHit = hit;
                Vt.Journey j = new Vt.Journey();
                j.parts.addAll(x.parts);
                j.parts.addAll(hit.parts);
                out.add(j);
            }
        }
        // Built latest first, so reversed to give departure order.
        Collections.reverse(out);
        return out;
    }

    /* Remove doubles [same departure, arrival, first and last stop] and journeys that another one
     * beats: leaves no earlier, arrives no later and is better in one of them. */
    static List<Vt.Journey> tidy(List<Vt.Journey> all, boolean airportHops) {
        List<Vt.Journey> uniq = new ArrayList<>();
        for (Vt.Journey j : all) {
            if (j.dep() == null || j.arr() == null) {
                continue;
            }
            boolean dup = false;
            for (Vt.Journey u : uniq) {
                // On a double the first one met is kept.
                if (u.dep().equals(j.dep()) && u.arr().equals(j.arr())
                        && u.firstStop().equals(j.firstStop()) && u.lastStop().equals(j.lastStop())) {
                    dup = true;
                }
            }
            if (!dup) {
                uniq.add(j);
            }
        }
        List<Vt.Journey> keep = new ArrayList<>();
        for (Vt.Journey j : uniq) {
            boolean beaten = false;
            for (Vt.Journey k : uniq) {
                // With airportHops an airport-only journey never beats another, though it can
                // still be beaten itself.
                if (k == j || (airportHops && k.airportOnly())) {
                    continue;
                }
                /* Beaten only by one that is better in some respect and not worse in any. */
                boolean noWorse = !k.dep().isBefore(j.dep()) && !k.arr().isAfter(j.arr());
                // Equal times on both ends beat nothing. Example: 10:05->11:00 beats 10:00->11:00,
                // but not another 10:05->11:00.
                boolean betterOnce = k.dep().isAfter(j.dep()) || k.arr().isBefore(j.arr());
                if (noWorse && betterOnce) {
                    beaten = true;
                    break;
                }
            }
            if (!beaten) {
                keep.add(j);
            } else {
                SearchLog.add("via: left out, another leaves later and is there no later: " + j.brief());
            }
        }
        Collections.sort(keep, (x, y) -> x.dep().compareTo(y.dep()));
        return keep;
    }

    /* Hub stop per town [town -> terminal GID, '' when none was found]. */
    private static final java.util.Map<String, String> hubCache = new java.util.concurrent.ConcurrentHashMap<>();

    /* Find a hub out of the names: for an airport stop (town + flygplats/airport) the town's
     * resecentrum or centralstation, found by a stop search. "" when none is found. */
    static String autoHub(Vt.Client cl, String... names) {
        for (String n : names) {
            if (n == null) {
                continue;
            }
            String low = n.toLowerCase(Locale.ROOT);
            // "airport" is looked for only when "flygplats" is absent.
            int at = low.indexOf("flygplats");
            if (at < 0) {
                at = low.indexOf("airport");
            }
            // At 0 the name starts with the word, leaving no town in front of it.
            if (at <= 0) {
                continue; /* not an airport stop, or the word found no town name */
            }
            String town = n.substring(0, at).trim();
            if (town.isEmpty()) {
                continue;
            }
            // The lower-cased town is both the cache key and the prefix a stop name must start
            // with.
            String key = town.toLowerCase(Locale.ROOT);
            String cached = hubCache.get(key);
            if (cached != null) {
                if (!cached.isEmpty()) {
                    return cached;
                }
                continue;
            }
            try {
                String found = "";
                for (Vt.Stop s : cl.stops(town + " resecentrum")) {
                    String sn = s.name.toLowerCase(Locale.ROOT);
                    // The first answer that starts with the town and names a resecentrum or
                    // centralstation wins.
                    if (!sn.startsWith(key) || !(sn.contains("resecentrum") || sn.contains("centralstation"))) {
                        continue;
                    }
                    found = s.gid;
                    SearchLog.name(s.gid, s.name);
                    break;
                }
                hubCache.put(key, found);
                if (!found.isEmpty()) {
                    return found;
                }
            } catch (Vt.VtException | RuntimeException e) {
                /* A failed lookup only leaves this name without a hub. */
                SearchLog.add("via: could not look up the terminal of '" + town + "': " + e.getMessage());
            }
        }
        return "";
    }

    /* Hub stops per town [town -> GIDs, empty when none were found]. */
    private static final java.util.Map<String, List<String>> hubsCache = new java.util.concurrent.ConcurrentHashMap<>();

    /* A town's stops out of the airport names, terminals first, in search answer order and no airports;
     * at most three. Empty when none are found. */
    static List<String> autoHubs(Vt.Client cl, String... names) {
        for (String n : names) {
            if (n == null) {
                continue;
            }
            String low = n.toLowerCase(Locale.ROOT);
            int at = low.indexOf("flygplats");
            if (at < 0) {
                at = low.indexOf("airport");
            }
            if (at <= 0) {
                continue; /* not an airport stop, or the word found no town name */
            }
            String town = n.substring(0, at).trim();
            if (town.isEmpty()) {
                continue;
            }
            String key = town.toLowerCase(Locale.ROOT);
            List<String> cached = hubsCache.get(key);
            if (cached != null) {
                if (!cached.isEmpty()) {
                    return cached;
                }
                continue;
            }
            try {
                List<String> terminals = new ArrayList<>();
                List<String> stops = new ArrayList<>();
                // Searched by town name alone. Airport stops are dropped, and so are names not
                // starting with the town.
                for (Vt.Stop s : cl.stops(town)) {
                    String sn = s.name.toLowerCase(Locale.ROOT);
                    if (!sn.startsWith(key) || sn.contains("flygplats") || sn.contains("airport")) {
                        continue;
                    }
                    SearchLog.name(s.gid, s.name);
                    (sn.contains("resecentrum") || sn.contains("centralstation") ? terminals : stops).add(s.gid);
                }
                terminals.addAll(stops);
                /* Terminals first, then the other stops, at most three. */
                if (terminals.size() > MAX_HUBS) {
                    // A new list, so the cached value is not a view of the longer one.
                    terminals = new ArrayList<>(terminals.subList(0, MAX_HUBS));
                }
                // An empty list is cached too, so a town without hits is not searched again.
                hubsCache.put(key, terminals);
                if (!terminals.isEmpty()) {
                    return terminals;
                }
            } catch (Vt.VtException | RuntimeException e) {
                /* A failed lookup only leaves this name without hubs. */
                SearchLog.add("via: could not look up the stops of '" + town + "': " + e.getMessage());
            }
        }
        return new ArrayList<>();
    }

    /* Clears both hub caches and puts the default change rule back. */
    static void forgetHubs() {
        hubCache.clear();
        hubsCache.clear();
        rule = Via::defaultMinutes;
    }
}
