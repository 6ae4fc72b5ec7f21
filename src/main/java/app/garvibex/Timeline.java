package app.garvibex;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** Itinerary timeline: chronological sort plus pure day/time math. */
final class Timeline {
    static final int DEPART = 0;
    static final int LAND = 1;
    static final int LAYOVER = 2;
    static final int CHANGE = 3;
    /**
     * Sentinel for an unknown zone difference. 0 cannot be used because it is a real difference.
     */
    static final int NONE = Integer.MIN_VALUE;

    // Longest plausible single flight and longest plausible same-journey wait.
    static final long MAX_FLIGHT_MIN = 48 * 60L;
    static final long MAX_CONNECTION_MIN = 24 * 60L;

    private Timeline() {}

    // Zone for an airport code via the given lookup, or null when the lookup
    // is missing, the code is blank or the lookup fails.
    private static ZoneId zone(Function<String, ZoneId> zones, String code) {
        if (zones == null || code == null || code.trim().isEmpty()) return null;
        // Any runtime failure in the lookup is treated as an unknown zone.
        try { return zones.apply(code.trim()); } catch (RuntimeException ignored) { return null; }
    }

    // Real elapsed minutes between two wall-clock instants at their airports.
    private static long elapsed(LocalDateTime dep, ZoneId zf, LocalDateTime arr, ZoneId zt) {
        try {
            long depSec = dep.atZone(zf).toEpochSecond();
            long arrSec = arr.atZone(zt).toEpochSecond();
            // floorDiv rounds toward negative infinity, so an arrival 30 seconds before departure
            // counts as -1 minute, not 0.
            return Math.floorDiv(arrSec - depSec, 60);
        } catch (DateTimeException ex) {
            // This sentinel fails every caller's "mins >= 0" or "mins > 0" check, so an instant
            // that cannot be placed in its zone is rejected.
            return -Long.MAX_VALUE;
        }
    }

    // ---- one leg's instants, derived (never stored) ------------------------

    static LocalDateTime departure(Leg leg) {
        return Tools.when(leg.depDate, leg.depTime);
    }

    static LocalDateTime arrival(Leg leg) {
        return arrival(leg, null);
    }

    /** Instant the leg lands.  An explicit arrival date is trusted as-is;
     *  otherwise the date is derived from real elapsed time.  With a zone
     *  source the arrival is the earliest rollover day whose implied duration
     *  is plausible (0 ≤ mins ≤ 48 h); the day-after rollover remains the
     *  fallback when zones are unknown. */
    static LocalDateTime arrival(Leg leg, Function<String, ZoneId> zones) {
        String t = Tools.normTime(leg.arrTime);
        // An explicit arrival date is used even if it falls before departure. flightMinutes then
        // drops the result, because its elapsed time is negative.
        if (!leg.arrDate.isEmpty()) return Tools.when(leg.arrDate, t);
        LocalDateTime dep = departure(leg);
        if (dep == null || t.isEmpty()) return null;
        LocalDateTime sameDay = Tools.when(leg.depDate, t);
        ZoneId zf = zone(zones, leg.from), zt = zone(zones, leg.to);
        if (sameDay != null && zf != null && zt != null)
            for (int k = -1; k <= 2; k++) {          // -1 covers west, up to +2 covers east
                LocalDateTime arr = sameDay.plusDays(k);
                long mins = elapsed(dep, zf, arr, zt);
                if (mins >= 0 && mins <= MAX_FLIGHT_MIN) return arr;
            }
        // Without zones, an arrival wall time earlier than departure is taken as the next day. For
        // example, 22:00 to 06:00 lands one day later.
        LocalDateTime arr = sameDay;
        if (arr != null && arr.isBefore(dep)) arr = arr.plusDays(1);
        return arr;
    }

    static boolean landsNextDay(Leg leg) {
        return landsNextDay(leg, null);
    }

    static boolean landsNextDay(Leg leg, Function<String, ZoneId> zones) {
        LocalDateTime dep = departure(leg), arr = arrival(leg, zones);
        return dep != null && arr != null && arr.toLocalDate().isAfter(dep.toLocalDate());
    }

    /** Real elapsed flight minutes (airport zones), or -1 when the times or
     *  either airport are unknown or the result is implausible. */
    static long flightMinutes(Leg leg, Function<String, ZoneId> zones) {
        ZoneId zf = zone(zones, leg.from), zt = zone(zones, leg.to);
        if (zf == null || zt == null || Tools.normTime(leg.depTime).isEmpty() || Tools.normTime(leg.arrTime).isEmpty())
            return -1;
        LocalDateTime dep = departure(leg), arr = arrival(leg, zones);
        if (dep == null || arr == null) return -1;
        long mins = elapsed(dep, zf, arr, zt);
        // A zero-minute flight passes the check in arrival() but is reported here as -1.
        return mins > 0 && mins <= MAX_FLIGHT_MIN ? mins : -1;
    }

