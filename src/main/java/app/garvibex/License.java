/*
 * Loads the terms-of-use text from the app's assets, puts the contact string resource in place of
 * the {CONTACT} placeholder, and shows it as selectable text in a scrollable dark dialog.
 */
package app.garvibex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

// متن شرایط استفاده را از assets/LICENSE.txt می‌خواند و {CONTACT} را با نشانی تماس جایگزین می‌کند.
final class License {
    private License() {}

    static String text(Context ctx) {
        try {
            try (InputStream in = ctx.getAssets().open("LICENSE.txt")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // The stream is read in 4096-byte chunks until read returns -1, and the bytes are
                // decoded as UTF-8 only once all are read, so no multibyte character is split.
                for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8)
                        .replace("{CONTACT}", ctx.getString(R.string.contact_email));
            }
        } catch (Exception e) {
            // Any failure, such as a missing asset, yields an empty string, which show then
            // displays as an empty body.
            return "";
        }
    }

    static void show(Activity a) {
        TextView tv = new TextView(a);
        tv.setText(text(a));
        tv.setTextSize(15);
        tv.setTextColor(Color.parseColor("#E0E0E0"));
        tv.setLineSpacing(0, 1.15f);
        tv.setTextIsSelectable(true);
        // The 20 is turned from dp into pixels: at density 2 that gives 40 px on the left and
        // right and 20 px at the top and bottom.
        int p = Math.round(20 * a.getResources().getDisplayMetrics().density);
        tv.setPadding(p, p / 2, p, p / 2);
        ScrollView sv = new ScrollView(a);
        sv.addView(tv);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Terms of use")
                .setView(sv)
                .setPositiveButton(a.getString(android.R.string.ok), null)
                .show();
    }
}
