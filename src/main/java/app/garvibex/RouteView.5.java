package app.garvibex;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class RouteView extends LinearLayout {

    // the journeys that earlier() added above the first one shown
    private final Set<Vt.Journey> asked =
            Collections.newSetFromMap(new IdentityHashMap<Vt.Journey, Boolean>());
    // size limit of the grouped box; grows as earlier()/later() add journeys
    private int boxLimit = 6;

    private final MainActivity a;
    private final TextView status;

    private LocalDateTime lastAt;     // time of the last search
    private String lastWhen = "";     // label passed to show() with the last result
    private String pinHhmm = "";      // the pinned favourite departure, in the form Vt.hhmm gives
    private boolean lastOut;          // the last result was chosen with the outbound demand plan
    private DemandPlan.Slot lastSlot;
    private boolean lastArrive;       // whether the last journeys were chosen for an arrival time
    private boolean walkMode;         // the walk-time search is open: no earlier search then
    private Found lastFound;
    private View lastHead;

    private static final class Leg {
        List<Vt.Journey> got;
        Vt.VtException error;
        String gid = "";
        List<String> log = new ArrayList<>();
    }

    static final class Found {
        int disruptionError;
        List<Vt.Disruption> disruptions;
        List<Vt.Journey> journeys;

        private Found() {}
    }

    // searches the journeys from (fan) or to the stop g0, up to the horizon when one is given,
    // and adds the journeys stitched together via the hubs. transient failures are retried, and a
    // stop that is not found is looked up once by name. the SearchLog lines made meanwhile come
    // back in the Leg.
    private static Leg askStop(Vt.Client cl, boolean fan, String g0, List<String> froms, List<String> to,
                               LocalDateTime from, boolean arrive, int limit, LocalDateTime horizon,
                               Map<String, List<Vt.Journey>> hubRides, Map<String, List<Vt.Journey>> hubOnward) {
        Leg leg = new Leg();
        SearchLog.startCapture();
        try {
            String g = SearchLog.resolved(g0);
            // three attempts in all. A kind 4 failure is retried on attempts 0 and 1; a stop
            // replaced after a kind 5 failure also uses one attempt, leaving two for the new id.
            for (int attempt = 0; attempt < 3; attempt++) {
                try {
                    // set on every attempt, so gid names the id actually searched, also after the
                    // replacement below.
                    leg.gid = g;
                    if (horizon == null) {
                        leg.got = fan ? cl.journeys(g, to.get(0), from, arrive, limit)
                                : cl.journeys(froms.get(0), g, from, arrive, limit);
                    } else {
                        leg.got = fan ? Scan.run(cl, g, to.get(0), from, horizon)
                                : Scan.run(cl, froms.get(0), g, from, horizon);
                        // from g: the journeys to each hub, stitched to the onward journeys from there
                        if (fan && hubOnward != null) {
                            for (String hub : hubOnward.keySet()) {
                                // a hub that is the stop itself would stitch the stop to itself.
                                if (g.equals(hub)) continue;
                                try {
                                    List<Vt.Journey> vialeg = Scan.run(cl, g, hub, from, horizon);
                                    List<Vt.Journey> stuck = Via.stitch(vialeg, hubOnward.get(hub));
                                    SearchLog.add("  via " + SearchLog.nameOf(hub) + " from " + SearchLog.nameOf(g)
                                            + ": " + stuck.size() + " journeys put together");
                                    leg.got.addAll(stuck);
                                } catch (Vt.VtException ex) {
                                    SearchLog.add("  via " + SearchLog.nameOf(hub) + " from " + SearchLog.nameOf(g)
                                            + " FAILED: kind " + ex.kind + ", HTTP " + ex.code
                                            + " (the direct answer is used)");
                                }
                            }
                        }
                        // to g: from the earliest arrival at each hub, the onward journeys to g,
                        // stitched to the rides that reach the hub
                        if (!fan && hubRides != null) {
                            for (Map.Entry<String, List<Vt.Journey>> h : hubRides.entrySet()) {
                                String hub = h.getKey();
                                if (g.equals(hub)) continue;
                                LocalDateTime demArr = null;
                                for (Vt.Journey r : h.getValue()) {
                                    if (r.arr() == null) continue;
                                    // the earliest arrival over all rides to the hub; rides
                                    // without an arrival are not counted, and a hub with none at
                                    // all is skipped.
                                    if (demArr == null || r.arr().isBefore(demArr)) demArr = r.arr();
                                }
                                if (demArr == null) continue;
                                try {
                                    // onward search from 2 minutes after that arrival and 3 hours
                                    // past the horizon, so rides that reach the hub late still
                                    // find a connection.
                                    List<Vt.Journey> vialeg = Scan.run(cl, hub, g,
                                            demArr.plusMinutes(2), horizon.plusHours(3));
                                    List<Vt.Journey> stuck = Via.stitch(h.getValue(), vialeg);
                                    SearchLog.add("  via " + SearchLog.nameOf(hub) + " to " + SearchLog.nameOf(g)
                                            + ": " + stuck.size() + " journeys put together");
                                    leg.got.addAll(stuck);
                                } catch (Vt.VtException ex) {
                                    SearchLog.add("  via " + SearchLog.nameOf(hub) + " to " + SearchLog.nameOf(g)
                                            + " FAILED: kind " + ex.kind + ", HTTP " + ex.code
                                            + " (the direct answer is used)");
                                }
                            }
                        }
                    }
                    // a via failure is caught above and only logged, so the leg still succeeds
                    // with the direct journeys.
                    leg.error = null;
                    return leg;
                } catch (Vt.VtException e) {
                    leg.error = e;
                    SearchLog.add("  -> " + SearchLog.nameOf(g) + " FAILED: kind " + e.kind
                            + ", HTTP " + e.code + ", " + e.getMessage());
                    // kind 4: tried again after a short pause
                    if (e.kind == 4 && attempt < 2) {
                        try {
                            Thread.sleep(700);
                        } catch (InterruptedException ie) {
                            // the interrupt flag is set again and the attempts stop; the leg comes
                            // back with this error.
                            Thread.currentThread().interrupt();
                            break;
                        }
                        continue;
                    }
                    // kind 5 on the first try: look the name up, the first other stop whose name
                    // starts with it replaces the id
                    String nm = SearchLog.plain(g0);
                    if (attempt == 0 && e.kind == 5 && !nm.isEmpty()) {
                        try {
                            String found = "";
                            for (Vt.Stop st : cl.stops(nm)) {
                                if (st.name.toLowerCase(Locale.ROOT)
                                        .startsWith(nm.toLowerCase(Locale.ROOT)) && !st.gid.equals(g)) {
                                    found = st.gid;
                                    break;
                                }
                            }
                            SearchLog.add("  -> looked '" + nm + "' up by name: "
                                    + (found.isEmpty() ? "no other stop found" : found));
                            if (!found.isEmpty()) {
                                SearchLog.resolve(g0, found);
                                g = found;
                                continue; // search again with the resolved id
                            }
                        } catch (Vt.VtException ignored) {}
                    }
                    break; // other failures: give up
                }
            }
            // reached only after a failure: got is then null and error holds the last exception.
            return leg;
        } finally {
            // in finally so the capture is ended and the lines kept even when an unchecked
            // exception leaves the method.
            leg.log = SearchLog.endCapture();
        }
    }

    // from the latest departure back, keeps only the journeys that arrive before every later
    // leaving one; at most max of them, shown ascending
    static List<Vt.Journey> best(List<Vt.Journey> js, int max) {
        return best(js, max, false);
    }

    // airportSkip: the airport-only journeys are all kept and do not count towards max
    static List<Vt.Journey> best(List<Vt.Journey> js, int max, boolean airportSkip) {
        // the comparator reads dep() of every journey, so each journey passed in needs a
        // departure; a missing arrival is only skipped below.
        List<Vt.Journey> s = new ArrayList<>(js);
        Collections.sort(s, new Comparator<Vt.Journey>() {
            public int compare(Vt.Journey x, Vt.Journey y) {
                return y.dep().compareTo(x.dep());
            }
        });
        List<Vt.Journey> keep = new ArrayList<>();
        LocalDateTime le = null;
        for (Vt.Journey j : s) {
            if (j.arr() == null) {
                continue;
            }
            if (airportSkip && j.airportOnly()) {
                keep.add(j);
                continue;
            }
            // strict isBefore: of two journeys with the same arrival only the later-leaving one
            // stays. Example: 10:00→11:00 and 10:10→10:50 keep only 10:10, which leaves later and
            // arrives sooner.
            if (le == null || j.arr().isBefore(le)) {
                le = j.arr();
                keep.add(j);
            }
        }
        // keep was built from the latest departure back, so reversing makes it ascending.
        Collections.reverse(keep);
        int shown = 0;
        for (int i = 0; i < keep.size(); i++) {
            if (airportSkip && keep.get(i).airportOnly()) continue; // hidden journeys do not fill the limit
            if (++shown > max) {
                // everything from the first journey past max is dropped, airport-only ones after
                // it included; the airport-only ones kept are only those before the cut. With max
                // 0 the first counted journey is already cut.
                keep.subList(i, keep.size()).clear();
                break;
            }
        }
        return keep;
    }

    // tops the planner's answer up towards `wanted` journeys: first the journeys after the last
    // one, then the ones from the next morning (up to 2 calls)
    static List<Vt.Journey> fillUp(Vt.Client cl, String fg, String tg,
                                   List<Vt.Journey> got, LocalDateTime from, int wanted) throws Vt.VtException {
        List<Vt.Journey> all = new ArrayList<>(got);
        if (all.size() >= wanted) {
            return all;
        }
        SearchLog.add("fillUp: the planner gave " + all.size() + " of " + wanted
                + ", asking for the journeys after the last one and then from the next morning");
        // got has to be ascending by departure: its last journey is taken as the latest one.
        LocalDateTime lastDep = all.isEmpty() ? null : all.get(all.size() - 1).dep();
        LocalDate day0 = (lastDep != null ? lastDep : from).toLocalDate();
        // without a last departure the first try is skipped and only the next morning at 04:30 is
        // asked.
        LocalDateTime[] tries = {lastDep != null ? lastDep.plusMinutes(1) : null,
                day0.plusDays(1).atTime(4, 30)};
        for (int t = 0; t < tries.length && all.size() < wanted; t++) {
            if (tries[t] == null) {
                continue;
            }
            // the first query already reached the next day: done
            if (t == 1 && !all.isEmpty() && all.get(all.size() - 1).dep() != null
                    && all.get(all.size() - 1).dep().toLocalDate().isAfter(day0)) {
                break;
            }
            LocalDateTime cur = all.isEmpty() ? null : all.get(all.size() - 1).dep();
            // asks for 3 more than are missing, since some of the answer can be duplicates or not
            // later than the last one. Example: wanted 4, have 1 asks for 6.
            for (Vt.Journey j : cl.journeys(fg, tg, tries[t], false, wanted - all.size() + 3)) {
                if (all.size() >= wanted) break;
                // only departures after the last one, without same departure and arrival twice
                if (j.dep() != null && (cur == null || j.dep().isAfter(cur))) {
                    boolean dup = false;
                    for (Vt.Journey x : all) {
                        // a journey without an arrival never counts as a duplicate.
                        if (j.dep().equals(x.dep()) && j.arr() != null && j.arr().equals(x.arr())) {
                            dup = true;
                        }
                    }
                    if (!dup) {
                        all.add(j);
                    }
                }
            }
        }
        return all;
    }

    // adds the journeys that leave before the first one shown
    private void earlier() {
        if (lastArrive) {
            moreArrive(false);
            return;
        }
        if (lastFound == null || lastOut || walkMode || lastFound.journeys.isEmpty()) return;
        Vt.Client cl = client();
        if (cl == null) return;
        String fg = fg0(), tg = tg0();
        final List<Vt.Journey> have = new ArrayList<>(lastFound.journeys);
        LocalDateTime first = have.get(0).dep();
        // with a pinned favourite the answer can already hold departures before the first one
        // shown: show those instead of searching
        if (!pinHhmm.isEmpty() && !isGrouped() && pinFirst(have, pinHhmm) != have
                && !Vt.hhmm(first).equals(pinHhmm)) {
            pinHhmm = "";
            SearchLog.add("EARLIER: the departures before the favourite were in the answer already, shown now");
            show(lastFound, lastWhen, lastHead);
            return;
        }
        // the search window starts at the earlier of the last search time and the first departure
        // shown. Example: first 08:00, last search 07:55 gives searched 07:55 and free 07:45.
        final LocalDateTime searched = lastAt != null && lastAt.isBefore(first) ? lastAt : first;
        final LocalDateTime free = searched.minusMinutes(10);
        final int need = Store.moreCount(a);
        final boolean skipAirport = isAirportRoute() && Store.airportSkip(a);
        logSetup("EARLIER, before the first journey shown (" + Vt.hhmm(first) + "); departures from "
                + Vt.hhmm(free) + " are free, then " + need + " more", searched.minusMinutes(75), false);
        final List<String> starts = reach(false), ends = reach(true);
        final boolean many = starts.size() > 1 || ends.size() > 1;
        // captured now, so the result is shown with the label and header of the answer it extends,
        // even if those fields change while the search runs.
        final Found keep = lastFound;
        final String keepWhen = lastWhen;
        final View keepHead = lastHead;
        status.setTextColor(Ui.ACCENT);
        status.setText("🔎 " + a.getString(R.string.route_searching));
        Vt.async(a, () -> {
            Found f = new Found();
            f.disruptions = keep.disruptions;
            f.disruptionError = keep.disruptionError;
            List<Vt.Journey> older = new ArrayList<>();
            int[] backSteps = {75, 180, 360, 720};
            // looks 75, 180, 360, then 720 minutes back, 10 journeys each time, and stops early
            // once need departures lie before the free limit.
            for (int i = 0; i < backSteps.length; i++) {
                int back = backSteps[i];
                LocalDateTime from = searched.minusMinutes(back);
                List<Vt.Journey> got;
                if (many) {
                    got = multi(cl, starts, ends, from, false, 10, first, hubFor(cl, starts.size() == 1));
                } else {
                    got = addVia(cl, fg, tg, cl.journeys(fg, tg, from, false, 10), from, 10);
                }
                for (Vt.Journey j : got) {
                    // only departures strictly before the first one shown; the same departure and
                    // arrival already shown or already found counts once.
                    if (j.dep() != null && j.dep().isBefore(first)) {
                        // airportSkip: the airport-only journeys are left out
                        if (skipAirport && j.airportOnly()) {
                            SearchLog.add("earlier: hidden (airport bus / express train): " + j.brief());
                            continue;
                        }
                        boolean dup = false;
                        for (Vt.Journey x : have) {
                            if (j.dep().equals(x.dep()) && j.arr() != null && j.arr().equals(x.arr())) {
                                dup = true;
                            }
                        }
                        for (Vt.Journey x : older) {
                            if (j.dep().equals(x.dep()) && j.arr() != null && j.arr().equals(x.arr())) {
                                dup = true;
                            }
                        }
                        if (!dup) {
                            older.add(j);
                        }
                    }
                }
                Collections.sort(older, new Comparator<Vt.Journey>() {
                    public int compare(Vt.Journey x, Vt.Journey y) {
                        return x.dep().compareTo(y.dep());
                    }
                });
                int beyondFree = 0; // departures before the free limit
                for (Vt.Journey j : older) {
                    if (j.dep().isBefore(free)) beyondFree++;
                }
                SearchLog.add("earlier: looked " + back + " min back, " + older.size()
                        + " departures before the first one, " + beyondFree + " of them before the free limit");
                if (beyondFree >= need) {
                    break; // enough found, no need to look further back
                }
            }
            // all departures from the free limit on, and up to need before it
            List<Vt.Journey> before = new ArrayList<>();
            int counted = 0;
            // walks from the latest back: all departures from free on are taken whatever their
            // number, then only the need latest before free. Example: need 3, free 07:45 gives
            // everything from 07:45 to 07:59 plus the three latest before 07:45.
            for (int i = older.size() - 1; i >= 0; i--) {
                Vt.Journey j = older.get(i);
                if (!j.dep().isBefore(free)) {
                    before.add(0, j);
                } else if (counted < need) {
                    before.add(0, j);
                    counted++;
                } else {
                    break;
                }
            }
            f.journeys = new ArrayList<>(before);
            f.journeys.addAll(have);
            // remembers the added journeys by identity, not by equal times.
            asked.addAll(before);
            SearchLog.add("earlier: " + before.size() + " journeys added above the first one"
                    + (before.isEmpty() ? "" : ", from " + Vt.hhmm(before.get(0).dep())));
            return f;
        }, f -> {
            // the box grows by one only when something was added.
            boolean added = f.journeys.size() > have.size();
            pinHhmm = "";
            if (added) boxLimit++;
            show(f, keepWhen, keepHead);
            if (!added) {
                status.setText(a.getString(R.string.route_no_earlier));
            }
        }, this::failed);
    }

    private void later() {
        if (lastArrive) {
            moreArrive(true);
            return;
        }
        if (lastFound == null) return;
        Vt.Client cl = client();
        if (cl == null) return;
        String fg = fg0(), tg = tg0();
        final List<Vt.Journey> have = new ArrayList<>(lastFound.journeys);
        // with no journeys shown, lastAt has to be set; it then stands for the last departure.
        final LocalDateTime lastDep = have.isEmpty() ? lastAt : have.get(have.size() - 1).dep();
        // no journeys shown: search from 04:30 the next morning, else from a minute after the last one
        final LocalDateTime next = have.isEmpty()
                ? lastAt.toLocalDate().plusDays(1).atTime(4, 30) : lastDep.plusMinutes(1);
        final Demand dm = Store.demand(a);
        logSetup("LATER, after the last journey shown (" + Vt.hhmm(lastDep) + ")", next, false);
        final List<String> starts = reach(false), ends = reach(true);
        final boolean many = starts.size() > 1 || ends.size() > 1; // several starts or ends
        final Found keep = lastFound;
        final String keepWhen = lastWhen;
        final View keepHead = lastHead;
        final DemandPlan.Slot slot = lastSlot;
        final boolean out = lastOut;
        // how many journeys to add
        final int need = Store.moreCount(a);
        final boolean grouped = isGrouped();
        final boolean skipAirport = isAirportRoute() && Store.airportSkip(a);
        // grown before the search, so the box is larger even when nothing is found.
        if (grouped) boxLimit += need; // the grouped box grows by the added count
        status.setTextColor(Ui.ACCENT);
        status.setText("🔎 " + a.getString(R.string.route_searching));
        Vt.async(a, () -> {
            Found f = new Found();
            f.disruptions = keep.disruptions;
            f.disruptionError = keep.disruptionError;
            f.journeys = new ArrayList<>(have);
            List<Vt.Journey> got;
            if (many) {
                got = multi(cl, starts, ends, next, false, 10, next.plusHours(8), hubFor(cl, starts.size() == 1));
            } else {
                List<Vt.Journey> direct = cl.journeys(fg, tg, next, false, 8);
                got = addVia(cl, fg, tg, direct, next, 8);
                // below 4 results in total: top up with fillUp
                if (direct.size() < 4 && got.size() < 4) {
                    got = fillUp(cl, fg, tg, got, next, 4);
                }
            }
            // airportSkip: the airport-only journeys are left out
            int added = 0;
            for (Vt.Journey j : got) {
                // only departures strictly after the last one shown.
                if (j.dep() == null || !j.dep().isAfter(lastDep)) continue;
                if (skipAirport && j.airportOnly()) {
                    SearchLog.add("later: hidden (airport bus / express train): " + j.brief());
                    continue;
                }
                // grouped routes take every further journey
                if (grouped) {
                    if (out) {
                        // with the outbound plan a departure counting 0 is left out, otherwise the
                        // count is stored on the journey itself; slot has to be set then.
                        int c = DemandPlan.outbound(dm, slot.start, slot.end, j.dep());
                        if (c == 0) continue;
                        j.plan = c;
                    }
                    f.journeys.add(j);
                    continue;
                }
                // otherwise at most need journeys are added
                if (added >= need) break;
                if (out) {
                    int c = DemandPlan.outbound(dm, slot.start, slot.end, j.dep());
                    if (c == 0) continue;
                    j.plan = c;
                }
                f.journeys.add(j);
                added++;
            }
            return f;
        }, f -> {
            show(f, keepWhen, keepHead);
            // nothing added: the list is shown again unchanged with the note that there are no
            // more.
            if (f.journeys.size() == have.size()) {
                status.setText(a.getString(R.string.route_no_more));
            }
        }, this::failed);
    }

}
