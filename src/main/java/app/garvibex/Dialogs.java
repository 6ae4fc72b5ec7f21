/*
 * Builds the app's dialogs, all on the dark device-default theme: a scrollable text page, a
 * yes/cancel question, a menu of tappable rows, a checkbox list, and the pieces for custom forms.
 * A form is made in a fixed order: formColumn gives a titled column, the caller adds label and
 * field rows and a button bar, and showForm wraps it in a scroll view and shows it. The menu and
 * the checkbox list build their rows before the dialog exists, so their click handlers reach the
 * dialog through a one-element array that is filled once the dialog is created.
 */
package app.garvibex;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

/**
 * Small reusable dialogs of the app: text pages, menus, confirmations and forms. No domain
 * knowledge inside.
 */
final class Dialogs {
    private Dialogs() {}

    /** One scrollable, selectable text page. */
    static void text(Activity activity, String title, CharSequence body) {
        // Size 15 in the text colour; selectable so the reader can copy parts of the page.
        TextView t = Ui.text(activity, body, 15, Ui.TEXT, false);
        t.setLineSpacing(0, 1.15f);
        t.setTextIsSelectable(true);
        t.setPadding(
                Ui.dpFixed(activity, 20),
                Ui.dpFixed(activity, 12),
                Ui.dpFixed(activity, 20),
                Ui.dpFixed(activity, 12)
        );
        // The text view goes inside a ScrollView so a body taller than the screen can still be
        // read in full.
        ScrollView sv = new ScrollView(activity);
        sv.addView(t);
        // The close button has no listener of its own; an AlertDialog button dismisses the dialog
        // after its listener runs, so pressing it just closes the page.
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(title).setView(sv).setPositiveButton(R.string.close, null).show();
    }

    /** A yes/cancel question; onYes runs on the positive button. */
    static void confirm(
            Activity activity,
            CharSequence title,
            CharSequence message,
            int yesLabel,
            Runnable onYes
    ) {
        // onYes is called without a null check, so callers must pass one; cancel has no listener
        // and only closes the dialog.
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yesLabel, (d, w) -> onYes.run())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // --- menu -------------------------------------------------------

