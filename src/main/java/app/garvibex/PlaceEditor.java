/*
 * Builds the form dialog that creates or edits a Place. Edits go into one-element arrays that the
 * button lambdas share, and the place itself changes only when Save copies them back, so Cancel
 * discards everything. The position comes from an address search or a map overlay. The stop comes
 * from stops near that position, from the demand stop list, or from a name search; each path
 * writes the same holders and calls refresh. Save requires a name, clears the nearby cache if the
 * position moved, adds or updates the place in Store, then hands it to onPicked or opens its
 * screen. Delete appears only for existing places and asks first.
 */
package app.garvibex;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Create or edit a place.
 */
final class PlaceEditor {

    private PlaceEditor() { }

    /**
     * {@code p == null} creates one. {@code onPicked} is given the saved place;
     * without it the place screen opens instead.
     */
    static void open(MainActivity a, Place p, Consumer<Place> onPicked) {
        boolean isNew = p == null;
        Place place = isNew ? new Place() : p;
        // The very first place gets the default home name.
        if (isNew && Store.places(a).isEmpty()) place.name = a.getString(R.string.place_home_name);

        // One-element arrays act as mutable holders the lambdas can write; the place keeps its old
        // values until Save.
        double[] pos = { place.lat, place.lon };
        double[] stopPos = { place.stopLat, place.stopLon };
        String[] stop = { place.stopName, place.stopGid };
        boolean[] demand = { place.demand };

        LinearLayout col = Dialogs.formColumn(a, a.getString(isNew ? R.string.place_new : R.string.edit));

        col.addView(Dialogs.label(a, a.getString(R.string.name)));
        FixedCursorEditText name = Dialogs.field(a, a.getString(R.string.place_name_hint), place.name, false);
        col.addView(name);

        col.addView(Dialogs.label(a, a.getString(R.string.place_address)));
        FixedCursorEditText address = Dialogs.field(a, a.getString(R.string.place_address_hint), place.address, false);
        // Address field and search button share one row.
        LinearLayout addrRow = new LinearLayout(a);
        addrRow.addView(address, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView posBox = Ui.text(a, "", 14, Ui.TEXT, false);
        TextView stopBox = Ui.text(a, "", 14, Ui.TEXT, false);

        // Redraws the position and stop lines from the holders; each path that changes them calls
        // this. The stop shows as unset whenever its gid is empty, even if a name is held.
        Runnable refresh = () -> {
            posBox.setText(Place.valid(pos[0], pos[1])
                    ? String.format(Locale.ROOT, "📍 %.5f, %.5f", pos[0], pos[1])
                    : a.getString(R.string.place_no_pos));
            stopBox.setText(stop[1].isEmpty()
                    ? a.getString(R.string.place_no_stop) : "🚏 " + stop[0]);
        };

        // Filled only at the end by showForm; the handlers run after the dialog is shown, so
        // dlg[0] is set when they read it.
        AlertDialog[] dlg = new AlertDialog[1];
        addrRow.addView(Ui.button(a, a.getString(R.string.route_find), Ui.BTN, Ui.TEXT,
                v -> find(a, address.getText().toString().trim(), pos, address, refresh, dlg)),
                Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        0, 8, 0, 0, 0));
        col.addView(addrRow);
        col.addView(Blocks.note(a, a.getString(R.string.place_address_note)), Blocks.gap(a, 4));

        col.addView(posBox, Blocks.gap(a, 10));
        col.addView(Ui.button(a, a.getString(R.string.place_pick_map), Ui.BTN, Ui.TEXT,
                v -> pickOnMap(a, pos, refresh, dlg)), Blocks.gap(a, 6));

        col.addView(Dialogs.label(a, a.getString(R.string.place_demand_label)));
        TextView demandTick = Ui.chip(a, "", demand[0], null);
        // Repaints label, background and text colour from demand[0]; run once here for the initial
        // state and again after each toggle.
        Runnable paintDemand = () -> {
            demandTick.setText((demand[0] ? "☑  " : "☐  ") + a.getString(R.string.place_demand));
            Ui.pressable(demandTick, demand[0] ? Ui.ACCENT : Ui.BTN, 20, a);
            demandTick.setTextColor(demand[0] ? Color.BLACK : Ui.TEXT);
        };
        paintDemand.run();
        demandTick.setOnClickListener(v -> { demand[0] = !demand[0]; paintDemand.run(); });
        col.addView(demandTick,
                Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        col.addView(Blocks.note(a, a.getString(R.string.place_demand_note)), Blocks.gap(a, 4));

        col.addView(Dialogs.label(a, a.getString(R.string.place_stop)));
        col.addView(stopBox);
        // demand[0] is read at click time, so the demand-stop option follows the current tick, not
        // the saved value.
        col.addView(Ui.button(a, a.getString(R.string.place_choose_stop), Ui.BTN, Ui.TEXT,
                v -> chooseStop(a, pos, demand[0], stop, stopPos, refresh)), Blocks.gap(a, 6));
        // Run after both boxes are in the form to give them their first text.
        refresh.run();

        col.addView(Dialogs.label(a, a.getString(R.string.note)));
        FixedCursorEditText note = Dialogs.field(a, "", place.note, true);
        col.addView(note);

        // The returned holder tracks the share tick and is read at Save.
        boolean[] share = SyncUi.shareTick(a, col, place.shared, R.string.share_place_note);

        LinearLayout btns = new LinearLayout(a);
        btns.addView(Ui.button(a, a.getString(R.string.save), Ui.ACCENT, Color.BLACK, v -> {
            String nm = name.getText().toString().trim();
            // A blank name keeps the dialog open and saves nothing.
            if (nm.isEmpty()) {
                Toast.makeText(a, R.string.need_title, Toast.LENGTH_LONG).show();
                return;
            }
            // Double.equals so that two unset (NaN) positions count as unchanged.
            boolean moved = !Double.valueOf(pos[0]).equals(place.lat)
                    || !Double.valueOf(pos[1]).equals(place.lon);
            place.name = nm;
            place.address = address.getText().toString().trim();
            place.lat = pos[0];
            place.lon = pos[1];
            place.demand = demand[0];
            place.stopName = stop[0];
            place.stopGid = stop[1];
            place.stopLat = stopPos[0];
            place.stopLon = stopPos[1];
            place.note = note.getText().toString().trim();
            place.shared = share[0];
            // Stops cached near the old position no longer apply; two unset positions compare
            // equal, so they do not clear the cache.
            if (moved) { place.near.clear(); place.nearAt = 0; }
            if (isNew) Store.addPlace(a, place);
            else Store.updatePlace(a, place);
            // Order on save: close the form, switch to the routes tab, then either call back or
            // open the saved place.
            dlg[0].dismiss();
            a.home.showTab("routes");
            if (onPicked != null) onPicked.accept(place);
            else a.openPlace(place.id);
        }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        btns.addView(Ui.button(a, a.getString(R.string.cancel), Ui.BTN, Ui.TEXT,
                v -> dlg[0].dismiss()),
                Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(btns, Blocks.gap(a, 16));

        // Deletes by the original p.id and closes the detail view after confirmation.
        if (!isNew) col.addView(Ui.button(a, a.getString(R.string.delete), Ui.BTN, Ui.WARN, v ->
                Dialogs.confirm(a, p.name, a.getString(R.string.place_delete_ask), R.string.delete, () -> {
                    Store.deletePlace(a, p.id);
                    dlg[0].dismiss();
                    a.closeDetail();
                })), Blocks.gap(a, 8));

        dlg[0] = Dialogs.showForm(a, col);
    }

    /** Looks up the address and lets the user place the pin from one of the hits. */
    private static void find(MainActivity a, String q, double[] pos,
                             FixedCursorEditText address, Runnable refresh, AlertDialog[] dlg) {
        // Queries under two characters only show the hint again.
        if (q.length() < 2) {
            Toast.makeText(a, R.string.place_address_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(a, R.string.route_searching, Toast.LENGTH_SHORT).show();
        // Geo.search runs through Vt.async; results and errors come back to the two callbacks, and
        // no hits falls through to the plain map picker.
        Vt.async(a, () -> Geo.search(q), hits -> {
            if (hits.isEmpty()) {
                Toast.makeText(a, R.string.place_nothing_found, Toast.LENGTH_LONG).show();
                pickOnMap(a, pos, refresh, dlg);
                return;
            }
            String[] labels = new String[hits.size()];
            for (int i = 0; i < labels.length; i++) {
                Geo.Hit h = hits.get(i);
                // Each label is name and detail, plus an approximate marker for hits that are not
                // exact.
                labels[i] = h.name + "\n" + h.detail
                        + (h.exact ? "" : "\n" + a.getString(R.string.place_approx));
            }
            Dialogs.menu(a, a.getString(R.string.place_pick_hit), labels, which -> {
                // Exact hits open at zoom 18, others at 16.
                Geo.Hit h = hits.get(which);
                // Open the map at the hit so the exact spot can be set.
                openMap(a, h.lat, h.lon, h.exact ? 18 : 16, pos, refresh, dlg);
            });
        }, e -> Toast.makeText(a, Vt.messageRes(e), Toast.LENGTH_LONG).show());
    }

    private static void pickOnMap(MainActivity a, double[] pos, Runnable refresh, AlertDialog[] dlg) {
        boolean has = Place.valid(pos[0], pos[1]);
        // With a valid position the map opens there at zoom 17; otherwise it opens at a fixed
        // default centre at zoom 9.
        openMap(a, has ? pos[0] : 58.45, has ? pos[1] : 13.2, has ? 17 : 9, pos, refresh, dlg);
    }

    /**
     * The map is an overlay in the activity, so the form hides while it is up. However the map
     * closes (Use this point, Back, the header arrow), the form shows again. A rebuild takes the
     * map off the window and puts it back; only a map left without a parent has closed.
     */
    private static void openMap(MainActivity a, double lat, double lon, int z, double[] pos,
                                Runnable refresh, AlertDialog[] dlg) {
        // hide rather than dismiss, so the form and its holders survive while the map is up.
        dlg[0].hide();
        // The picked point goes into pos and refresh shows it in the form.
        MapPick.open(a, lat, lon, z, ll -> {
            pos[0] = ll[0];
            pos[1] = ll[1];
            refresh.run();
        }).addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) {
                // The check is posted to the main looper, so a rebuild has already reattached the
                // map; only a map that stays without a parent has closed and brings the form back.
                new Handler(Looper.getMainLooper()).post(() -> { if (v.getParent() == null) dlg[0].show(); });
            }
        });
    }

    /**
     * Where the bus stops for this place: a stop near the position, one of the
     * demand stops, or a stop found by search.
     */
    private static void chooseStop(MainActivity a, double[] pos, boolean demand,
                                   String[] stop, double[] stopPos, Runnable refresh) {
        List<String> dstops = Store.demand(a).stops;
        // 0 = near the position, 1 = a demand stop, 2 = search
        List<String> items = new ArrayList<>();
        // kinds runs parallel to items and maps a menu index to its option. With no position and
        // demand ticked, items are [demand name, search] and kinds [1, 2], so index 0 goes to case
        // 1.
        List<Integer> kinds = new ArrayList<>();
        if (Place.valid(pos[0], pos[1])) {
            items.add(a.getString(R.string.place_stop_near));
            kinds.add(0);
        }
        if (demand) {
            items.add(Store.demand(a).name);
            kinds.add(1);
        }
        items.add(a.getString(R.string.place_stop_search));
        kinds.add(2);

        Dialogs.menu(a, a.getString(R.string.place_stop),
                items.toArray(new String[0]), which -> {
			switch (kinds.get(which)) {
				// The stop chosen near pos fills all four stop holders through setStop.
				case 0 -> Nearby.pick(a, a.getString(R.string.place_stop_near), pos[0], pos[1], s -> { setStop(stop, stopPos, s); refresh.run(); });
				case 1 -> {
					List<String> usable = new ArrayList<>();
					// Demand entries whose gid part is empty are left out; if none remain a toast
					// is shown instead of the menu.
					for (String d : dstops) if (!Demand.stopGid(d).isEmpty()) usable.add(d);
					if (usable.isEmpty()) { Toast.makeText(a, R.string.route_demand_none, Toast.LENGTH_LONG).show(); return; }
					String[] names = new String[usable.size()];
					for (int i = 0; i < names.length; i++) names[i] = Demand.stopName(usable.get(i));
					// This path sets no coordinates, so stopPos is cleared to NaN and toJson skips
					// it.
					Dialogs.menu(a, Store.demand(a).name, names, w -> { stop[0] = names[w]; stop[1] = Demand.stopGid(usable.get(w));
						stopPos[0] = Double.NaN;
						stopPos[1] = Double.NaN;
						refresh.run();
					});
				}
				// Kind 2, the name search.
				default -> searchStop(a, stop, stopPos, refresh);
			}
		});
    }

    /**
     * Copies name, gid and coordinates; a stop without coordinates leaves NaN, as Place expects.
     */
    private static void setStop(String[] stop, double[] stopPos, Vt.Stop s) {
        stop[0] = s.name;
        stop[1] = s.gid;
        stopPos[0] = s.lat;
        stopPos[1] = s.lon;
    }

    /** Searches stops by name and lets the user pick one. */
    private static void searchStop(MainActivity a, String[] stop, double[] stopPos, Runnable refresh) {
        LinearLayout col = Dialogs.formColumn(a, a.getString(R.string.place_stop_search));
        FixedCursorEditText q = Dialogs.field(a, a.getString(R.string.route_stops_hint), "", false);
        col.addView(q, Blocks.gap(a, 8));
        AlertDialog[] dlg = new AlertDialog[1];
        LinearLayout btns = new LinearLayout(a);
        btns.addView(Ui.button(a, a.getString(R.string.route_find), Ui.ACCENT, Color.BLACK, v -> {
            String s = q.getText().toString().trim();
            Vt.Client cl = Vt.client(a);
            // Searching needs a client; without one a toast asks for the key and the form stays
            // open.
            if (cl == null) { Toast.makeText(a, R.string.vt_need_key, Toast.LENGTH_LONG).show(); return; }
            // Queries under two characters do nothing and the form stays open.
            if (s.length() < 2) return;
            // The search form closes before the request, so results appear as a separate menu.
            dlg[0].dismiss();
            Vt.async(a, () -> cl.stops(s), stops -> {
                if (stops.isEmpty()) {
                    Toast.makeText(a, R.string.route_no_stops, Toast.LENGTH_LONG).show();
                    return;
                }
                String[] labels = new String[stops.size()];
                for (int i = 0; i < labels.length; i++) labels[i] = stops.get(i).name;
                Dialogs.menu(a, a.getString(R.string.route_pick_stop), labels, w -> {
                    setStop(stop, stopPos, stops.get(w));
                    refresh.run();
                });
            }, e -> Toast.makeText(a, Vt.messageRes(e), Toast.LENGTH_LONG).show());
        }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        btns.addView(Ui.button(a, a.getString(R.string.cancel), Ui.BTN, Ui.TEXT,
                v -> dlg[0].dismiss()),
                Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(btns, Blocks.gap(a, 12));
        dlg[0] = Dialogs.showForm(a, col);
    }

}
