/*
 * Builds an editable vertical list of label/value rows and reads it back as Items. Each Row keeps
 * its fields, its kind and its own view. The rows list and the box's children are added to and
 * removed from together, so result walks rows in display order. Edits stay in the fields until
 * result is called; nothing is written back to the initial list.
 */
package app.garvibex;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor for label+value lists that lets the user set each row's kind.
 * Label and value stack vertically; the kind button cycles through the kinds.
 */
final class ItemsEditor {
    private final MainActivity a;
    private final LinearLayout box;
    private final List<Row> rows = new ArrayList<>();

    ItemsEditor(MainActivity a, List<Item> initial) {
        this.a = a;
        box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        for (Item it : initial) addRow(it.label, it.value, it.kind);
        // An empty start still shows one blank row to type into.
        if (initial.isEmpty()) addRow("", "", Item.AUTO);
    }

    LinearLayout view() { return box; }

    private static final class Row {
        LinearLayout view;
        FixedCursorEditText label;
        FixedCursorEditText value;
        TextView kindButton;
        int kind;
    }

    /** Display name of a kind for the cycle button. */
    private String kindName(int kind) {
        // Order must follow the kind constants, AUTO = 0 to SECRET = 4, since the kind indexes
        // this array directly.
        int[] names = {R.string.kind_auto, R.string.kind_phone, R.string.kind_link,
            R.string.kind_text, R.string.kind_secret};
        return a.getString(names[kind]);
    }

    void addRow(String label, String value, int kind) {
        final Row r = new Row();
        r.kind = kind;
        r.view = new LinearLayout(a);
        r.view.setOrientation(LinearLayout.VERTICAL);
        r.view.setPadding(0, Ui.dp(a, 6), 0, 0);

        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        r.label = Dialogs.field(a, a.getString(R.string.row_label), label, false);
        top.addView(r.label, Ui.lp(0, WRAP_CONTENT, 1f));
        // The button shows the current kind's name and updates r.kind, which result reads.
        r.kindButton = Ui.button(a, kindName(kind), Ui.BTN, Ui.ACCENT, v -> {
            // Cycles AUTO, PHONE, LINK, TEXT, SECRET and wraps back to AUTO.
            r.kind = (r.kind + 1) % 5;
            r.kindButton.setText(kindName(r.kind));
        });
        r.kindButton.setMinHeight(0);
        r.kindButton.setPadding(Ui.dp(a, 10), Ui.dp(a, 10), Ui.dp(a, 10), Ui.dp(a, 10));
        top.addView(r.kindButton, Ui.lpMargin(a, WRAP_CONTENT, WRAP_CONTENT, 0, 6, 0, 0, 0));
        top.addView(Ui.button(a, "✕", Ui.BTN, Ui.WARN, v -> {
            // Removing from both rows and box keeps them in step; a removed row no longer reaches
            // result.
            rows.remove(r);
            box.removeView(r.view);
        }), Ui.lpMargin(a, WRAP_CONTENT, WRAP_CONTENT, 0, 6, 0, 0, 0));
        r.view.addView(top);

        // The raw value, on its own line — wide enough to read and to type in.
        r.value = Dialogs.field(a, a.getString(R.string.row_value), value, false);
        r.value.setInputType(
            android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Allows the value to span several lines.
        r.value.setSingleLine(false);
        r.view.addView(r.value, Blocks.gap(a, 4));

        rows.add(r);
        box.addView(r.view);
    }

    List<Item> result() {
        List<Item> out = new ArrayList<>();
        for (Row r : rows) {
            // The Item constructor trims both texts, so rows left blank or holding only spaces are
            // dropped.
            Item it = new Item(r.label.getText().toString(), r.value.getText().toString(), r.kind);
            if (!it.label.isEmpty() || !it.value.isEmpty()) out.add(it);
        }
        return out;
    }

    /** The "+ Add row" button, wired to append a blank row. */
    TextView addButton() {
        return Ui.button(a, a.getString(R.string.add_row), Ui.BTN, Ui.TEXT,
            v -> addRow("", "", Item.AUTO));
    }
}
