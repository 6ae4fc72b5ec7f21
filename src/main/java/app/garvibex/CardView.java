/*
 * Builds the full-screen view of one card: a header titled with the card's title, or its code when
 * the title is empty, with an edit button that opens CardEditor, then a scrolling column of
 * content. Stop cards show a stop sign, group, text, items, their pictures at full width and an
 * attachment list. Other cards show a code chip and star rating for airports, or the group
 * otherwise, then text, items or an empty hint, and attachments. Star and attachment changes are
 * saved with Store.updateCard and reported through the activity's changed callback.
 */
package app.garvibex;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

// One card open: header with the title and the pen, then the content.
final class CardView extends LinearLayout {
    /**
     * Package-visible, so other code can reach the scrolling content area.
     */
    final ScrollView scroll;

    CardView(MainActivity a, Card c) {
        super(a);
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);
        boolean airport = c.type == Card.AIRPORT;

        addView(Blocks.header(a, c.title.isEmpty() ? c.code : c.title,
                Blocks.iconBtn(a, R.drawable.ic_edit, Ui.TEXT, a.getString(R.string.edit),
                        v -> CardEditor.open(a, c, c.type, null))),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        scroll = new ScrollView(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(VERTICAL);
        int p = Ui.dp(a, 16);
        col.setPadding(p, Ui.dp(a, 4), p, p * 2);
        scroll.addView(col);
        // Height 0 with weight 1 lets the scroll view take all the height the header leaves.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // Stop cards get their own layout and return early, so the airport and general branches
        // below never run for them.
        if (c.type == Card.STOP) {
            col.addView(new StopSign(a, c), Blocks.gap(a, 6));
            if (!c.group.isEmpty()) {
                col.addView(Ui.text(a, c.group, 14, Ui.ACCENT, false), Blocks.gap(a, 8));
            }
            if (!c.text.isEmpty()) col.addView(Blocks.textCard(a, c.text), Blocks.gap(a, 10));
            if (!c.items.isEmpty()) col.addView(Blocks.items(a, c.items), Blocks.gap(a, 10));
            // The same two callbacks go to the big pictures and to the attachment list, so a
            // change made through either is saved and signalled the same way.
            Runnable persist = () -> Store.updateCard(a, c);
            Runnable changed = a::changed;
            bigPictures(a, col, c, persist, changed);
            // The hint shows only when the card has no files at all; files whose thumbnail fails
            // to load still hide it.
            if (c.files.isEmpty())
                col.addView(Blocks.note(a, a.getString(R.string.stop_pictures_note)),
                        Blocks.gap(a, 10));
            col.addView(Blocks.attachments(a, c.files, persist, changed, null),
                    Blocks.gap(a, 10));
            return;
        }

        // Airports carry stars.
        if (airport) {
            LinearLayout titleRow = new LinearLayout(a);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            if (!c.code.isEmpty()) {
                TextView chip = Ui.text(a, c.code, 22, Color.BLACK, true);
                chip.setPadding(Ui.dp(a, 12), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 6));
                chip.setBackground(Ui.round(Ui.ACCENT, 10, a));
                titleRow.addView(chip,
                        Ui.lpMargin(a, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                                0, 0, 0, 12, 0));
            }
            // Picking a star count stores it on the card, saves the card and notifies the activity
            // straight away.
            titleRow.addView(Blocks.stars(a, c.stars, n -> {
                c.stars = n;
                Store.updateCard(a, c);
                a.changed();
            }));
            col.addView(titleRow, Blocks.gap(a, 4));
            col.addView(Blocks.note(a, a.getString(R.string.stars_note)),
                    Blocks.gap(a, 2));
        } else if (!c.group.isEmpty()) {
            col.addView(Ui.text(a, c.group, 14, Ui.ACCENT, false));
        }

        if (!c.text.isEmpty()) col.addView(Blocks.textCard(a, c.text), Blocks.gap(a, 10));
        if (!c.items.isEmpty()) col.addView(Blocks.items(a, c.items), Blocks.gap(a, 10));
        // This hint appears only when both text and items are empty, because neither check above
        // added anything in that case.
        if (c.text.isEmpty() && c.items.isEmpty()) {
            col.addView(Blocks.note(a, a.getString(R.string.card_empty_hint)), Blocks.gap(a, 10));
        }
        col.addView(Blocks.attachments(a, c.files,
                () -> Store.updateCard(a, c), a::changed, null));
    }

    // A stop's pictures are shown big, one below the other.
    private static void bigPictures(MainActivity a, LinearLayout col, Card c,
                                    Runnable persist, Runnable changed) {
        // Index i is copied into a final local so the click lambdas capture this file's position
        // in c.files.
        for (int i = 0; i < c.files.size(); i++) {
            final int idx = i;
            Attach at = c.files.get(i);
            Bitmap b = Att.thumb(a, at, 1100);
            // Files with no thumbnail are skipped without a placeholder, but idx still counts
            // them, so later pictures keep their true positions in c.files.
            if (b == null) continue;
            ImageView iv = new ImageView(a);
            iv.setAdjustViewBounds(true);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageBitmap(b);
            iv.setBackground(Ui.round(Ui.CARD, 14, a));
            iv.setClickable(true);
            iv.setContentDescription(at.name);
            // A tap opens the viewer at this file's position in the whole list; a long press opens
            // the file menu and returns true so no click follows.
            iv.setOnClickListener(x ->
                    a.openViewer(c.files, idx, persist, changed, null));
            iv.setOnLongClickListener(x -> {
                Blocks.fileMenu(a, c.files, idx, persist, changed, null);
                return true;
            });
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = Ui.dp(a, 10);
            col.addView(iv, lp);
        }
    }
}
