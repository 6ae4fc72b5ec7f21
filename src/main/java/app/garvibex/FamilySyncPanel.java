/*
 * Draws the family sync block of the start screen into one LinearLayout and redraws it after every
 * change of state. build makes the container once, and draw empties and refills it: without a
 * configured sync it shows only a paste button, otherwise the server, the last result, a sync-now
 * and copy-code row and a disconnect button. Each action that changes state (pasting a code,
 * starting or finishing a sync, disconnecting) calls draw again on the same box, so callers keep
 * one view whose children are replaced. status and describe turn the stored last sync time,
 * summary and error code into text.
 */
package app.garvibex;

import android.view.ViewGroup;
import android.app.AlertDialog;
import android.graphics.Color;

import java.util.Locale;

/** The family sync block of the start screen: connect, status, sync now, copy the code and disconnect. */
final class FamilySyncPanel {
    private FamilySyncPanel() {}

    /**
     * The returned box is the one every later draw refills, so the caller adds it once and never
     * needs to replace it.
     */
    static android.widget.LinearLayout build(MainActivity activity) {
        android.widget.LinearLayout box = new android.widget.LinearLayout(activity);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        draw(activity, box);
        return box;
    }

    private static void draw(MainActivity activity, android.widget.LinearLayout box) {
        // Clearing first keeps repeated draws from stacking copies of the block.
        box.removeAllViews();
        box.addView(Blocks.heading(activity, activity.getString(R.string.sync_title)));
        box.addView(Blocks.note(activity, activity.getString(R.string.sync_note)));
        // Without a configured sync, the block stops after the paste button.
        if (!TravelSync.configured(activity)) {
            box.addView(
                    Blocks.note(activity, activity.getString(R.string.sync_off)),
                    Blocks.gap(activity, 6)
            );
            box.addView(
                    Ui.button(
                            activity,
                            activity.getString(R.string.sync_paste_btn),
                            Ui.BTN,
                            Ui.TEXT,
                            v -> pasteDialog(activity, box)
                    ),
                    Blocks.gap(activity, 8)
            );
            return;
        }
        box.addView(
                Blocks.note(
                        activity,
                        activity.getString(
                                R.string.sync_on,
                                TravelSync.serverLabel(activity)
                        )
                ),
                Blocks.gap(activity, 6)
        );
        box.addView(Blocks.note(activity, status(activity)), Blocks.gap(activity, 4));
        android.widget.LinearLayout row = new android.widget.LinearLayout(activity);
        // The label reflects the running state at the time of drawing, which is why syncNow
        // redraws right after starting a run.
        row.addView(
                Ui.button(
                        activity,
                        activity.getString(TravelSync.running() ? R.string.sync_running
                                                       : R.string.sync_now_btn),
                        Ui.BTN,
                        Ui.TEXT,
                        v -> syncNow(activity, box)
                ),
                Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0)
        );
        row.addView(
                Ui.button(
                        activity,
                        activity.getString(R.string.sync_copy_btn),
                        Ui.BTN,
                        Ui.TEXT,
                        v -> Actions.copy(
                                activity,
                                "family code",
                                TravelSync.familyCode(activity),
                                R.string.sync_copied
                        )
                ),
                Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0)
        );
        box.addView(row, Blocks.gap(activity, 8));
        // Disconnect is warn-coloured and asks first; on yes it forgets the setup and redraws,
        // which then shows the unconfigured state.
        box.addView(
                Ui.button(
                        activity,
                        activity.getString(R.string.sync_stop_btn),
                        Ui.BTN,
                        Ui.WARN,
                        v -> Dialogs.confirm(
                                activity,
                                activity.getString(R.string.sync_title),
                                activity.getString(R.string.sync_stop_ask),
                                R.string.sync_stop_btn,
                                () -> {
                                    TravelSync.forget(activity);
                                    draw(activity, box);
                                })
                ),
                Blocks.gap(activity, 8)
        );
    }

    private static void syncNow(MainActivity activity, android.widget.LinearLayout box) {
        // A tap while a run is already going does nothing, so two runs never overlap from this
        // button.
        if (TravelSync.running()) return;
        // When the run reports back, the block is redrawn with the new status, the outcome is
        // shown as a long toast, and the activity is told when data changed.
        TravelSync.run(activity, r -> {
            draw(activity, box);
            android.widget.Toast.makeText(
                    activity,
                    r.ok() ? activity.getString(R.string.sync_done) : describe(activity, r.err),
                    android.widget.Toast.LENGTH_LONG
            ).show();
            if (r.changed) activity.changed();
        });
        draw(activity, box); // redraw so the button shows the running state
    }

    /** Last synchronisation as text: when, and either its summary or its error. */
    static String status(android.content.Context c) {
        long at = TravelSync.lastAt(c);
        // A stored time of 0 means no sync has happened yet.
        if (at == 0) return c.getString(R.string.sync_never);
        String when = new java.text.SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(
                new java.util.Date(at));
        // A stored error takes the place of the summary.
        String err = TravelSync.lastErr(c);
        String what;
        if (!err.isEmpty()) what = describe(c, err);
        else {
            // The summary holds three comma-separated counts: "2,0,5" gives 2, 0 and 5; "2,x,5"
            // gives 2, 0 and 5 because a bad number becomes 0; any other number of parts leaves
            // the summary text empty.
            String[] n = TravelSync.lastSummary(c).split(",");
            what = n.length == 3? c.getString(R.string.sync_sum, parse(n[0]), parse(n[1]), parse(n[2]))
                   : "";
        }
        return c.getString(R.string.sync_last, when, what);
    }

    /**
     * Trims before parsing; anything that is not an integer counts as 0.
     */
    private static int parse(String s) {try {return Integer.parseInt(s.trim());} catch (NumberFormatException e) {return 0;}}

    /** The error codes of the sync as readable sentences. */
    static String describe(android.content.Context c, String err) {
        // Any code not listed, including an empty one, falls through to the network error text.
        switch (err) {
            case "notset":
                return c.getString(R.string.sync_err_notset);
            case "key":
                return c.getString(R.string.sync_err_key);
            case "many":
                return c.getString(R.string.sync_err_many);
            case "big":
                return c.getString(R.string.sync_err_big);
            case "http":
                return c.getString(R.string.sync_err_http);
            case "answer":
                return c.getString(R.string.sync_err_answer);
            case "secret":
                return c.getString(R.string.sync_err_secret);
            default:
                return c.getString(R.string.sync_err_net);
        }
    }

    /**
     * Paste the shared family code. When the clipboard carries a sync code, it is prefilled; saving
     * it stays a deliberate action.
     */
    private static void pasteDialog(MainActivity activity, android.widget.LinearLayout box) {
        android.widget.LinearLayout col = Dialogs.formColumn(
                activity,
                activity.getString(R.string.sync_paste_title)
        );
        col.addView(
                Blocks.note(activity, activity.getString(R.string.sync_paste_note)),
                Blocks.gap(activity, 4)
        );
        // Multi-line field prefilled from the clipboard when it holds a code, empty otherwise.
        FixedCursorEditText code = Dialogs.field(
                activity,
                "ISSUSYNC1:…",
                clipboardCode(activity), true
        );
        col.addView(code);
        AlertDialog[] dlg = new AlertDialog[1];
        android.widget.LinearLayout bar = new android.widget.LinearLayout(activity);
        bar.addView(
                Ui.button(
                        activity,
                        activity.getString(R.string.sync_paste_ok),
                        Ui.ACCENT,
                        Color.BLACK,
                        v -> {
                            // A code that does not parse or belongs to another app leaves the
                            // dialog open with a toast, so the text can be corrected.
                            Pairing.Code c = Pairing.parse(code.getText().toString());
                            if (c == null || !Pairing.APP.equals(c.app)) {
                                android.widget.Toast.makeText(
                                        activity,
                                        R.string.sync_code_bad,
                                        android.widget.Toast.LENGTH_LONG
                                ).show();
                                return;
                            }
                            // The code is saved before the dialog closes; the block is redrawn
                            // into its configured state and then a sync starts.
                            TravelSync.setCode(activity, c);
                            dlg[0].dismiss();
                            draw(activity, box);
                            syncNow(activity, box); // sync straight away
                        }
                ),
                Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0)
        );
        bar.addView(
                Ui.button(
                        activity,
                        activity.getString(R.string.cancel),
                        Ui.BTN,
                        Ui.TEXT,
                        v -> dlg[0].dismiss()
                ),
                Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0)
        );
        col.addView(bar, Blocks.gap(activity, 16));
        dlg[0] = Dialogs.showForm(activity, col);
    }

    /** The clipboard text when it holds a sync code, otherwise empty. */
    private static String clipboardCode(android.content.Context c) {
        try {
            android.content.ClipboardManager cm = (android.content.ClipboardManager) c.getSystemService(
                    android.content.Context.CLIPBOARD_SERVICE);
            // With no clipboard manager or no clip, there is nothing to prefill.
            android.content.ClipData d = cm == null? null : cm.getPrimaryClip();
            if (d == null || d.getItemCount() == 0) return "";
            CharSequence t = d.getItemAt(0).coerceToText(c);
            // Only text containing the sync code prefix is used, trimmed; any other clipboard
            // content is ignored.
            return t != null && t.toString().contains(Pairing.PREFIX) ? t.toString().trim() : "";
        } catch (RuntimeException e) {return ""; /* no clipboard, no prefill */}
    }
}
