package app.garvibex;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Timing of demand responsive trips: parsing the bookable windows of a demand, laying them out on
 * dates and rating how well a departure or an arrival fits a window.
 */
final class DemandPlan {
    private DemandPlan() {}

    /** Fit ratings returned by {@link #outbound} and {@link #inbound}. */
    static final int NO = 0;
    static final int POSSIBLE = 1;
    static final int SAFE = 2;

    /** A recurring window of the day. Days are a Monday-first bit mask; 127 means every day. */
    static final class Win {
        final LocalTime start;
        final LocalTime end;
        final int days;

        Win(LocalTime start, LocalTime end, int days) {
            this.start = start;
            this.end = end;
            this.days = days;
        }

        /** DayOfWeek is Monday=1..Sunday=7; bit value-1 carries the day. */
        boolean on(DayOfWeek d) {
            return (days & (1 << (d.getValue() - 1))) != 0;
        }

        boolean everyDay() {
            // 127 is the low seven bits all set (0b1111111), one per day from Monday to Sunday.
            return days == 127;
        }

        String label() {
            // LocalTime.toString() always starts with "HH:mm", so the first five characters drop
            // any seconds, e.g. 08:30:15 gives "08:30".
            String t = start.toString().substring(0, 5) + "–" + end.toString().substring(0, 5);
            if (everyDay()) return t;
            StringBuilder b = new StringBuilder();
            for (DayOfWeek d : DayOfWeek.values())
                if (on(d)) {
                    // Day names follow the default locale in Monday-first order, with "/" only
                    // between them.
                    b.append(b.length() == 0 ? "" : "/").append(d.getDisplayName(
                            TextStyle.SHORT,
                            Locale.getDefault()
                    ));
                }
            return t + " " + b;
        }

        LocalTime[] times() {return new LocalTime[]{start, end};}
    }

    /** A window instance on a concrete date. */
    static final class Slot {
        final LocalDateTime start;
        final LocalDateTime end;

        Slot(LocalDateTime start, LocalDateTime end) {
            this.start = start;
            this.end = end;
        }

        String label() {
            return Vt.hhmm(start) + "–" + Vt.hhmm(end);
        }
    }

    private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    /** "HH:MM-HH:MM MON/TUE/…"; null when absent or malformed. */
    static Win parse(String w) {
        if (w == null) return null;
        // Spaces around the dash are removed so the time range becomes a single token; the limit
        // of 2 keeps the whole day list in the second part, e.g. "08:00 - 10:00 Mon/Tue" gives
        // ["08:00-10:00", "Mon/Tue"].
        String[] sp = w.trim().replaceAll("\\s*([-–])\\s*", "$1").split("\\s+", 2);
        // Both the hyphen and the en dash separate the two times.
        String[] p = sp[0].split("[-–]");
        if (p.length != 2) return null;
        String a = Tools.normTime(p[0]), b = Tools.normTime(p[1]);
        // An empty normalised time counts as malformed and rejects the whole window.
        if (a.isEmpty() || b.isEmpty()) return null;
        int days = 127;
        if (sp.length == 2 && !sp[1].trim().isEmpty()) {
            days = 0;
            for (String d : sp[1].toLowerCase(Locale.ROOT).split("[/,;]+")) {
                String t = d.trim();
                if (t.isEmpty()) continue;
                int hit = -1;
                for (int i = 0; i < 7; i++)
                    if (t.startsWith(DAYS[i])) hit = i;
                // One unknown day token rejects the whole window rather than being skipped.
                if (hit < 0) return null;
                days |= 1 << hit;
            }
            // A day part made only of separators, e.g. "08:00-10:00 /", sets no day and is
            // rejected.
            if (days == 0) return null;
        }
        return new Win(LocalTime.parse(a), LocalTime.parse(b), days);
    }

    /** Every active window, the plain ones as everyday windows, sorted by start time. */
    static List<Win> wins(Demand d) {
        List<Win> out = new ArrayList<>();
        for (String w : d.windows) {
            Win x = parse(w);
            // Plain windows apply every day even if their text carries days.
            if (x != null) out.add(new Win(x.start, x.end, 127));
        }
        for (String w : d.extra) {
            Win x = parse(w);
            if (x != null) out.add(x);
        }
        // The sort is stable, so windows with equal starts keep plain-before-extra order.
        Collections.sort(out, (x, y) -> x.start.compareTo(y.start));
        return out;
    }

    /** The plain windows as wall-clock pairs, sorted by start time. */
    static List<LocalTime[]> windows(Demand d) {
        List<LocalTime[]> out = new ArrayList<>();
        for (String w : d.windows) {
            Win x = parse(w);
            if (x != null) out.add(x.times());
        }
        Collections.sort(out, (x, y) -> x[0].compareTo(y[0]));
        return out;
    }

    static Slot slot(LocalDate day, LocalTime[] w) {
        LocalDateTime s = day.atTime(w[0]);
        LocalDateTime e = day.atTime(w[1]);
        // An end before the start means the next day, e.g. 22:00-02:00.
        return new Slot(s, e.isBefore(s) ? e.plusDays(1) : e);
    }

