/*
 * Builds the screen for one saved place: a fixed header, then a scrolling column with address,
 * position, demand and stop lines, note, route shortcuts and the nearby-stops list. The
 * constructor lays out the fixed parts, calls drawStops to fill the status line and stop rows from
 * place.near, then may call refetch. refetch fetches through Vt.async and, on success, replaces
 * place.near, stamps nearAt, persists with Store.updatePlace and redraws. Each edit to the place
 * is persisted before activity.changed is called.
 */
package app.garvibex;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A saved place: its position, the stops near it and shortcuts for routes from or to it.
 *
 * The nearby stops are kept on the place and fetched again when there are none yet or the
 * last fetch is older than a month. Moving the place on the map clears them.
 */
final class PlaceView extends LinearLayout {

    private final MainActivity activity;
    private final Place place;
    final ScrollView scroll;

    /**
     * Status line under the nearby heading; drawStops, refetch and refetch's error callback all
     * write it, and only the error callback turns it WARN.
     */
    private final TextView status;
    /**
     * Holds one row per nearby stop; drawStops empties it before refilling, so redraws never
     * duplicate rows.
     */
    private final LinearLayout stopsBox;

    PlaceView(MainActivity activity, Place place) {
        super(activity);
        this.activity = activity;
        this.place = place;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        addView(Blocks.header(activity, place.name,
                        Blocks.iconBtn(activity, R.drawable.ic_edit, Ui.TEXT, activity.getString(R.string.edit),
                                v -> PlaceEditor.open(activity, place, null))),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        scroll = new ScrollView(activity);
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(VERTICAL);
        int pad = Ui.dp(activity, 16);
        col.setPadding(pad, Ui.dp(activity, 4), pad, pad * 2);
        scroll.addView(col);
        // Height 0 with weight 1 lets the scroll view take all space left below the header.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        if (!place.address.isEmpty())
            col.addView(Ui.text(activity, place.address, 17, Ui.TEXT, true));

        if (place.hasPos()) {
            col.addView(Ui.text(activity, "📍 " + place.coords(), 14, Ui.DIM, false), Blocks.gap(activity, 2));
            LinearLayout map = new LinearLayout(activity);
            map.addView(Ui.button(activity, activity.getString(R.string.place_adjust), Ui.BTN, Ui.TEXT, v -> {
                        // Opens the picker at the current point with zoom 17; the callback
                        // receives the new point as p[0] latitude and p[1] longitude.
                        MapPick.open(activity, place.lat, place.lon, 17, p -> {
                            place.lat = p[0];
                            place.lon = p[1];
                            place.near.clear();       // the stops were fetched for the old point
                            // With nearAt at 0 and the list empty, the age check in the
                            // constructor also passes, so the next build of this view refetches.
                            place.nearAt = 0;
                            Store.updatePlace(activity, place);
                            // The place is stored first, then the activity is notified of the
                            // change.
                            activity.changed();
                        });
                    }),
                    Ui.lpMargin(activity, 0, LayoutParams.WRAP_CONTENT, 1f, 0, 0, 4, 0));
            map.addView(Ui.button(activity, activity.getString(R.string.bus_open_map), Ui.BTN, Ui.TEXT,
                            v -> openInMapApp()),
                    Ui.lpMargin(activity, 0, LayoutParams.WRAP_CONTENT, 1f, 4, 0, 0, 0));
            col.addView(map, Blocks.gap(activity, 8));
        } else {
            col.addView(Blocks.note(activity, activity.getString(R.string.place_no_pos_hint)),
                    Blocks.gap(activity, 6));
            col.addView(Ui.button(activity, activity.getString(R.string.place_set_pos), Ui.ACCENT, Color.BLACK,
                            v -> PlaceEditor.open(activity, place, null)),
                    Blocks.gap(activity, 8));
        }

        if (place.demand)
            col.addView(Ui.text(activity, "🚕  " + activity.getString(R.string.place_demand_on,
                    Store.demand(activity).name), 14, Ui.ACCENT, false), Blocks.gap(activity, 10));

        // hasStop chooses both the text and its colour: normal text naming the stop, or the
        // no-stop message in WARN.
        col.addView(Ui.text(activity, place.hasStop()
                        ? "🚏  " + activity.getString(R.string.place_stop_used, place.stopName)
                        : activity.getString(R.string.place_no_stop),
                14, place.hasStop() ? Ui.TEXT : Ui.WARN, false), Blocks.gap(activity, 4));

        if (!place.note.isEmpty())
            col.addView(Blocks.textCard(activity, place.note), Blocks.gap(activity, 10));

        LinearLayout routes = new LinearLayout(activity);
        routes.addView(Ui.button(activity, activity.getString(R.string.place_route_from), Ui.BTN, Ui.TEXT,
                        v -> routeWithPlace(true)),
                Ui.lpMargin(activity, 0, LayoutParams.WRAP_CONTENT, 1f, 0, 0, 4, 0));
        routes.addView(Ui.button(activity, activity.getString(R.string.place_route_to), Ui.BTN, Ui.TEXT,
                        v -> routeWithPlace(false)),
                Ui.lpMargin(activity, 0, LayoutParams.WRAP_CONTENT, 1f, 4, 0, 0, 0));
        col.addView(routes, Blocks.gap(activity, 12));

        col.addView(Blocks.heading(activity, activity.getString(R.string.near_title)));
        status = Ui.text(activity, "", 13, Ui.DIM, false);
        col.addView(status);
        stopsBox = new LinearLayout(activity);
        stopsBox.setOrientation(VERTICAL);
        col.addView(stopsBox, Blocks.gap(activity, 6));
        col.addView(Ui.button(activity, activity.getString(R.string.near_update), Ui.BTN, Ui.TEXT, v -> refetch()),
                Blocks.gap(activity, 8));
        col.addView(Blocks.note(activity, activity.getString(R.string.near_note)), Blocks.gap(activity, 6));

        // Drawing before any refetch shows the stored list, or the reason there is none, while a
        // fetch is running.
        drawStops();

        // The 30L keeps the product in long: 30 days is 2,592,000,000 ms, which is more than an
        // int can hold.
        long monthMs = 30L * 24 * 60 * 60 * 1000;
        // A fetch starts only with a position and a client, and when the list is empty or stale.
        // For example, nearAt 31 days ago gives an age above monthMs, so the list is fetched
        // again. Without a client no automatic fetch or toast happens here.
        if (place.hasPos() && Vt.client(activity) != null
                && (place.near.isEmpty() || System.currentTimeMillis() - place.nearAt > monthMs))
            refetch();
    }

    /**
     * Checks run in this order: no position gives near_need_pos; an empty list gives vt_need_key
     * or near_none_yet; otherwise the fetch date and one row per stop are shown.
     */
    private void drawStops() {
        stopsBox.removeAllViews();
        if (!place.hasPos()) {
            status.setText(R.string.near_need_pos);
            return;
        }
        if (place.near.isEmpty()) {
            status.setText(Vt.client(activity) == null ? R.string.vt_need_key : R.string.near_none_yet);
            return;
        }
        // nearAt is formatted as a medium date in the device's default locale.
        status.setText(activity.getString(R.string.near_status,
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(place.nearAt))));
        for (Vt.Stop s : place.near) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(VERTICAL);
            row.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 8), Ui.dp(activity, 14), Ui.dp(activity, 8));
            row.setMinimumHeight(Ui.dp(activity, 56));
            Ui.pressable(row, Ui.CARD, 12, activity);
            row.addView(Ui.text(activity, Nearby.icon(s) + "  " + s.name, 16, Ui.TEXT, true));
            String d = Nearby.distance(activity, s);
            // The distance line is left out when Nearby.distance returns an empty string.
            if (!d.isEmpty())
                row.addView(Ui.text(activity, d, 13, Ui.DIM, false));
            row.setOnClickListener(v -> stopMenu(s));
            stopsBox.addView(row, Blocks.gap(activity, 6));
        }
    }

    private void refetch() {
        // These guards repeat the constructor's, but a missing client shows a toast here because
        // the update button also calls this method.
        if (!place.hasPos()) return;
        Vt.Client cl = Vt.client(activity);
        if (cl == null) {
            Toast.makeText(activity, R.string.vt_need_key, Toast.LENGTH_LONG).show();
            return;
        }
        status.setTextColor(Ui.DIM);
        status.setText(R.string.route_searching);
        // Copies of the point the fetch was made for, compared in the success callback against the
        // place's current position.
        double lat = place.lat, lon = place.lon;
        Vt.async(activity, () -> Nearby.fetch(cl, lat, lon),
                stops -> {
                    // A result for a point the place has since been moved from is dropped.
                    if (place.lat != lat || place.lon != lon) return;
                    // The list is replaced, not merged, so stops that are no longer returned
                    // disappear.
                    place.near.clear();
                    place.near.addAll(stops);
                    // A successful fetch restarts the month counted by the constructor's age
                    // check.
                    place.nearAt = System.currentTimeMillis();
                    Store.updatePlace(activity, place);
                    drawStops();
                },
                e -> {
                    // The error stays in the status until the next drawStops or refetch overwrites
                    // it; refetch also sets the colour back.
                    status.setTextColor(Ui.WARN);
                    status.setText(Vt.messageRes(e));
                });
    }

    private void stopMenu(Vt.Stop s) {
        // Label positions are the indices used by the switch below; the fifth label, open map,
        // falls to default, so reordering labels means reordering cases.
        String[] labels = {
                activity.getString(R.string.near_route_from),
                activity.getString(R.string.near_route_to),
                activity.getString(R.string.near_use_for, place.name),
                activity.getString(R.string.near_lines),
                activity.getString(R.string.bus_open_map)};
        Dialogs.menu(activity, s.name, labels, which -> {
            switch (which) {
                case 0:
                case 1: {
                    // The stop as an endpoint of a fresh route.
                    Route d = new Route();
                    if (which == 0) {
                        d.fromName = s.name;
                        d.fromGid = s.gid;
                    } else {
                        d.toName = s.name;
                        d.toGid = s.gid;
                    }
                    RouteEditor.open(activity, null, d);
                    break;
                }
                case 2:
                    // Copies the stop's name, gid and coordinates onto the place, then persists
                    // and notifies like the map-pick callback.
                    place.stopName = s.name;
                    place.stopGid = s.gid;
                    place.stopLat = s.lat;
                    place.stopLon = s.lon;
                    Store.updatePlace(activity, place);
                    activity.changed();
                    break;
                case 3:
                    Nearby.showLines(activity, s);
                    break;
                default:
                    // A stop without a position does nothing for this choice.
                    if (s.hasPos())
                        geo(s.lat, s.lon, s.name);
            }
        });
    }

    // -----------------------------------------------------------------------------------
    // Travel involving this place
    // -----------------------------------------------------------------------------------

    private void routeWithPlace(boolean asOrigin) {
        // A route needs either a chosen stop or demand on the place; asOrigin tells
        // Store.applyPlace which end of the new route the place fills.
        if (!place.hasStop() && !place.demand) {
            Toast.makeText(activity, R.string.place_need_stop, Toast.LENGTH_LONG).show();
            return;
        }
        Route d = new Route();
        Store.applyPlace(d, place, asOrigin);
        RouteEditor.open(activity, null, d);
    }

    private void openInMapApp() {
        geo(place.lat, place.lon, place.name);
    }

    private void geo(double lat, double lon, String what) {
        try {
            // Locale.ROOT keeps the decimal separator a dot, since a comma would break the geo URI
            // in some locales. Five decimals is about a metre: 57.70887, 11.97456 gives
            // geo:57.70887,11.97456?q=57.70887,11.97456(name). Uri.encode escapes the label so
            // spaces or parentheses in it cannot split the query.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
                    Locale.ROOT, "geo:%.5f,%.5f?q=%.5f,%.5f(%s)",
                    lat, lon, lat, lon, Uri.encode(what)))));
        } catch (RuntimeException e) {
            // When no app handles the intent, startActivity throws ActivityNotFoundException, a
            // RuntimeException, and the toast reports it.
            Toast.makeText(activity, R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }
}
