package app.garvibex;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RouteView extends LinearLayout {

    private final MainActivity a;

    private Route route;

    private final LinearLayout tempHost;

    private Found lastFound;
    private String lastWhen = "";
    private View lastHead;

    private List<Vt.Disruption> allDisruptions;
    private LocalDateTime lastAt;
    private boolean lastArrive;
    private boolean walkMode;
    private String pinHhmm = "";
    // user's own choice per taxi slot start, keyed by trip
    private final Map<LocalDateTime, String> chosen = new HashMap<>();
    /**
     * These maps and sets go by object identity, so only the very Journey instances put in them
     * are found again; an equal but newly built journey gets no slot, mark, fold state or walk
     * option.
     */
    private final Map<Vt.Journey, DemandPlan.Slot> outSlots = new IdentityHashMap<>();
    // trips whose start may be walked to instead of taking the taxi
    private final Set<Vt.Journey> walkable = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<Vt.Journey, Boolean> foldState = new IdentityHashMap<>();
    private final Set<Vt.Journey> foldedByDefault = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<Vt.Journey, Recommend.Mark> marks = new IdentityHashMap<>();

    /** Weekday and date followed by a space, when the time is not today; otherwise empty. */
    private String dayPrefix(LocalDateTime dep) {
        if (dep == null) return "";
        // "Today" is taken in the Vt.SE zone, not the device zone.
        if (dep.toLocalDate().equals(LocalDateTime.now(Vt.SE).toLocalDate())) return "";
        return dep.format(DateTimeFormatter.ofPattern("EEE d/M")) + " ";
    }

    /**
     * One connection for a taxi slot. With a reference trip the card shows the
     * difference to it and offers to take this one instead; a user pick without
     * reference offers to go back to the recommended one.
     */
    private View oneWay(Demand dm, DemandPlan.Slot s, Vt.Journey j, boolean recommended, int waitMin, boolean userPick,
            Vt.Journey ref) {
        LinearLayout one = new LinearLayout(a);
        one.setOrientation(VERTICAL);
        if (recommended) {
            one.addView(Ui.text(a, a.getString(userPick ? R.string.alt_your_pick : R.string.rec_line,
                    Tools.duration(Recommend.minutesOf(j)), waitMin), 13,
                    userPick ? Ui.ACCENT : Ui.GOOD, true), Blocks.gap(a, 2));
        }
        one.addView(journeyCard(j, false));
        // Only 2 counts as safe; any other value shows the "possible" wording.
        int c = DemandPlan.inbound(dm, s.start, s.end, j.arr());
        one.addView(Ui.text(a, a.getString(c == 2 ? R.string.nt_alt_safe : R.string.nt_alt_possible,
                Vt.hhmm(j.arr()), j.lastStop()), 13, c == 2 ? Ui.GOOD : Ui.ACCENT, true), Blocks.gap(a, 4));
        if (ref != null) {
            // The reference's wait is worked out from its own arrival in this slot, so both sides
            // are measured the same way.
            Alt.Delta d = Alt.delta(ref, Recommend.waitMin(dm, s, ref.arr()), j, waitMin, Store.tariff(a));
            one.addView(Ui.text(a, Alt.describe(a, d), 12, Ui.DIM, false), Blocks.gap(a, 2));
            one.addView(Ui.button(a, "\u2606 " + a.getString(R.string.alt_take), Ui.BTN, Ui.TEXT, v -> {
                // The choice is keyed by the slot start, so it holds for every card of that slot.
                // The view is redrawn from the last shown result; before any result nothing is
                // redrawn.
                chosen.put(s.start, Snap.key(j));
                if (lastFound != null) show(lastFound, lastWhen, lastHead);
            }), Blocks.gap(a, 4));
        } else if (userPick) {
            one.addView(Ui.button(a, "\u21ba " + a.getString(R.string.alt_recommended_back), Ui.BTN, Ui.TEXT, v -> {
                chosen.remove(s.start);
                if (lastFound != null) show(lastFound, lastWhen, lastHead);
            }), Blocks.gap(a, 4));
        }
        return one;
    }

    /**
     * The first trip leaving at hhmm, followed by every trip leaving after it.
     * The list itself when no trip leaves at hhmm.
     */
    static List<Vt.Journey> pinFirst(List<Vt.Journey> all, String hhmm) {
        // Only the first trip whose departure time matches is pinned; trips without a departure
        // are skipped.
        int at = -1;
        for (int i = 0; i < all.size() && at < 0; i++)
            if (all.get(i).dep() != null && Vt.hhmm(all.get(i).dep()).equals(hhmm)) at = i;
        if (at < 0) return all;
        List<Vt.Journey> out = new ArrayList<>();
        out.add(all.get(at));
        LocalDateTime pinned = all.get(at).dep();
        // Keeps list order and drops every trip before the pinned one, and also later trips
        // leaving at the same moment. For 07:50, 08:10, 08:10, 08:30 pinned at "08:10" the result
        // is the first 08:10, then 08:30.
        for (int i = 0; i < all.size(); i++)
            if (i != at && all.get(i).dep() != null && all.get(i).dep().isAfter(pinned)) out.add(all.get(i));
        return out;
    }

    /** The taxi card for the outbound leg: window, ride times, call and exact-time buttons. */
    private View outCard(Demand dm, DemandPlan.Slot slot, boolean exact) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(VERTICAL);
        card.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
        card.setBackground(Ui.round(Color.parseColor("#2A2515"), 14, a));
        // With more than one reachable start stop the title names no single stop.
        card.addView(Ui.text(a, "\ud83d\ude95  " + (reach(false).size() > 1
                ? a.getString(R.string.nt_card_title_any, startDemand())
                : a.getString(R.string.nt_card_title, startDemand(), startStop())), 15, Ui.ACCENT, true));
        String day = slot.start.format(DateTimeFormatter.ofPattern("EEE d MMM"));
        card.addView(Ui.text(a, exact ? a.getString(R.string.nt_exact_line, Vt.hhmm(slot.start))
                : a.getString(R.string.nt_window_line, Vt.hhmm(slot.start), Vt.hhmm(slot.end), day,
                Vt.hhmm(DemandPlan.bookBy(dm, slot))), 13, Ui.TEXT, false), Blocks.gap(a, 4));
        card.addView(Ui.text(a, a.getString(R.string.nt_ride_line, dm.rideMin, dm.rideMax,
                Vt.hhmm(DemandPlan.earliestAtStop(dm, slot.start)), Vt.hhmm(DemandPlan.latestAtStop(dm, slot.end))),
                13, Ui.TEXT, false), Blocks.gap(a, 2));
        LinearLayout bar = new LinearLayout(a);
        if (!dm.phone.isEmpty()) {
            bar.addView(Ui.button(a, "\ud83d\udcde " + a.getString(R.string.nt_call), Ui.BTN, Ui.TEXT,
                    v -> Actions.launch(a, Actions.dial(Tools.digits(dm.phone)))),
                    Ui.lpMargin(a, 0, -2, 1, 0, 0, 4, 0));
        }
        if (!exact) {
            bar.addView(Ui.button(a, a.getString(R.string.nt_exact_btn), Ui.BTN, Ui.TEXT, v -> {
                // The picked time keeps the slot's own day and becomes a zero-length slot searched
                // as exact.
                LocalDate pickDay = slot.start.toLocalDate();
                // The last argument asks for a 24-hour picker.
                new TimePickerDialog(a, 4, (picker, hour, minute) -> {
                    LocalDateTime p = pickDay.atTime(hour, minute);
                    searchOut(new DemandPlan.Slot(p, p), true);
                }, slot.start.getHour(), slot.start.getMinute(), true).show();
            }), Ui.lpMargin(a, 0, -2, 1, 4, 0, 0, 0));
        }
        card.addView(bar, Blocks.gap(a, 8));
        return card;
    }

    /** The walking note: from home to the first stop, or from the last stop to the end. Empty if none. */
    private String walkLine(Vt.Journey j) {
        Demand dm = Store.demand(a);
        // The start note needs walk mode or a walkable trip plus a start demand; otherwise only
        // the home note can show, and only with an end demand. A walk of 0 or a missing time gives
        // no note.
        if ((!walkMode && !walkable.contains(j)) || startDemand().isEmpty()) {
            if (!endDemand().isEmpty()) {
                int w = dm.walkOfName(j.lastStop());
                if (w > 0 && j.arr() != null)
                    return a.getString(R.string.walk_note_home, w, j.lastStop(), Vt.hhmm(j.arr().plusMinutes(w)));
            }
        } else {
            int w = dm.walkOfName(j.firstStop());
            if (w > 0 && j.dep() != null)
                return a.getString(R.string.walk_note_start, Vt.hhmm(j.dep().minusMinutes(w)), w, j.firstStop());
        }
        return "";
    }

    private View journeyCard(Vt.Journey j) { return journeyCard(j, true); }

    private View journeyCard(Vt.Journey j, boolean ret) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(VERTICAL);
        box.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
        Recommend.Mark mark = marks.get(j);
        // Marked trips get a tinted card: green for kind 1, blue for kind 2.
        int bg = Ui.CARD;
        if (mark != null) {
            if (mark.kind == 1) bg = Color.parseColor("#163322");
            else if (mark.kind == 2) bg = Color.parseColor("#14293D");
        }
        box.setBackground(Ui.round(bg, 14, a));

        LinearLayout inner = new LinearLayout(a);
        inner.setOrientation(VERTICAL);
        // Header: fold arrow, times, summary, optional star.
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // A trip that crosses midnight shows the arrival day too.
        boolean over = j.dep() != null && j.arr() != null && !j.arr().toLocalDate().equals(j.dep().toLocalDate());
        TextView time = Ui.text(a, dayPrefix(j.dep()) + Vt.hhmm(j.dep()) + " \u2192 "
                + (over ? j.arr().format(DateTimeFormatter.ofPattern("EEE d/M")) + " " : "") + Vt.hhmm(j.arr()), 18, Ui.TEXT, true);
        head.addView(time, Ui.lp(0, -2, 1));
        // A negative duration is treated as unknown and the summary shows only the changes.
        String sum = j.minutes() >= 0 ? Tools.duration(j.minutes()) : "";
        int ch = j.changes();
        MainActivity a = this.a;
        String ch2 = ch == 0 ? a.getString(R.string.journey_direct)
                : a.getResources().getQuantityString(R.plurals.journey_changes, ch, ch);
        head.addView(Ui.text(a, (sum.isEmpty() ? ch2 : sum + "  \u00b7  " + ch2), 13, Ui.DIM, false),
                Ui.lp(-2, -2, 0));
        final Fav mine = findFav(j);
        final Vt.Journey lj = j;
        if (persistent()) {
            TextView star = Ui.text(a, mine != null ? "\u2605" : "\u2606", 24,
                    mine != null ? Ui.ACCENT : Ui.DIM, false);
            star.setGravity(Gravity.CENTER);
            star.setContentDescription(a.getString(R.string.fav_star));
            star.setPadding(Ui.dp(a, 8), 0, 0, 0);
            star.setOnClickListener(v -> FavDialog.open(a, route,
                    mine != null ? mine : newFav(lj), mine == null, this::favsChanged));
            head.addView(star, Ui.lp(-2, -2, 0));
        }
        // Fold toggle far left. A tapped state is remembered per trip.
        Boolean stored = foldState.get(j);
        // A stored value means "open", so it is negated; an untouched trip falls back to the
        // default fold set.
        boolean hidden = stored != null ? !stored : foldedByDefault.contains(j);
        TextView foldTog = Ui.text(a, hidden ? "▸" : "▾", 16, Ui.DIM, false);
        foldTog.setPadding(0, 0, Ui.dp(a, 8), 0);
        head.addView(foldTog, 0, Ui.lp(-2, -2, 0));
        box.addView(head);

        // The header stays visible when the body is folded.
        box.addView(inner);
        inner.setVisibility(hidden ? GONE : VISIBLE);
        head.setOnClickListener(vv -> {
            // True when the body is about to become visible; the same value is stored as the
            // trip's open state.
            boolean now = inner.getVisibility() != VISIBLE;
            inner.setVisibility(now ? VISIBLE : GONE);
            foldTog.setText(now ? "▾" : "▸");
            foldState.put(lj, now);
        });

        // Only when searching by arrival. The overrun is cut to whole minutes: asked 08:00,
        // arriving 08:17:40 gives 17.
        if (lastArrive && lastAt != null && j.arr() != null && j.arr().isAfter(lastAt)) {
            long extra = Duration.between(lastAt, j.arr()).toMinutes();
            inner.addView(Ui.text(a, "\u26a0 " + a.getString(R.string.arr_too_late,
                    Tools.duration((int) extra), Vt.hhmm(lastAt)), 13, Ui.WARN, true),
                    Blocks.gap(a, 4));
        }

        DemandPlan.Slot ns = outSlots.get(j);
        if (ns != null) {
            inner.addView(Ui.text(a, "\ud83d\ude95  " + a.getString(R.string.nt_window_line,
                    Vt.hhmm(ns.start), Vt.hhmm(ns.end), ns.start.format(DateTimeFormatter.ofPattern("EEE d MMM")),
                    Vt.hhmm(DemandPlan.bookBy(Store.demand(a), ns))), 13, Ui.ACCENT, true),
                    Blocks.gap(a, 4));
        }

        if (mark != null) {
            if (mark.kind == 1) {
                inner.addView(Ui.text(a, a.getString(R.string.mark_better,
                        Vt.hhmm(mark.than.dep()), mark.minutes), 13, Ui.GOOD, true));
            } else if (mark.kind == 2) {
                inner.addView(Ui.text(a, a.getString(R.string.mark_shorter,
                        mark.laterBy, Vt.hhmm(mark.than.dep()), mark.minutes),
                        13, 0xFF6CB6FF, true));
            }
        }

        String walk = walkLine(j);
        if (!walk.isEmpty()) inner.addView(Ui.text(a, walk, 13, Ui.GOOD, true));

        // The favourite note shows only when the pinned time equals this trip's departure.
        if (mine != null && !pinHhmm.isEmpty() && pinHhmm.equals(Vt.hhmm(j.dep())))
            inner.addView(Ui.text(a, "\u2605 " + a.getString(R.string.fav_yours, mine.title()), 13, Ui.ACCENT, true));
        // Plans other than 1 and 2 add no note.
        if (j.plan == 2) inner.addView(Ui.text(a, a.getString(R.string.nt_safe), 13, Ui.GOOD, true));
        else if (j.plan == 1) inner.addView(Ui.text(a, a.getString(R.string.nt_possible), 13, Ui.ACCENT, true));

        // The last ride gets no alternatives.
        Vt.Part prev = null, last = Via.lastRide(j);
        // Alternative legs live in their own box revealed by a toggle chip.
        android.widget.LinearLayout altBox = new android.widget.LinearLayout(a);
        altBox.setOrientation(android.widget.LinearLayout.VERTICAL);
        altBox.setVisibility(GONE);
        for (Vt.Part pt : j.parts) {
            if (pt.walk) {
                // Never shown as 0 minutes, including when either time is missing or both are
                // equal.
                long min = 1;
                if (pt.dep != null && pt.arr != null)
                    min = Math.max(1,
                        Duration.between(pt.dep, pt.arr).toMinutes());
                inner.addView(Ui.text(a, Vt.modeIcon(pt) + "  "
                        + a.getString(R.string.journey_walk, (int) min), 13, Ui.DIM, false),
                        Blocks.gap(a, 6));
                continue;
            }
            if (prev != null) inner.addView(changeRow(prev, pt), Blocks.gap(a, 6));
            String what = (pt.line.isEmpty() ? pt.mode : pt.line)
                    + (pt.direction.isEmpty() ? "" : "  " + a.getString(R.string.journey_toward, pt.direction));

            inner.addView(Ui.text(a, Vt.modeIcon(pt) + "  " + what, 14, Ui.ACCENT, true), Blocks.gap(a, 8));

            StringBuilder path = new StringBuilder(Vt.hhmm(pt.dep)).append("  ").append(pt.from);
            if (!pt.fromPlatform.isEmpty()) path.append(" (").append(a.getString(R.string.journey_platform, pt.fromPlatform)).append(')');
            path.append("\n").append(Vt.hhmm(pt.arr)).append("  ").append(pt.to);
            if (!pt.toPlatform.isEmpty()) path.append(" (").append(a.getString(R.string.journey_platform, pt.toPlatform)).append(')');
            inner.addView(Ui.text(a, path.toString(), 13, Ui.TEXT, false));

            // Offer the live position while the vehicle is running.
            if (LiveBus.liveNow(pt, LocalDateTime.now(Vt.SE))) {
                Vt.Part partAsked = pt;
                TextView where = Ui.button(a, a.getString(R.string.bus_where), Ui.BTN, Ui.TEXT,
                        v -> BusDialog.open(a, partAsked));
                inner.addView(where, Blocks.gap(a, 6));
            }

            if (pt.cancelled) {
                inner.addView(Ui.text(a, a.getString(R.string.journey_cancelled), 13, Ui.WARN, true));
            } else if (pt.delayMinutes() > 0) {
                inner.addView(Ui.text(a, a.getString(R.string.journey_delay, pt.delayMinutes()), 13, Ui.WARN, true));
            }

            // Buttons go into altBox, never the last ride, and only when the leg has both an area
            // and a stop name; the chip below appears only if at least one was added.
            if (pt != last && !pt.toArea.isEmpty() && !pt.to.isEmpty())
                addAlternativesButton(altBox, pt, box);
            prev = pt;
        }

        final Vt.Journey pinHere = j;
        // Top action row: keep or drop this trip as the temporary one.
        Vt.Journey current = Store.tempTrip(a, tempKey());
        LinearLayout pinActions = new LinearLayout(a);
        boolean atRef = sameTrip(current, pinHere);
        TextView pin = Ui.button(a, a.getString(atRef ? R.string.pin_remove : R.string.pin_btn), Ui.BTN, Ui.TEXT, null);
        pin.setOnClickListener(v -> {
            // Read again at tap time: the stored trip may have changed since the card was built.
            boolean now = sameTrip(Store.tempTrip(a, tempKey()), pinHere);
            if (now) unpinTemp(); else pinTemp(pinHere);
            // The label flips from the state read before the toggle: a trip that was pinned now
            // offers pinning again, and the reverse.
            if (pin.isAttachedToWindow() || pin.getParent() != null)
                pin.setText(now ? R.string.pin_btn : R.string.pin_remove);
        });
        pinActions.addView(pin, Ui.lpMargin(a, 0, -2, 1, 0, 0, 4, 0));
        // "Back" is offered only when a different trip is the temporary one.
        if (current != null && !atRef) {
            pinActions.addView(Ui.button(a, a.getString(R.string.pin_back),
                    Ui.BTN, Ui.TEXT, v -> bringIntoView(tempHost)),
                    Ui.lpMargin(a, 0, -2, 1, 4, 0, 0, 0));
        }
        // Added last but inserted at index 0, so the pin row always heads the body; the
        // alternatives box then goes to index 1, right under it.
        inner.addView(pinActions, 0);

        if (altBox.getChildCount() > 0) {
            inner.addView(altBox, 1);
            TextView altBtn = Ui.chip(a, a.getString(R.string.alt_chip), false, null);
            altBtn.setOnClickListener(v -> {
                // Unfold the card first so the alternatives can be seen.
                if (inner.getVisibility() != VISIBLE) {
                    inner.setVisibility(VISIBLE); foldTog.setText("▾"); foldState.put(lj, true);
                }
                altBox.setVisibility(altBox.getVisibility() == VISIBLE ? GONE : VISIBLE);
            });
            // The fold arrow sits at index 0, so when a star exists the chip goes just before it
            // and the star stays rightmost; without a star it is appended.
            head.addView(altBtn, persistent() ? head.getChildCount() - 1 : head.getChildCount(), Ui.lpMargin(a, -2, -2, 0, 8, 0, 0, 0));
        }

        Vt.Journey planned = j;
        View tickets = TicketLine.view(a, Zones.plan(j, Store.tariff(a)),
                () -> refineStops(planned));
        // No ticket row when the ticket view returns null.
        if (tickets != null) inner.addView(tickets);

        // Cards built with ret false, as in the taxi alternatives, never get the return line.
        if (ret && !endDemand().isEmpty()) inner.addView(backLine(j), Blocks.gap(a, 8));

        // At most two disruptions are spelled out, the rest are counted.
        if (allDisruptions != null) {
            int n = 0;
            for (Vt.Disruption r : allDisruptions) {
                if (!r.touches(j)) continue;
                // n counts every disruption touching the trip, but only the first two get a row; n
                // is already incremented here, so the first row gets the wider gap of 8. With 5
                // touching, two are shown and "+3" follows.
                if (n++ < 2) inner.addView(Ui.text(a,
                        "\u26a0 " + (r.title.isEmpty() ? r.text : r.title), 13, Ui.WARN, false),
                        Blocks.gap(a, n == 1 ? 8 : 2));
            }
            if (n > 2) inner.addView(Ui.text(a,
                    "\u26a0 +" + (n - 2), 13, Ui.WARN, false));
        }
        return box;
    }

}
