/*
 * Shows one attachment at a time as a bitmap in a zoomable view, between a top bar of actions and
 * a bottom bar of previous and next arrows with a position label. fileIndex and pageIndex together
 * form the cursor. step() moves it and deleteCurrent() shrinks the list under it, and each then
 * calls load(), which clamps pageIndex to the current file's page count, draws the bitmap and
 * rebuilds the labels. Deleting removes the entry from the list the caller passed in, then persist
 * and redraw let the caller save and repaint.
 */
package app.garvibex;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

/**
 * Full screen viewer of a trip's attachments: turn through the files with the arrows
 * [pinch zooms inside ZoomImageView], a PDF's own pages first; open the file in another app,
 * read its text or delete it from here.
 */
final class ViewerView extends LinearLayout {

    private final MainActivity a;
    private final List<Attach> files;
    private final Runnable persist, redraw;
    private final Trip trip;
    private final ZoomImageView image;
    private final TextView title, pageLabel;
    /**
     * pages is the current file's page count and is at least 1 after load(). step() may leave
     * pageIndex out of range, and load() clamps it back.
     */
    private int fileIndex, pageIndex, pages = 1;

    ViewerView(MainActivity activity, List<Attach> files, int start, Runnable persist, Runnable redraw, Trip trip) {
        super(activity);
        a = activity;
        this.files = files;
        this.persist = persist;
        this.redraw = redraw;
        this.trip = trip;
        // Clamps start into the list, e.g. start 5 with 3 files gives index 2, and start -1 gives
        // 0.
        fileIndex = Math.max(0, Math.min(start, files.size() - 1));

        setOrientation(VERTICAL);
        setBackgroundColor(Color.BLACK);
        // A clickable root consumes touches on the black background, so they do not pass through
        // to views underneath.
        setClickable(true);

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 6), Ui.dp(activity, 8), Ui.dp(activity, 6));
        top.setBackgroundColor(Ui.BG);
        top.addView(Ui.iconButton(activity, R.drawable.ic_back_arrow, "", 24, 0, Ui.TEXT, v -> activity.onBackPressed()),
                Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
        title = Ui.text(activity, "", 16, Ui.TEXT, true);
        title.setSingleLine(true);
        title.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        top.addView(title, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The top bar buttons read files.get(fileIndex) when tapped, not when built, so they act
        // on whatever file is shown at that moment.
        top.addView(Blocks.iconBtn(activity, R.drawable.ic_text, Ui.ACCENT, activity.getString(R.string.read_text),
                v -> Reader.open(a, files.get(fileIndex), trip, persist)));
        top.addView(Blocks.iconBtn(activity, R.drawable.ic_open, Ui.TEXT, activity.getString(R.string.open_with),
                v -> Actions.launch(activity, Actions.view(activity, files.get(fileIndex)))));
        top.addView(Blocks.iconBtn(activity, R.drawable.ic_delete, Ui.WARN, activity.getString(R.string.delete),
                v -> { deleteCurrent(); }));
        addView(top, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        image = new ZoomImageView(activity);
        // A height of 0 with weight 1 lets the image fill all the space left between the two bars.
        addView(image, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bot = new LinearLayout(activity);
        bot.setGravity(Gravity.CENTER);
        bot.setBackgroundColor(Ui.BG);
        bot.addView(Blocks.iconBtn(activity, R.drawable.ic_prev, Ui.TEXT, activity.getString(R.string.previous),
                v -> step(-1)));
        pageLabel = Ui.text(activity, "", 14, Ui.DIM, false);
        pageLabel.setGravity(Gravity.CENTER);
        bot.addView(pageLabel, Ui.lpMargin(activity, Ui.dpFixed(activity, 120f),
                ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 8, 0, 8, 0));
        bot.addView(Blocks.iconBtn(activity, R.drawable.ic_next, Ui.TEXT, activity.getString(R.string.next),
                v -> step(1)));
        addView(bot, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        load();
    }

    /* One step through the PDF pages, then on to the next or previous file. */
    private void step(int dir) {
        if (dir > 0) {
            // Going forward on the last page of the last file returns without calling load(), so
            // nothing is redrawn.
            if (pageIndex + 1 < pages) {
                pageIndex++;
            } else if (fileIndex + 1 < files.size()) {
                fileIndex++;
                pageIndex = 0;
            } else {
                return;
            }
        } else {
            if (pageIndex > 0) {
                pageIndex--;
            } else if (fileIndex > 0) {
                fileIndex--;
                // Stepping back into the previous file sets pageIndex to Integer.MAX_VALUE so that
                // load() clamps it to that file's last page. For example, a 4 page PDF opens on
                // page index 3, and a non-PDF is reset to 0.
                pageIndex = Integer.MAX_VALUE;
            } else {
                return;
            }
        }
        load();
    }

    private void load() {
        Attach att = files.get(fileIndex);
        File f = Att.file(a, att);
        Bitmap bm;
        if (att.isPdf()) {
            // The page count is taken as at least 1 even when it comes back as 0 or less, so pages
            // - 1 in the clamp below never goes negative.
            pages = Math.max(1, Att.pdfPages(f));
            pageIndex = Math.max(0, Math.min(pageIndex, pages - 1));
            bm = Att.pdfPage(f, pageIndex, 1600);
        } else {
            pages = 1;
            pageIndex = 0;
            bm = Att.decode(f, 2600);
        }
        // Without a bitmap the previous picture stays on screen and only a toast appears, while
        // the title and labels still move on to the new file.
        if (bm == null) {
            Toast.makeText(a, R.string.cannot_show, Toast.LENGTH_LONG).show();
        } else {
            image.setPicture(bm);
        }
        title.setText(att.name);
        StringBuilder lab = new StringBuilder();
        // Example: file 2 of 3 on page 1 of a 4 page PDF gives "2/3", three spaces, then the
        // page_of text. A single one-page file gives an empty label, and the line below then hides
        // the whole bottom bar, arrows included.
        if (files.size() > 1) {
            lab.append(fileIndex + 1).append('/').append(files.size());
        }
        if (pages > 1) {
            lab.append(lab.length() == 0 ? "" : "   ")
                    .append(a.getString(R.string.page_of, pageIndex + 1, pages));
        }
        pageLabel.setText(lab.toString());
        ((android.view.View) pageLabel.getParent()).setVisibility(lab.length() == 0 ? GONE : VISIBLE);
    }

    /* Delete the shown file after asking; the viewer closes when no files are left. */
    private void deleteCurrent() {
        Attach att = files.get(fileIndex);
        // The deletion runs only after confirmation, and it acts on att as captured when delete
        // was tapped.
        Dialogs.confirm(a, att.name, a.getString(R.string.delete_file_ask), R.string.delete, () -> {
            files.remove(att);
            Att.delete(a, att);
            persist.run();
            redraw.run();
            if (files.isEmpty()) {
                a.popOverlay();
            } else {
                // After deleting the last entry the index moves back by one, e.g. deleting file 3
                // of 3 shows the new file 2. Otherwise the following file slides into the same
                // index, and pageIndex 0 starts it at its first page.
                fileIndex = Math.min(fileIndex, files.size() - 1);
                pageIndex = 0;
                load();
            }
        });
    }

}
