/*
 * Builds the whole Settings screen once, in the constructor: a fixed header on top and a scrolling
 * column under it, with each section made of a heading, a note and one or more buttons. Every
 * value shown here is read from Store or a helper at build time, including the selected screen
 * mode, the more count, the key status, the data counts and the update label, so a change only
 * appears after the screen is built again. Choice buttons write to Store and then call the
 * activity's rebuildAll. Most other buttons hand off to the activity's export and import starters
 * or open dialogs and editors, some of them with a callback into the activity.
 */
package app.garvibex;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** The Settings screen. */
final class SettingsView extends LinearLayout {

    private static final String[] SCREENS = {"auto", "phone", "tablet"};

    SettingsView(MainActivity a) {
        super(a);
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);
        // A clickable view consumes touches, so taps on empty parts of this screen do not fall
        // through to views beneath it.
        setClickable(true);
        addView(Blocks.header(a, a.getString(R.string.settings)),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ScrollView sv = new ScrollView(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(VERTICAL);
        int p = Ui.dp(a, 16);
        col.setPadding(p, 0, p, p);
        sv.addView(col);
        // A height of 0 with weight 1 makes the scroll view take exactly the height left below the
        // header.
        addView(sv, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // App version.
        col.addView(Blocks.note(a, a.getString(R.string.app_version, SearchLog.version(a))),
                Blocks.gap(a, 8));

        // ===== SCREEN SIZE =====
        col.addView(Blocks.heading(a, a.getString(R.string.screen_title)));
        col.addView(Blocks.note(a, a.getString(R.string.screen_note)));
        LinearLayout sc = new LinearLayout(a);
        // These labels run parallel to SCREENS: index i pairs the stored value SCREENS[i] with the
        // label sn[i], so both arrays must keep the same order and length.
        int[] sn = {R.string.screen_auto, R.string.screen_phone, R.string.screen_tablet};
        for (int i = 0; i < SCREENS.length; i++) {
            // The click lambda needs an effectively final value, and the loop index i is not one.
            String val = SCREENS[i];
            // The button that matches the stored mode gets the accent colour with black text, and
            // the rest use the normal button colours.
            boolean on = val.equals(Store.screen(a));
            TextView b = Ui.button(a, a.getString(sn[i]), on ? Ui.ACCENT : Ui.BTN,
                    on ? Color.BLACK : Ui.TEXT, v -> {
                        // Stores the choice and then asks the activity to rebuild, because this
                        // view reads the selection only when it is built.
                        Store.setScreen(a, val);
                        a.rebuildAll();
                    });
            // Width 0 with weight 1 splits the row evenly. The margin of 4 is dropped on the outer
            // edge of the first button and of the last one, which is fixed as index 2 to match the
            // three entries of SCREENS.
            sc.addView(b,
                    Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT,
                            1, i == 0 ? 0 : 4, 0, i == 2 ? 0 : 4, 0));
        }
        col.addView(sc, Blocks.gap(a, 8));

        // ===== MORE COUNT =====
        col.addView(Blocks.heading(a, a.getString(R.string.more_title)));
        col.addView(Blocks.note(a, a.getString(R.string.more_note)));
        LinearLayout mc = new LinearLayout(a);
        // Offers the values 1 to 5, and the stored count is highlighted only if it equals one of
        // them.
        for (int m = 1; m <= 5; m++) {
            // A final copy for the click lambda, since m changes on each pass.
            final int value = m;
            boolean on = value == Store.moreCount(a);
            TextView b = Ui.button(a, String.valueOf(value), on ? Ui.ACCENT : Ui.BTN,
                    on ? Color.BLACK : Ui.TEXT, v -> {
                        Store.setMoreCount(a, value);
                        a.rebuildAll();
                    });
            mc.addView(b,
                    Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT,
                            1, m == 1 ? 0 : 4, 0, m == 5 ? 0 : 4, 0));
        }
        col.addView(mc, Blocks.gap(a, 8));

        // ===== LIVE DATA KEY =====
        boolean hasKey = Store.vtClientSet(a);
        col.addView(Blocks.note(a, a.getString(hasKey ? R.string.vt_status_set : R.string.vt_status_none)));
        col.addView(Ui.button(a, a.getString(R.string.vt_set), Ui.BTN, Ui.TEXT,
                v -> VtKeyDialog.open(a, a::rebuildAll)), Blocks.gap(a, 8));

        // ===== ON-DEMAND TRAFFIC =====
        col.addView(Blocks.heading(a, a.getString(R.string.nt_title)));
        col.addView(Ui.button(a, a.getString(R.string.nt_edit), Ui.BTN, Ui.TEXT,
                v -> DemandEditor.open(a, null)), Blocks.gap(a, 8));

        // ===== SEARCH LOG =====
        col.addView(Ui.button(a, "\uD83D\uDCCB " + a.getString(R.string.log_title), Ui.BTN, Ui.TEXT,
                v -> LogDialog.open(a)), Blocks.gap(a, 8));
        // ===== TARIFF =====
        col.addView(Blocks.heading(a, a.getString(R.string.tariff_title)));
        col.addView(Blocks.note(a, a.getString(R.string.tariff_settings_note)));
        // The tariff editor receives changed as its callback, not rebuildAll as the key dialog
        // does.
        col.addView(Ui.button(a, "\uD83C\uDFAB " + a.getString(R.string.tariff_edit), Ui.BTN, Ui.TEXT,
                v -> TariffEditor.open(a, a::changed)), Blocks.gap(a, 8));
        col.addView(Blocks.heading(a, a.getString(R.string.set_starter)));
        col.addView(Blocks.note(a, a.getString(R.string.set_starter_note)));
        col.addView(Ui.button(a, a.getString(R.string.add_starter), Ui.BTN, Ui.TEXT, v -> {
            // Returns how many starter cards were added. A result of 0 shows the starter_none
            // message, and any other count is passed into starter_added, so 3 added cards gives a
            // message carrying 3. changed() then runs in both cases.
            int added = Store.addMissingSeeds(a);
            Toast.makeText(a,
                    added == 0 ? a.getString(R.string.starter_none)
                            : a.getString(R.string.starter_added, added),
                    Toast.LENGTH_LONG).show();
            a.changed();
        }), Blocks.gap(a, 8));

        // ===== BACKUP =====
        col.addView(Blocks.heading(a, a.getString(R.string.set_backup)));
        col.addView(Blocks.note(a, a.getString(R.string.set_backup_note)));
        LinearLayout eb = new LinearLayout(a);
        // Two half-width buttons: the left one keeps a margin of 4 only on its inner side and the
        // right one mirrors it. The setting pack, routes and help rows below use the same layout.
        eb.addView(Ui.button(a, a.getString(R.string.export), Ui.BTN, Ui.TEXT, v -> a.startExport()),
                Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        eb.addView(Ui.button(a, a.getString(R.string.import_), Ui.BTN, Ui.TEXT, v -> a.startImport()),
                Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(eb, Blocks.gap(a, 8));

        // ===== SETTING PACK =====
        col.addView(Blocks.heading(a, a.getString(R.string.set_pack_title)));
        col.addView(Blocks.note(a, a.getString(R.string.set_pack_note)));
        LinearLayout sb = new LinearLayout(a);
        sb.addView(Ui.button(a, a.getString(R.string.set_pack_save_btn), Ui.BTN, Ui.TEXT, v -> a.startSettingsExport()),
                Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        sb.addView(Ui.button(a, a.getString(R.string.set_pack_load_btn), Ui.BTN, Ui.TEXT, v -> a.startSettingsImport()),
                Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(sb, Blocks.gap(a, 8));

        // ===== FAMILY SYNC =====
        col.addView(FamilySyncPanel.build(a), Blocks.gap(a, 8));


        // ===== ROUTES (share or restore) =====
        col.addView(Blocks.heading(a, a.getString(R.string.routes_share_title)));
        col.addView(Blocks.note(a, a.getString(R.string.routes_share_note)));
        LinearLayout rb = new LinearLayout(a);
        rb.addView(Ui.button(a, a.getString(R.string.routes_export_btn), Ui.BTN, Ui.TEXT,
                        v -> a.startRoutesExport()),
                Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        rb.addView(Ui.button(a, a.getString(R.string.routes_import_btn), Ui.BTN, Ui.TEXT,
                        v -> a.startRoutesImport()),
                Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(rb, Blocks.gap(a, 8));

        // ===== LINKING TO THE BUS APP =====
        col.addView(Blocks.heading(a, a.getString(R.string.bus_link_title)));
        col.addView(Blocks.note(a, a.getString(R.string.bus_link_note)));
        col.addView(Ui.button(a, a.getString(R.string.bus_export_btn), Ui.BTN, Ui.TEXT,
                        v -> a.startBusExport()),
                Blocks.gap(a, 8));

        // ===== DATA COUNT =====
        TextView count = Ui.text(a, a.getString(R.string.data_count,
                Store.trips(a).size(), Store.cards(a).size()), 13, Ui.DIM, false);
        col.addView(count, Blocks.gap(a, 8));
        col.addView(Blocks.heading(a, a.getString(R.string.help_title)));
        LinearLayout hb = new LinearLayout(a);
        hb.addView(Ui.button(a, a.getString(R.string.help), Ui.BTN, Ui.TEXT,
                        v -> Dialogs.text(a, a.getString(R.string.help), a.getString(R.string.help_text))),
                Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        hb.addView(Ui.button(a, a.getString(R.string.about), Ui.BTN, Ui.TEXT, v -> {
                    String ver = "";
                    // Any failure leaves the version as an empty string, whereas SearchLog.version
                    // returns "?" and adds the build number.
                    try { ver = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; }
                    catch (Exception ignored) {}
                    About.show(a, "\u2708\uFE0F", a.getString(R.string.app_name), ver, a.getString(R.string.about_tagline));
                }),
                Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(hb, Blocks.gap(a, 8));
        // The licence terms.
        col.addView(Ui.button(a, a.getString(R.string.terms), Ui.BTN, Ui.TEXT,
                v -> License.show(a)), Blocks.gap(a, 8));

        // ===== UPDATES =====
        col.addView(Blocks.heading(a, a.getString(R.string.set_update_title)));
        col.addView(Blocks.note(a, a.getString(R.string.set_update_note)));
        // The button label joins UpdateCheck's label and version line with a middle dot, and both
        // are computed when the screen is built.
        col.addView(Ui.button(a,
                UpdateCheck.label(a) + " \u00b7 " + UpdateCheck.versionLine(a),
                Ui.BTN, Ui.TEXT, v -> UpdateCheck.status(a)),
                Blocks.gap(a, 8));
    }
}