    /** A list of tappable rows in a dialog; onPick gets the index of the chosen row. */
    static void menu(
            Activity activity,
            CharSequence title,
            String[] labels,
            IntConsumer onPick
    ) {
        // A one-element holder, because the row lambdas must capture an effectively final variable
        // and the dialog is only created further down; it is filled before show(), so no tap can
        // see it empty.
        AlertDialog[] dlg = new AlertDialog[1];
        android.widget.LinearLayout col = new android.widget.LinearLayout(activity);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        col.setBackground(Ui.round(Ui.CARD, 12, activity));
        // The heading row appears only for a non-empty title and stays on one line, cut with an
        // ellipsis when too long.
        if (title != null && title.length() > 0) {
            TextView h = Ui.text(activity, title, 17, Ui.ACCENT, true);
            h.setSingleLine(true);
            h.setEllipsize(android.text.TextUtils.TruncateAt.END);
            h.setPadding(
                    Ui.dpFixed(activity, 20),
                    Ui.dpFixed(activity, 16),
                    Ui.dpFixed(activity, 20),
                    Ui.dpFixed(activity, 8)
            );
            col.addView(h);
        }
        android.widget.LinearLayout rows = new android.widget.LinearLayout(activity);
        rows.setOrientation(android.widget.LinearLayout.VERTICAL);
        for (int i = 0; i < labels.length; i++) {
            // The loop index is copied because i changes and cannot be captured by the lambda.
            int which = i;
            TextView r = Ui.text(activity, labels[i], 16, Ui.TEXT, false);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setMinHeight(Ui.dpFixed(activity, 52));
            r.setPadding(
                    Ui.dpFixed(activity, 20),
                    Ui.dpFixed(activity, 10),
                    Ui.dpFixed(activity, 20),
                    Ui.dpFixed(activity, 10)
            );
            Ui.pressable(r, Color.TRANSPARENT, 0, activity);
            // The dialog is dismissed before onPick runs; tapping the third row passes 2.
            r.setOnClickListener(v -> {
                dlg[0].dismiss();
                onPick.accept(which);
            });
            rows.addView(
                    r,
                    new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                    )
            );
        }
        // Long lists scroll.
        ScrollView sv = new ScrollView(activity);
        sv.addView(rows);
        col.addView(
                sv,
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );
        // The title is part of the custom view, so the builder is given only the view.
        dlg[0] = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setView(col).create();
        dlg[0].show();
        // The window may be null, so the rounded card background is set only when it exists, after
        // show().
        if (dlg[0].getWindow() != null)
            dlg[0].getWindow().setBackgroundDrawable(Ui.round(Ui.CARD, 12, activity));
    }

    // --- check list ---------------------------------------------------

    /**
     * A checkbox list with its ok and cancel, for choosing several things at once. The checked array
     * is toggled in place and handed to onOk.
     */
    static void checkList(
            Activity activity,
            CharSequence title,
            CharSequence note,
            String[] labels,
            boolean[] checked,
            int okLabel,
            java.util.function.Consumer<boolean[]> onOk
    ) {
        android.widget.LinearLayout col = formColumn(activity, title);
        // The note row appears only for a non-empty note.
        if (note != null && note.length() > 0) {
            col.addView(Ui.text(activity, note, 13, Ui.DIM, false), Blocks.gap(activity, 6));
        }
        // The rows are kept in an array so each click handler can rewrite its own row's checkbox
        // mark.
        TextView[] rows = new TextView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            int k = i;
            String label = labels[i];
            rows[i] = Ui.text(activity, (checked[i] ? "☑  " : "☐  ") + label, 15, Ui.TEXT, false);
            rows[i].setMinHeight(Ui.dpFixed(activity, 48));
            rows[i].setGravity(Gravity.CENTER_VERTICAL);
            Ui.pressable(rows[i], Ui.BTN, 10, activity);
            rows[i].setPadding(
                    Ui.dpFixed(activity, 12),
                    Ui.dpFixed(activity, 6),
                    Ui.dpFixed(activity, 12),
                    Ui.dpFixed(activity, 6)
            );
            rows[i].setOnClickListener(v -> {
                // Taps write straight into the caller's array, so after cancel the array still
                // holds the toggled values; only onOk marks a confirmed choice.
                checked[k] = !checked[k];
                rows[k].setText((checked[k] ? "☑  " : "☐  ") + label);
            });
            col.addView(rows[i], Blocks.gap(activity, 6));
        }
        // Same holder as in menu; showForm fills it at the end, before any button can be pressed.
        AlertDialog[] dlg = new AlertDialog[1];
        android.widget.LinearLayout bar = new android.widget.LinearLayout(activity);
        // Ok and cancel each get width 0 and weight 1, so they split the bar evenly, with 4 dp
        // between them taken from their inner margins.
        bar.addView(
                Ui.button(activity, activity.getString(okLabel), Ui.ACCENT, Color.BLACK, v -> {
                    dlg[0].dismiss();
                    onOk.accept(checked);
                }),
                Ui.lpMargin(
                        activity,
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1,
                        0,
                        0,
                        4,
                        0
                )
        );
        bar.addView(
                Ui.button(
                        activity,
                        activity.getString(R.string.cancel),
                        Ui.BTN,
                        Ui.TEXT,
                        v -> dlg[0].dismiss()
                ),
                Ui.lpMargin(
                        activity,
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1,
                        4,
                        0,
                        0,
                        0
                )
        );
        col.addView(bar, Blocks.gap(activity, 16));
        dlg[0] = showForm(activity, col);
    }

    // --- forms ----------------------------------------------------

    /**
     * A padded column with a title, to be filled with inputs and a button bar and then shown with
     * {@link #showForm}.
     */
    static android.widget.LinearLayout formColumn(
            Activity activity,
            CharSequence title
    ) {
        android.widget.LinearLayout col = new android.widget.LinearLayout(activity);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        // 16 dp padding on every side; the title sits first, size 18, accent colour, bold.
        int pad = Ui.dpFixed(activity, 16);
        col.setPadding(pad, pad, pad, pad);
        col.addView(Ui.text(activity, title, 18, Ui.ACCENT, true));
        return col;
    }

    /** Shows a form column in a scroll view and returns the shown dialog. */
    static AlertDialog showForm(Activity activity, android.widget.LinearLayout col) {
        // Wrapping the column in a scroll view keeps long forms reachable when the keyboard takes
        // space.
        ScrollView sv = new ScrollView(activity);
        sv.addView(col);
        AlertDialog d = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setView(
                sv).create();
        // Resize mode is set before show() so the soft keyboard shrinks the dialog rather than
        // covering the inputs.
        if (d.getWindow() != null)
            d.getWindow().setSoftInputMode(
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );
        d.show();
        // Like in menu, the rounded background is applied after show() and only when the window is
        // not null.
        if (d.getWindow() != null)
            d.getWindow().setBackgroundDrawable(Ui.round(Ui.CARD, 12, activity));
        return d;
    }

    // --- small fields ----------------------------------------------------------------------

    static TextView label(Activity activity, CharSequence s) {
        TextView t = Ui.text(activity, s, 13, Ui.DIM, false);
        // Dim caption of size 13, with 12 dp above and 4 dp below, meant to sit above a field.
        t.setPadding(0, Ui.dpFixed(activity, 12), 0, Ui.dpFixed(activity, 4));
        return t;
    }

    /** A single- or multi-line text input, styled flat like everything else here. */
    static FixedCursorEditText field(
            Activity activity,
            CharSequence hint,
            String value,
            boolean multiline
    ) {
        FixedCursorEditText e = new FixedCursorEditText(activity);
        e.setHint(hint);
        e.setHintTextColor(Ui.DIM);
        e.setTextColor(Ui.TEXT);
        e.setTextSize(15 * Ui.k);
        // Multi-line fields start with two lines and keep their text at the top; single-line ones
        // stay on one line. Both capitalise sentences.
        if (multiline) {
            e.setInputType(
                    android.text.InputType.TYPE_CLASS_TEXT
                            | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            );
            e.setMinLines(2);
            e.setGravity(Gravity.TOP);
        } else {
            e.setSingleLine(true);
            e.setInputType(
                    android.text.InputType.TYPE_CLASS_TEXT
                            | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            );
        }
        e.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10), Ui.dp(activity, 12), Ui.dp(activity, 10));
        e.setBackground(Ui.round(Ui.BTN, 10, activity));
        // The starting value is set last, after input type and styling.
        e.setText(value);
        return e;
    }
}
