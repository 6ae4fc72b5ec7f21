/*
 * Shows a dialog that tracks the bus for one trip leg: open builds a map, a status line, a note
 * and a button bar, then starts a refresh that posts itself again. Each refresh searches for
 * vehicles by the leg's ref inside REGION while that search still finds some, and otherwise inside
 * the leg's own box from LiveBus.box. It then picks one bus with LiveBus.mine and hands the
 * candidate list to MapView. The dialog, and the open, busy, useRef and shown state, sit in
 * one-element arrays shared by the lambdas. Dismissing the dialog clears open and the handler
 * queue, which ends the cycle.
 */
package app.garvibex;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Live position of the bus carrying a leg, refreshed while the dialog is open. */
final class BusDialog {

    private BusDialog() {
    }

    /**
     * Returns early with a toast when Vt.client yields null, so every lambda below can use client
     * without a null check.
     */
    static void open(MainActivity activity, Vt.Part part) {
        Vt.Client client = Vt.client(activity);
        if (client == null) {
            Toast.makeText(activity, R.string.vt_need_key, Toast.LENGTH_LONG).show();
            return;
        }

        LinearLayout col = Dialogs.formColumn(activity, activity.getString(R.string.bus_title, part.line));
        MapView map = new MapView(activity);
        col.addView(map, Blocks.gap(activity, 8));
        TextView status = Ui.text(activity, activity.getString(R.string.bus_loading), 14, Ui.TEXT, false);
        col.addView(status, Blocks.gap(activity, 8));
        TextView note = Ui.text(activity, "", 12, Ui.DIM, false);
        col.addView(note, Blocks.gap(activity, 4));
        col.addView(Ui.text(activity, activity.getString(R.string.bus_legend), 12, Ui.DIM, false),
                Blocks.gap(activity, 4));

        // The dialog only exists after showForm at the end, so the close button reaches it through
        // this array once it has been filled.
        AlertDialog[] dlg = new AlertDialog[1];
        Handler handler = new Handler(Looper.getMainLooper());
        // Lambdas can only capture effectively final locals, so the state that refresh, its
        // callbacks and the buttons change is kept in one-element arrays.
        final boolean[] open = {true};
        // The ref search is tried only when the leg has a ref, and it stays off once a lookup ends
        // without an exact match.
        final boolean[] useRef = {!part.ref.isEmpty()};
        // Stops a second lookup while one is pending, for example when Refresh is tapped
        // mid-lookup; both callbacks clear it.
        final boolean[] busy = {false};
        final Vt.Vehicle[] shown = new Vt.Vehicle[1];
        Runnable[] refresh = new Runnable[1];
        // The Runnable is stored in an array so that its own callbacks can post it again.
        refresh[0] = () -> {
            if (!open[0] || busy[0]) {
                return;
            }
            busy[0] = true;
            // Takes a copy of useRef for the lookup lambda to read.
            boolean tryRef = useRef[0];
            Vt.async(activity, () -> {
                List<String> dsg = new ArrayList<>();
                // An empty designation gives an empty filter list rather than a list holding an
                // empty string.
                if (!part.designation.isEmpty()) {
                    dsg.add(part.designation);
                }
                if (tryRef) {
                    List<Vt.Vehicle> exact = LiveBus.candidates(client.positions(REGION[0], REGION[1],
                            REGION[2], REGION[3], dsg, part.ref), part);
                    // A non-empty result from the ref search ends the lookup with exact set to
                    // true; an empty one falls through to the box search.
                    if (!exact.isEmpty()) {
                        return new Object[]{exact, true};
                    }
                }
                // The four bounds of b go to positions in the same order REGION uses for the ref
                // search, and the box search passes null for the ref.
                double[] b = LiveBus.box(part);
                return new Object[]{LiveBus.candidates(client.positions(b[0], b[1], b[2], b[3], dsg, null), part), false};
            }, res -> {
                // busy is cleared before the open check, so the flag is never left set after the
                // dialog is dismissed.
                busy[0] = false;
                if (!open[0]) {
                    return;
                }
                @SuppressWarnings("unchecked")
                List<Vt.Vehicle> cands = (List<Vt.Vehicle>) res[0];
                boolean exact = (boolean) res[1];
                if (!exact) {
                    useRef[0] = false; // no exact match: use the box search from now on
                }
                // The same now, taken in Vt.SE, is used to pick the bus, to decide whether the
                // rider is on board and to show the update time.
                LocalDateTime now = LocalDateTime.now(Vt.SE);
                Vt.Vehicle my = LiveBus.mine(cands, part, now);
                // The map button reads shown, so it always targets the bus from the latest lookup,
                // or none.
                shown[0] = my;
                map.set(part, cands, my);
                if (my == null) {
                    status.setTextColor(Ui.WARN);
                    status.setText(R.string.bus_none);
                    note.setText("");
                } else {
                    // Once the departure time has passed, the rider counts as on board and the
                    // distance is measured to the exit stop; with dep null it is always measured
                    // to the boarding stop.
                    boolean boarded = part.dep != null && now.isAfter(part.dep);
                    double gap = LiveBus.meters(my.lat, my.lon,
                            boarded ? part.toLat : part.fromLat, boarded ? part.toLon : part.fromLon);
                    status.setTextColor(Ui.TEXT);
                    status.setText(activity.getString(boarded ? R.string.bus_to_exit : R.string.bus_to_board,
                            LiveBus.km(gap), boarded ? part.to : part.from));
                    // The note gives the match kind with the candidate count, plus the time of
                    // this update.
                    note.setText(activity.getString(exact ? R.string.bus_exact : R.string.bus_probable,
                            cands.size()) + "  " + activity.getString(R.string.bus_updated, Vt.hhmm(now)));
                }
                // A new refresh is posted only after a lookup completes with the dialog still
                // open, every EVERY_MS (10 s) on success.
                handler.postDelayed(refresh[0], EVERY_MS);
            }, e -> {
                busy[0] = false;
                if (!open[0]) {
                    return;
                }
                status.setTextColor(Ui.WARN);
                status.setText(Vt.messageRes(e));
                // After a failure the next try waits 30 s rather than EVERY_MS.
                handler.postDelayed(refresh[0], 30_000);
            });
        };

        LinearLayout bar = new LinearLayout(activity);
        bar.addView(Ui.button(activity, activity.getString(R.string.bus_refresh), Ui.ACCENT, Color.BLACK, v -> {
            // Removing the pending post first prevents two timers. If a lookup is in flight, run
            // returns at once because of busy, and that lookup's callback reschedules as usual.
            handler.removeCallbacks(refresh[0]);
            refresh[0].run();
        }), Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 0, 0, 4, 0));
        // opens the shown bus, or the boarding stop, in a map app
        bar.addView(Ui.button(activity, activity.getString(R.string.bus_open_map), Ui.BTN, Ui.TEXT, v -> {
            // Locale.ROOT keeps a dot as the decimal separator in the geo URI whatever the device
            // locale, and the line name is URI-encoded as the label.
            double lat = shown[0] != null ? shown[0].lat : part.fromLat;
            double lon = shown[0] != null ? shown[0].lon : part.fromLon;
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(String.format(Locale.ROOT, "geo:%.5f,%.5f?q=%.5f,%.5f(%s)",
                                lat, lon, lat, lon, Uri.encode(part.line)))));
            } catch (RuntimeException e) {
                // A RuntimeException from startActivity, such as no app handling the geo URI,
                // becomes a toast.
                Toast.makeText(activity, R.string.no_app, Toast.LENGTH_LONG).show();
            }
        }), Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 4, 0, 4, 0));
        bar.addView(Ui.button(activity, activity.getString(R.string.close), Ui.BTN, Ui.TEXT,
                v -> dlg[0].dismiss()),
                Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(bar, Blocks.gap(activity, 12));

        dlg[0] = Dialogs.showForm(activity, col);
        // Clearing open makes callbacks still in flight return early, and removing all messages
        // drops any pending refresh.
        dlg[0].setOnDismissListener(d -> {
            open[0] = false;
            handler.removeCallbacksAndMessages(null);
        });
        // The first lookup starts at once; after that the callbacks keep the cycle going.
        refresh[0].run();
    }

    /**
     * Delay between refreshes after a successful lookup, in milliseconds.
     */
    private static final int EVERY_MS = 10_000;
    /** Fixed search area used for the lookup by journey ref. */
    private static final double[] REGION = {57.00, 10.50, 59.50, 14.50};

    /** The leg and the candidate buses on a flat projection. */
    static final class MapView extends View {

        /**
         * One Paint is reused for every shape, so each step sets the style, color and path effect
         * it needs, and the dash effect is cleared right after the line.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float dp;
        private Vt.Part part;
        private List<Vt.Vehicle> buses = new ArrayList<>();
        private Vt.Vehicle mine;

        MapView(Context context) {
            super(context);
            dp = context.getResources().getDisplayMetrics().density;
            setMinimumHeight((int) (260 * dp));
        }

        /**
         * Replaces the whole state and redraws; buses may be empty and mine may be null.
         */
        void set(Vt.Part part, List<Vt.Vehicle> buses, Vt.Vehicle mine) {
            this.part = part;
            this.buses = buses;
            this.mine = mine;
            invalidate();
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // fixed height, width from the parent
            setMeasuredDimension(resolveSize(100, widthSpec), (int) (260 * dp));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Ui.BG);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), 12 * dp, 12 * dp, paint);
            // Until the first set call, only the rounded background is drawn.
            if (part == null) {
                return;
            }
            // the bounding box of the route and of every bus the lookup returned
            double minLat = Math.min(part.fromLat, part.toLat);
            double maxLat = Math.max(part.fromLat, part.toLat);
            double minLon = Math.min(part.fromLon, part.toLon);
            double maxLon = Math.max(part.fromLon, part.toLon);
            for (Vt.Vehicle v : buses) {
                minLat = Math.min(minLat, v.lat);
                maxLat = Math.max(maxLat, v.lat);
                minLon = Math.min(minLon, v.lon);
                maxLon = Math.max(maxLon, v.lon);
            }
            // scale longitude by the cosine of the latitude so distances look even
            double cosLat = Math.cos(Math.toRadians((minLat + maxLat) / 2));
            // A floor of 0.004 degrees keeps the scale finite when all points share one latitude
            // or longitude, for example a single bus standing at the stop.
            double spanLat = Math.max(0.004, maxLat - minLat);
            double spanLon = Math.max(0.004, (maxLon - minLon) * cosLat);
            float pad = 28 * dp;
            float w = getWidth() - pad * 2;
            float h = getHeight() - pad * 2;
            // The smaller ratio fits both axes and the slack is centred. Example: w=600, h=400,
            // spanLon=0.02, spanLat=0.01 gives scale=min(30000,40000)=30000, so ox=pad and
            // oy=pad+50.
            double scale = Math.min(w / spanLon, h / spanLat);
            float ox = (float) (pad + (w - spanLon * scale) / 2);
            float oy = (float) (pad + (h - spanLat * scale) / 2);

            float[] from = at(part.fromLat, part.fromLon, minLat, maxLat, minLon, scale, cosLat, ox, oy);
            float[] to = at(part.toLat, part.toLon, minLat, maxLat, minLon, scale, cosLat, ox, oy);

            // dashed straight line from the boarding stop to the exit stop
            paint.setColor(Ui.DIM);
            paint.setStrokeWidth(2 * dp);
            paint.setPathEffect(new DashPathEffect(new float[]{8 * dp, 6 * dp}, 0));
            canvas.drawLine(from[0], from[1], to[0], to[1], paint);
            paint.setPathEffect(null);

            paint.setTextSize(12 * dp);
            dot(canvas, from, 7 * dp, 0xFF4DA3FF, part.from);
            dot(canvas, to, 7 * dp, Ui.GOOD, part.to);
            // the other candidate buses
            for (Vt.Vehicle v : buses) {
                // mine is compared by reference, so only that exact object is skipped here; it is
                // drawn last and larger so that it sits on top.
                if (v != mine) {
                    float[] pt = at(v.lat, v.lon, minLat, maxLat, minLon, scale, cosLat, ox, oy);
                    dot(canvas, pt, 5 * dp, 0xA0FFC107, null);
                }
            }
            if (mine != null) {
                float[] pt = at(mine.lat, mine.lon, minLat, maxLat, minLon, scale, cosLat, ox, oy);
                dot(canvas, pt, 10 * dp, Ui.ACCENT, "\uD83D\uDE8C " + part.line);
            }
        }

        private float[] at(double lat, double lon, double minLat, double maxLat, double minLon,
                           double scale, double cosLat, float ox, float oy) {
            // x grows with longitude scaled by cosLat, and y is measured down from maxLat because
            // screen y grows downward.
            return new float[]{(float) (ox + (lon - minLon) * cosLat * scale),
                    (float) (oy + (maxLat - lat) * scale)};
        }

        private void dot(Canvas canvas, float[] pt, float radius, int color, String label) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawCircle(pt[0], pt[1], radius, paint);
            if (label != null && !label.isEmpty()) {
                paint.setColor(Ui.TEXT);
                // Labels longer than 26 chars keep 25 plus an ellipsis. x is then clamped to stay
                // 4 dp inside both edges, and the right bound wins when the text is wider than the
                // view.
                String text = label.length() > 26 ? label.substring(0, 25) + "\u2026" : label;
                float x = Math.min(Math.max(pt[0] - paint.measureText(text) / 2, 4 * dp),
                        getWidth() - paint.measureText(text) - 4 * dp);
                // The baseline sits 4 dp above the top of the dot.
                canvas.drawText(text, x, pt[1] - radius - 4 * dp, paint);
            }
        }
    }
}
