package app.garvibex;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Route search: a planned route and a time, journeys shown as results. */
final class RouteView extends LinearLayout {

    private final MainActivity a;
    private Route route;

    private final TextView direction;
    private final TextView status;
    private final HorizontalScrollView chipHost;
    private final HorizontalScrollView arriveHost;
    private final TextView chipNote;
    private final LinearLayout results;
    private final TextView laterButton;
    private final TextView earlierButton;
    private final TextView disruptionButton;
    private boolean reversed;      // selection Start<->End swapped
    private boolean allStops;      // search every stop, also the ones left out
    private Found lastFound;       // journeys of the current (visible) result
    private View waitView;         // the "Searching ..." card while a search runs
    private TextView saveAnswerBtn;
    private String lastWhen = "";  // label of the current result
    /**
     * Keyed by object identity, not equals(). A journey only matches the exact instance from the
     * current result, and begin() empties the map for every new search.
     */
    private final java.util.Map<Vt.Journey, DemandPlan.Slot> outSlots = new java.util.IdentityHashMap<>();
    /**
     * Also identity-based and cleared in begin(), so equal-looking journeys from an earlier search
     * never count as asked.
     */
    private final Set<Vt.Journey> asked = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Starts at 6 and is set back to 6 by begin() for every search.
     */
    private int boxLimit = 6;
    private String pendingOther = "";  // a free-picked leave time, carried into the result

