package app.garvibex;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Collect all journeys in a window through several chained VT searches,
 *  each starting one minute after the latest departure seen so far. */
final class Scan {

    private Scan() {}

    /** journeys per request, and the most requests per scan */
    static final int PAGE = 10, MAX_PAGES = 4;

    /** all journeys from 'when' up to about 'horizon', sorted by departure */
    static List<Vt.Journey> run(Vt.Client cl, String fg, String tg, LocalDateTime when,
                                LocalDateTime horizon) throws Vt.VtException {
        List<Vt.Journey> all = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        LocalDateTime cur = when;
        int pages = 0;
        // At most MAX_PAGES requests of PAGE journeys, e.g. 4 × 10 = 40 journeys. Each early break
        // increments pages so the log counts the request just made.
        for (; pages < MAX_PAGES; pages++) {
            List<Vt.Journey> got = cl.journeys(fg, tg, cur, false, PAGE);
            LocalDateTime maxDep = null;
            int fresh = 0;
            for (Vt.Journey j : got) {
                // Journeys without a departure are skipped and do not move the cursor.
                if (j.dep() == null) continue;
                if (maxDep == null || j.dep().isAfter(maxDep)) maxDep = j.dep();
                // Pages overlap by design, so journeys are deduplicated by key across pages.
                if (seen.add(key(j))) { all.add(j); fresh++; }
            }
            // window closed: nothing returned, no horizon, or the page reaches past it
            if (maxDep == null || horizon == null || !maxDep.isBefore(horizon)) { pages++; break; }
            // a later page that brought only already-seen journeys ends the scan
            if (pages > 0 && fresh == 0) { pages++; break; }
            // guard against a stuck cursor: advance by at least one minute
            LocalDateTime next = maxDep.plusMinutes(1);
            if (!next.isAfter(cur)) { pages++; break; }
            cur = next;
        }
        // Safe to compare dep() here because journeys without one were never added.
        all.sort((x, y) -> x.dep().compareTo(y.dep()));
        SearchLog.add("scan " + SearchLog.nameOf(fg) + " -> " + SearchLog.nameOf(tg)
                + " from " + Vt.hhmm(when) + (horizon == null ? "" : " to about " + Vt.hhmm(horizon))
                + ": " + all.size() + " journeys in " + pages + " requests");
        return all;
    }

    static String key(Vt.Journey j) {
        // Journeys with equal times and equal first and last stops collapse into one.
        return j.dep() + "|" + j.arr() + "|" + j.firstStop() + "|" + j.lastStop();
    }
}
