package app.garvibex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Building blocks shared by the screens: spacing, notes, headings, the top bar, data rows,
 * attached files and stars.
 */
final class Blocks {
    private Blocks() {}

    private static final String MASK = "\u2022\u2022\u2022\u2022\u2022\u2022";

    /** Full width with a top margin in dp; a new object for every child. */
    static LinearLayout.LayoutParams gap(Context c, int topDp) {
        return Ui.lpMargin(c, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                0, 0, topDp, 0, 0);
    }

    /** A small dim explanation. */
    static TextView note(Context c, CharSequence text) {
        return Ui.text(c, text, 13, Ui.DIM, false);
    }

    /** A section title; it carries its own spacing, as it is added without a gap. */
    static TextView heading(Context c, CharSequence text) {
        TextView t = Ui.text(c, text, 17, Ui.ACCENT, true);
        t.setPadding(0, Ui.dp(c, 18), 0, Ui.dp(c, 6));
        return t;
    }

    /** The top bar: a back arrow that acts as the back key, the title, then the actions in order. */
    static View header(Activity a, CharSequence title, View... actions) {
        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(a, 4), Ui.dp(a, 6), Ui.dp(a, 8), Ui.dp(a, 6));
        top.setBackgroundColor(Ui.BG);
        top.addView(Ui.iconButton(a, R.drawable.ic_back_arrow, "", 24, 0, Ui.TEXT, v -> a.onBackPressed()),
                Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
        TextView t = Ui.text(a, title, 16, Ui.TEXT, true);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(t, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        for (View v : actions) top.addView(v);
        return top;
    }

    /** An icon tinted with color over its caption, on no background. */
    static View iconBtn(Context c, int iconRes, int color, CharSequence label, View.OnClickListener click) {
        return Ui.iconButton(c, iconRes, label, 24, 0, color, click);
    }

    /** Free text on a rounded card, selectable so it can be copied. */
    static View textCard(Context c, CharSequence text) {
        TextView t = Ui.text(c, text, 15, Ui.TEXT, false);
        t.setLineSpacing(0, 1.15f);
        t.setTextIsSelectable(true);
        t.setPadding(Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 14), Ui.dp(c, 12));
        t.setBackground(Ui.round(Ui.CARD, 12, c));
        return t;
    }