    /** UTC-offset difference (minutes) between arrival and departure airport
     *  at the leg's own instants.  NONE when either airport or instant is
     *  unknown. */
    static int zoneDiff(Leg leg, Function<String, ZoneId> zones) {
        ZoneId zf = zone(zones, leg.from), zt = zone(zones, leg.to);
        LocalDateTime dep = departure(leg), arr = arrival(leg, zones);
        if (zf == null || zt == null || dep == null || arr == null) return NONE;
        try {
            int depOff = dep.atZone(zf).getOffset().getTotalSeconds();
            int arrOff = arr.atZone(zt).getOffset().getTotalSeconds();
            // Offsets are taken at each leg's own instant, so a daylight-saving change between the
            // two instants is included. Offsets are whole minutes, so dividing by 60 loses
            // nothing.
            return (arrOff - depOff) / 60;
        } catch (DateTimeException ex) {
            return NONE;
        }
    }

    /** Elapsed minutes from this leg's landing to the next leg's departure, or -1. */
    static long gapMinutes(Leg prevLeg, Leg nextLeg, Function<String, ZoneId> zones) {
        LocalDateTime land = arrival(prevLeg, zones);
        LocalDateTime next = departure(nextLeg);
        if (land == null || next == null) return -1;
        // The match ignores case, and an empty arrival code never matches, so such a gap is a
        // cross-airport change.
        boolean sameAirport = !prevLeg.to.isEmpty() && prevLeg.to.equalsIgnoreCase(nextLeg.from);
        if (sameAirport) {
            // Both wall clocks at one airport: plain difference.
            return next.isBefore(land) ? -1 : ChronoUnit.MINUTES.between(land, next);
        }
        // Cross-airport connection: real elapsed time when the zones are known.
        ZoneId zt = zone(zones, prevLeg.to), zf = zone(zones, nextLeg.from);
        if (zt != null && zf != null) {
            long mins = elapsed(land, zt, next, zf);
            return mins >= 0 ? mins : -1;   // a negative gap = missed connection
        }
        // A cross-airport gap with an unknown zone is -1, which makes journeys() start a new
        // journey there.
        return -1;
    }

    // ---- chronology --------------------------------------------------------

    /** Legs by departure instant; undated legs sink to the end keeping order. */
    static List<Leg> sorted(Trip trip) {
        List<Leg> out = new ArrayList<>(trip.legs);
        Collections.sort(out, (leftLeg, rightLeg) -> {
            LocalDateTime l = departure(leftLeg);
            LocalDateTime r = departure(rightLeg);
            // Undated legs compare after every dated leg. Collections.sort is stable, so undated
            // legs keep their input order.
            if (l == null && r == null) return 0;
            if (l == null) return 1;
            if (r == null) return -1;
            return l.compareTo(r);
        });
        return out;
    }

    static final class Step {
        int type;
        Leg leg;
        String date = "";
        String time = "";
        String place = "";
        boolean nextDay;
        int dayShift;
        long minutes = -1;
        long flightMinutes = -1;   // real elapsed airborne time, when derivable
        int zoneDiff = NONE;       // arrival zone − departure zone minutes
    }

    /** Whole-trip timeline: legs in sorted order with change/layover gaps. */
    static List<Step> build(Trip trip) {
        return build(trip, null);
    }

    static List<Step> build(Trip trip, Function<String, ZoneId> zones) {
        List<Step> out = new ArrayList<>();
        List<Leg> legs = sorted(trip);
        for (int i = 0; i < legs.size(); i++) {
            Leg leg = legs.get(i);
            Step depStep = new Step();
            depStep.type = DEPART;
            depStep.leg = leg;
            depStep.date = leg.depDate;
            depStep.time = Tools.normTime(leg.depTime);
            depStep.place = leg.from;
            out.add(depStep);

            Step arrStep = new Step();
            arrStep.type = LAND;
            arrStep.leg = leg;
            LocalDateTime arr = arrival(leg, zones);
            LocalDateTime dep = departure(leg);
            // If the arrival cannot be derived, the departure date is shown instead.
            arrStep.date = !leg.arrDate.isEmpty() ? leg.arrDate : (arr != null ? arr.toLocalDate().toString() : leg.depDate);
            arrStep.time = Tools.normTime(leg.arrTime);
            arrStep.place = leg.to;
            arrStep.nextDay = landsNextDay(leg, zones);
            if (dep != null && arr != null)
                arrStep.dayShift = (int) ChronoUnit.DAYS.between(dep.toLocalDate(), arr.toLocalDate());
            arrStep.flightMinutes = flightMinutes(leg, zones);
            // The zone difference is shown only when the flight time could be derived, so both
            // come from the same plausible arrival.
            arrStep.zoneDiff = arrStep.flightMinutes >= 0 ? zoneDiff(leg, zones) : NONE;
            out.add(arrStep);

            if (i + 1 < legs.size()) {
                Leg nextLeg = legs.get(i + 1);
                Step gapStep = new Step();
                // A gap step carries the leg it leads into, not the one just landed.
                gapStep.leg = nextLeg;
                boolean sameAirport = !leg.to.isEmpty() && leg.to.equalsIgnoreCase(nextLeg.from);
                gapStep.type = sameAirport ? LAYOVER : CHANGE;
                gapStep.place = sameAirport ? leg.to : nextLeg.from;
                gapStep.minutes = gapMinutes(leg, nextLeg, zones);
                out.add(gapStep);
            }
        }
        return out;
    }

