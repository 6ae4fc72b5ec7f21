/*
 * Holds the shared palette and small static builders for views, sizes and layout params. dp
 * multiplies sizes by the global scale k and the display density, while dpFixed uses density
 * alone. text also multiplies font size by k, so setting k before views are built scales text and
 * spacing together. round makes the rounded backgrounds. pressable wraps one in a ripple and makes
 * the view clickable, and button, iconButton and chip build on it. iconOf and captionOf depend on
 * the child order that iconButton sets.
 */
package app.garvibex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shared look & feel for the Garvibex screens: a dark, high-contrast palette
 * and small view builders.
 */
public final class Ui {
    private Ui() {}

    public static final int BG = Color.parseColor("#0F1419");
    public static final int CARD = Color.parseColor("#1B232C");
    public static final int BTN = Color.parseColor("#2A3440");
    public static final int TEXT = Color.parseColor("#E8EAED");
    public static final int DIM = Color.parseColor("#9AA5B1");
    public static final int ACCENT = Color.parseColor("#FFB300");
    public static final int GOOD = Color.parseColor("#66BB6A");
    public static final int WARN = Color.parseColor("#EF6C5B");

    /**
     * Global, mutable scale read on every call to dp and text. Views built before k changes keep
     * their old sizes.
     */
    public static float k = 1f;

    // Colours for call and message actions.
    public static final int CALL = 0xFF43A047;
    public static final int MESSAGE = 0xFF1E88E5;

    /** dp scaled by k and dpi. */
    public static int dp(Context c, float v) {
        // For example, k = 1.2, v = 16 and density 2.0 give round(38.4) = 38 px.
        return Math.round(k * v * c.getResources().getDisplayMetrics().density);
    }

    /** plain dp by density only, not scaled by k */
    public static int dpFixed(Context c, float v) {
        // round uses this for corner radii, so rounding does not grow with k.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static GradientDrawable round(int color, float radiusDp, Context c) {
        var g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dpFixed(c, radiusDp));
        return g;
    }

    public static View pressable(View v, int color, float radiusDp, Context c) {
        var g = round(color, radiusDp, c);
        // The ripple is translucent white drawn over the rounded shape. No mask drawable is given.
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.parseColor("#44FFFFFF")), g, null));
        // Making the view clickable lets it take press states and show the ripple.
        v.setClickable(true);
        return v;
    }

    public static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // The sp size is multiplied by k. For example, 15 sp at k = 1.2 gives 18 sp.
        t.setTextSize(k * sp);
        t.setTextColor(color);
        // Bold keeps the current typeface family and only changes its style.
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    public static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    public static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
                                                     int start, int top, int end, int bottom) {
        var p = new LinearLayout.LayoutParams(w, h, weight);
        // Margins are given in dp and converted through dp, so they scale with k.
        p.setMargins(dp(c, start), dp(c, top), dp(c, end), dp(c, bottom));
        return p;
    }

    public static TextView button(Context c, CharSequence label, int color, int textColor, View.OnClickListener click) {
        TextView b = text(c, label, 15, textColor, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        b.setMinHeight(dp(c, 44));
        pressable(b, color, 10, c);
        b.setOnClickListener(click);
        return b;
    }

    /**
     * A tinted icon.
     */
    public static android.widget.ImageView icon(Context c, int res, int color) {
        var img = new android.widget.ImageView(c);
        img.setImageResource(res);
        // SRC_IN paints the colour only where the image has pixels, which tints the icon shape.
        img.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        return img;
    }

    /**
     * An icon over a small caption.
     */
    public static LinearLayout iconButton(Context c, int res, CharSequence label, int side,
                                          int color, int textColor, View.OnClickListener click) {
        var b = new LinearLayout(c);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 6));
        var img = icon(c, res, textColor);
        // The image is a side by side dp square, scaled by k.
        b.addView(img, new LinearLayout.LayoutParams(dp(c, side), dp(c, side)));
        var cap = text(c, label, 11, DIM, false);
        cap.setGravity(Gravity.CENTER);
        b.addView(cap);
        pressable(b, color, 12, c);
        b.setOnClickListener(click);
        return b;
    }

    public static android.widget.ImageView iconOf(LinearLayout iconButton) {
        // Works only on views built by iconButton: child 0 is the image and child 1 is the
        // caption.
        return (android.widget.ImageView) iconButton.getChildAt(0);
    }

    public static TextView captionOf(LinearLayout iconButton) {
        return (TextView) iconButton.getChildAt(1);
    }

    public static View space(Context c, int heightDp) {
        View v = new View(c);
        // A 1 px wide spacer whose height scales with k.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, heightDp)));
        return v;
    }

    public static TextView chip(Context c, CharSequence label, boolean active, View.OnClickListener click) {
        // An active chip gets black bold text on the accent fill. An inactive one gets normal text
        // on the button fill.
        TextView t = text(c, label, 14, active ? Color.BLACK : TEXT, active);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        t.setMinHeight(dp(c, 40));
        pressable(t, active ? ACCENT : BTN, 20, c);
        t.setOnClickListener(click);
        return t;
    }

    // ── contact badge ────────────────────────────

    /** Badge colours, light enough for black text. */
    private static final int[] BADGES = {
            0xFFFFB300, 0xFF5DA9F0, 0xFFB79CF6, 0xFF66BB6A,
            0xFFEF6C5B, 0xFF4DD0E1, 0xFFF48FB1,
    };

    /**
     * Colour for a badge, derived from a stable key so it does not change.
     */
    public static int badgeColor(String key) {
        if (key == null) key = "";
        // The remainder of a negative hashCode is negative, and Math.abs maps it back into 0 to 6.
        // String hashCode depends only on the characters, so a key keeps its colour. A null key
        // gets the same colour as "".
        return BADGES[Math.abs(key.hashCode() % BADGES.length)];
    }

    /**
     * A rounded badge: the first character of the name, upper-cased, in black
     * on a colour derived from the key.
     */
    public static TextView badge(Context c, String name, String key, float radiusDp) {
        String n = name == null ? "" : name.trim();
        // Taking the first code point keeps a surrogate pair, such as an emoji, whole. A null or
        // blank name shows #.
        String letter = n.isEmpty()
                ? "#"
                : n.substring(0, n.offsetByCodePoints(0, 1)).toUpperCase();
        TextView t = text(c, letter, 18, Color.BLACK, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(round(badgeColor(key), radiusDp, c));
        return t;
    }
}
