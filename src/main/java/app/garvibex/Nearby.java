package app.garvibex;

import android.widget.Toast;

import java.time.LocalDateTime;
import java.util.function.Consumer;

/**
 * Near-me stops — a pure helper with no screen of its own. Fetch the stops
 * around a position, format them for a menu, and show which lines serve a stop.
 */
final class Nearby {

    private Nearby() {}

    /** The "near here" fetch: a small area first, widened once if thin. */
    static final int RADIUS = 3000;
    static final int COUNT = 12;
    static final int WIDE_RADIUS = 10_000;

    // ── pure ────────────────────────────────────────────────────────────────

    /**
     * Stops near the position. A second, wider lookup is made only when the
     * first one comes back with fewer than three stops. May block, so it is
     * run off the main thread. Throws {@link Vt.VtException} when the call
     * itself fails.
     */
    static java.util.List<Vt.Stop> fetch(Vt.Client cl, double lat, double lon) throws Vt.VtException {
        java.util.List<Vt.Stop> l = cl.nearby(lat, lon, RADIUS, COUNT);
        // The wider result replaces the first one rather than adding to it. It is returned even if
        // it also has fewer than three stops.
        return l.size() >= 3 ? l : cl.nearby(lat, lon, WIDE_RADIUS, COUNT);
    }

    /** The mode glyph for a stop: a train for train stops, otherwise a bus. */
    static String icon(Vt.Stop s) { return s.looksLikeTrain() ? "🚆" : "🚌"; }

    /** The walking distance and time to the stop. Empty when the distance is unknown. */
    static String distance(MainActivity a, Vt.Stop s) {
        // A negative distance marks it as unknown.
        return s.meters < 0 ? ""
                : a.getString(R.string.near_walk, Geo.distText(s.meters), Geo.walkMinutes(s.meters));
    }

    // ── dialogs ─────────────────────────────────────────────────────────────

    /** Fetch the stops near the position, then hand them to {@code ok}. */
    static void load(MainActivity a, double lat, double lon, Consumer<java.util.List<Vt.Stop>> ok) {
        Vt.Client cl = Vt.client(a);
        // Without a client nothing is fetched and ok is never called.
        if (cl == null) { Toast.makeText(a, R.string.vt_need_key, Toast.LENGTH_LONG).show(); return; }
        Toast.makeText(a, R.string.route_searching, Toast.LENGTH_SHORT).show();
        Vt.async(a, () -> fetch(cl, lat, lon), ok,
                e -> Toast.makeText(a, Vt.messageRes(e), Toast.LENGTH_LONG).show());
    }

    /** Every stop near the position, one row each — to pick nearest instead of typing. */
    static void pick(MainActivity a, CharSequence title, double lat, double lon, Consumer<Vt.Stop> chosen) {
        load(a, lat, lon, ns -> {
            // An empty result shows a toast and no menu.
            if (ns.isEmpty()) { Toast.makeText(a, R.string.near_none, Toast.LENGTH_LONG).show(); return; }
            String[] items = new String[ns.size()];
            for (int i = 0; i < items.length; i++)
                items[i] = icon(ns.get(i)) + "  " + ns.get(i).name + "\n" + distance(a, ns.get(i));
            // Rows are built in list order, so the chosen index maps straight back to ns.
            Dialogs.menu(a, title, items, i -> chosen.accept(ns.get(i)));
        });
    }

    /**
     * Which lines serve the stop, sorted by mode and then line, each with its
     * direction when there is one.
     */
    static void showLines(MainActivity a, Vt.Stop s) {
        Vt.Client cl = Vt.client(a);
        if (cl == null) { Toast.makeText(a, R.string.vt_need_key, Toast.LENGTH_LONG).show(); return; }
        Toast.makeText(a, R.string.route_searching, Toast.LENGTH_SHORT).show();
        Vt.async(a, () -> cl.linesAt(s.gid, LocalDateTime.now(Vt.SE), 3), lines -> {
            if (lines.isEmpty()) {
                Dialogs.text(a, s.name, a.getString(R.string.near_no_lines));
                return;
            }
            // The result is sorted in a copy, leaving the list the client returned unchanged.
            java.util.List<Vt.StopLine> ls = new java.util.ArrayList<>(lines);
            java.util.Collections.sort(ls, (x, y) -> {
                // Modes compare case-insensitively; lines within one mode are ordered by Tools.SV.
                int k = x.mode.compareToIgnoreCase(y.mode);
                return k != 0 ? k : Tools.SV.compare(x.line, y.line);
            });
            StringBuilder sb = new StringBuilder();
            for (Vt.StopLine l : ls)
                sb.append(Vt.modeIcon(l.mode)).append("  ").append(l.line)
                        .append(l.direction.isEmpty() ? "" : "  →  " + l.direction).append('\n');
            sb.append('\n').append(a.getString(R.string.near_lines_note));
            Dialogs.text(a, s.name, sb.toString());
        }, e -> Toast.makeText(a, Vt.messageRes(e), Toast.LENGTH_LONG).show());
    }
}
