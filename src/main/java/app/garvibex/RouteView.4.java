package app.garvibex;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RouteView extends LinearLayout {

    private final MainActivity a;
    private final TextView status;

    private Route route;

    private volatile String walkTight = "";
    private String pinWanted = "", pinHhmm = "", pendingOther = "";
    private boolean walkMode;
    private LocalDateTime lastAt;
    private boolean lastArrive;
    private boolean lastOut, lastArriveOut, allStops;
    private DemandPlan.Slot lastSlot, curWindow;

    /**
     * One stop's answer: got on success, otherwise error. Its log lines are added to SearchLog by
     * multi, in task order.
     */
    private static final class Leg {
        String gid = "";
        List<Vt.Journey> got;
        Vt.VtException error;
        List<String> log = new ArrayList<>();
    }

    void search(LocalDateTime when, boolean arrive, boolean walk) {
        boolean follow = pick() != null;

        // Read before pendingOther is cleared below; a follow-up search never offers to save the
        // time.
        String offer = follow ? "" : pendingOther;

        if (!follow) {

            pendingOther = "";

            walkTight = "";

            newQuestion();
        }

        Vt.Client cl = client();
        // A follow-up without a client is reported as a failed variant; the first search just
        // stops.
        if (cl == null) { if (follow) variantFailed(); return; }
        // Set only on the first search of a pair; the follow-up keeps it. It must be set before
        // reach(false), which reads it.
        if (!follow) walkMode = walk && !startDemand().isEmpty()
                && !Store.demand(a).walkStops().isEmpty();
        String fg = fg0(), tg = tg0();
        if (!follow) {
            // A pinned time is used once and then cleared.
            pinHhmm = pinWanted;
            pinWanted = "";
            curWindow = null;
            lastAt = when; lastArrive = arrive; lastOut = false; lastArriveOut = false;
            lastSlot = null;
            begin();
            offerSaveTime(offer);
            logSetup("SEARCH", when, arrive);
        } else {
            SearchLog.add("---- the same search for the other place: " + startEnd().label() + " → "
                    + endEnd().label());
        }
        final List<String> starts = reach(false);
        final List<String> ends = reach(true);
        boolean many = walkMode || starts.size() > 1 || ends.size() > 1;
        Demand dmw = Store.demand(a);
        int minWalk = 0;
        // Keeps the smallest walk. A 0 counts as unset, so walks 12, 0, 7 give 7.
        for (String s : dmw.walkStops()) minWalk = minWalk == 0
                ? Demand.stopWalk(s) : Math.min(minWalk, Demand.stopWalk(s));
        int walkMin = walkMode ? minWalk : 0;
        SearchLog.add(walkMode ? "mode: ON FOOT from home to a walkable stop first (" + walkMin
                        + " min at least), stops: " + starts.size()
                : many ? "mode: several meeting stops, merged"
                        + (endDemand().isEmpty() ? "" : " and grouped by taxi window")
                : "mode: one stop each end (no n\u00e4rtrafik end, or it has no other stop with an id)");
        final String viaGidForTask;
        final boolean mustVia;
        /* A forced stop in between is only used on a plain depart search. */
        mustVia = route.viaMust && !route.viaGid.isEmpty() && !many && !arrive;
        viaGidForTask = route.viaGid;
        int viaStayForTask = route.viaStay;
        /* Tell the user when the route's forced stop in between is ignored. */
        if (route.viaMust && !route.viaGid.isEmpty() && !mustVia) {
            SearchLog.add("stop in between '" + route.viaName + "' is NOT used: "
                    + (arrive ? "arrive-by search" : "search with several meeting stops (n\u00e4rtrafik / on foot)"));
            Toast.makeText(a, R.string.now_via_ignored, Toast.LENGTH_LONG).show();
        }
        Vt.async(a, () -> {
            Found f = new Found();
            /* A pinned depart search starts 15 min early. */
            LocalDateTime from = arrive || pinHhmm.isEmpty() ? when : when.minusMinutes(15);
            if (mustVia) {
                f.journeys = Via.mustPass(cl, fg, viaGidForTask, tg, from, 8, viaStayForTask);
                fetchDisruptions(cl, f);
                return f;
            }
            List<Vt.Journey> direct = many
                    ? (arrive
                    ? multi(cl, starts, ends, from, true, 6)
                    : multi(cl, starts, ends, from, false, 10, from.plusHours(10), hubFor(cl, starts.size() == 1)))
                    : cl.journeys(fg, tg, from, arrive);
            List<Vt.Journey> browse;
            /* Arrive-by on an airport or via route: also ask departures from
             * 5 h before, with the stops in between added. */
            if (arrive && !many && !mustVia
                    && (isAirportRoute() || !route.viaGid.isEmpty())) {
                // Depart journeys from 5 h before the wanted moment are added to the arrive-by
                // answer.
                LocalDateTime lf = when.minusHours(5);
                List<Vt.Journey> all = new ArrayList<>(direct);
                all.addAll(addVia(cl, fg, tg, cl.journeys(fg, tg, lf, false, 10), lf, 10));
                browse = Via.tidy(all, isAirportRoute() && Store.airportSkip(a));
            } else if (many) {
                browse = direct;
            } else if (!arrive) {
                browse = addVia(cl, fg, tg, direct, from, 5);
            } else {
                browse = direct;
            }
            if (walkMode && !arrive) {
                /* A journey leaving before you can have walked to its first
                 * stop is dropped. */
                List<Vt.Journey> ok = new ArrayList<>();
                StringBuilder tight = new StringBuilder();
                for (Vt.Journey j : browse) {
                    // The longer of the shortest walk and this stop's own walk. Example: 5 and 8
                    // give 8, so from 08:00 a journey leaving 08:07 is dropped and one leaving
                    // 08:08 is kept.
                    int w = Math.max(walkMin, dmw.walkOfName(j.firstStop()));
                    if (j.dep() != null && !j.dep().isBefore(when.plusMinutes(w)))
                        ok.add(j);
                    else {
                        SearchLog.add("dropped (leaves before you can have walked there): " + j.brief());
                        // The length is checked before appending, so the note can run past 120
                        // characters by one entry.
                        if (j.dep() != null && !j.dep().isBefore(when) && tight.length() < 120)
                            tight.append(tight.length() == 0 ? "" : ", ")
                                 .append(Vt.hhmm(j.dep())).append(' ').append(j.firstStop())
                                 .append(" (").append(a.getString(R.string.walk_note_start,
                                         Vt.hhmm(j.dep().minusMinutes(w)), w, j.firstStop())
                                         .replace("🚶 ", "")).append(')');
                    }
                }
                /* Only the first search of a pair sets the note. */
                if (!follow) walkTight = tight.toString();
                browse = ok;
            }
            f.journeys = browse;
            /* Arrive-by with too few journeys in time: look 6, 14 and 26
             * hours back, never before now. */
            if (arrive) {
                boolean skipAir = isAirportRoute() && Store.airportSkip(a);
                List<Vt.Journey> inTime = inTimeBy(browse, when);
                // Fewer than three visible journeys in time triggers looking further back.
                if (visibleCount(inTime, skipAir) < 3) {
                    LocalDateTime nowT = LocalDateTime.now(Vt.SE);
                    List<String> hubs = hubFor(cl, starts.size() == 1);
                    List<String> ss = starts.isEmpty() ? Collections.singletonList(fg) : starts;
                    List<String> es = ends.isEmpty() ? Collections.singletonList(tg) : ends;
                    for (int hours : new int[] {6, 14, 26}) {
                        LocalDateTime lf = when.minusHours(hours);
                        // Example: wanted 10:00, now 06:00. Six hours back gives 04:00, which is
                        // clamped to 06:00; this pass is then the last.
                        if (lf.isBefore(nowT)) lf = nowT;
                        // When the wanted moment is already past, lf becomes now, which is not
                        // before it, so nothing is asked.
                        if (!lf.isBefore(when)) break;
                        List<Vt.Journey> back;
                        try {
                            back = multi(cl, ss, es, lf, false, 10, when, hubs);
                        } catch (Vt.VtException e) {
                            SearchLog.add("arrive by: looking " + hours + " h back FAILED: kind " + e.kind
                                    + ", HTTP " + e.code + " (the planner's own answer is used)");
                            break;
                        }
                        // Each pass starts again from browse. A wider look-back replaces the
                        // earlier pass's extra journeys rather than adding to them.
                        List<Vt.Journey> merged = new ArrayList<>(browse);
                        java.util.Set<String> have = new java.util.HashSet<>();
                        for (Vt.Journey j : merged) have.add(j.dep() + "|" + j.arr() + "|" + j.firstStop() + "|" + j.lastStop());
                        for (Vt.Journey j : back)
                            if (j.dep() != null && have.add(j.dep() + "|" + j.arr() + "|" + j.firstStop() + "|" + j.lastStop()))
                                merged.add(j);
                        Collections.sort(merged, (x, y) -> x.dep().compareTo(y.dep()));
                        inTime = inTimeBy(merged, when);
                        SearchLog.add("arrive by " + Vt.hhmm(when) + ": looked " + hours
                                + " h back (leaving after " + Vt.hhmm(lf) + "), " + back.size()
                                + " journeys, " + inTime.size() + " arrive in time, "
                                + visibleCount(inTime, skipAir) + " not hidden by the airport switch");
                        // Once the start was clamped to now, looking further back would ask the
                        // same window again, so the loop stops.
                        if (visibleCount(inTime, skipAir) >= 3 || lf.equals(nowT)) break;
                    }
                }
                /* At most eight visible journeys are kept; the earliest go first. */
                int guard = 0;
                // Removing from the front also drops journeys hidden by the airport switch without
                // lowering the count. The guard stays 0, so the loop ends only when eight or fewer
                // are visible or the list is empty.
                while (visibleCount(inTime, skipAir) > 8 && guard < inTime.size())
                    inTime.remove(guard);
                f.journeys = inTime;
            } else if (!many && direct.size() < 5) {
                /* Too few direct journeys: fill up to five. */
                f.journeys = fillUp(cl, fg, tg, f.journeys, from, 5);
            }
            fetchDisruptions(cl, f);
            return f;
        }, f -> {
            show(f, a.getString(arrive ? R.string.route_result_for_arrive
                    : R.string.route_result_for, when.format(DateTimeFormatter.ofPattern("EEE d MMM HH:mm"))), null);
            // The follow-up result is only shown; the walk note and prefetching belong to the
            // first search.
            if (follow) return;
            // walkTight is written on the worker thread and read here on the UI thread, which is
            // why it is volatile.
            if (walkMode && !walkTight.isEmpty())
                status.setText(status.getText() + "\n"
                        + a.getString(R.string.walk_too_tight, walkTight));
            prefetchOthers();
        }, this::failed);
    }

    /** Journeys that arrive at or before the wanted moment. */
    private static List<Vt.Journey> inTimeBy(List<Vt.Journey> js, LocalDateTime when) {
        List<Vt.Journey> out = new ArrayList<>();
        for (Vt.Journey j : js)
            if (j.dep() != null && j.arr() != null && !j.arr().isAfter(when)) out.add(j);
        return out;
    }

    /** Journeys not hidden by the airport switch. */
    private static int visibleCount(List<Vt.Journey> js, boolean skipAirport) {
        int n = 0;
        for (Vt.Journey j : js) if (!skipAirport || !j.airportOnly()) n++;
        return n;
    }

    /** Stops this end can be reached from: the demand locations when they have one. */
    private List<String> reach(boolean end) {
        List<String> out = new ArrayList<>();
        Demand dm = Store.demand(a);
        /* On foot, the start is every walkable stop. */
        if (walkMode && !end) {
            for (String s : dm.walkStops()) out.add(Demand.stopGid(s));
            return out;
        }
        String main = end ? toGid() : fromGid();
        // The main stop goes first, so later duplicates of it are skipped.
        if (!main.isEmpty()) out.add(main);
        boolean eligible = end ? !endDemand().isEmpty() : !startDemand().isEmpty();
        if (!eligible) return out;
        for (String s : dm.stops) {
            String g = Demand.stopGid(s);
            // Skipped stops are left out unless allStops is set.
            if (!g.isEmpty() && !out.contains(g)
                    && (allStops || !dm.skipped(g))) out.add(g);
        }
        return out;
    }

    /** Adds journeys via the route's stop in between or an airport hub. */
    private List<Vt.Journey> addVia(Vt.Client cl, String fg, String tg,
                                    List<Vt.Journey> direct, LocalDateTime from, int limit) {
        List<String> hubs = new ArrayList<>();
        if (!route.viaGid.isEmpty()) {
            hubs.add(route.viaGid);
            SearchLog.name(route.viaGid, route.viaName);
        } else if (isAirportRoute() && startDemand().isEmpty() && endDemand().isEmpty()) {
            String g = Via.autoHub(cl, startStop(), endStop(), startPlaceName(), endPlaceName());
            if (!g.isEmpty()) hubs.add(g);
        }
        SearchLog.add("via hubs: " + (hubs.isEmpty() ? "none" :
                SearchLog.nameOf(hubs.get(0))
                        + (route.viaGid.isEmpty() ? " (found from the airport's name)" : " (set on the route)")));
        return Via.add(cl, fg, tg, hubs, direct, from, limit, isAirportRoute() && Store.airportSkip(a));
    }

    /** Via hubs for a scan: the route's stop in between, or hubs found from an
     *  airport start; with several starts the end decides. */
    private List<String> hubFor(Vt.Client cl, boolean singleStart) {
        List<String> out = new ArrayList<>();
        // With several starts the hubs come from the end side.
        if (!singleStart) return endHubFor(cl);
        if (!route.viaGid.isEmpty()) {
            SearchLog.name(route.viaGid, route.viaName);
            out.add(route.viaGid);
            return out;
        }
        String s = (startStop() + " " + startPlaceName()).toLowerCase(java.util.Locale.ROOT);
        if ((s.contains("flygplats") || s.contains("airport")) && startDemand().isEmpty()) {
            out.addAll(Via.autoHubs(cl, startStop(), startPlaceName()));
            StringBuilder names = new StringBuilder();
            for (String g : out) names.append(names.length() == 0 ? "" : ", ").append(SearchLog.nameOf(g));
            SearchLog.add("via hubs: " + (out.isEmpty() ? "none found from the airport's name"
                    : names + " (found from the airport's name)"));
        }
        return out;
    }

    /** Like hubFor, for an airport end. */
    private List<String> endHubFor(Vt.Client cl) {
        List<String> out = new ArrayList<>();
        if (!route.viaGid.isEmpty()) {
            SearchLog.name(route.viaGid, route.viaName);
            out.add(route.viaGid);
            return out;
        }
        String s = (endStop() + " " + endPlaceName()).toLowerCase(java.util.Locale.ROOT);
        if ((s.contains("flygplats") || s.contains("airport")) && endDemand().isEmpty()) {
            out.addAll(Via.autoHubs(cl, endStop(), endPlaceName()));
            StringBuilder names = new StringBuilder();
            for (String g : out) names.append(names.length() == 0 ? "" : ", ").append(SearchLog.nameOf(g));
            SearchLog.add("via hubs (before the airport): " + (out.isEmpty() ? "none found from the airport's name"
                    : names + " (found from the airport's name)"));
        }
        return out;
    }

    /** Journeys from several start or end stops: each stop is asked in parallel
     *  and the answers are merged, deduplicated by (dep, arr, first stop, last stop).
     *  A failing stop does not sink the others; only when none answered is its
     *  error thrown. */
    static List<Vt.Journey> multi(Vt.Client cl, List<String> froms, List<String> tos,
                                  LocalDateTime when, boolean arrive, int limit) throws Vt.VtException {
        // No horizon means no hub scan.
        return multi(cl, froms, tos, when, arrive, limit, null, new ArrayList<>());
    }

    static List<Vt.Journey> multi(Vt.Client cl, List<String> froms, List<String> tos,
                                  LocalDateTime when, boolean arrive, int limit,
                                  LocalDateTime horizon, List<String> hubs) throws Vt.VtException {
        // With several starts the tasks fan out over them; otherwise they run once per end stop,
        // even when there is only one.
        boolean fan = froms.size() > 1;
        List<String> many = fan ? froms : tos;
        final boolean scan = horizon != null && !arrive;
        /* Rides from the start to each hub. */
        final Map<String, List<Vt.Journey>> rides = new LinkedHashMap<>();
        if (scan && !fan && hubs != null)
            for (String hub : hubs) {
                // A hub that is the start itself is skipped.
                if (hub.isEmpty() || hub.equals(froms.get(0))) continue;
                try {
                    List<Vt.Journey> l = Scan.run(cl, froms.get(0), hub, when, horizon);
                    SearchLog.add("via hub " + SearchLog.nameOf(hub) + ": " + l.size() + " rides from the start");
                    if (!l.isEmpty()) rides.put(hub, l);
                } catch (Vt.VtException e) {
                    SearchLog.add("via hub " + SearchLog.nameOf(hub) + " FAILED: kind " + e.kind
                            + ", HTTP " + e.code + ", " + e.getMessage() + " (only the direct answers are used)");
                }
            }
        /* Rides from each hub on to the end. */
        final Map<String, List<Vt.Journey>> hubRides = new LinkedHashMap<>();
        if (scan && fan && hubs != null)
            for (String hub : hubs) {
                if (hub.isEmpty() || hub.equals(tos.get(0))) continue;
                try {
                    List<Vt.Journey> l = Scan.run(cl, hub, tos.get(0),
                            when.plusMinutes(2), horizon.plusHours(4));
                    SearchLog.add("via hub " + SearchLog.nameOf(hub) + ": " + l.size() + " rides on to the end");
                    if (!l.isEmpty()) hubRides.put(hub, l);
                } catch (Vt.VtException e) {
                    SearchLog.add("via hub " + SearchLog.nameOf(hub) + " FAILED: kind " + e.kind
                            + ", HTTP " + e.code + ", " + e.getMessage() + " (only the direct answers are used)");
                }
            }
        List<java.util.concurrent.FutureTask<Leg>> tasks = new ArrayList<>();
        for (String g0 : many) {
            final String g = g0;
            final boolean fan1 = fan;
            final java.util.concurrent.FutureTask<Leg> t = new java.util.concurrent.FutureTask<>(() ->
                    askStop(cl, fan1, g, froms, tos, when, arrive, limit, scan ? horizon : null, rides, hubRides));
            tasks.add(t);
            Vt.executor.execute(t);
        }
        List<Vt.Journey> all = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        Vt.VtException last = null;
        boolean any = false;
        // Tasks are awaited in submission order, so log lines and merge order do not depend on
        // which stop answers first.
        for (java.util.concurrent.FutureTask<Leg> task : tasks) {
            Leg leg;
            try {
                leg = task.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored before the failure is reported.
                throw new Vt.VtException(6, 0, "interrupted");
            } catch (java.util.concurrent.ExecutionException e) {
                throw new Vt.VtException(5, 0, String.valueOf(e.getCause()));
            }
            for (String s : leg.log) SearchLog.add(s);
            // A failed stop keeps only the latest error. It is thrown only when no stop answered.
            if (leg.got == null) {
                last = leg.error;
                continue;
            }
            any = true;
            int fresh = 0;
            for (Vt.Journey j : leg.got) {
                // Journeys without a departure are skipped because they cannot be sorted or keyed.
                if (j.dep() == null) continue;
                if (seen.add(j.dep() + "|" + j.arr() + "|" + j.firstStop() + "|" + j.lastStop())) {
                    all.add(j);
                    fresh++;
                }
            }
            SearchLog.add("  -> " + SearchLog.nameOf(leg.gid) + ": " + leg.got.size() + " journeys, "
                    + fresh + " new after merging");
        }
        // With no stops at all, or failures that carry no error, an empty list is returned.
        if (!any && last != null) throw last;
        Collections.sort(all, (x, y) -> x.dep().compareTo(y.dep()));
        SearchLog.add("merged: " + all.size() + " different journeys");
        return all;
    }

    static final class Found {
        List<Vt.Journey> journeys;
        List<Vt.Disruption> disruptions;
        int disruptionError;

        /**
         * Only created inside this class.
         */
        private Found() {}
    }

}
