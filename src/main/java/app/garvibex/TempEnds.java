/*
 * Shows a dialog for choosing a temporary route end and reports the choice through one of OnPick's
 * two callbacks. Find searches stops by name through the Vt client and offers the results as a
 * menu. When withPlaces is set, extra buttons offer saved places or the home place. A picked stop
 * goes to stop and a usable place to place, and the dialog is dismissed just before either
 * callback runs.
 */
package app.garvibex;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;

/** Picks a temporary route end: a searched stop, a saved place or home. */
final class TempEnds {
  /**
   * stop receives a stop chosen from a search; place receives a saved or home place that has a
   * stop or is served on demand.
   */
  interface OnPick { void stop(Vt.Stop s); void place(Place p); }
  private TempEnds() {}

  static void open(MainActivity a, CharSequence title, boolean withPlaces, OnPick ok) {
    LinearLayout f = Dialogs.formColumn(a, title);
    FixedCursorEditText q = Dialogs.field(a, a.getString(R.string.route_stops_hint), "", false);
    f.addView(q);
    // Held in an array so the nested callbacks can dismiss the dialog created at the end of open.
    AlertDialog[] dg = new AlertDialog[1];
    LinearLayout row = new LinearLayout(a);
    row.addView(Ui.button(a, a.getString(R.string.route_find), Ui.ACCENT, Color.BLACK,
            v -> find(a, q.getText().toString().trim(), ok, dg)),
        Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
    if (withPlaces) {
      row.addView(Ui.button(a, "📍", Ui.BTN, Ui.TEXT,
              v -> places(a, ok, dg)),
          Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 4, 0));
      row.addView(Ui.button(a, "🏠", Ui.BTN, Ui.TEXT, v -> {
            // Home goes through the same use path as a saved place; without one a toast is shown
            // and the dialog stays open.
            Place h = Store.homePlace(a);
            if (h == null) Toast.makeText(a, R.string.route_home_none, Toast.LENGTH_LONG).show();
            else use(a, h, ok, dg);
          }),
          Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0, 0));
    }
    f.addView(row, Blocks.gap(a, 8));
    f.addView(Ui.button(a, a.getString(R.string.cancel), Ui.BTN, Ui.TEXT,
        v -> dg[0].dismiss()), Blocks.gap(a, 12));
    dg[0] = Dialogs.showForm(a, f);
  }

  private static void find(MainActivity a, String query, OnPick ok, AlertDialog[] dg) {
    // Queries under two characters are not sent, and the hint text is reused as the message.
    if (query.length() < 2) {
      Toast.makeText(a, R.string.route_stops_hint, Toast.LENGTH_SHORT).show(); return;
    }
    Vt.Client c = Vt.client(a);
    // Without a client the need-key message is shown and no search is attempted.
    if (c == null) { Toast.makeText(a, R.string.vt_need_key, Toast.LENGTH_LONG).show(); return; }
    Toast.makeText(a, R.string.route_searching, Toast.LENGTH_SHORT).show();
    // Vt.async runs the query and hands either the stop list or the error to the matching
    // callback.
    Vt.async(a,
        () -> c.stops(query),
        stops -> {
          if (stops.isEmpty()) {
            Toast.makeText(a, R.string.route_no_stops, Toast.LENGTH_LONG).show(); return;
          }
          String[] names = new String[stops.size()];
          for (int i = 0; i < names.length; i++) names[i] = stops.get(i).name;
          Dialogs.menu(a, a.getString(R.string.route_pick_stop), names, which -> {
            // The search dialog closes only once a stop is picked, so leaving the menu keeps it
            // open for another search.
            dg[0].dismiss(); ok.stop(stops.get(which));
          });
        },
        err -> Toast.makeText(a, Vt.messageRes(err), Toast.LENGTH_LONG).show());
  }

  private static void places(MainActivity a, OnPick ok, AlertDialog[] dg) {
    List<Place> all = Store.places(a);
    // With no saved places the home-missing text is shown.
    if (all.isEmpty()) {
      Toast.makeText(a, R.string.route_home_none, Toast.LENGTH_LONG).show(); return;
    }
    String[] names = new String[all.size()];
    for (int i = 0; i < names.length; i++)
      names[i] = "📍  " + all.get(i).name + (all.get(i).demand ? "  🚕" : "");
    Dialogs.menu(a, a.getString(R.string.route_pick_place), names, which ->
        use(a, all.get(which), ok, dg));
  }

  private static void use(MainActivity a, Place p, OnPick ok, AlertDialog[] dg) {
    // A place with a stored stop, or one served on demand, is returned at once.
    if (p.hasStop() || p.demand) { dg[0].dismiss(); ok.place(p); return; }
    // Without a stored position there is nothing to search near, so the user is told a stop is
    // needed.
    if (!p.hasPos()) {
      Toast.makeText(a, R.string.place_need_stop, Toast.LENGTH_LONG).show(); return;
    }
    // No stop stored yet: let the user pick one near the place and remember it
    Nearby.pick(a, a.getString(R.string.place_stop_near), p.lat, p.lon, s -> {
      // The chosen stop is copied onto the place and saved through Store.updatePlace, so the next
      // pick of this place returns directly.
      p.stopName = s.name; p.stopGid = s.gid; p.stopLat = s.lat; p.stopLon = s.lon;
      Store.updatePlace(a, p);
      dg[0].dismiss();
      ok.place(p);
    });
  }
}
