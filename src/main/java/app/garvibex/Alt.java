package app.garvibex;

import android.content.Context;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Alternative journeys: how one differs from another, and the ways grouped by their first stop. */
final class Alt {
    private Alt() {}

    /** j minus the reference: travel and wait minutes, changes, and price when both are known. */
    static final class Delta {
        int trip;
        int wait;
        int changes;
        int cost;
        boolean priced;
    }

    /** The ways that start at one stop. */
    static final class StopRow {
        String stop;
        int count;
        Vt.Journey earliest;
        /** The same object as earliest unless a way is strictly shorter. */
        Vt.Journey shortest;
        /** Earliest time home over the stop's ways; null without a demand or when none gets home. */
        LocalDateTime home;
    }

    static Delta delta(Vt.Journey ref, int refWait, Vt.Journey j, int jWait, Zones.Tariff tariff) {
        Delta d = new Delta();
        d.trip = Recommend.minutesOf(j) - Recommend.minutesOf(ref);
        d.wait = jWait - refWait;
        d.changes = j.changes() - ref.changes();
        Zones.Plan pr = Zones.plan(ref, tariff), pj = Zones.plan(j, tariff);
        d.priced = pr.known && pj.known;
        if (d.priced) d.cost = pj.cost - pr.cost;
        return d;
    }

    /** "Compared with the pick:" and the parts that differ, or the same-wording when none does. */
    static String describe(Context c, Delta d) {
        List<String> parts = new ArrayList<>();
        if (d.trip != 0) parts.add(c.getString(R.string.delta_trip, Tools.signedDuration(d.trip)));
        if (d.wait != 0) parts.add(c.getString(R.string.delta_wait, Tools.signedDuration(d.wait)));
        if (d.changes != 0) parts.add(c.getString(R.string.delta_changes, signed(d.changes)));
        if (d.priced && d.cost != 0) parts.add(c.getString(R.string.delta_cost, signed(d.cost)));
        if (parts.isEmpty()) return c.getString(R.string.delta_same);
        return c.getString(R.string.delta_prefix) + " " + String.join(", ", parts);
    }

    private static String signed(int n) {
        return (n > 0 ? "+" : "") + n;
    }

    /**
     * One row per first stop, in order of the time home (when known), then of the earliest
     * arrival. Ways without a departure or arrival are left out.
     */
    static List<StopRow> byStop(List<Vt.Journey> journeys, Demand dm) {
        Map<String, StopRow> rows = new LinkedHashMap<>();
        for (Vt.Journey j : journeys) {
            if (j.dep() == null || j.arr() == null) continue;
            StopRow r = rows.get(j.firstStop());
            if (r == null) {
                r = new StopRow();
                r.stop = j.firstStop();
                rows.put(r.stop, r);
            }
            r.count++;
            if (r.earliest == null || j.arr().isBefore(r.earliest.arr())
                    || (j.arr().equals(r.earliest.arr()) && j.dep().isBefore(r.earliest.dep())))
                r.earliest = j;
            if (r.shortest == null || Recommend.minutesOf(j) < Recommend.minutesOf(r.shortest))
                r.shortest = j;
            LocalDateTime h = dm == null ? null : home(dm, j);
            if (h != null && (r.home == null || h.isBefore(r.home))) r.home = h;
        }
        List<StopRow> out = new ArrayList<>(rows.values());
        // A shortest way no shorter than the earliest one is the earliest one.
        for (StopRow r : out)
            if (Recommend.minutesOf(r.shortest) >= Recommend.minutesOf(r.earliest)) r.shortest = r.earliest;
        out.sort(Comparator.comparing((StopRow r) -> r.home, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(r -> r.earliest.arr()).thenComparing(r -> r.earliest.dep()));
        return out;
    }

    /**
     * Time home as the live route view works it out: the walk from the last stop when it has
     * one, else the first taxi window the arrival reaches plus the shortest ride.
     */
    private static LocalDateTime home(Demand dm, Vt.Journey j) {
        int walk = dm.walkOfName(j.lastStop());
        if (walk > 0) return j.arr().plusMinutes(walk);
        DemandPlan.Slot s = DemandPlan.nextWindowAfter(dm, j.arr());
        return s == null ? null : s.start.plusMinutes(dm.rideMin);
    }
}
