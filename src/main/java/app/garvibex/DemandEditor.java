/*
 * Shows a form dialog for editing the stored demand setup. On save, it builds a new Demand from
 * the fields, validates the window lines, stores the result and runs the caller's callback. Any
 * validation failure shows a toast and returns, leaving the dialog open and the stored setup
 * unchanged. The walk-minutes field shows the minutes held inside the stop lines, and its edits
 * are folded back into those lines only when its text was changed.
 */
package app.garvibex;

import android.view.ViewGroup;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

// The editor of the demand-responsive traffic setup.
final class DemandEditor {
    private DemandEditor() {}

    /**
     * Adds a label and a numeric-keyboard field prefilled with the value, and returns the field so
     * the save handler can read it.
     */
    private static FixedCursorEditText number(MainActivity a, LinearLayout col, int lbl, int v) {
        col.addView(Dialogs.label(a, a.getString(lbl)));
        FixedCursorEditText e = Dialogs.field(a, "", String.valueOf(v), false);
        e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        col.addView(e);
        return e;
    }

    /**
     * Blank or non-numeric text yields the fallback, so clearing a number field keeps the previous
     * value.
     */
    private static int num(FixedCursorEditText e, int fallback) {
        try { return Integer.parseInt(e.getText().toString().trim()); }
        catch (NumberFormatException x) { return fallback; }
    }

    private static String lines(List<String> l) { return Tools.join(l); }

    // One line per stop that has walk minutes.
    static String walksText(Demand d) {
        // Newlines go only between entries, so there is no trailing newline; stops without walk
        // minutes are left out.
        StringBuilder b = new StringBuilder();
        for (String s : d.stops)
            if (Demand.stopWalk(s) > 0)
                b.append(b.length() == 0 ? "" : "\n").append(Demand.stopName(s))
                        .append("").append(Demand.stopWalk(s));
        return b.toString();
    }

    // Lower-cased stop name -> walk minutes; null after reporting a bad line.
    static java.util.Map<String, Integer> parseWalks(MainActivity a, String text) {
        java.util.Map<String, Integer> out = new java.util.HashMap<>();
        java.util.regex.Pattern p = java.util.regex.Pattern.compile("", java.util.regex.Pattern.CASE_INSENSITIVE);
        // Lines are checked in order, and the first one the pattern rejects aborts the whole parse
        // with a toast; blank lines are skipped. A later line for the same name overwrites an
        // earlier one, and zero minutes are left out of the map, which removes that stop's walk on
        // save.
        for (String line : text.split("\n")) {
            String l = line.trim(); if (l.isEmpty()) continue;
            java.util.regex.Matcher m = p.matcher(l);
            if (!m.matches()) {
                Toast.makeText(a, a.getString(R.string.nt_walk_bad, l), Toast.LENGTH_LONG).show();
                return null; }
            int min = Integer.parseInt(m.group(2));
            if (min > 0) out.put(m.group(1).trim().toLowerCase(java.util.Locale.ROOT), min); }
        return out; }