    static final class Journey {
        final List<Leg> legs = new ArrayList<>();
        long total = -1;
        long air = -1;
        long wait = -1;
        String route = "";
    }

    /** Splits the trip into consecutive journeys: an unknown or negative gap,
     *  or one longer than MAX_CONNECTION_MIN, starts the next journey. */
    static List<Journey> journeys(Trip trip, Function<String, ZoneId> zones) {
        List<Journey> out = new ArrayList<>();
        Journey j = null;
        Leg prev = null;
        for (Leg leg : sorted(trip)) {
            boolean join = false;
            if (j != null && prev != null) {
                long gap = gapMinutes(prev, leg, zones);
                // A gap of exactly 24 hours still joins the journey. An unknown (-1) gap always
                // splits.
                join = gap >= 0 && gap <= MAX_CONNECTION_MIN;
            }
            if (!join) {
                j = new Journey();
                out.add(j);
            }
            j.legs.add(leg);
            prev = leg;
        }
        for (Journey jj : out) {
            // Each journey gets a leg when it is created, so get(0) never fails.
            Leg f = jj.legs.get(0), l = jj.legs.get(jj.legs.size() - 1);
            StringBuilder sb = new StringBuilder();
            String last = "";
            for (Leg x : jj.legs) {
                // A departure code equal to the previous arrival is not repeated. Legs ZRH→DPS and
                // DPS→BOM give "ZRH → DPS → BOM". This check is case-sensitive, unlike the airport
                // match.
                if (!x.from.isEmpty() && !x.from.equals(last))
                    sb.append(sb.length() == 0 ? "" : " → ").append(x.from);
                if (!x.to.isEmpty()) sb.append(sb.length() == 0 ? "" : " → ").append(x.to);
                last = x.to;
            }
            jj.route = sb.toString();
            // Total span only when both instants are zone-grounded.
            ZoneId zf = zone(zones, f.from), zt = zone(zones, l.to);
            LocalDateTime depI = departure(f), arrI = arrival(l, zones);
            if (zf != null && zt != null && depI != null && arrI != null
                    && !Tools.normTime(f.depTime).isEmpty() && !Tools.normTime(l.arrTime).isEmpty()) {
                long t = elapsed(depI, zf, arrI, zt);
                // Total stays -1 unless the span is strictly positive.
                if (t > 0) jj.total = t;
            }
            long air = 0;
            for (Leg x : jj.legs) {
                long mins = flightMinutes(x, zones);
                // One leg without a derivable flight time leaves the whole journey's airtime
                // unknown.
                if (mins < 0) { air = -1; break; }
                air += mins;
            }
            jj.air = air;
            // Wait is set only when both values are known and total is at least air, so it is
            // never negative.
            if (jj.total >= 0 && jj.air >= 0 && jj.total >= jj.air) jj.wait = jj.total - jj.air;
        }
        return out;
    }

    // ---- per-trip aggregates -----------------------------------------------

    static LocalDateTime first(Trip trip) {
        LocalDateTime best = null;
        for (Leg leg : trip.legs) {
            LocalDateTime when = departure(leg);
            if (when != null && (best == null || when.isBefore(best))) best = when;
        }
        return best;
    }

    static LocalDateTime last(Trip trip) {
        LocalDateTime best = null;
        for (Leg leg : trip.legs) {
            // Arrival is taken without zones here, so only the next-day rollover applies. A leg
            // with no derivable arrival counts by its departure.
            LocalDateTime when = arrival(leg);
            if (when == null) when = departure(leg);
            if (when != null && (best == null || when.isAfter(best))) best = when;
        }
        return best;
    }

    /** Whole days from today to the trip's first departure, or null if undated. */
    static Long daysUntil(Trip trip, LocalDate today) {
        LocalDateTime f = first(trip);
        // The result is negative once the first departure date has passed.
        return f == null ? null : Long.valueOf(ChronoUnit.DAYS.between(today, f.toLocalDate()));
    }

    static boolean isPast(Trip trip, LocalDate today) {
        LocalDateTime l = last(trip);
        return l != null && l.toLocalDate().isBefore(today);
    }

    /** "ZRH → DPS → BOM → ZRH" from codes in sorted order. */
    static String route(Trip trip) {
        StringBuilder sb = new StringBuilder();
        String last = "";
        for (Leg leg : sorted(trip)) {
            if (!leg.from.isEmpty() && !leg.from.equals(last))
                sb.append(sb.length() == 0 ? "" : " → ").append(leg.from);
            if (!leg.to.isEmpty()) sb.append(sb.length() == 0 ? "" : " → ").append(leg.to);
            last = leg.to;
        }
        return sb.toString();
    }
}
