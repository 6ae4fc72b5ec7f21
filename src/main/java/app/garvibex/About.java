package app.garvibex;

import android.view.ViewGroup;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** The about card: icon, name, version and tagline, with the Swish and Vipps buttons when set up. */
final class About {
    private About() {}

    static void show(Activity a, String icon, String appName, String version, String tagline) {
        LinearLayout col = Dialogs.formColumn(a, appName);
        col.addView(Ui.text(a, icon, 48, Ui.TEXT, false), 0);
        if (version != null && !version.isEmpty())
            col.addView(Ui.text(a, a.getString(R.string.app_version, version), 14, Ui.DIM, false),
                    Blocks.gap(a, 4));
        col.addView(Ui.text(a, tagline, 15, Ui.TEXT, false), Blocks.gap(a, 12));
        for (int i = 0; i < col.getChildCount(); i++)
            ((TextView) col.getChildAt(i)).setGravity(Gravity.CENTER);

        LinearLayout bar = new LinearLayout(a);
        if (Pay.swishAvailable())
            bar.addView(Ui.button(a, "Swish", Ui.BTN, Ui.TEXT,
                            v -> noApp(a, Pay.openSwish(a, appName))),
                    Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 4, 0));
        if (Pay.vippsAvailable())
            bar.addView(Ui.button(a, "Vipps", Ui.BTN, Ui.TEXT, v -> noApp(a, Pay.openVipps(a))),
                    Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 4, 0));
        if (bar.getChildCount() > 0) col.addView(bar, Blocks.gap(a, 16));

        AlertDialog[] dlg = new AlertDialog[1];
        col.addView(Ui.button(a, a.getString(R.string.close), Ui.BTN, Ui.TEXT, v -> dlg[0].dismiss()),
                Blocks.gap(a, 16));
        dlg[0] = Dialogs.showForm(a, col);
    }

    /** Pay's 1 (not installed) and 2 (nothing would open) both mean no app took it. */
    private static void noApp(Activity a, int result) {
        if (result == 1 || result == 2) Toast.makeText(a, R.string.no_app, Toast.LENGTH_LONG).show();
    }
}
