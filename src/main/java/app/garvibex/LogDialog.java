/*
 * Shows the latest search-log entries in a dialog with share, copy and clear buttons. The log text
 * is read once when the dialog opens, and every button works on that snapshot.
 */
package app.garvibex;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

// نمایش آخرین جست‌وجوهای ثبت‌شده در لاگ، با دکمه‌های همرسانی، کپی و پاک‌کردن.
final class LogDialog {
    private static final int SHOW_ENTRIES = 3;       // آخرین چند جست‌وجو
    private static final int MAX_CHARS = 60000;       // بیشینهٔ نویسه‌های نمایش‌داده‌شده

    private LogDialog() {}

    static void open(MainActivity a) {
        // The log is initialized with this activity before reading, and the read asks for the last
        // 3 entries, capped at 60000 characters.
        SearchLog.init(a);
        String text = SearchLog.last(SHOW_ENTRIES, MAX_CHARS);

        LinearLayout col = Dialogs.formColumn(a, a.getString(R.string.log_title));
        final AlertDialog[] dialog = new AlertDialog[1];

        LinearLayout bar = new LinearLayout(a);
        bar.addView(Ui.button(a, a.getString(R.string.log_share), Ui.ACCENT, Color.BLACK, v -> {
            // Share and copy do nothing when the log is empty; the share intent is plain text
            // wrapped in a chooser and started through Actions.launch.
            if (text.isEmpty()) return;
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text)
                    .putExtra(Intent.EXTRA_SUBJECT, a.getString(R.string.log_title));
            Actions.launch(a, Intent.createChooser(send, a.getString(R.string.log_share)));
        }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        bar.addView(Ui.button(a, a.getString(R.string.log_copy), Ui.BTN, Ui.TEXT, v -> {
            if (!text.isEmpty()) Actions.copy(a, a.getString(R.string.log_title), text, R.string.log_copied);
        }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 4, 0));
        bar.addView(Ui.button(a, a.getString(R.string.log_clear), Ui.BTN, Ui.WARN, v -> {
            // Clearing empties the log and closes the dialog rather than redrawing it, so the old
            // text is not left on screen.
            SearchLog.clear();
            dialog[0].dismiss();
        }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(bar, Blocks.gap(a, 4));

        col.addView(Blocks.note(a, a.getString(R.string.log_note)), Blocks.gap(a, 8));

        // An empty log shows a placeholder message instead; the body is small, monospace and
        // selectable so parts can be copied by hand.
        TextView body = Ui.text(a, text.isEmpty() ? a.getString(R.string.log_empty) : text,
                11, Ui.TEXT, false);
        body.setTypeface(Typeface.MONOSPACE);
        body.setTextIsSelectable(true);
        col.addView(body, Blocks.gap(a, 8));

        // Like the flight form, the buttons reach the dialog through this one-element array, which
        // is filled before any of them can be tapped.
        dialog[0] = Dialogs.showForm(a, col);
    }
}
