package app.garvibex;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Comparison of candidate journeys: rank them by score and mark the notable ones. */
final class Recommend {

    /**
     * The kind of a Mark.
     */
    static final int NONE = 0, BETTER = 1, SHORTER = 2;

    /** "Shorter" needs at most this much later arrival... */
    static final int SLIGHTLY_LATER = 30;
    /** ...and at least this much shorter duration than the earliest arrival. */
    static final int MARKEDLY_SHORTER = 25;
    /** Bonus subtracted from the score of a favourite. */
    static final int FAVOURITE_BONUS = 70;

    /* Score = travel minutes + waiting weighted by WAIT_PERCENT, plus a flat cost per
     * change and a flat cost for a merely possible connection. Lower is better. */
    static final int WAIT_PERCENT = 150;
    static final int CHANGE_COST = 8;
    static final int POSSIBLE_COST = 10;

    private Recommend() {
    }

    /**
     * A negative reported duration counts as unknown, and the duration is then taken from the
     * times. For example, 10:05 to 11:20 gives 75. With either time missing it gives 0.
     */
    static int minutesOf(Vt.Journey j) {
        if (j.minutes() >= 0) return (int) j.minutes();
        return (j.dep() == null || j.arr() == null) ? 0
                : (int) Duration.between(j.dep(), j.arr()).toMinutes();
    }

    /** Minutes from arrival to the start of the demand slot, at least the demand's margin. */
    static int waitMin(Demand dm, DemandPlan.Slot slot, LocalDateTime arr) {
        // When arrival is after the slot start, the gap is negative and the margin applies. With a
        // margin of 10: arriving at 14:50 for a 15:00 slot gives 10, and arriving at 14:20 gives
        // 40.
        long gap = Duration.between(arr, slot.start).toMinutes();
        return (int) Math.max(dm.margin, gap);
    }

    static int score(Vt.Journey j, int waitMin, boolean possible,
                     boolean favourite) {
        // Integer arithmetic, so 20 minutes of waiting weigh 20*150/100 = 30. Example: 60 travel +
        // 30 + 1 change (8) + possible (10) − favourite (70) = 38. A favourite can score below
        // zero.
        return minutesOf(j) + waitMin * WAIT_PERCENT / 100 + j.changes() * CHANGE_COST
                + (possible ? POSSIBLE_COST : 0)
                - (favourite ? FAVOURITE_BONUS : 0);
    }

    /** True when another journey in {@code all} leaves later than x yet arrives no later. */
    static boolean dominated(Vt.Journey x, List<Vt.Journey> all) {
        // A journey without both times is never dominated, and never dominates another.
        if (x.dep() == null || x.arr() == null) return false;
        for (Vt.Journey y : all)
            if (y != x && y.dep() != null && y.arr() != null
                    && y.dep().isAfter(x.dep()) && !y.arr().isAfter(x.arr()))
                return true;
        return false;
    }

    /** The candidates that stay visible: everything not dominated, plus everything in
     *  {@code keep} regardless. */
    static List<Vt.Journey> dropDominated(List<Vt.Journey> all, Set<Vt.Journey> keep) {
        // Each journey is checked against the full list, including the ones dropped.
        List<Vt.Journey> vis = new ArrayList<>();
        for (Vt.Journey j : all)
            if (keep.contains(j) || !dominated(j, all))
                vis.add(j);
        return vis;
    }

    static final class Mark {
        final int kind;
        final Vt.Journey than;
        final int minutes;   // BETTER: minutes earlier arrival than `than`; SHORTER: minutes saved
        final int laterBy;   // SHORTER: minutes the marked one arrives after `than`

        Mark(int kind, Vt.Journey than, int minutes, int laterBy) {
            this.kind = kind;
            this.than = than;
            this.minutes = minutes;
            this.laterBy = laterBy;
        }
    }

    /** BETTER when x leaves later than some other journey yet arrives no later (against the
     *  one it beats by most); otherwise SHORTER when x arrives a little after the earliest
     *  arrival but takes markedly less time; otherwise NONE. */
    static Mark mark(Vt.Journey x, List<Vt.Journey> all) {
        if (x.dep() == null || x.arr() == null) return new Mark(NONE, null, 0, 0);
        // "Better": x leaves after y and still arrives no later
        Vt.Journey better = null;
        // Starting below zero lets a journey with an equal arrival (gain 0) still count as better.
        long bestGain = -1;
        for (Vt.Journey y : all) {
            if (y == x || y.dep() == null || y.arr() == null) continue;
            // Example: y leaves at 8:00 and arrives at 9:30, x leaves at 8:15 and arrives at 9:20.
            // x is BETTER by 10 minutes.
            if (y.dep().isBefore(x.dep()) && !x.arr().isAfter(y.arr())) {
                long gain = Duration.between(x.arr(), y.arr()).toMinutes();
                if (gain > bestGain) { bestGain = gain; better = y; }
            }
        }
        if (better != null)
            return new Mark(BETTER, better, (int) bestGain, 0);

        // "Shorter": judged against the earliest arrival among all candidates — x arrives
        // at most SLIGHTLY_LATER after it and saves at least MARKEDLY_SHORTER minutes.
        Vt.Journey first = null;
        // The strict comparison means the first of equal earliest arrivals wins.
        for (Vt.Journey y : all)
            if (y.arr() != null && (first == null || y.arr().isBefore(first.arr())))
                first = y;
        // The earliest-arriving journey itself is never SHORTER. An arrival equal to the earliest
        // fails `later > 0`.
        if (first != null && first != x) {
            int later = (int) Duration.between(first.arr(), x.arr()).toMinutes();
            int saved = minutesOf(first) - minutesOf(x);
            // Example: the earliest arrives at 9:00 after 90 minutes, and x arrives at 9:20 after
            // 60. That gives later 20 and saved 30, so x is SHORTER.
            if (later > 0 && later <= SLIGHTLY_LATER && saved >= MARKEDLY_SHORTER)
                return new Mark(SHORTER, first, saved, later);
        }
        return new Mark(NONE, null, 0, 0);
    }

    /** Reorder js by score, ascending; ties by departure. */
    static void sortBest(List<Vt.Journey> js, Map<Vt.Journey, Integer> scores) {
        // Every journey must have an entry in `scores`, and tied journeys need a departure.
        // Otherwise unboxing or compareTo throws. The sort is stable, so equal score and departure
        // keep their order.
        Collections.sort(js, (p, q) -> {
            int c = Integer.compare(scores.get(p), scores.get(q));
            return c != 0 ? c : p.dep().compareTo(q.dep());
        });
    }
}
