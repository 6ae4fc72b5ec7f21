/*
 * Builds and shows the dialog that creates a route or edits an existing one, pre-filled from that
 * route or from an optional draft. Each end is an End, which keeps the field text together with
 * the stop gid and tagged place picked for it; a text watcher drops those as soon as the text no
 * longer matches the pick. Stops come from an asynchronous VT stop search, and places come from
 * the stored place list or the home place. A place without a stop first gets a nearby stop chosen
 * and saved onto it. Save checks the times and title, writes the header fields into the route,
 * stores it and opens it.
 */
package app.garvibex;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Editing the route header — name, from, to, a via stop, a list of times and
 *  a note. Saving never touches the marked journeys. */
final class RouteEditor {

    private RouteEditor() {}

    /**
     * Opens the form without a draft.
     */
    static void open(MainActivity a, Route existing) { open(a, existing, null); }

    /** @param draft pre-filled data for a new route, may be null */
    static void open(MainActivity a, Route existing, Route draft) {
        boolean isNew = existing == null;
        // When editing, any draft is ignored. src is null only for a blank new route, hence the
        // null checks on every field below.
        Route src = isNew ? draft : existing;
        LinearLayout col = Dialogs.formColumn(a, a.getString(isNew ? R.string.new_route : R.string.edit));

        FixedCursorEditText name = Dialogs.field(a, a.getString(R.string.route_name), src == null ? "" : src.name, false);
        col.addView(Dialogs.label(a, a.getString(R.string.name))); col.addView(name);
        End from = new End(a, src == null ? "" : src.fromName,
                src == null ? "" : src.fromGid, src == null ? "" : src.fromDemand,
                src == null ? "" : src.fromPlace, src == null ? "" : src.fromPlaceName,
                a.getString(R.string.route_demand_hint));
        End to = new End(a, src == null ? "" : src.toName,
                src == null ? "" : src.toGid, src == null ? "" : src.toDemand,
                src == null ? "" : src.toPlace, src == null ? "" : src.toPlaceName,
                a.getString(R.string.route_demand_hint));
        endRows(a, col, a.getString(R.string.route_from), a.getString(R.string.route_demand_from), from);
        endRows(a, col, a.getString(R.string.route_to), a.getString(R.string.route_demand_to), to);
        // The via end takes no demand or tagged place, so only its stop text and gid matter.
        End via = new End(a, src == null ? "" : src.viaName, src == null ? "" : src.viaGid, "", "", "", "");
        col.addView(Dialogs.label(a, a.getString(R.string.route_via)));
        LinearLayout vrow = new LinearLayout(a);
        vrow.addView(via.text, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        vrow.addView(Ui.button(a, a.getString(R.string.route_find), Ui.BTN, Ui.TEXT,
                v -> find(a, via)),
                Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        0, 8, 0, 0, 0));
        col.addView(vrow);
        col.addView(Blocks.note(a, a.getString(R.string.route_via_hint)), Blocks.gap(a, 4));

        col.addView(Blocks.note(a, a.getString(R.string.route_stops_hint)), Blocks.gap(a, 4));
        // Stored times are shown as one comma-joined line, which the save handler splits again.
        FixedCursorEditText times = Dialogs.field(a, a.getString(R.string.route_times),
                src == null ? "" : joinTimes(src.times), false);
        col.addView(Dialogs.label(a, a.getString(R.string.route_times))); col.addView(times);
        FixedCursorEditText note = Dialogs.field(a, a.getString(R.string.note), src != null ? src.note : "", true);
        col.addView(Dialogs.label(a, a.getString(R.string.note))); col.addView(note);

        // The tick's state lives in a one-element array so the save lambda reads the value at
        // click time; a new blank route starts shared.
        final boolean[] share = SyncUi.shareTick(a, col, src == null || src.shared, R.string.share_route_note);
        // The buttons' lambdas need the dialog before it exists; the slot is filled at the end of
        // this method, once showForm returns.
        final AlertDialog[] dlg = new AlertDialog[1];
        LinearLayout bar = new LinearLayout(a);
        bar.addView(Ui.button(a, a.getString(R.string.save), Ui.ACCENT, Color.BLACK, v -> {
            List<String> stamps = new ArrayList<>();
            // Splits on any run of commas, semicolons or whitespace, so a, b;c gives three parts.
            // A leading separator yields an empty first part, which the next line skips.
            for (String part : times.getText().toString().split("[,;\\s]+")) {
                if (part.trim().isEmpty()) continue;
                String t = Tools.normTime(part);
                // One unreadable part cancels the whole save and names that part in the message;
                // nothing has been written to the route at this point.
                if (t.isEmpty()) { Toast.makeText(a, a.getString(R.string.route_times_bad, part), Toast.LENGTH_LONG).show(); return; }
                if (!stamps.contains(t)) stamps.add(t);
            }
            Collections.sort(stamps);
            // An edit writes straight into the existing object, while its alternatives, which the
            // form does not show, stay as they are.
            Route r = isNew ? new Route() : existing;
            if (isNew && src != null) {   // a new route drafted from another keeps its alternatives
                r.fromAlts = new ArrayList<>(src.fromAlts);
                r.toAlts = new ArrayList<>(src.toAlts);
            }
            r.name = name.getText().toString().trim();
            // gid is empty when the text was typed rather than picked, so such an end is only
            // searchable through its demand place (see Route.ready).
            r.fromName = from.name(); r.fromGid = from.gid;
            r.toName = to.name(); r.toGid = to.gid;
            r.fromDemand = from.demand.getText().toString().trim();
            r.toDemand = to.demand.getText().toString().trim();
            r.fromPlace = from.placeId; r.fromPlaceName = from.placeName;
            r.toPlace = to.placeId; r.toPlaceName = to.placeName;
            // Typed via text without a picked stop is discarded, so the via stop is either
            // complete or absent.
            r.viaName = via.gid.isEmpty() ? "" : via.name();
            r.viaGid = via.gid;
            r.times = stamps;
            r.note = note.getText().toString().trim();
            r.shared = share[0];
            // Without a title the save stops here, and nothing is passed to Store.
            if (r.title().isEmpty()) { Toast.makeText(a, R.string.need_title, Toast.LENGTH_LONG).show(); return; }
            if (isNew) Store.addRoute(a, r); else Store.updateRoute(a, r);
            // Dismisses first, then switches to the routes tab and opens the saved route by id.
            dlg[0].dismiss(); a.home.showTab("routes"); a.openRoute(r.id);
        }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 0, 0, 4, 0));
        bar.addView(Ui.button(a, a.getString(R.string.cancel), Ui.BTN, Ui.TEXT,
                v -> dlg[0].dismiss()),
                Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 4, 0, 0, 0));
        col.addView(bar, Blocks.gap(a, 16));
        // Only existing routes get a delete button. It asks for confirmation, removes the route by
        // id, then closes both the dialog and the route detail.
        if (!isNew) col.addView(Ui.button(a, a.getString(R.string.delete), Ui.BTN, Ui.WARN,
                v -> Dialogs.confirm(a, existing.title(), a.getString(R.string.delete_route_ask), R.string.delete,
                        () -> { Store.deleteRoute(a, existing.id); dlg[0].dismiss(); a.closeDetail(); })), Blocks.gap(a, 8));