    /** The instances of one day, bookable or not. */
    static List<Slot> slotsOn(Demand d, LocalDate day) {
        List<Slot> out = new ArrayList<>();
        for (Win w : wins(d)) {
            if (w.on(day.getDayOfWeek())) out.add(slot(day, w.times()));
        }
        return out;
    }

    static LocalDateTime earliestAtStop(Demand d, LocalDateTime pickupStart) {
        return pickupStart.plusMinutes(d.rideMin);
    }

    static LocalDateTime latestAtStop(Demand d, LocalDateTime pickupEnd) {
        return pickupEnd.plusMinutes(d.rideMax);
    }

    /** How well a departure from the stop fits after a pickup window. */
    static int outbound(
            Demand d, LocalDateTime pickupStart, LocalDateTime pickupEnd, LocalDateTime dep
    ) {
        if (dep == null) return NO;
        // With pickup 09:00–10:00, rideMin 15, rideMax 40 and margin 10, a departure at or after
        // 10:50 is SAFE and one from 09:25 is POSSIBLE.
        if (!dep.isBefore(latestAtStop(d, pickupEnd).plusMinutes(d.margin))) return SAFE;
        if (!dep.isBefore(earliestAtStop(d, pickupStart).plusMinutes(d.margin))) return POSSIBLE;
        return NO;
    }

    /**
     * The best still bookable window on the departure day or the day before that feeds the
     * departure: the best rating wins, and among equal ratings the latest start.
     */
    static Slot latestWindowFor(Demand d, LocalDateTime now, LocalDateTime dep) {
        if (dep == null) return null;
        Slot best = null;
        int bestC = NO;
        List<Slot> cands = slotsOn(d, dep.toLocalDate());
        cands.addAll(slotsOn(d, dep.toLocalDate().minusDays(1))); // overnight window from night before
        for (Slot s : cands) {
            // Skips windows past their booking deadline and windows starting more than five hours
            // before the departure.
            if (bookBy(d, s).isBefore(now) || s.start.plusHours(5).isBefore(dep))
                continue;
            int c = outbound(d, s.start, s.end, dep);
            if (c == NO) continue;
            if (best == null || c > bestC
                    || (c == bestC && s.start.isAfter(best.start))) {
                best = s;
                bestC = c;
            }
        }
        return best;
    }

    /** How well an arrival fits before a pickup window. */
    static int inbound(
            Demand d, LocalDateTime windowStart, LocalDateTime windowEnd, LocalDateTime arr
    ) {
        if (arr == null) return NO;
        // With a window 10:00–11:00 and margin 10, an arrival by 09:50 is SAFE and one by 10:50 is
        // POSSIBLE.
        if (!arr.plusMinutes(d.margin).isAfter(windowStart)) return SAFE;
        if (!arr.plusMinutes(d.margin).isAfter(windowEnd)) return POSSIBLE;
        return NO;
    }

    /** The first window after an arrival that the arrival still reaches. */
    static Slot nextWindowAfter(Demand d, LocalDateTime arr) {
        // A null now applies no booking deadline.
        List<Slot> l = windowsAfter(d, arr, null, 1);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Up to max windows within four days from the arrival day that the arrival still reaches. When
     * now is given, windows that can no longer be booked are left out.
     */
    static List<Slot> windowsAfter(Demand d, LocalDateTime arr, LocalDateTime now, int max) {
        List<Slot> out = new ArrayList<>();
        if (arr == null) return out;
        // Day 0 is the arrival day itself; the outer condition and the inner break both stop at
        // max.
        for (int day = 0; day < 4 && out.size() < max; day++) {
            for (Slot s : slotsOn(d, arr.toLocalDate().plusDays(day))) {
                if (inbound(d, s.start, s.end, arr) == NO
                        || (now != null && bookBy(d, s).isBefore(now))) continue;
                out.add(s);
                if (out.size() >= max) break;
            }
        }
        return out;
    }

    /** The first window from a day on, within eight days, that can still be booked. */
    static Slot nextBookable(Demand d, LocalDateTime now, LocalDate from) {
        // Eight days cover today and the same weekday a week later.
        for (int day = 0; day < 8; day++) {
            for (Slot s : slotsOn(d, from.plusDays(day))) {
                // A start exactly leadMin minutes after now still counts as bookable.
                if (!s.start.minusMinutes(d.leadMin).isBefore(now)) return s;
            }
        }
        return null;
    }

    static Slot nextBookable(Demand d, LocalDateTime now, LocalTime[] w) {
        // A bare time pair is treated as an everyday window.
        return nextBookable(d, now, new Win(w[0], w[1], 127));
    }

    static Slot nextBookable(Demand d, LocalDateTime now, Win w) {
        for (int day = 0; day < 8; day++) {
            // A window already too close today is skipped, and the same window on a later day is
            // tried.
            LocalDate date = now.toLocalDate().plusDays(day);
            if (w.on(date.getDayOfWeek())) {
                Slot s = slot(date, w.times());
                if (!s.start.minusMinutes(d.leadMin).isBefore(now)) return s;
            }
        }
        return null;
    }

    /** The latest moment a service can still be booked; a pickup past this is gone for good. */
    static LocalDateTime bookBy(Demand d, Slot s) {return s.start.minusMinutes(d.leadMin);}
}
