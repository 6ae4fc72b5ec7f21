/*
 * Shows one saved snap as a detail page: a header with edit and delete buttons above a scrolling
 * body that draw() rebuilds from scratch. The constructor loads the snap's journeys once into js.
 * It also uses the saved route JSON to decide whether to load the home-time demand, which feeds
 * the by-stop grouping. Picking or unpicking a journey, from a way row or a stop card, always goes
 * through choose(), which stores the key, saves the snap and redraws while keeping the scroll
 * position. The other buttons open a zoomable screenshot overlay or rerun the search with the
 * saved route and direction.
 */
package app.garvibex;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One saved snap: the journeys saved at the time, the one the traveller picked out of
 * them, and the screenshot taken with it.
 */
final class SnapView extends LinearLayout {

    private final MainActivity activity;
    private final Snap snap;
    private final List<Vt.Journey> js;
    private final Demand demand;
    final ScrollView scroll;
    private final LinearLayout body;

    SnapView(MainActivity a, Snap s) {
        super(a);
        activity = a;
        snap = s;
        // Loaded once here; every later draw() reuses this list, so a redraw after picking does
        // not reload the journeys.
        js = s.journeys(a);
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        Route r = route();
        // Demand is loaded only when the route parses and the side that matters has a non-empty
        // demand: fromDemand when the route was reversed, toDemand otherwise. Otherwise it stays
        // null, which switches draw() to the plain by-stop note and shows the grouping only when
        // there is more than one stop.
        demand = (r != null && !(reversedFlag() ? r.fromDemand : r.toDemand).isEmpty())
                ? Store.demand(a) : null;

        addView(Blocks.header(a, snap.name,
                Blocks.iconBtn(a, R.drawable.ic_edit, Ui.TEXT, a.getString(R.string.edit), v -> edit()),
                Blocks.iconBtn(a, R.drawable.ic_delete, Ui.WARN, a.getString(R.string.delete), v -> Dialogs.confirm(
                        a, s.name, a.getString(R.string.snap_delete_ask), R.string.delete,
                        () -> {
                            // The snap is removed from the store before the detail page closes.
                            Store.deleteSnap(a, s.id);
                            a.closeDetail();
                        }))),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        scroll = new ScrollView(a);
        body = new LinearLayout(a);
        body.setOrientation(VERTICAL);
        int pad = Ui.dp(a, 16);
        body.setPadding(pad, Ui.dp(a, 4), pad, pad * 2);
        scroll.addView(body);
        // A height of 0 with weight 1 makes the scroll area take all the height left under the
        // header.
        addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        // Called last, because draw() fills body and reads demand, both set above.
        draw();
    }

    private Route route() {
        // An empty or unparsable route gives null, which makes again() show snap_no_route and
        // turns demand off in the constructor.
        if (snap.routeJson.isEmpty()) return null;
        try {
            return Route.fromJson(new org.json.JSONObject(snap.routeJson));
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    private boolean reversedFlag() {
        try {
            // Read from the raw JSON separately from route(); an empty string, a missing key or
            // malformed JSON all give false.
            return !snap.routeJson.isEmpty()
                    && new org.json.JSONObject(snap.routeJson).optBoolean("reversed", false);
        } catch (org.json.JSONException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- layout

    private void draw() {
        // Each redraw starts from an empty body, so repeated calls from choose() do not stack
        // views.
        body.removeAllViews();

        // When this was saved, and how many ways it holds.
        body.addView(Ui.text(activity, snap.when, 14, Ui.TEXT, false));
        // created is in epoch milliseconds and is shown in the Vt.SE zone as weekday, day, month
        // and 24-hour time, together with the number of journeys held.
        body.addView(Ui.text(activity, activity.getString(R.string.snap_saved_at,
                        java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(snap.created), Vt.SE)
                                .format(java.time.format.DateTimeFormatter.ofPattern("EEE d MMM HH:mm")),
                        js.size()), 12, Ui.DIM, false),
                Blocks.gap(activity, 2));
        if (!snap.note.isEmpty()) body.addView(Blocks.textCard(activity, snap.note), Blocks.gap(activity, 8));

        // The screenshot and a fresh search, side by side.
        LinearLayout bar = new LinearLayout(activity);
        bar.addView(Ui.button(activity, "\uD83D\uDDBC " + activity.getString(R.string.snap_screenshot),
                Ui.BTN, Ui.TEXT, v -> openShot()),
                Ui.lpMargin(activity, 0, LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        bar.addView(Ui.button(activity, "\uD83D\uDD0E " + activity.getString(R.string.snap_again),
                Ui.ACCENT, Color.BLACK, v -> again()),
                Ui.lpMargin(activity, 0, LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        body.addView(bar, Blocks.gap(activity, 10));
        // The screenshot button stays visible either way; openShot() checks the flag again and
        // shows a toast instead.
        if (!snap.shot)
            body.addView(Blocks.note(activity, activity.getString(R.string.snap_no_shot)),
                    Blocks.gap(activity, 4));

        // With no journeys, drawing stops after this note, so there is no pick, no grouping and no
        // list.
        if (js.isEmpty()) {
            body.addView(Blocks.note(activity, activity.getString(R.string.snap_no_data)),
                    Blocks.gap(activity, 12));
            return;
        }

        // Null both when nothing was picked and when the saved key matches none of the loaded
        // journeys.
        Vt.Journey chosen = chosenJourney();
        if (chosen != null) {
            body.addView(Blocks.heading(activity, activity.getString(R.string.snap_your_pick)));
            body.addView(Ui.text(activity, line(chosen), 14, Ui.ACCENT, true), Blocks.gap(activity, 4));
            body.addView(Ui.button(activity, "\u2715 " + activity.getString(R.string.snap_unpick),
                    Ui.BTN, Ui.TEXT, v -> choose(null)), Blocks.gap(activity, 6));
        }

        // Grouped by the stop they start at, when there is more than one stop or a home time.
        List<Alt.StopRow> rows = Alt.byStop(js, demand);
        // For example, one stop and no demand skips this section, while one stop with a demand
        // still shows it, so the home time is visible.
        if (rows.size() > 1 || demand != null) {
            body.addView(Blocks.heading(activity, activity.getString(R.string.snap_by_stop)));
            body.addView(Blocks.note(activity,
                    activity.getString(demand != null ? R.string.snap_by_stop_note_home
                            : R.string.snap_by_stop_note)));
            for (Alt.StopRow sr : rows) body.addView(stopCard(sr), Blocks.gap(activity, 8));
        }

        // Every way, sorted by arrival (those without one last); any of them can be picked as the
        // one taken.
        body.addView(Blocks.heading(activity, activity.getString(R.string.snap_all)));
        body.addView(Blocks.note(activity, activity.getString(R.string.snap_all_note)),
                Blocks.gap(activity, 2));
        // Sorts a copy, so js keeps its loaded order; journeys whose arr() is null go to the end.
        List<Vt.Journey> all = new ArrayList<>(js);
        Collections.sort(all, Comparator.comparing(Vt.Journey::arr,
                Comparator.nullsLast(Comparator.naturalOrder())));
        for (Vt.Journey j : all) body.addView(wayRow(j, chosen), Blocks.gap(activity, 6));
    }

    // ---------------------------------------------------------------- choosing

    /** The journey the traveller took, found in this snap's list matching the saved key. */
    private Vt.Journey chosenJourney() {
        // An empty key means nothing has been picked.
        if (snap.chosen.isEmpty()) return null;
        // Returns the first journey whose key matches, so if several journeys share a key, the
        // earliest in js wins.
        for (Vt.Journey j : js) if (Snap.key(j).equals(snap.chosen)) return j;
        return null;
    }

    private void choose(Vt.Journey j) {
        // Passing null clears the pick by storing an empty key, which chosenJourney() reads as
        // nothing picked.
        snap.chosen = j == null ? "" : Snap.key(j);
        Store.updateSnap(activity, snap);
        // The offset is taken before draw() empties the body. It is restored in a posted call so
        // the scroll happens after the rebuilt body has been laid out.
        int y = scroll.getScrollY();
        draw();
        scroll.post(() -> scroll.scrollTo(0, y));
    }

    // ---------------------------------------------------------------- rows

    /** One line of a journey: when it goes, how long it takes, what it costs. */
    private String line(Vt.Journey j) {
        // Zero changes prints the direct label; any other count uses the plural string with the
        // count, for example 2 gives the two-change form.
        int ch = j.changes();
        StringBuilder sb = new StringBuilder()
                .append(j.dep().format(java.time.format.DateTimeFormatter.ofPattern("EEE d")))
                .append(" \u00b7 ").append(Vt.hhmm(j.dep()))
                .append(" \u2192 ").append(Vt.hhmm(j.arr()))
                .append(" \u00b7 ").append(Tools.duration(Recommend.minutesOf(j)))
                .append(" \u00b7 ")
                .append(ch == 0 ? activity.getString(R.string.journey_direct)
                        : activity.getResources().getQuantityString(R.plurals.journey_changes, ch, ch))
                .append(" \u00b7 ").append(j.lastStop());
        // The price is appended only when the zone plan is known; otherwise the line ends at the
        // last stop.
        Zones.Plan p = Zones.plan(j, Store.tariff(activity));
        if (p.known) sb.append(" \u00b7 ").append(p.cost).append(" kr");
        return sb.toString();
    }

    /** A way, tickable. When another way is picked, this one notes how it differs from it. */
    private View wayRow(Vt.Journey j, Vt.Journey chosen) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(VERTICAL);
        row.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 8), Ui.dp(activity, 12), Ui.dp(activity, 8));
        // Compared by key rather than by object, so the row is marked even if chosen is a
        // different instance.
        boolean was = chosen != null && Snap.key(chosen).equals(Snap.key(j));
        Ui.pressable(row, was ? Ui.BTN : Ui.CARD, 12, activity);
        row.addView(Ui.text(activity,
                (was ? "\u2605 " : "\u2606 ") + line(j), 13, was ? Ui.ACCENT : Ui.TEXT, was));

        // The difference text appears only on rows other than the picked one, and only when
        // something is picked.
        if (chosen != null && !was) {
            String d = Alt.describe(activity, Alt.delta(chosen, 0, j, 0, Store.tariff(activity)));
            row.addView(Ui.text(activity, d, 12, Ui.DIM, false), Blocks.gap(activity, 2));
        }
        // Up to four ticket lines for this way.
        List<String> tl = TicketLine.lines(activity,
                Zones.plan(j, Store.tariff(activity)));
        // A null list adds no ticket lines; a longer list is cut to its first four, so six lines
        // show only four.
        if (tl != null)
            for (int i = 0; i < tl.size() && i < 4; i++)
                row.addView(Ui.text(activity, tl.get(i), 12, Ui.DIM, false), Blocks.gap(activity, 1));

        // Tapping the picked row clears the pick; tapping any other row makes it the pick.
        row.setOnClickListener(v -> choose(was ? null : j));
        return row;
    }

    /** One stop, and what the line out of it looked like then. */
    private View stopCard(Alt.StopRow sr) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(VERTICAL);
        box.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10),
                Ui.dp(activity, 12), Ui.dp(activity, 10));
        box.setBackground(Ui.round(Ui.CARD, 14, activity));

        box.addView(Ui.text(activity, sr.stop + "  \u00b7  "
                + activity.getResources().getQuantityString(R.plurals.snap_ways, sr.count, sr.count),
                15, Ui.ACCENT, true));
        box.addView(Ui.text(activity, activity.getString(R.string.snap_stop_earliest,
                        Vt.hhmm(sr.earliest.dep()), Vt.hhmm(sr.earliest.arr()),
                        Tools.duration(Recommend.minutesOf(sr.earliest))), 13, Ui.TEXT, false),
                Blocks.gap(activity, 4));
        // A reference comparison, so the shortest line is added only when it is a different
        // journey object from the earliest.
        if (sr.shortest != sr.earliest)
            box.addView(Ui.text(activity, activity.getString(R.string.snap_stop_shortest,
                            Vt.hhmm(sr.shortest.dep()), Vt.hhmm(sr.shortest.arr()),
                            Tools.duration(Recommend.minutesOf(sr.shortest))), 13, Ui.TEXT, false),
                    Blocks.gap(activity, 2));
        if (sr.home != null)
            box.addView(Ui.text(activity, activity.getString(R.string.snap_stop_home,
                            sr.home.format(java.time.format.DateTimeFormatter.ofPattern("EEE d MMM HH:mm"))),
                    13, Ui.GOOD, true), Blocks.gap(activity, 4));

        // The ticket shown for a stop is priced from its earliest journey only.
        Zones.Plan p = Zones.plan(sr.earliest, Store.tariff(activity));
        if (p.known)
            box.addView(Ui.text(activity, activity.getString(R.string.snap_stop_ticket, p.route(), p.cost),
                    12, Ui.DIM, false), Blocks.gap(activity, 2));

        // Taking a stop picks that stop's earliest journey through the same path as tapping a row.
        box.addView(Ui.button(activity, "\u2606 " + activity.getString(R.string.snap_take_stop),
                        Ui.BTN, Ui.TEXT, v -> choose(sr.earliest)),
                Blocks.gap(activity, 6));
        return box;
    }

    // ---------------------------------------------------------------- screenshot
    //
    // The screenshot opens as a full-screen overlay with a back button and zoom.

    private void openShot() {
        if (!snap.shot) {
            Toast.makeText(activity, R.string.snap_no_shot, Toast.LENGTH_LONG).show();
            return;
        }
        // A file that fails to decode is treated the same as a snap without a screenshot.
        Bitmap bmp = Att.decode(snap.shotFile(activity), 4096);
        if (bmp == null) {
            Toast.makeText(activity, R.string.snap_no_shot, Toast.LENGTH_LONG).show();
            return;
        }
        LinearLayout overlay = new LinearLayout(activity);
        overlay.setOrientation(VERTICAL);
        overlay.setBackgroundColor(Color.BLACK);
        // Clickable so that taps on the overlay are not passed to the page beneath it.
        overlay.setClickable(true);

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(android.view.Gravity.CENTER_VERTICAL);
        head.setBackgroundColor(Ui.BG);
        // Closing goes through the activity's back handling rather than removing the overlay here.
        head.addView(Ui.iconButton(activity, R.drawable.ic_back_arrow, "", 24, 0, Ui.TEXT,
                        x -> activity.onBackPressed()),
                Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        TextView title = Ui.text(activity, snap.name, 16, Ui.TEXT, true);
        title.setSingleLine(true);
        head.addView(title, Ui.lp(0, LayoutParams.WRAP_CONTENT, 1));
        overlay.addView(head,
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ZoomImageView zoom = new ZoomImageView(activity);
        zoom.setPicture(bmp);
        overlay.addView(zoom, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        activity.pushOverlay(overlay);
    }

    private void again() {
        Route r = route();
        if (r == null) {
            Toast.makeText(activity, R.string.snap_no_route, Toast.LENGTH_LONG).show();
            return;
        }
        // The direction comes from the saved flag, so the search opens the route the way it was
        // travelled.
        activity.openQuick(r, reversedFlag());
    }

    private void edit() {
        LinearLayout col = Dialogs.formColumn(activity, activity.getString(R.string.edit));
        FixedCursorEditText name = Dialogs.field(activity, activity.getString(R.string.name), snap.name, false);
        FixedCursorEditText note = Dialogs.field(activity, activity.getString(R.string.note), snap.note, true);
        col.addView(Dialogs.label(activity, activity.getString(R.string.name)));
        col.addView(name);
        col.addView(Dialogs.label(activity, activity.getString(R.string.note)));
        col.addView(note);

        // A one-element array lets the save and cancel lambdas reach the dialog, which is created
        // only after them; dlg[0] is set before either button can be tapped.
        final AlertDialog[] dlg = new AlertDialog[1];
        LinearLayout bar = new LinearLayout(activity);
        bar.addView(Ui.button(activity, activity.getString(R.string.save), Ui.ACCENT, Color.BLACK,
                v -> {
                    String n = name.getText().toString().trim();
                    // A blank name after trimming keeps the dialog open and changes nothing.
                    if (n.isEmpty()) {
                        Toast.makeText(activity, R.string.need_title, Toast.LENGTH_LONG).show();
                        return;
                    }
                    snap.name = n;
                    // The note may become empty, in which case draw() leaves out the note card.
                    snap.note = note.getText().toString().trim();
                    Store.updateSnap(activity, snap);
                    dlg[0].dismiss();
                    // This view is not redrawn here; showing the new name and note is left to the
                    // activity's changed().
                    activity.changed();
                }), Ui.lpMargin(activity, 0, LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        bar.addView(Ui.button(activity, activity.getString(R.string.cancel), Ui.BTN, Ui.TEXT,
                v -> dlg[0].dismiss()),
                Ui.lpMargin(activity, 0, LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(bar, Blocks.gap(activity, 16));
        dlg[0] = Dialogs.showForm(activity, col);
    }
}
