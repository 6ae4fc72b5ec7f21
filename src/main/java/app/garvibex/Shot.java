package app.garvibex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Renders a view into a bitmap below a two-line header. */
final class Shot {

    // Very tall views are cut at this height so the bitmap stays allocatable.
    private static final int MAX_HEIGHT = 12000;

    private Shot() {}

    /** The view drawn below two header lines; null if it has no size or memory runs out. */
    static Bitmap of(Context c, View v, String line1, String line2) {
        int w = v.getWidth();
        int h = v.getHeight();
        // Returns null for a view that has not been laid out.
        if (w <= 0 || h <= 0) return null;
        // Content below 12000 px is not captured.
        h = Math.min(h, MAX_HEIGHT);
        // The header is 56 dp; text baselines sit at 24 and 46 dp.
        int head = Ui.dp(c, 56);
        Bitmap b;
        try {
            b = Bitmap.createBitmap(w, h + head, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return null;
        }
        Canvas cv = new Canvas(b);
        cv.drawColor(Ui.BG);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Ui.ACCENT);
        p.setFakeBoldText(true);
        p.setTextSize(Ui.dp(c, 16));
        // A 12 dp margin on each side leaves width minus 24 dp for the text.
        cv.drawText(fit(line1, p, w - Ui.dp(c, 24)), Ui.dp(c, 12), Ui.dp(c, 24), p);
        p.setColor(Ui.DIM);
        p.setFakeBoldText(false);
        p.setTextSize(Ui.dp(c, 13));
        cv.drawText(fit(line2, p, w - Ui.dp(c, 24)), Ui.dp(c, 12), Ui.dp(c, 46), p);
        cv.translate(0, head);
        // Shifts the view below the header and keeps it within the capped height.
        cv.clipRect(0, 0, w, h);
        v.draw(cv);
        return b;
    }

    private static String fit(String s, Paint p, int width) {
        if (s == null) return "";
        s = s.replace('\n', ' ');
        // Drops two characters per step, with no ellipsis. It stops at 4 characters even if the
        // text is still too wide.
        while (s.length() > 4 && p.measureText(s) > width) {
            s = s.substring(0, s.length() - 2);
        }
        return s;
    }
}