    /** Five stars, the first `stars` filled; tapping star k hands k (1..5) to onPick. */
    static View stars(Context c, int stars, IntConsumer onPick) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 1; i <= 5; i++) {
            int k = i;
            TextView s = Ui.text(c, i <= stars ? "\u2605" : "\u2606", 26, i <= stars ? Ui.ACCENT : Ui.DIM, false);
            s.setPadding(Ui.dp(c, 4), Ui.dp(c, 2), Ui.dp(c, 4), Ui.dp(c, 2));
            Ui.pressable(s, Color.TRANSPARENT, 16, c);
            s.setOnClickListener(v -> onPick.accept(k));
            row.addView(s);
        }
        return row;
    }

    // --- data rows ---------------------------------------------------

    /** One card row per item, with the actions its shown kind offers. */
    static View items(MainActivity a, List<Item> items) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < items.size(); i++) col.addView(itemRow(a, items.get(i)), gap(a, i == 0 ? 0 : 6));
        return col;
    }

    private static View itemRow(MainActivity a, Item it) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(a, 14), Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 8));
        row.setBackground(Ui.round(Ui.CARD, 12, a));
        LinearLayout text = new LinearLayout(a);
        text.setOrientation(LinearLayout.VERTICAL);
        if (!it.label.isEmpty()) text.addView(Ui.text(a, it.label, 13, Ui.DIM, false));
        String v = it.value;
        int kind = it.shownKind();
        TextView value = Ui.text(a, kind == Item.SECRET ? MASK : v, 15, Ui.TEXT, false);
        text.addView(value);
        row.addView(text, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (kind == Item.PHONE) {
            row.addView(iconBtn(a, R.drawable.ic_phone, Ui.CALL, a.getString(R.string.call),
                    x -> Actions.launch(a, Actions.dial(Tools.digits(v)))));
            row.addView(iconBtn(a, R.drawable.ic_message, Ui.MESSAGE, a.getString(R.string.message),
                    x -> Actions.launch(a, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Tools.digits(v))))));
        } else if (kind == Item.LINK) {
            row.addView(iconBtn(a, R.drawable.ic_link, Ui.ACCENT, a.getString(R.string.open_link), x -> {
                // "www.x.se" has no scheme and opens as https.
                Uri u = Uri.parse(v);
                Actions.launch(a, new Intent(Intent.ACTION_VIEW, u.getScheme() == null ? Uri.parse("https://" + v) : u));
            }));
        } else if (kind == Item.SECRET) {
            boolean[] shown = {false};
            row.addView(iconBtn(a, R.drawable.ic_eye, Ui.TEXT, a.getString(R.string.show_hide), x -> {
                shown[0] = !shown[0];
                value.setText(shown[0] ? v : MASK);
            }));
            row.addView(iconBtn(a, R.drawable.ic_copy, Ui.TEXT, a.getString(R.string.copy),
                    x -> Actions.copy(a, it.label, v, R.string.copied)));
        } else {
            value.setTextIsSelectable(true);
        }
        return row;
    }

    // --- attached files ----------------------------------------------

    /**
     * The files heading, one row per file (tap views, long press offers the file menu) and the
     * add, photo and paste buttons. files is the owner's own list: changes go into it, then
     * persist and changed run.
     */
    static View attachments(MainActivity a, List<Attach> files, Runnable persist, Runnable changed, Trip owner) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(heading(a, a.getString(R.string.files_title)));
        int side = Ui.dp(a, 48);
        for (int i = 0; i < files.size(); i++) {
            int idx = i;
            Attach at = files.get(i);
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(a, 10), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
            row.setMinimumHeight(Ui.dp(a, 56));
            Ui.pressable(row, Ui.CARD, 12, a);
            Bitmap b = Att.thumb(a, at, side);
            if (b != null) {
                ImageView iv = new ImageView(a);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setImageBitmap(b);
                row.addView(iv, Ui.lpMargin(a, side, side, 0, 0, 0, 12, 0));
            }
            TextView name = Ui.text(a, at.name, 15, Ui.TEXT, false);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            row.addView(name, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.setOnClickListener(v -> a.openViewer(files, idx, persist, changed, owner));
            row.setOnLongClickListener(v -> {
                fileMenu(a, files, idx, persist, changed, owner);
                return true;
            });
            col.addView(row, gap(a, i == 0 ? 0 : 6));
        }
        Consumer<List<Attach>> add = got -> {
            // The pickers answer even when nothing came in.
            if (got.isEmpty()) return;
            files.addAll(got);
            persist.run();
            changed.run();
        };
        LinearLayout bar = new LinearLayout(a);
        bar.addView(Ui.iconButton(a, R.drawable.ic_attach, a.getString(R.string.add_file), 24, Ui.BTN, Ui.TEXT,
                v -> a.pickFiles(add)), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        bar.addView(Ui.iconButton(a, R.drawable.ic_camera, a.getString(R.string.take_photo), 24, Ui.BTN, Ui.TEXT,
                v -> a.takePhoto(add)), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 4, 0));
        bar.addView(Ui.iconButton(a, R.drawable.ic_paste, a.getString(R.string.paste_picture), 24, Ui.BTN, Ui.TEXT,
                v -> pastePicture(a, add)), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(bar, gap(a, files.isEmpty() ? 0 : 10));
        return col;
    }

    /* The first clipboard item's content Uri, imported as a file. */
    private static void pastePicture(MainActivity a, Consumer<List<Attach>> add) {
        Attach at = null;
        try {
            ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData d = cm == null ? null : cm.getPrimaryClip();
            Uri uri = d == null || d.getItemCount() == 0 ? null : d.getItemAt(0).getUri();
            if (uri != null) at = Att.importUri(a, uri);
        } catch (IOException | RuntimeException e) {
            // unreadable, not a picture or PDF, or not ours to read
        }
        if (at == null) {
            Toast.makeText(a, R.string.not_picture_or_pdf, Toast.LENGTH_LONG).show();
            return;
        }
        add.accept(List.of(at));
    }

    /** View, read text, open with, rename or delete one file. */
    static void fileMenu(MainActivity a, List<Attach> files, int index, Runnable persist, Runnable changed, Trip owner) {
        Attach at = files.get(index);
        // The label order is the order of the branches below.
        String[] labels = {
                a.getString(R.string.view),
                a.getString(R.string.read_text),
                a.getString(R.string.open_with),
                a.getString(R.string.rename),
                a.getString(R.string.delete),
        };
        Dialogs.menu(a, at.name, labels, which -> {
            if (which == 0) a.openViewer(files, index, persist, changed, owner);
            else if (which == 1) Reader.open(a, at, owner, persist);
            else if (which == 2) Actions.launch(a, Actions.view(a, at));
            else if (which == 3) rename(a, at, persist, changed);
            else Dialogs.confirm(a, at.name, a.getString(R.string.delete_file_ask), R.string.delete, () -> {
                files.remove(at);
                Att.delete(a, at);
                persist.run();
                changed.run();
            });
        });
    }

    private static void rename(MainActivity a, Attach at, Runnable persist, Runnable changed) {
        LinearLayout col = Dialogs.formColumn(a, a.getString(R.string.rename));
        FixedCursorEditText name = Dialogs.field(a, a.getString(R.string.name), at.name, false);
        col.addView(Dialogs.label(a, a.getString(R.string.name)));
        col.addView(name);
        // Filled by showForm below, before any tap.
        AlertDialog[] dlg = new AlertDialog[1];
        LinearLayout bar = new LinearLayout(a);
        bar.addView(Ui.button(a, a.getString(R.string.save), Ui.ACCENT, Color.BLACK, v -> {
            String n = name.getText().toString().trim();
            // An empty name keeps the dialog open.
            if (n.isEmpty()) {
                Toast.makeText(a, R.string.need_title, Toast.LENGTH_LONG).show();
                return;
            }
            at.name = n;
            persist.run();
            dlg[0].dismiss();
            changed.run();
        }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        bar.addView(Ui.button(a, a.getString(R.string.cancel), Ui.BTN, Ui.TEXT, v -> dlg[0].dismiss()),
                Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(bar, gap(a, 16));
        dlg[0] = Dialogs.showForm(a, col);
    }

    /** The text already read from the files, in list order, a blank line between; starts no reading. */
    static String ticketText(List<Attach> files) {
        StringBuilder sb = new StringBuilder();
        for (Attach at : files) {
            if (at.ocr == null || at.ocr.isEmpty()) continue;
            if (sb.length() > 0) sb.append("\n\n");
            sb.append(at.ocr);
        }
        return sb.toString();
    }
}
