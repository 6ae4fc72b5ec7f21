/*
 * Builds a form with client id and secret fields, a status line and three rows of buttons, then
 * shows it as a dialog. Save and Remove write the key through Store and then call onChanged. Send
 * and Receive close the dialog and pass onChanged on to the activity's transfer flows. Test only
 * tries the typed values against a stop search and reports the result in the status line; it
 * stores nothing.
 */
package app.garvibex;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Dialog to enter, test, send, receive or remove the Västtrafik API key.
 */
final class VtKeyDialog {

    private VtKeyDialog() {
    }

    /* onChanged runs after the key was saved, removed or handed on to a transfer. */
    static void open(MainActivity a, Runnable onChanged) {
        LinearLayout col = Dialogs.formColumn(a, a.getString(R.string.vt_title));
        col.addView(Blocks.note(a, a.getString(R.string.vt_note)), Blocks.gap(a, 6));

        // Both fields start filled with the stored id and secret, so the dialog edits the current
        // key.
        FixedCursorEditText idEd = Dialogs.field(a, a.getString(R.string.vt_client_id), Store.vtId(a), false);
        idEd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        col.addView(Dialogs.label(a, a.getString(R.string.vt_client_id)));
        col.addView(idEd);
        FixedCursorEditText secEd = Dialogs.field(a, a.getString(R.string.vt_client_secret), Store.vtSecret(a), false);
        // The password variation masks the secret while it is typed.
        secEd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        col.addView(Dialogs.label(a, a.getString(R.string.vt_client_secret)));
        col.addView(secEd);

        TextView status = Ui.text(a, "", 14, Ui.DIM, false);
        col.addView(status, Blocks.gap(a, 10));

        // The one-element array lets the button lambdas reach the dialog, which exists only once
        // showForm returns at the end. Taps can only happen after that point, so dlgBox[0] is set
        // by then.
        AlertDialog[] dlgBox = new AlertDialog[1];
        LinearLayout btns = new LinearLayout(a);
        btns.addView(Ui.button(a, a.getString(R.string.save), Ui.ACCENT, Color.BLACK, v -> {
                    // Save hands the text to Store exactly as typed; the trimming and the empty
                    // check below belong to Test only.
                    Store.setVtKey(a, idEd.getText().toString(), secEd.getText().toString());
                    Toast.makeText(a, R.string.vt_saved, Toast.LENGTH_SHORT).show();
                    dlgBox[0].dismiss();
                    if (onChanged != null) {
                        onChanged.run();
                    }
                }),
                Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 0, 0, 4, 0));
        btns.addView(Ui.button(a, a.getString(R.string.vt_test), Ui.BTN, Ui.TEXT, v -> {
            String cid = idEd.getText().toString().trim();
            String sec = secEd.getText().toString().trim();
            // With either trimmed field empty, Test shows a warning and makes no request.
            if (cid.isEmpty() || sec.isEmpty()) {
                status.setTextColor(Ui.WARN);
                status.setText(R.string.vt_err_no_key);
                return;
            }
            // The probe is built from the typed values, not from the stored key, so a key can be
            // tried before it is saved.
            Vt.Client probe = new Vt.Client(cid, sec);
            status.setTextColor(Ui.DIM);
            status.setText(R.string.vt_testing);
            // Any successful stop search counts as a working key, whatever stops it returns. A
            // failure shows the message that Vt.messageRes picks for the error.
            Vt.async(a, () -> probe.stops("Brunnsparken"), ok -> {
                status.setTextColor(Ui.GOOD);
                status.setText(R.string.vt_test_ok);
            }, err -> {
                status.setTextColor(Ui.WARN);
                status.setText(Vt.messageRes(err));
            });
        }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 4, 0, 4, 0));
        btns.addView(Ui.button(a, a.getString(R.string.cancel), Ui.BTN, Ui.TEXT, v -> dlgBox[0].dismiss()), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 4, 0, 0, 0));
        col.addView(btns, Blocks.gap(a, 16));
        LinearLayout xfer = new LinearLayout(a);
        xfer.addView(Ui.button(a, a.getString(R.string.key_send), Ui.BTN, Ui.TEXT, v -> {
                    dlgBox[0].dismiss();
                    // The dialog closes first, and the transfer flow receives onChanged so that it
                    // can report a changed key itself.
                    a.startKeySend(onChanged);
                }),
                Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 0, 0, 4, 0));
        xfer.addView(Ui.button(a, a.getString(R.string.key_receive), Ui.BTN, Ui.TEXT, v -> {
                    dlgBox[0].dismiss();
                    a.startKeyReceive(onChanged);
                }),
                Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 4, 0, 0, 0));
        col.addView(xfer, Blocks.gap(a, 8));
        col.addView(Ui.button(a, a.getString(R.string.vt_remove), Ui.BTN, Ui.WARN, v -> {
            // Removing stores empty strings for both id and secret.
            Store.setVtKey(a, "", "");
            Toast.makeText(a, R.string.vt_removed, Toast.LENGTH_SHORT).show();
            dlgBox[0].dismiss();
            if (onChanged != null) {
                onChanged.run();
            }
        }), Blocks.gap(a, 8));
        dlgBox[0] = Dialogs.showForm(a, col);
    }
}