    static void open(MainActivity a, Runnable done) {
        // The stored setup is read once; its values fill the fields and act as fallbacks for the
        // name, note, numbers and kept skips when saving.
        Demand d = Store.demand(a);
        LinearLayout col = Dialogs.formColumn(a, a.getString(R.string.nt_title));

        col.addView(Blocks.note(a, a.getString(R.string.nt_note)), Blocks.gap(a, 6));

        col.addView(Dialogs.label(a, a.getString(R.string.nt_name)));
        FixedCursorEditText name = Dialogs.field(a, "", d.name, false);
        col.addView(name);
        col.addView(Dialogs.label(a, a.getString(R.string.nt_phone)));
        FixedCursorEditText phone = Dialogs.field(a, "", d.phone, false);
        phone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        col.addView(phone);

        col.addView(Dialogs.label(a, a.getString(R.string.nt_homes)));
        FixedCursorEditText homes = Dialogs.field(a, "",
                lines(d.homes), true);
        col.addView(homes);

        col.addView(Dialogs.label(a, a.getString(R.string.nt_windows)));
        FixedCursorEditText windows = Dialogs.field(a, "",
                lines(d.windows).replace("\n", ""), true);
        col.addView(windows);

        col.addView(Dialogs.label(a, a.getString(R.string.nt_extra)));
        FixedCursorEditText extra = Dialogs.field(a, "",
                lines(d.extra).replace("\n", ""), true);
        col.addView(extra);

        col.addView(Dialogs.label(a, a.getString(R.string.nt_stops)));
        FixedCursorEditText stops = Dialogs.field(a, "", lines(d.stops), true);
        stops.setMinLines(4);
        col.addView(stops);

        col.addView(Dialogs.label(a, a.getString(R.string.nt_walks)));
        // The original walks text is kept so that saving can tell whether the user edited it.
        final String walks0 = walksText(d);
        FixedCursorEditText walks = Dialogs.field(a, "", walks0, true);
        col.addView(walks);

        FixedCursorEditText rideMin = number(a, col, R.string.nt_ride_min, d.rideMin);
        FixedCursorEditText rideMax = number(a, col, R.string.nt_ride_max, d.rideMax);
        FixedCursorEditText margin = number(a, col, R.string.nt_margin, d.margin);
        FixedCursorEditText lead = number(a, col, R.string.nt_lead, d.leadMin);

        // A one-element array lets the button lambdas reach the dialog, which exists only after
        // showForm returns below.
        AlertDialog[] dlg = new AlertDialog[1];
        LinearLayout bar = new LinearLayout(a);
        bar.addView(Ui.button(a, a.getString(R.string.save), Ui.ACCENT, Color.BLACK, v -> {
            Demand n = new Demand();
            n.name = name.getText().toString().trim();
            // An emptied name field falls back to the previous name.
            if (n.name.isEmpty()) n.name = d.name;
            n.phone = phone.getText().toString().trim();
            n.note = d.note; // not edited here
            for (String h : homes.getText().toString().split("\n"))
                if (!h.trim().isEmpty()) n.homes.add(h.trim());
            List<String> ws = new ArrayList<>();
            // Each window must split into exactly two parts that Tools.normTime turns into
            // non-empty times; any other line aborts the save with a toast naming that line.
            for (String w : windows.getText().toString().split("")) {
                if (w.trim().isEmpty()) continue;
                String[] p = w.trim().split("");
                String from = p.length == 2 ? Tools.normTime(p[0]) : "";
                String to = p.length == 2 ? Tools.normTime(p[1]) : "";
                if (from.isEmpty() || to.isEmpty()) {
                    Toast.makeText(a, a.getString(R.string.nt_window_bad, w.trim()),
                            Toast.LENGTH_LONG).show();
                    return; }
                ws.add(from + "" + to); }
            n.windows = ws;
            for (String w : extra.getText().toString().split("")) {
                if (w.trim().isEmpty()) continue;
                // Extra windows are only checked with DemandPlan.parse; what is stored is the
                // trimmed line text, not the parsed result.
                DemandPlan.Win x = DemandPlan.parse(w);
                if (x == null) {
                    Toast.makeText(a, a.getString(R.string.nt_extra_bad, w.trim()),
                            Toast.LENGTH_LONG).show();
                    return; }
                n.extra.add(w.trim().replaceAll("", "")); }

            for (String s : stops.getText().toString().split("\n"))
                if (!s.trim().isEmpty()) n.stops.add(s.trim());
            // Walk minutes are only rewritten when the walks text was changed.
            if (!walks.getText().toString().equals(walks0)) {
                java.util.Map<String, Integer> wm = parseWalks(a, walks.getText().toString());
                if (wm == null) return;
                // Stops that have no entry in the walk map lose any minutes they had but keep
                // their name and gid; stops found in the map get the new minutes added after the
                // gid.
                for (int idx = 0; idx < n.stops.size(); idx++) {
                    String s = n.stops.get(idx), nm = Demand.stopName(s);
                    String gid = Demand.stopGid(s);
                    Integer m = wm.get(nm.toLowerCase(java.util.Locale.ROOT));
                    n.stops.set(idx, m == null ? (gid.isEmpty() ? nm : nm + "" + gid)
                            : nm + "" + gid + "" + m); } }
            // Keep the skips whose stop is still listed.
            for (String g : d.skip)
                for (String s : n.stops)
                    if (Demand.stopGid(s).equals(g)) { n.skip.add(g); break; }
            // Same clamps as Demand.fromJson, with the old values as fallbacks: rideMin 0 becomes
            // 1, and a rideMax below rideMin is raised to it.
            n.rideMin = Math.max(1, num(rideMin, d.rideMin));
            n.rideMax = Math.max(n.rideMin, num(rideMax, d.rideMax));
            n.margin = Math.max(0, num(margin, d.margin));
            n.leadMin = Math.max(0, num(lead, d.leadMin));
            // The setup is stored before the dialog closes and before the done callback runs, so
            // the callback runs after the new setup is in the store.
            Store.setDemand(a, n);
            Toast.makeText(a, R.string.nt_saved, Toast.LENGTH_SHORT).show();
            dlg[0].dismiss();
            if (done != null) done.run();
        }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        bar.addView(Ui.button(a, a.getString(R.string.cancel), Ui.BTN, Ui.TEXT,
                v -> dlg[0].dismiss()),
                Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(bar, Blocks.gap(a, 16));
        dlg[0] = Dialogs.showForm(a, col);
    }
}
