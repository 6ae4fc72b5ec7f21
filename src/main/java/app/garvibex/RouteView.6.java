package app.garvibex;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RouteView extends LinearLayout {

    private final MainActivity a;
    private final TextView status;
    private final LinearLayout results;

    private DemandPlan.Slot curWindow;
    private boolean lastArrive;
    private boolean lastArriveOut;
    private LocalDateTime lastAt;
    private Found lastFound;
    private View lastHead;
    private boolean lastOut;
    private DemandPlan.Slot lastSlot;
    private boolean walkMode;
    /**
     * Keyed by object identity, so equal-looking journeys from different searches keep separate
     * windows.
     */
    private final Map<Vt.Journey, DemandPlan.Slot> outSlots =
            new IdentityHashMap<>();
    private final Set<Vt.Journey> walkable =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private String lastWhen = "";
    private String pinWanted = "";
    private String pinHhmm = "";
    private final Set<Vt.Journey> asked =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<Vt.Journey, DemandPlan.Slot> pendingSlots =
            new IdentityHashMap<>();
    private View waitView;

    static final class Found {
        List<Vt.Journey> journeys;
        List<Vt.Disruption> disruptions;
        int disruptionError;

        private Found() {}
    }

    /** Outbound search from home for a taxi pick-up window. Journeys
     *  that leave before the car can be at the stop are dropped. */
    private void searchOut(DemandPlan.Slot slot, boolean exact) {
        Pick pk = pick();
        // A pick marks the repeat search for the other place. Such a search leaves the session
        // fields and status alone.
        boolean isVar = pk != null;
        if (!isVar) newQuestion();
        Vt.Client client = client();
        if (client == null) {
            if (isVar) variantFailed();
            return;
        }
        Demand dm = Store.demand(a);
        String from0 = fg0();
        String to0 = tg0();
        if (!isVar) {
            pinHhmm = pinWanted;
            pinWanted = "";
            // An exact-time search keeps the previous window for later "more" requests.
            if (!exact) curWindow = slot;
            lastAt = slot.start;
            lastArrive = false;
            lastOut = true;
            lastArriveOut = false;
            walkMode = false;
            lastSlot = slot;
            begin();
            offerSaveTime("");
            logSetup("FROM HOME, pick-up window " + Vt.hhmm(slot.start)
                    + "-" + Vt.hhmm(slot.end)
                    + (exact ? " (exact time)" : ""), slot.start, false);
        } else {
            SearchLog.add("---- the same search for the other place: "
                    + startEnd().label() + " \u2192 " + endEnd().label());
        }
        List<String> outGets = reach(false);
        List<String> outLands = reach(true);
        boolean multiOut = outGets.size() > 1 || outLands.size() > 1;
        boolean singleStart = outGets.size() == 1;
        boolean pinnedOut = !pinHhmm.isEmpty();
        Vt.async(a, () -> {
            Found f = new Found();
            // The search starts when the car can first be at the stop, not at the start of the
            // window.
            LocalDateTime planDep = DemandPlan.earliestAtStop(dm, slot.start);
            List<Vt.Journey> all = multiOut
                    ? multi(client, outGets, outLands, planDep, false, 10,
                    planDep.plusHours(8), hubFor(client, singleStart))
                    : fillUp(client, from0, to0,
                    client.journeys(from0, to0, planDep, false, 8),
                    planDep, 8);
            List<Vt.Journey> picked = new ArrayList<>();
            for (Vt.Journey j : all) {
                int plan = DemandPlan.outbound(
                        dm, slot.start, slot.end, j.dep());
                // A plan of 0 means the journey leaves before the car can arrive.
                if (plan == 0) {
                    SearchLog.add("dropped (leaves before the car can be there): "
                            + j.brief());
                } else {
                    j.plan = plan;
                    picked.add(j);
                }
            }
            // A pinned time keeps every picked journey unranked.
            if (multiOut && !pinnedOut) {
                boolean skip = isAirportRoute() && Store.airportSkip(a);
                f.journeys = best(picked, 8, skip);
            } else {
                f.journeys = picked;
            }
            fetchDisruptions(client, f);
            return f;
        }, f -> {
            View card = outCard(dm, slot, exact);
            String timeLabel = slot.start.format(
                    DateTimeFormatter.ofPattern("EEE d MMM"));
            show(f, timeLabel, card);
            // A variant only adds its results. It does not set the status or prefetch.
            if (isVar) return;
            if (f.journeys.isEmpty()) {
                status.setText(a.getString(R.string.nt_none) + hiddenNote());
            }
            prefetchOthers();
        }, this::failed);
    }

    /** Outbound search from home that has to arrive by a given time. */
    void searchOutArrive(LocalDateTime target) {
        Pick pk = pick();
        boolean isVar = pk != null;
        if (!isVar) newQuestion();
        Vt.Client client = client();
        if (client == null) {
            if (isVar) variantFailed();
            return;
        }
        Demand dm = Store.demand(a);
        if (!isVar) {
            pinHhmm = "";
            pinWanted = "";
            curWindow = null;
            lastAt = target;
            lastArrive = true;
            lastOut = false;
            lastArriveOut = true;
            walkMode = false;
            lastSlot = null;
            begin();
            offerSaveTime("");
            logSetup("FROM HOME, be there by", target, true);
            walkable.clear();
        } else {
            SearchLog.add("---- the same search for the other place: "
                    + startEnd().label() + " \u2192 " + endEnd().label());
        }
        List<String> outGets = reach(false);
        List<String> outLands = reach(true);
        Map<Vt.Journey, DemandPlan.Slot> slotFor =
                new IdentityHashMap<>();
        Vt.async(a, () -> {
            Found f = new Found();
            LocalDateTime now = LocalDateTime.now(Vt.SE);
            // Earliest possible departure: taxi lead plus ride, or the
            // quickest walk from home to a stop.
            int soonest = dm.leadMin + dm.rideMin;
            for (String ws : dm.walkStops())
                soonest = Math.min(soonest, Demand.stopWalk(ws));
            LocalDateTime searchFrom = now.plusMinutes(soonest);
            List<String> outHubs = outGets.size() > 1
                    ? hubFor(client, false)
                    : new ArrayList<>();
            // Taxi windows are kept per journey object as they are found.
            List<Vt.Journey> reachable = new ArrayList<>();
            for (int back : new int[] {6, 14}) {
                LocalDateTime from = target.minusHours(back);
                // The search never starts before the earliest moment the user can reach a stop.
                if (from.isBefore(searchFrom)) from = searchFrom;
                // When the deadline is already within reach time, nothing can be found and the
                // loop ends.
                if (!from.isBefore(target)) break;
                List<Vt.Journey> got = multi(client, outGets, outLands,
                        from, false, 10, target, outHubs);
                // Each pass rebuilds both collections, because the wider pass repeats the window
                // of the narrower one.
                reachable.clear();
                slotFor.clear();
                for (Vt.Journey j : got) {
                    if (j.dep() == null || j.arr() == null) continue;
                    if (j.arr().isAfter(target)) continue;
                    if (!fitsFromHome(dm, now, j, slotFor)) continue;
                    reachable.add(j);
                }
                SearchLog.add("be there by " + Vt.hhmm(target)
                        + ": looked " + back + " h back, " + got.size()
                        + " journeys, " + reachable.size()
                        + " arrive in time and have a taxi window");
                // Enough choices found: stop. The 14 h search runs only
                // when fewer than three are usable.
                if (reachable.size() >= 3 || from.equals(searchFrom)) break;
            }
            boolean skipV = isAirportRoute() && Store.airportSkip(a);
            f.journeys = best(reachable, 99, skipV);
            // At most six journeys are kept, counted without the
            // airport-only ones when those are hidden.
            int shown = 0;
            for (Vt.Journey j : f.journeys)
                if (!skipV || !j.airportOnly()) shown++;
            // The index never advances, so each pass removes the current first entry of best's
            // order until at most six countable journeys remain. Hidden airport-only entries at
            // the front are removed too but do not lower the count. With eight countable journeys,
            // entries are taken from the front until two countable ones are gone.
            for (int i = 0; shown > 6 && i < f.journeys.size();) {
                Vt.Journey j = f.journeys.get(i);
                f.journeys.remove(i);
                if (!skipV || !j.airportOnly()) shown--;
            }
            fetchDisruptions(client, f);
            return f;
        }, f -> {
            // Slots for the journeys that survived the cap
            for (Vt.Journey j : f.journeys) {
                // slotFor also holds journeys dropped by the cap; only the shown ones are copied
                // to outSlots.
                DemandPlan.Slot s = slotFor.get(j);
                if (s != null) outSlots.put(j, s);
            }
            String tl = a.getString(R.string.route_result_for_arrive,
                    target.format(DateTimeFormatter.ofPattern(
                            "EEE d MMM HH:mm")));
            show(f, tl, null);
            if (!isVar) prefetchOthers();
        }, this::failed);
    }

    /** Whether a journey can be reached from home, by a bookable taxi
     *  window or on foot; records the window and the walkable ones. */
    private boolean fitsFromHome(Demand dm, LocalDateTime now, Vt.Journey j,
            Map<Vt.Journey, DemandPlan.Slot> slotFor) {
        DemandPlan.Slot s = DemandPlan.latestWindowFor(dm, now, j.dep());
        int walk = dm.walkOfName(j.firstStop());
        // A walk of 0 means no walk time is known. Leaving home must not fall before now.
        boolean walkOk = walk > 0 && !j.dep().minusMinutes(walk).isBefore(now);
        // A journey is kept if either the taxi or the walk works. Both may apply.
        if (s == null && !walkOk) {
            SearchLog.add("dropped (no taxi window can be booked that gets you there before it leaves"
                    + (walk > 0 ? ", and you cannot walk to the stop in time" : "")
                    + "): " + j.brief());
            return false;
        }
        if (s != null) {
            j.plan = DemandPlan.outbound(dm, s.start, s.end, j.dep());
            slotFor.put(j, s);
        }
        if (walkOk) {
            walkable.add(j);
            SearchLog.add("on foot: " + j.brief() + " (leave home "
                    + Vt.hhmm(j.dep().minusMinutes(walk)) + ")");
        }
        return true;
    }

    /**
     * The key is built from departure, arrival and end stops, and stays the same across separate
     * searches.
     */
    private static String journeyKey(Vt.Journey j) {
        return j.dep() + "|" + j.arr() + "|" + j.firstStop() + "|" + j.lastStop();
    }

    /** "later"/"earlier" for a be-there-by search: asks for more after
     *  or before the journeys the screen shows. The horizon widens when
     *  fewer than three new usable journeys turn up. */
    private void moreArrive(boolean later) {
        if (lastFound == null || lastAt == null) return;
        Vt.Client client = client();
        if (client == null) return;
        Demand dm = Store.demand(a);
        boolean home = lastArriveOut;
        LocalDateTime by = lastAt;
        List<Vt.Journey> have = new ArrayList<>(lastFound.journeys);
        LocalDateTime lo = null;
        LocalDateTime hi = null;
        for (Vt.Journey j : have) {
            if (j.dep() == null) continue;
            if (lo == null || j.dep().isBefore(lo)) lo = j.dep();
            if (hi == null || j.dep().isAfter(hi)) hi = j.dep();
        }
        // If no shown journey has a departure, both bounds fall back to the deadline.
        LocalDateTime minDep = lo == null ? by : lo;
        LocalDateTime maxDep = hi == null ? by : hi;
        logSetup((later ? "MORE LATER" : "MORE EARLIER") + " (be there by"
                + (home ? ", from home" : "") + "), journeys shown leave "
                + Vt.hhmm(minDep) + " - " + Vt.hhmm(maxDep), by, true);
        List<String> outGets = reach(false);
        List<String> outLands = reach(true);
        boolean skipV = isAirportRoute() && Store.airportSkip(a);
        // These values are captured before the async call, so the callback redraws with the header
        // and date of the request even if newer searches change the fields.
        Found keep = lastFound;
        String keepWhen = lastWhen;
        View keepHead = lastHead;
        Map<Vt.Journey, DemandPlan.Slot> slotFor =
                new IdentityHashMap<>();
        status.setTextColor(Ui.ACCENT);
        status.setText("\ud83d\udd0e " + a.getString(R.string.route_searching));
        Vt.async(a, () -> {
            Found f = new Found();
            // The disruptions already fetched are reused, and no new fetch is made.
            f.disruptions = keep.disruptions;
            f.disruptionError = keep.disruptionError;
            LocalDateTime now = LocalDateTime.now(Vt.SE);
            List<String> hubs;
            if (home) {
                hubs = outGets.size() > 1 ? hubFor(client, false) : new ArrayList<>();
            } else {
                hubs = hubFor(client, outGets.size() == 1);
            }
            List<String> froms = outGets.isEmpty()
                    ? Collections.singletonList(fg0()) : outGets;
            List<String> tos = outLands.isEmpty()
                    ? Collections.singletonList(tg0()) : outLands;
            Set<String> seen = new HashSet<>();
            for (Vt.Journey j : have) seen.add(journeyKey(j));
            List<Vt.Journey> added = new ArrayList<>();
            for (int hours : new int[] {6, 14, 26}) {
                LocalDateTime from;
                LocalDateTime horizon;
                if (later) {
                    // Starting one minute past the latest shown departure skips that departure at
                    // the source.
                    from = maxDep.plusMinutes(1);
                    horizon = from.plusHours(hours);
                } else {
                    from = minDep.minusHours(hours);
                    if (from.isBefore(now)) from = now;
                    // The look-back is empty when minDep is not after now.
                    if (!from.isBefore(minDep)) break;
                    horizon = minDep;
                }
                List<Vt.Journey> got = multi(client, froms, tos,
                        from, false, 10, horizon, hubs);
                for (Vt.Journey j : got) {
                    if (j.dep() == null || j.arr() == null) continue;
                    if (later) {
                        // Departures must be strictly after maxDep, so the latest journey already
                        // shown is not added again.
                        if (!j.dep().isAfter(maxDep)) continue;
                    } else {
                        if (!j.dep().isBefore(minDep)) continue;
                        if (j.arr().isAfter(by)) continue;
                    }
                    if (skipV && j.airportOnly()) {
                        SearchLog.add("more: hidden (airport bus / express train): "
                                + j.brief());
                        continue;
                    }
                    // The de-duplication runs before fitsFromHome, so a repeated journey is
                    // neither logged twice nor added to walkable twice. The string key matches
                    // journeys from different searches that identity-keyed maps would treat as
                    // distinct.
                    if (!seen.add(journeyKey(j))) continue;
                    if (home && !fitsFromHome(dm, now, j, slotFor)) continue;
                    added.add(j);
                }
                SearchLog.add("more " + (later ? "later" : "earlier")
                        + ": looked " + hours + " h "
                        + (later ? "ahead" : "back") + " from "
                        + Vt.hhmm(from) + ", " + got.size() + " journeys, "
                        + added.size() + " new ones usable");
                // For earlier, a start already clamped to now cannot widen further.
                if (added.size() >= 3 || !later && from.equals(now)) break;
            }
            Collections.sort(added, (x, y) -> x.dep().compareTo(y.dep()));
            // Later keeps the three earliest new departures and earlier keeps the three latest, so
            // both stay next to what is shown. With five sorted earlier results, indices 2 to 4
            // are kept.
            List<Vt.Journey> take = later
                    ? added.subList(0, Math.min(3, added.size()))
                    : added.subList(Math.max(0, added.size() - 3), added.size());
            // The list is copied so the displayed lastFound.journeys is not changed in the
            // background.
            f.journeys = new ArrayList<>(have);
            f.journeys.addAll(take);
            Collections.sort(f.journeys, (x, y) -> x.dep().compareTo(y.dep()));
            asked.addAll(take);
            for (Vt.Journey j : take) {
                // Windows are parked in pendingSlots and moved into outSlots only in the UI
                // callback.
                DemandPlan.Slot s = slotFor.get(j);
                if (s != null) pendingSlots.put(j, s);
            }
            SearchLog.add("more " + (later ? "later" : "earlier") + ": "
                    + take.size() + " journeys added");
            return f;
        }, f -> {
            boolean any = f.journeys.size() > have.size();
            outSlots.putAll(pendingSlots);
            pendingSlots.clear();
            show(f, keepWhen, keepHead);
            if (!any) {
                status.setText(a.getString(later
                        ? R.string.route_no_more : R.string.route_no_earlier));
            }
        }, this::failed);
    }

    /**
     * A disruption failure is stored rather than thrown, so the journeys still get shown.
     */
    private static void fetchDisruptions(Vt.Client client, Found f) {
        try {
            f.disruptions = client.disruptions();
        } catch (Vt.VtException e) {
            f.disruptionError = Vt.messageRes(e);
        }
    }

    /** Shows a search failure and logs the API's own message; a failed
     *  search for the other place goes to variantFailed instead. */
    private void failed(Vt.VtException e) {
        if (pick() != null) {
            SearchLog.add("the search for the other place FAILED: kind "
                    + e.kind + ", HTTP " + e.code + ", " + e.getMessage());
            variantFailed();
            return;
        }
        SearchLog.add("SEARCH FAILED: kind " + e.kind
                + ", HTTP " + e.code + ", " + e.getMessage());
        if (waitView != null) results.removeView(waitView);
        status.setTextColor(Ui.WARN);
        status.setText(Vt.messageRes(e));
    }

    /**
     * The journey list is copied, and an absent one becomes empty. The disruptions list is shared.
     */
    private static Found copyOf(Found f) {
        Found c = new Found();
        c.journeys = f.journeys == null ? new ArrayList<>()
                : new ArrayList<>(f.journeys);
        c.disruptions = f.disruptions;
        c.disruptionError = f.disruptionError;
        return c;
    }

    private static final class Pick {
        final int s, e, gen;
        Pick(int s, int e, int gen) {
            this.s = s;
            this.e = e;
            this.gen = gen;
        }
    }
}
