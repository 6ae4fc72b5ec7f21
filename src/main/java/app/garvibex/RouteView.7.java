package app.garvibex;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class RouteView extends LinearLayout {
    private final MainActivity a;
    private Route route;

    private final TextView status;
    private List<Vt.Disruption> allDisruptions;
    private int disruptionError;
    private final Map<LocalDateTime, String> chosen = new HashMap<>();
    private final TextView earlierButton;
    private final LinearLayout results;
    private List<Vt.Journey> shownJourneys = new ArrayList<>();
    private String lastWhen = "";
    private final TextView laterButton;
    private TextView saveAnswerBtn;
    private final TextView disruptionButton;
    /** favourite departure time to pin to the top of the results (e.g. "05:16"), "" = no pin.*/
    private String pinHhmm = "";
    /**how many airport buses / express trains are hidden (switch is ON).*/
    private int hiddenAirport;
    private final List<String> hiddenNames = new ArrayList<>();
    /**kept answers per start/end variant.*/
    private final Map<String, Cached> variants = new HashMap<>();
    private int variantGen;
    private final Set<Vt.Journey> asked = Collections.newSetFromMap(new IdentityHashMap<>());
    private int boxLimit = 6;
    /**journeys folded away by default.*/
    private final Set<Vt.Journey> foldedByDefault = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<Vt.Journey, Recommend.Mark> marks = new IdentityHashMap<>();

    private LocalDateTime lastAt;
    private boolean lastOut;
    private boolean lastArrive;
    private Found lastFound;
    private View lastHead;
    private boolean walkMode;

    /** a pending variant lookup: start and end index and the generation it was asked in.*/
    private static final class Pick {
        final int s;
        final int e;
        final int gen;

        Pick(int s, int e, int gen) {
            this.s = s;
            this.e = e;
            this.gen = gen;
        }
    }

    /** the journeys and disruptions of one search.*/
    static final class Found {
        List<Vt.Journey> journeys;
        List<Vt.Disruption> disruptions;
        int disruptionError;

        private Found() {}
    }

    /**a kept answer with its status text and header.*/
    private static final class Cached {
        Found found;
        String when;
        View head;
    }

    private void show(Found found, String when, View head) {
        Cached kept = new Cached();
        // Taken before the airport filter and the grouping below replace found.journeys, so the
        // kept answer does not see those changes.
        kept.found = copyOf(found);
        kept.when = when;
        kept.head = head;
        Pick hit = pick();
        if (hit != null) {
            // a variant answer: keep it only if its lookup is still the current one, then ask for the next variant
            if (hit.gen == variantGen) variants.put(variantKey(hit.s, hit.e), kept);
            SearchLog.add("kept the answer for " + startEnd().label() + " \u2192 " + endEnd().label() + ": " + kept.found.journeys.size() + " journeys");
            nextVariant(hit.gen);
            return;
        } else {
            variants.put(variantKey(), kept);
            // lastFound holds the same object, so the airport filter and the grouping below, which
            // replace found.journeys, also change what lastFound holds.
            lastFound = found;
            lastWhen = when;
            lastHead = head;
        }
        shownJourneys = found.journeys;
        allDisruptions = found.disruptions;
        disruptionError = found.disruptionError;
        results.removeAllViews();
        status.setTextColor(Ui.DIM);
        // airport switch ON: drop the airport-only journeys (airport bus / express train)
        hiddenAirport = 0;
        hiddenNames.clear();
        if (isAirportRoute() && Store.airportSkip(a)) {
            List<Vt.Journey> keepJ = new ArrayList<>();
            for (Vt.Journey j : found.journeys)
                if (j.airportOnly()) {
                    hiddenAirport++;
                    // get(0) needs every airportOnly journey to have at least one airport line.
                    // Names are kept once each, in first-seen order.
                    if (!hiddenNames.contains(j.airportLines().get(0))) hiddenNames.add(j.airportLines().get(0));
                    // log why this one was hidden (the matched line name)
                    SearchLog.add("hidden (airport bus / express train, switch is ON) because of the line name " + j.airportLines() + ": " + j.brief());
                } else keepJ.add(j);
            found.journeys = keepJ;
            shownJourneys = found.journeys;
        }

        // pinned favourite time first in the list; if it is missing, say so
        boolean pinMissing = false;
        boolean grouped = !lastOut && !lastArrive && !endDemand().isEmpty() && reach(true).size() > 1;
        List<Vt.Journey> list = found.journeys;
        if (!pinHhmm.isEmpty() && !list.isEmpty()) {
            List<Vt.Journey> ordered = pinFirst(list, pinHhmm);
            pinMissing = ordered == list;   // same list back = the pinned time was not found
            // When grouped, the boxes set their own order, so the pinned order is not used.
            // pinMissing still feeds the status.
            if (!grouped) list = ordered;
            shownJourneys = list;
        }
        marks.clear();
        saveAnswerBtn.setVisibility(found.journeys.isEmpty() ? GONE : VISIBLE);
        if (head != null) results.addView(head, Blocks.gap(a, 4));
        laterButton.setVisibility(VISIBLE);
        // Earlier is hidden on lastOut searches and on walk-mode depart searches.
        earlierButton.setVisibility((lastOut || (walkMode && !lastArrive)) ? GONE : VISIBLE);
        earlierButton.setText("\u23ee " + (lastArrive ? a.getString(R.string.route_earlier_arr, 3) : a.getString(R.string.route_earlier)));
        laterButton.setText("\u23ed " + (lastArrive ? a.getString(R.string.route_later_arr, 3) : a.getString(R.string.route_later)));

        // Returns before the pinned favourite's lines are stored and before the disruption button
        // is shown.
        if (found.journeys.isEmpty()) {
            SearchLog.add("showing nothing: no journeys left");
            status.setText(a.getString(R.string.route_none) + hiddenNote());
            return;
        }

        if (!pinHhmm.isEmpty() && !pinMissing) {
            // the pinned favourite has no lines saved yet: store the lines of the found journey
            Vt.Journey first = list.get(0);
            Fav known = findFav(first);
            // Lines are filled in only once, while the favourite has none, and only when
            // persistent() allows saving.
            if (known != null && known.lines.isEmpty() && !first.busLines().isEmpty() && persistent()) {
                known.lines.addAll(first.busLines());
                Store.updateRoute(a, route);
            }
        }

        // first journey on a later day than asked: say so in the status
        LocalDate prevDay = lastAt == null ? null : lastAt.toLocalDate();
        Vt.Journey firstJ = found.journeys.get(0);
        // Only depart searches get this note. Example: asked for Mon 23:40, first journey leaves
        // Tue 05:16, so the note names Mon and 23:40.
        boolean nextDay = !lastArrive && prevDay != null && firstJ.dep() != null &&
                firstJ.dep().toLocalDate().isAfter(prevDay);
        String note = nextDay ? "\n" + a.getString(R.string.route_nextday_note,
                prevDay.format(DateTimeFormatter.ofPattern("EEE d MMM")), Vt.hhmm(lastAt)) : "";
        status.setText((pinMissing ? when + note + "\n" + a.getString(R.string.fav_missing, pinHhmm)
                : when + note) + hiddenNote());
        SearchLog.add("showing " + found.journeys.size() + " journeys"
                + (nextDay ? " (first one is on a later day than asked: " + note.trim() + ")" : ""));

        if (grouped) {
            addGrouped(found);
            disruptionButton.setVisibility(VISIBLE);
            return;
        }
        // Marks are computed against the whole list, not per day.
        for (Vt.Journey j : list) marks.put(j, Recommend.mark(j, list));
        foldBeforeBest(list);
        // d starts at the asked day, so journeys on that day get no header and go straight into
        // results. A journey with no departure goes under the current header.
        LocalDate d = prevDay;   // day of the last header shown
        LinearLayout dayHost = null;   // holds the cards under the current day header
        for (var j : list) {
            LocalDate day = j.dep() == null ? null : j.dep().toLocalDate();
            if (day != null && !day.equals(d)) {
                TextView hdr = Ui.text(a, day.format(DateTimeFormatter.ofPattern("EEEE d MMM")),
                        15, Ui.ACCENT, true);
                results.addView(hdr, Blocks.gap(a, 10));
                // the day header folds its cards
                dayHost = new LinearLayout(a);
                dayHost.setOrientation(VERTICAL);
                results.addView(dayHost);
                fold(hdr, dayHost, true);
                d = day;
            }
            (dayHost != null ? dayHost : results).addView(journeyCard(j), Blocks.gap(a, 8));
        }
        disruptionButton.setVisibility(VISIBLE);
    }

    /** marks the journeys to fold by default: on an arrive search those departing before the best one and those arriving after the asked time, on a depart search those leaving before the asked time. */
    private void foldBeforeBest(List<Vt.Journey> list) {
        foldedByDefault.clear();
        // Nothing is folded with fewer than two journeys, with a pinned time, or when lastOut is
        // set.
        if (list.size() < 2 || !pinHhmm.isEmpty() || lastOut) return;
        if (lastArrive) {
            // best = latest arrival not after the asked time; on a tie the later departure wins
            Vt.Journey best = null;
            for (Vt.Journey j : list)
                if (j.dep() != null && j.arr() != null && (lastAt == null || !j.arr().isAfter(lastAt))
                        && (best == null || j.arr().isAfter(best.arr())
                        || (j.arr().equals(best.arr()) && j.dep().isAfter(best.dep())))) best = j;
            if (best != null) for (Vt.Journey j : list)
                if (j != best && j.dep() != null && j.dep().isBefore(best.dep())) foldedByDefault.add(j);
            // This runs only when a best was found. A journey arriving after the asked time is
            // folded even if it leaves after best.
            if (best != null && lastAt != null) for (Vt.Journey j : list)
                if (j.arr() != null && j.arr().isAfter(lastAt)) foldedByDefault.add(j);
        } else {
            if (lastAt != null) for (Vt.Journey j : list)
                if (j.dep() != null && j.dep().isBefore(lastAt)) foldedByDefault.add(j);
        }
    }

    /** makes [title] toggle [content], with ▾ when open and ▸ when shut.*/
    private void fold(TextView title, View content, boolean open) {
        // The text is captured once. Later clicks restore this text, and calling fold twice on one
        // title would stack two arrows.
        String base = title.getText().toString();
        title.setText((open ? "\u25be " : "\u25b8 ") + base);
        content.setVisibility(open ? VISIBLE : GONE);
        title.setOnClickListener(v -> {
            // isOpen is the state after this click, the opposite of the current visibility.
            boolean isOpen = content.getVisibility() != VISIBLE;
            content.setVisibility(isOpen ? VISIBLE : GONE);
            title.setText((isOpen ? "\u25be " : "\u25b8 ") + base);
        });
    }

    /**makes a box foldable by its first (title) child, open by default.*/
    private void makeFoldable(LinearLayout box) {
        makeFoldable(box, true);
    }

    /** same, with [open] choosing whether it starts open or shut. */
    private void makeFoldable(LinearLayout box, boolean open) {
        // A box needs a TextView title and at least one more child; anything else is left
        // unchanged.
        if (box.getChildCount() < 2 || !(box.getChildAt(0) instanceof TextView)) return;
        LinearLayout content = new LinearLayout(a);
        content.setOrientation(VERTICAL);
        // Always take index 1, because each removal shifts the next child into that place. Layout
        // params are kept so the gaps survive.
        while (box.getChildCount() > 1) {
            View v = box.getChildAt(1);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            box.removeViewAt(1);
            if (lp != null) content.addView(v, lp); else content.addView(v);
        }
        box.addView(content);
        fold((TextView) box.getChildAt(0), content, open);
    }

    /**groups the journeys by the first taxi window each can catch, one box per window (plus a walk box), ordered by the time home. */
    private void addGrouped(Found found) {
        Demand dm = Store.demand(a);
        LocalDateTime now = LocalDateTime.now(Vt.SE);
        TreeMap<LocalDateTime, List<Vt.Journey>> buckets = new TreeMap<>();
        Map<LocalDateTime, DemandPlan.Slot> slotAt = new HashMap<>();
        for (var j : found.journeys) {
            List<DemandPlan.Slot> ws = DemandPlan.windowsAfter(dm, j.arr(), now, 1);
            // A journey with no catchable window gets no box.
            if (ws.isEmpty()) {
                SearchLog.add("grouping: no taxi window can be caught and booked after " + j.brief());
                continue;
            }
            DemandPlan.Slot slot = ws.get(0);
            // An inbound value of 2 is logged as SAFE and anything else as POSSIBLE. The same test
            // sets maybe at the scoring step.
            SearchLog.add("grouping: " + j.brief() + "  => first window " + slot.start.format(DateTimeFormatter.ofPattern("MM-dd HH:mm")) + "-" + Vt.hhmm(slot.end) + " " + (DemandPlan.inbound(dm, slot.start, slot.end, j.arr()) == 2 ? "SAFE" : "POSSIBLE") + ", book by " + Vt.hhmm(DemandPlan.bookBy(dm, slot)));
            slotAt.put(slot.start, slot);
            // The TreeMap keeps windows in start order, so boxLimit keeps the earliest windows.
            // With boxLimit 6, the seventh and later windows are only logged.
            if (!buckets.containsKey(slot.start)) buckets.put(slot.start, new ArrayList<>());
            buckets.get(slot.start).add(j);
        }
        int boxes = 0;
        List<Vt.Journey> shown = new ArrayList<>();
        WalkBox walk = addWalkBox(dm, found.journeys, shown);
        List<Object[]> placed = new ArrayList<>();          // {home, view}
        if (walk != null) placed.add(new Object[]{walk.home, walk.box});
        LocalDateTime bestTaxiHome = null;
        for (var en : buckets.entrySet()) {
            DemandPlan.Slot slot = slotAt.get(en.getKey());
            var alts = en.getValue();
            if (boxes >= boxLimit) {
                SearchLog.add("box " + Vt.hhmm(slot.start) + ": not shown (only the first " + boxLimit
                        + " windows are, the rest comes with Later)");
                continue;
            }
            boxes++;
            shown.addAll(alts);
            // score the journeys and put the recommended one first
            Set<Vt.Journey> favs = new HashSet<>();
            for (var j : alts) {
                marks.put(j, Recommend.mark(j, alts));
                if (findFav(j) != null || asked.contains(j)) favs.add(j);
            }
            List<Vt.Journey> order = new ArrayList<>(alts);
            Map<Vt.Journey, Integer> scores = new IdentityHashMap<>();
            for (var j : order) {
                boolean maybe = DemandPlan.inbound(dm, slot.start, slot.end, j.arr()) != 2;
                int wait = Recommend.waitMin(dm, slot, j.arr());
                int score = Recommend.score(j, wait, maybe, favs.contains(j));
                scores.put(j, score);
                SearchLog.add("score " + j.brief() + ": " + Recommend.minutesOf(j) + " min trip, " + wait
                        + " min at the stop, " + j.changes() + " changes" + (maybe ? ", car may come late" : "")
                        + (favs.contains(j) ? ", your favourite" : "") + " = " + score);
            }
            Recommend.sortBest(order, scores);
            // the journey the user chose for this window goes first
            boolean userPick = false;
            String pickedKey = chosen.get(slot.start);
            // The user's choice is moved to the front after sorting, so it overrides the score
            // order. Only the first key match moves.
            for (int idx = 0; pickedKey != null && idx < order.size(); idx++)
                if (Snap.key(order.get(idx)).equals(pickedKey)) {
                    order.add(0, order.remove(idx));
                    userPick = true;
                    break;
                }
            SearchLog.add("SHOWN box taxi " + slot.start.format(DateTimeFormatter.ofPattern("MM-dd HH:mm")) + "-" + Vt.hhmm(slot.end) + ": recommended " + Vt.hhmm(order.get(0).dep()) + " -> " + Vt.hhmm(order.get(0).arr()) + ", " + (order.size() - 1) + " other ways" + (order.size() - 1 > 99 ? " (99 of them can be opened)" : ""));
            LinearLayout box = new LinearLayout(a);
            box.setOrientation(VERTICAL);
            box.setPadding(Ui.dp(a, 8), Ui.dp(a, 10), Ui.dp(a, 8), Ui.dp(a, 8));
            box.setBackground(Ui.round(Color.parseColor("#2A2515"), 14, a));
            box.addView(Ui.text(a, "\ud83d\ude95  " + a.getString(R.string.nt_group_title,
                    dayWord(slot.start.toLocalDate(), now.toLocalDate()),
                    slot.label(), Vt.hhmm(DemandPlan.bookBy(dm, slot)),
                    Vt.hhmm(DemandPlan.earliestAtStop(dm, slot.start)),
                    Vt.hhmm(DemandPlan.latestAtStop(dm, slot.end))), 14, Ui.ACCENT, true));
            Vt.Journey top = order.get(0);
            box.addView(oneWay(dm, slot, top, true, Recommend.waitMin(dm, slot, top.arr()), userPick, null),
                    Blocks.gap(a, 8));
            // the other journeys behind a "more" toggle, at most 99
            List<View> more = new ArrayList<>();
            // At most 99 alternatives get views. The label uses min(total, built), so 150
            // alternatives show as 99.
            for (int idx = 1; idx < order.size() && idx <= 99; idx++)
                more.add(oneWay(dm, slot, order.get(idx), false, Recommend.waitMin(dm, slot, order.get(idx).arr()), false, top));
            moreToggle(box, more, order.size() - 1);
            // Called after moreToggle, so the title stays child 0 and the card, toggle and hidden
            // list all move into the folding content.
            makeFoldable(box);
            // boxes are ordered by the time home: window start + taxi ride
            LocalDateTime home = slot.start.plusMinutes(dm.rideMin);
            if (bestTaxiHome == null || home.isBefore(bestTaxiHome)) bestTaxiHome = home;
            placed.add(new Object[]{home, box});
        }
        // the walk box starts shut when a taxi gets home earlier
        final List<Vt.Journey> shownFinal = shown;
        if (walk != null)
            makeFoldable(walk.box, bestTaxiHome == null || !bestTaxiHome.isBefore(walk.home));
        // Collections.sort is stable. The walk box is added first, so it stays above a taxi box
        // with the same time home.
        Collections.sort(placed, (x, y) -> ((LocalDateTime) x[0]).compareTo((LocalDateTime) y[0]));
        for (Object[] p : placed)
            results.addView((View) p[1], Blocks.gap(a, 10));
        // keep only the journeys shown in a box
        found.journeys = new ArrayList<>(found.journeys);
        found.journeys.retainAll(shownFinal);
        // This replaces the status text even when a walk box is shown.
        if (buckets.isEmpty()) status.setText(R.string.nt_no_window);
    }

    /**adds a toggle under [box] that opens and closes the [more] views.*/
    private void moreToggle(LinearLayout box, List<View> more, int total) {
        if (more.isEmpty()) return;
        LinearLayout moreBox = new LinearLayout(a);
        moreBox.setOrientation(VERTICAL);
        moreBox.setVisibility(GONE);
        for (View v : more) moreBox.addView(v, Blocks.gap(a, 8));
        TextView toggle = Ui.button(a, "", Ui.BTN, Ui.TEXT, null);
        String open = a.getString(R.string.nt_group_more, Math.min(total, more.size()));
        String close = a.getString(R.string.nt_group_less);
        toggle.setText(open);
        toggle.setOnClickListener(v -> {
            boolean show = moreBox.getVisibility() != VISIBLE;
            moreBox.setVisibility(show ? VISIBLE : GONE);
            toggle.setText(show ? close : open);
        });
        box.addView(toggle, Blocks.gap(a, 8));
        box.addView(moreBox);
    }

    /**the walk box and the time home by its best journey. */
    private static final class WalkBox {
        LinearLayout box;
        LocalDateTime home;
    }

    /**builds the box of journeys ending at a stop with a walk home, for the day of the earliest arrival home; null when there is none. */
    private WalkBox addWalkBox(Demand dm, List<Vt.Journey> all, List<Vt.Journey> shown) {
        List<Vt.Journey> w = new ArrayList<>();
        for (var j : all)
            if (j.arr() != null && dm.walkOfName(j.lastStop()) > 0) w.add(j);
        if (w.isEmpty()) return null;
        // Sorted by arrival plus walk. A 23:10 arrival with a 12 min walk (home 23:22) comes after
        // a 23:15 arrival with a 5 min walk (home 23:20).
        Collections.sort(w, (x, y) -> x.arr().plusMinutes(dm.walkOfName(x.lastStop()))
                .compareTo(y.arr().plusMinutes(dm.walkOfName(y.lastStop()))));
        // Only the day of the earliest arrival counts, and it is taken from the arrival date, not
        // the time home.
        LocalDate day = w.get(0).arr().toLocalDate();
        List<Vt.Journey> alts = new ArrayList<>();
        for (var j : w) if (j.arr().toLocalDate().equals(day)) alts.add(j);
        for (var j : alts) marks.put(j, Recommend.mark(j, alts));
        // sorted by arrival + walk, so the first one gets home earliest
        List<Vt.Journey> order = new ArrayList<>(alts);
        if (order.isEmpty()) return null;
        Vt.Journey best = order.get(0);
        int walk = dm.walkOfName(best.lastStop());
        LocalDateTime home = best.arr().plusMinutes(walk);
        // Added to shown so these journeys survive the retainAll in addGrouped.
        shown.addAll(alts);
        SearchLog.add("SHOWN walk box " + best.lastStop() + " (" + walk + " min): best " + Vt.hhmm(best.dep()) + " -> "
                + Vt.hhmm(best.arr()) + ", home about " + Vt.hhmm(best.arr().plusMinutes(walk)) + ", " + (order.size() - 1) + " other ways");

        LinearLayout box = new LinearLayout(a);
        box.setOrientation(VERTICAL);
        box.setPadding(Ui.dp(a, 8), Ui.dp(a, 10), Ui.dp(a, 8), Ui.dp(a, 8));
        box.setBackground(Ui.round(Color.parseColor("#1B2A22"), 14, a));
        box.addView(Ui.text(a, new StringBuilder().append(a.getString(R.string.nt_walk_title, best.lastStop(), walk)).append("  \u00b7  ").append(dayPrefix(home)).append(Vt.hhmm(home)).toString(), 14, Ui.GOOD, true));
        box.addView(Ui.text(a, a.getString(R.string.rec_walk, Vt.hhmm(best.arr().plusMinutes(walk)), Tools.duration(Recommend.minutesOf(best))), 13, Ui.GOOD, true), Blocks.gap(a, 6));
        box.addView(journeyCard(best, false), Blocks.gap(a, 4));
        // the other journeys behind a "more" toggle, at most 99
        List<View> more = new ArrayList<>();
        for (int idx = 1; idx < order.size() && idx <= 99; idx++)
            more.add(journeyCard(order.get(idx), false));
        moreToggle(box, more, order.size() - 1);
        WalkBox wb = new WalkBox();
        wb.box = box;
        wb.home = home;
        return wb;
    }
}
