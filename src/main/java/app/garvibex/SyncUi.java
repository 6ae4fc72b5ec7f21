package app.garvibex;

import android.view.ViewGroup;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The share tick box for forms, shown only when {@code TravelSync.configured(ctx)} is true.
 */
final class SyncUi {

    private SyncUi() {}

    /**
     * A tick box, added to {@code col}, saying <i>add this to the shared address book</i>.
     * Returns the holder the dialog reads on save. Adds nothing at all if there is no book
     * connected.
     */
    static boolean[] shareTick(MainActivity a, LinearLayout col, boolean start, int noteRes) {
        // This is an array so the click lambda can flip the value and the caller can read it on
        // save. When no book is connected, it comes back holding start unchanged.
        boolean[] on = new boolean[] {start};
        if (!TravelSync.configured(a)) return on;

        col.addView(Dialogs.label(a, a.getString(R.string.share_label)));
        TextView shareBox = Ui.chip(a, "", on[0], null);
        Runnable paint = () -> {
            shareBox.setText((on[0] ? "\u2611  " : "\u2610  ") + a.getString(R.string.share_tick));
            Ui.pressable(shareBox, on[0] ? Ui.ACCENT : Ui.BTN, 20, a);
            shareBox.setTextColor(on[0] ? Color.BLACK : Ui.TEXT);
        };
        // Painted once now, so the box shows its starting state before any tap.
        paint.run();
        shareBox.setOnClickListener(v -> { on[0] = !on[0]; paint.run(); });
        col.addView(shareBox,
                Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        col.addView(Blocks.note(a, a.getString(noteRes)), Blocks.gap(a, 4));
        return on;
    }
}