        dlg[0] = Dialogs.showForm(a, col);
    }

    /**
     * Joins with a comma and a space, so two times a and b become a, b; an empty list gives an
     * empty string.
     */
    private static String joinTimes(List<String> l) { StringBuilder b = new StringBuilder(); for (String s : l) b.append(b.length() == 0 ? "" : ", ").append(s); return b.toString(); }

    /**
     * Adds one end's block: a label, the stop field with search, place and home buttons, then a
     * note and the demand field with its picker.
     */
    private static void endRows(MainActivity a, LinearLayout col, String label, String demandLabel, End e) {
        col.addView(Dialogs.label(a, label));
        LinearLayout row = new LinearLayout(a);
        row.addView(e.text, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(Ui.button(a, a.getString(R.string.route_find), Ui.BTN, Ui.TEXT,
                v -> find(a, e)),
                Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        0, 8, 0, 0, 0));
        /* anchor by tagged place */
        row.addView(Ui.button(a, "\uD83D\uDCCD", Ui.BTN, Ui.TEXT,
                v -> pickPlace(a, e)),
                Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        0, 8, 0, 0, 0));
        // shortcut: one tap sets the home place as the end
        row.addView(Ui.button(a, "\uD83C\uDFE0", Ui.BTN, Ui.TEXT, v -> {
            // With no home place set, only a message is shown and the end stays unchanged.
            Place home = Store.homePlace(a);
            if (home == null) Toast.makeText(a, R.string.route_home_none, Toast.LENGTH_LONG).show();
            else usePlace(a, e, home);
        }),
                Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        0, 8, 0, 0, 0));
        col.addView(row);
        col.addView(Blocks.note(a, demandLabel), Blocks.gap(a, 4));
        LinearLayout drow = new LinearLayout(a);
        drow.addView(e.demand, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        drow.addView(Ui.button(a, a.getString(R.string.route_demand_pick), Ui.BTN, Ui.TEXT, v -> {
            // The picker writes the chosen demand place name into the demand field; an empty list
            // only shows a message.
            List<String> places = Store.demand(a).places();
            if (places.isEmpty()) {
                Toast.makeText(a, R.string.route_demand_none, Toast.LENGTH_LONG).show();
                return;
            }
            Dialogs.menu(a, Store.demand(a).name, places.toArray(new String[0]),
                    which -> e.demand.setText(places.get(which)));
        }),
                Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        0, 8, 0, 0, 0));
        col.addView(drow);
    }

    /** menu of tagged places plus an entry to create a new one */
    private static void pickPlace(MainActivity a, End e) {
        List<Place> places = Store.places(a);
        // There is one label per place in the same order, plus a last entry for creating a place,
        // so the chosen index maps straight back into places. Demand places get an extra marker.
        String[] labels = new String[places.size() + 1];
        for (int i = 0; i < places.size(); i++)
            labels[i] = "\uD83D\uDCCD  " + places.get(i).name + (places.get(i).demand ? "  \uD83D\uDE95" : "");
        labels[places.size()] = "+  " + a.getString(R.string.place_new);
        Dialogs.menu(a, a.getString(R.string.route_pick_place), labels, which -> {
            // A newly created place is used through the editor's callback.
            if (which == places.size()) PlaceEditor.open(a, null, p -> usePlace(a, e, p));
            else usePlace(a, e, places.get(which));
        });
    }

    /** a place without a stop gets a nearby stop picked and saved first */
    private static void usePlace(MainActivity a, End e, Place p) {
        // Places with a stop or flagged as demand are applied at once. Otherwise the place needs a
        // position to look for stops nearby.
        if (p.hasStop() || p.demand) { e.apply(p); return; }
        if (!p.hasPos()) { Toast.makeText(a, R.string.place_need_stop, Toast.LENGTH_LONG).show(); return; }
        Nearby.pick(a, a.getString(R.string.place_stop_near), p.lat, p.lon, s -> {
            // The chosen stop is stored on the place before it is applied, so later uses of this
            // place skip the nearby search.
            p.stopName = s.name; p.stopGid = s.gid;
            p.stopLat = s.lat; p.stopLon = s.lon;
            Store.updatePlace(a, p);
            e.apply(p);
        });
    }

    private static void find(MainActivity a, End e) {
        // The search text is the stop field; under two characters it shows the hint instead of
        // searching.
        String q = e.name();
        if (q.length() < 2) { Toast.makeText(a, R.string.route_stops_hint, Toast.LENGTH_SHORT).show(); return; }
        Vt.Client cl = Vt.client(a);
        // A null client means no VT key is available.
        if (cl == null) { Toast.makeText(a, R.string.vt_need_key, Toast.LENGTH_LONG).show(); return; }
        Toast.makeText(a, R.string.route_searching, Toast.LENGTH_SHORT).show();
        // Vt.async runs the stop lookup and passes either the list or the error to the callbacks;
        // errors are shown through Vt.messageRes.
        Vt.async(a, () -> cl.stops(q), stops -> {
            if (stops.isEmpty()) { Toast.makeText(a, R.string.route_no_stops, Toast.LENGTH_LONG).show(); return; }
            String[] labels = new String[stops.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = stops.get(i).name;
            Dialogs.menu(a, a.getString(R.string.route_pick_stop), labels, which -> {
                // pickedName is set before setText, so the text watcher sees matching text and
                // does not clear anything; gid is set last.
                Vt.Stop s = stops.get(which); e.pickedName = s.name; e.text.setText(s.name); e.gid = s.gid;
            });
        }, err -> Toast.makeText(a, Vt.messageRes(err), Toast.LENGTH_LONG).show());
    }

    /** stop field plus the known stop gid; typing clears the gid and the
     *  tagged place again. */
    private static final class End {
        /**
         * text holds the stop name, and demand holds the demand place name.
         */
        final FixedCursorEditText text, demand;
        String gid;
        String pickedName;
        String placeId = "", placeName = "";   // "" while the route end is typed text

        End(MainActivity a, String name, String gid, String demand, String placeId, String placeName, String demandHint) {
            // A stored name counts as picked only when it comes with a gid, so an untouched field
            // keeps that gid.
            this.gid = gid; this.pickedName = gid.isEmpty() ? "" : name;
            this.placeId = placeId; this.placeName = placeName;
            text = Dialogs.field(a, "", name, false);
            this.demand = Dialogs.field(a, demandHint, demand, false);
            text.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
                @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
                @Override public void afterTextChanged(Editable e) {
                    // Compares the trimmed text with the last pick. Any other text, for example
                    // adding a word to a picked name, clears the gid and the tagged place.
                    if (!e.toString().trim().equals(pickedName)) { End.this.gid = ""; End.this.placeId = ""; End.this.placeName = ""; }
                }
            });
        }

        String name() { return text.getText().toString().trim(); }

        /** everything a tagged place brings along: stop, demand tag,
         *  and the place itself */
        void apply(Place p) {
            // Uses the same order as find so the watcher keeps the values. The demand field gets
            // the place name only for demand places and is cleared otherwise.
            pickedName = p.stopName; text.setText(p.stopName); gid = p.stopGid;
            demand.setText(p.demand ? p.name : "");
            placeId = p.id; placeName = p.name;
        }
    }
}
