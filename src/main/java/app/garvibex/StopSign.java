package app.garvibex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

/**
 * A stop's sign, drawn: a coloured board with the stop's letter on it, and its name on a
 * dark band along the bottom.
 */
final class StopSign extends View {

    /** Strong enough that white or black letters read on every one of them, and they differ. */
    private static final int[] COLORS = {
            Color.parseColor("#FFB300"), // amber
            Color.parseColor("#1E88E5"), // blue
            Color.parseColor("#43A047"), // green
            Color.parseColor("#E53935"), // red
            Color.parseColor("#8E24AA"), // purple
            Color.parseColor("#00ACC1"), // cyan
    };

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint band = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final String letter;
    private final String name;
    private final int color;

    StopSign(Context c, Card stop) {
        super(c);
        letter = letterOf(stop);
        name = stop.title;
        color = colorOf(stop);

        fill.setColor(color);
        band.setColor(Color.argb(150, 0, 0, 0));
        // Light letter on the dark colours, dark letter on the pale ones.
        ink.setColor(isDark(color) ? Color.WHITE : Color.BLACK);
        ink.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        ink.setTextAlign(Paint.Align.CENTER);

        setContentDescription(name + " " + letter);
    }

    static String letterOf(Card stop) {
        if (!stop.code.isEmpty()) return stop.code;
        String t = stop.title.trim();
        // offsetByCodePoints keeps a surrogate pair whole. A blank title with no code shows "#".
        return t.isEmpty() ? "#" : t.substring(0, t.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
    }

    /**
     * Fixed colours for the seeded stops. Any other stop gets a colour from a hash of its
     * id and letter, so the same stop always keeps the same colour.
     */
    static int colorOf(Card stop) {
        if (stop.id.equals("seed-stop-akareplatsen")) return COLORS[0];
        if (stop.id.equals("seed-stop-nils-ericson")) return COLORS[1];
        if (stop.id.equals("seed-stop-brunnsparken")) return COLORS[2];
        // Math.abs is applied after %, so the index is between 0 and COLORS.length - 1. The same
        // id and letter always give the same colour.
        return COLORS[Math.abs((stop.id + letterOf(stop)).hashCode() % COLORS.length)];
    }

    static boolean isDark(int c) {
        // These are the Rec. 601 luma weights on a 0–255 scale. For example, amber FFB300 gives
        // 76.2 + 105.1 + 0 = 181.3, which is not dark, so it gets black letters. Blue 1E88E5 gives
        // 9.0 + 79.8 + 26.1 = 114.9, which is dark, so it gets white letters.
        double y = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
        return y < 150;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        // The height spec is ignored. The sign is always 190 dp tall and takes whatever width it
        // is offered.
        setMeasuredDimension(w, dp(190)); // a board, not a thumbnail
    }

    @Override
    protected void onDraw(Canvas cv) {
        float w = getWidth(), h = getHeight();
        float r = Ui.dpFixed(getContext(), 18);

        RectF all = new RectF(0, 0, w, h);
        cv.drawRoundRect(all, r, r, fill);

        // The name, on a band, the way a bay sign is.
        float bandHeight = h * 0.24f;
        cv.save();
        // The full rounded rectangle is clipped to the bottom strip. The band keeps the board's
        // rounded lower corners and gets a straight top edge.
        cv.clipRect(0, h - bandHeight, w, h);
        cv.drawRoundRect(all, r, r, bandFill());
        cv.restore();

        // Letters: sized to the space above the band, then shrunk to fit the width.
        ink.setTextSize((h - bandHeight) * 0.62f);
        float want = w * 0.80f;
        float got = ink.measureText(letter);
        if (got > want) ink.setTextSize(ink.getTextSize() * want / got);
        Paint.FontMetrics fm = ink.getFontMetrics();
        // Subtracting half of ascent plus descent centres the glyph on the middle of the space
        // above the band, and the last term lowers it by 4% of that space. With h = 500 the band
        // is 120, the space is 380, the text size starts at 235.6, and the nudge is 15.2.
        float cy = (h - bandHeight) / 2f - (fm.ascent + fm.descent) / 2f + (h - bandHeight) * 0.04f;
        cv.drawText(letter, w / 2f, cy, ink);

        Paint namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        namePaint.setColor(Color.WHITE);
        namePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        namePaint.setTextAlign(Paint.Align.CENTER);
        namePaint.setTextSize(bandHeight * 0.52f);
        float n = namePaint.measureText(name);
        // The name is shrunk to fit 92% of the width, the same way the letter is fitted to 80%.
        if (n > w * 0.92f) namePaint.setTextSize(namePaint.getTextSize() * (w * 0.92f) / n);
        Paint.FontMetrics nfm = namePaint.getFontMetrics();
        cv.drawText(name, w / 2f, h - bandHeight / 2f - (nfm.ascent + nfm.descent) / 2f, namePaint);
    }

    private Paint bandFill() {
        return new Paint(band);
    }

    private int dp(int v) {
        return Ui.dp(getContext(), v);
    }
}