    /** Tick which demand stops take part in the search; saving re-runs it. */
    private void pickStops() {
        Demand dm = Store.demand(a);
        List<String> names = new ArrayList<>();
        List<String> gids = new ArrayList<>();
        for (String s : dm.stops) {
            String g = Demand.stopGid(s);
            // A stop without an id cannot be searched or skipped, so it is not offered in the
            // list.
            if (g.isEmpty()) continue;
            names.add(Demand.stopName(s));
            gids.add(g);
        }
        if (gids.isEmpty()) { Toast.makeText(a, R.string.route_demand_none, Toast.LENGTH_LONG).show(); return; }
        boolean[] on = new boolean[gids.size()];
        // Ticked means searched: a stop starts unticked only when the stored demand already skips
        // it.
        for (int i = 0; i < on.length; i++) on[i] = !dm.skipped(gids.get(i));
        LinearLayout col = Dialogs.formColumn(a, a.getString(R.string.route_stops_title));
        for (int i = 0; i < on.length; i++) {
            int k = i;
            TextView row = Ui.button(a, (on[i] ? "\u2611  " : "\u2610  ") + names.get(i), Ui.BTN, Ui.TEXT, null);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.setOnClickListener(v -> {
                // Flips the shared flag in place. Nothing is stored until Save, so Cancel leaves
                // the demand unchanged.
                on[k] ^= true;
                row.setText((on[k] ? "\u2611  " : "\u2610  ") + names.get(k));
            });
            col.addView(row, Blocks.gap(a, 6));
        }
        // The array lets the button lambdas reach the dialog, which only exists once showForm
        // returns at the end. Clicks cannot come before that, so dlg[0] is always set when they
        // run.
        AlertDialog[] dlg = new AlertDialog[1];
        LinearLayout bar = new LinearLayout(a);
        bar.addView(Ui.button(a, a.getString(R.string.save), Ui.ACCENT, Color.BLACK, v -> {
            // The skip list is rebuilt from scratch. Skip entries for gids no longer in dm.stops
            // are dropped, and stops without an id never get an entry.
            dm.skip.clear();
            for (int i = 0; i < on.length; i++) {
                if (!on[i]) dm.skip.add(gids.get(i));
            }
            Store.setDemand(a, dm);
            dlg[0].dismiss();
            drawStopsRow();
            rerun();
        }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 0, 0, 4, 0));
        bar.addView(Ui.button(a, a.getString(R.string.cancel), Ui.BTN, Ui.TEXT, v -> dlg[0].dismiss()),
                Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 4, 0, 0, 0));
        col.addView(bar, Blocks.gap(a, 16));
        dlg[0] = Dialogs.showForm(a, col);
    }

    /** Starts the search log: what is searched, from where to where, and which stops are left out. */
    private void logSetup(String kind, LocalDateTime when, boolean arrive) {
        SearchLog.init(a);
        // Sets the shared change rule from the stored setting at the start of every logged search.
        Via.rule = Store.changeRule(a);
        Demand dm = Store.demand(a);
        for (String s : dm.stops) SearchLog.name(Demand.stopGid(s), Demand.stopName(s));
        for (RouteEnd e : startEnds()) SearchLog.name(e.gid, e.name);
        for (RouteEnd e : endEnds()) SearchLog.name(e.gid, e.name);
        String ver = SearchLog.version(a);
        SearchLog.begin(kind + " " + (arrive ? "arrive by " : "leave ")
                + when.format(DateTimeFormatter.ofPattern("EEE yyyy-MM-dd HH:mm"))
                + (reversed ? "  (reversed)" : ""));
        SearchLog.add("app " + ver + ", phone clock "
                + LocalDateTime.now(Vt.SE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        SearchLog.add("route: " + route.title() + "  from " + SearchLog.nameOf(fg0()) + " (n\u00e4rtrafik '"
                + startDemand() + "', place '" + startPlaceName() + "')  to " + SearchLog.nameOf(tg0())
                + " (n\u00e4rtrafik '" + endDemand() + "', place '" + endPlaceName() + "')");
        SearchLog.add("n\u00e4rtrafik: windows " + dm.windows + " + " + dm.extra + ", book " + dm.leadMin
                + " min before, ride " + dm.rideMin + "-" + dm.rideMax + " min, margin " + dm.margin + " min");
        StringBuilder st = new StringBuilder();
        // reach(true) is the end side and reach(false) the start side, matching tg0 and fg0.
        for (String g : reach(true)) st.append(st.length() == 0 ? "" : ", ").append(SearchLog.nameOf(g));
        SearchLog.add("end stops searched: " + st);
        st.setLength(0);
        for (String g : reach(false)) st.append(st.length() == 0 ? "" : ", ").append(SearchLog.nameOf(g));
        SearchLog.add("start stops searched: " + st);
        st.setLength(0);
        for (String s : dm.stops) {
            String g = Demand.stopGid(s);
            if (g.isEmpty()) {
                st.append(st.length() == 0 ? "" : ", ").append(Demand.stopName(s)).append(" (no id)");
                continue;
            }
            // Stops left out by the user are listed only while All stops is off. Stops without an
            // id are listed either way.
            if (!allStops && dm.skipped(g)) {
                st.append(st.length() == 0 ? "" : ", ").append(Demand.stopName(s)).append(" (left out by you)");
            }
        }
        SearchLog.add("stops not searched: " + (st.length() == 0 ? "none" : st)
                + (allStops ? "   [All stops is ON]" : ""));
    }

    /** The walk from a place to its stop, as a line - '' without a place, with a demand area, or
     *  without both positions. */
    private String walkNote(String placeId, String demand, String stop) {
        // A demand area at this end means the ride starts at the place itself, so no walk line is
        // given.
        if (placeId.isEmpty() || !demand.isEmpty()) return "";
        Place p = Store.place(a, placeId);
        if (p == null || !p.hasPos() || Double.isNaN(p.stopLat) || Double.isNaN(p.stopLon)) return "";
        // The distance is rounded to whole metres before the text and the walking time are
        // derived.
        int m = (int) Math.round(Geo.meters(p.lat, p.lon, p.stopLat, p.stopLon));
        return a.getString(R.string.place_walk_note, p.name, stop, Geo.distText(m), Geo.walkMinutes(m)) + "\n";
    }

    private void clearResults() {
        results.removeAllViews();
        status.setText("");
        disruptionButton.setVisibility(View.GONE);
        laterButton.setVisibility(View.GONE);
        earlierButton.setVisibility(View.GONE);
        if (saveAnswerBtn != null) saveAnswerBtn.setVisibility(View.GONE);
    }

    /** Keeps the current result as a snap: its journeys, the route, and a picture of the results. */
    private void saveAnswer() {
        // With no journeys there is nothing to keep, so no snap and no toast.
        if (lastFound == null || lastFound.journeys.isEmpty()) return;
        Snap s = new Snap();
        s.name = direction.getText().toString();
        // The label can hold line breaks; they become two spaces so the snap time is one line.
        s.when = lastWhen == null ? "" : lastWhen.replace("\n", "  ");
        try {
            // Works on a copy of the route, so adding "reversed" leaves the live route untouched.
            // When JSON fails, the snap is still kept, with an empty route.
            JSONObject ro = route.copy().toJson();
            ro.put("reversed", reversed);
            s.routeJson = ro.toString();
        } catch (JSONException e) {
            s.routeJson = "";
        }
        // The picture is taken from the results on screen before writing. When the write fails,
        // the snap is not added to the store.
        Bitmap shot = Shot.of(a, results, s.name, s.when);
        try {
            s.write(a, lastFound.journeys, shot);
        } catch (IOException e) {
            Toast.makeText(a, R.string.snap_failed, Toast.LENGTH_LONG).show();
            return;
        }
        Store.addSnap(a, s);
        Toast.makeText(a, R.string.snap_saved, Toast.LENGTH_LONG).show();
    }

    /** The chips above the results: the demand area's windows when the start is one, otherwise
     *  now and the route's usual times. */
    private void drawChips() {
        LinearLayout chips = new LinearLayout(a);
        Demand dm = Store.demand(a);
        if (!startDemand().isEmpty()) {
            chips.addView(Ui.chip(a, a.getString(R.string.nt_other_day), false, v -> otherDay(dm)),
                    Ui.lpMargin(a, -2, -2, 0f, 0, 0, 8, 0));
            for (DemandPlan.Win w : DemandPlan.wins(dm)) {
                chips.addView(Ui.chip(a, w.label(), false, v -> {
                    // The time is read at click time, not when the chips were drawn. When no
                    // bookable slot is found, the tap does nothing.
                    DemandPlan.Slot s = DemandPlan.nextBookable(dm, LocalDateTime.now(Vt.SE), w);
                    if (s != null) searchOut(s, false);
                }), Ui.lpMargin(a, -2, -2, 0f, 0, 0, 8, 0));
            }
            chips.addView(Ui.chip(a, a.getString(R.string.route_walk_chip), false, v -> walkChip()),
                    Ui.lpMargin(a, -2, -2, 0f, 0, 0, 8, 0));
            chipNote.setText(a.getString(R.string.nt_choose_window) + ": " + dm.name);
            chipNote.setVisibility(View.VISIBLE);
        } else {
            chips.addView(Ui.chip(a, a.getString(R.string.nt_other_day), false, v -> pickDayTime(false, false)),
                    Ui.lpMargin(a, -2, -2, 0f, 0, 0, 8, 0));
            chips.addView(Ui.chip(a, a.getString(R.string.route_now), true,
                    v -> search(LocalDateTime.now(Vt.SE), false)), Ui.lpMargin(a, -2, -2, 0f, 0, 0, 8, 0));
            for (String t : route.times) {
                // The next time is worked out from the clock at the moment of the tap.
                chips.addView(Ui.chip(a, t, false, v -> search(Vt.nextAt(t, LocalDateTime.now(Vt.SE)), false)),
                        Ui.lpMargin(a, -2, -2, 0f, 0, 0, 8, 0));
            }
            chipNote.setText(R.string.route_no_times);
            // The note shows only when the route has no usual times. In the demand-area branch it
            // is always shown.
            chipNote.setVisibility(route.times.isEmpty() ? View.VISIBLE : View.GONE);
        }
        chipHost.removeAllViews();
        chipHost.addView(chips);
        LinearLayout arr = new LinearLayout(a);
        // The arrive chip follows the same rule as the chips above: a demand-area start gives an
        // outward ride.
        boolean out = !startDemand().isEmpty();
        arr.addView(Ui.chip(a, a.getString(R.string.nt_other_day), false, v -> askArrive(out)),
                Ui.lpMargin(a, -2, -2, 0f, 0, 0, 8, 0));
        arriveHost.removeAllViews();
        arriveHost.addView(arr);
    }

    /** Arrive by a picked day and time: from a demand area as an outward ride, otherwise a free
     *  arrive-by search. */
    private void askArrive(boolean out) {
        LocalDateTime now = LocalDateTime.now(Vt.SE);
        new DatePickerDialog(a, 4, (dv, y, mo, d) -> {
            // The Android date picker counts months from 0. That is why 1 is added here and 1 is
            // subtracted when the picker opens.
            LocalDate day = LocalDate.of(y, mo + 1, d);
            new TimePickerDialog(a, 4, (tv, h, mi) -> {
                LocalDateTime by = day.atTime(h, mi);
                if (out) searchOutArrive(by);
                else searchOther(by, true, false);
            }, now.getHour(), now.getMinute(), true).show();
        }, now.getYear(), now.getMonthValue() - 1, now.getDayOfMonth()).show();
    }

    /** The walk chip: with walk stops set it opens the time picker; without them it offers to
     *  open the demand editor. */
    private void walkChip() {
        if (!Store.demand(a).walkStops().isEmpty()) { otherTime(true); return; }
        new AlertDialog.Builder(a, 4)
                .setMessage(R.string.nt_walk_none)
                .setPositiveButton(R.string.nt_walk_open,
                        (d, w) -> DemandEditor.open(a, this::drawChips))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Leave after, or arrive by, any day or time. */
    private void otherTime(boolean walk) {
        Dialogs.menu(a, a.getString(walk ? R.string.route_walk_chip : R.string.route_other),
                new String[]{a.getString(R.string.route_leave_after),
                             a.getString(R.string.route_arrive_by)},
                which -> pickDayTime(which == 1, walk));
    }

    /** One day, one time, then the search. */
    private void pickDayTime(boolean arrive, boolean walk) {
        LocalDateTime now = LocalDateTime.now(Vt.SE);
        new DatePickerDialog(a, 4, (dv, y, mo, d) -> {
            LocalDate day = LocalDate.of(y, mo + 1, d);
            new TimePickerDialog(a, 4, (tv, h, mi) ->
                    searchOther(day.atTime(h, mi), arrive, walk),
                    now.getHour(), now.getMinute(), true).show();
        }, now.getYear(), now.getMonthValue() - 1, now.getDayOfMonth()).show();
    }

    /** A free pick. A plain leave time is remembered for the result. */
    void searchOther(LocalDateTime at, boolean arrive, boolean walk) {
        // Only a plain leave-after pick is remembered. Arrive-by and walk picks clear it, so an
        // earlier time cannot leak into this result.
        pendingOther = !arrive && !walk ? Vt.hhmm(at) : "";
        search(at, arrive, walk);
    }

    /** "Other day": pick any date, then one of that day's demand windows, or the walk option
     *  at the bottom when there are walk stops. */
    private void otherDay(Demand dm) {
        LocalDateTime now = LocalDateTime.now(Vt.SE);
        new DatePickerDialog(a, 4, (dv, y, mo, d) -> {
            LocalDate day = LocalDate.of(y, mo + 1, d);
            java.util.List<DemandPlan.Slot> ws = DemandPlan.slotsOn(dm, day);
            boolean walkOpt = !dm.walkStops().isEmpty();
            // With no window on that day and no walk stops, there is nothing to offer.
            if (ws.isEmpty() && !walkOpt) { Toast.makeText(a, R.string.nt_no_window_day, Toast.LENGTH_LONG).show(); return; }
            // Demand windows come first, and the walk option, when there is one, takes the last
            // slot. In the menu, an index below ws.size() is a window, and ws.size() is the walk
            // option.
            String[] labels = new String[ws.size() + (walkOpt ? 1 : 0)];
            for (int i = 0; i < ws.size(); i++) labels[i] = ws.get(i).label();
            if (walkOpt) labels[ws.size()] = a.getString(R.string.nt_walk_pick);
            Dialogs.menu(a, day.format(DateTimeFormatter.ofPattern("EEE d MMM")), labels, which -> {
                if (which < ws.size()) { searchOut(ws.get(which), false); return; }
                // The walk option: pick a leave time, now on today, 07:00 on other days.
                boolean today = day.equals(now.toLocalDate());
                new TimePickerDialog(a, 4, (tv, h, mi) -> searchOther(day.atTime(h, mi), false, true),
                        today ? now.getHour() : 7, today ? now.getMinute() : 0, true).show();
            });
        }, now.getYear(), now.getMonthValue() - 1, now.getDayOfMonth()).show();
    }

    /** The client for a search, or null when one can't run; says why unless a pick is pending. */
    private Vt.Client client() {
        Vt.Client cl = Vt.client(a);
        // While a pick is pending the checks still fail the same way, but no toast is shown.
        boolean quiet = pick() != null;
        if (cl == null) {
            if (!quiet) Toast.makeText(a, R.string.vt_need_key, Toast.LENGTH_LONG).show();
            // cl is null here, so this returns null like the other failed checks.
            return cl;
        }
        if (!route.ready()) {
            if (!quiet) Toast.makeText(a, R.string.route_need_stops, Toast.LENGTH_LONG).show();
            return null;
        }
        // Both ends need a gid. With no stop picked, fg0/tg0 fall back to the first stop searched
        // on that side, and they stay empty only when that list is empty too.
        if (fg0().isEmpty() || tg0().isEmpty()) {
            if (!quiet) Toast.makeText(a, R.string.route_demand_none, Toast.LENGTH_LONG).show();
            return null;
        }
        return cl;
    }

    private void begin() {
        clearResults();
        // Per-search state is reset before the wait card is added, so nothing from the previous
        // result carries over.
        outSlots.clear();
        boxLimit = 6;
        asked.clear();
        status.setTextColor(Ui.ACCENT);
        status.setText("\uD83D\uDD0E " + a.getString(R.string.route_searching));
        // A card with a spinner while the search runs.
        LinearLayout wait = new LinearLayout(a);
        wait.setGravity(Gravity.CENTER_VERTICAL);
        wait.setPadding(Ui.dp(a, 12), Ui.dp(a, 16), Ui.dp(a, 12), Ui.dp(a, 16));
        wait.setBackground(Ui.round(Ui.CARD, 14, a));
        ProgressBar spin = new ProgressBar(a);
        spin.setIndeterminate(true);
        spin.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(Ui.ACCENT));
        wait.addView(spin, new LinearLayout.LayoutParams(Ui.dp(a, 32), Ui.dp(a, 32)));
        // Shows the larger of the start and end stop counts. The message names a count only when
        // more than one stop is searched on some side.
        int fan = Math.max(reach(false).size(), reach(true).size());
        wait.addView(Ui.text(a,
                fan > 1 ? a.getString(R.string.route_searching_stops, fan)
                        : a.getString(R.string.route_searching), 14f, Ui.TEXT, false),
                Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12, 0, 0, 0));
        waitView = wait;
        results.addView(wait, Blocks.gap(a, 8));
    }

    private String fromGid() { return startEnd().gid; }
    private String toGid()   { return endEnd().gid; }
    /** The start stop, or the first stop searched at the start when none is picked. */
    private String fg0() {
        String g = fromGid();
        // Empty when no start stop is picked and nothing is searched at the start.
        if (g.isEmpty()) { java.util.List<String> r = reach(false); g = r.isEmpty() ? "" : r.get(0); }
        return g;
    }
    /** The end stop, or the first stop searched at the end when none is picked. */
    private String tg0() {
        String g = toGid();
        if (g.isEmpty()) { java.util.List<String> r = reach(true); g = r.isEmpty() ? "" : r.get(0); }
        return g;
    }

    /**
     * A search without the walk option.
     */
    private void search(LocalDateTime when, boolean arrive) {
        search(when, arrive, false);
    }
}
