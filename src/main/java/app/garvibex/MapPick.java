/*
 * Shows a map overlay whose centre is the chosen position, and returns that position through a
 * callback. MapPick builds the screen around a TileCanvas: a header whose check button calls
 * use(), zoom buttons that call zoomBy, and a bar whose coordinate text is refreshed through the
 * canvas's moved hook. TileCanvas keeps the centre and zoom as shared state; touch handlers change
 * them, and onDraw turns them into a grid of 256-unit tiles. Each tile missing from the memory
 * cache is fetched once on a worker pool through load, which tries the static Tiles source first,
 * then a fresh disk copy, then HTTP, and a redraw is posted when the tile arrives.
 */
package app.garvibex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-app OpenStreetMap picker. Pick-only: the map centres on the given
 * coordinates and the centre pin is what gets used — no extra pin to drag.
 * Pinch, double tap or +/− zoom 3–18, drag pans; tiles come from Geo.tileUrl
 * with an identifiable User-Agent through an on-disk cache kept for a week, or
 * from a pluggable {@link Tiles} source. A button hands the position to any
 * installed map app through a geo: intent.
 */
final class MapPick extends LinearLayout {

    /** Pluggable tile source — when unset, tiles are fetched over HTTP with an on-disk cache. */
    interface Tiles { byte[] load(int z, int x, int y) throws IOException; }

    /**
     * When set, load hands every tile request to this source and skips both the disk cache and the
     * network; being static, it is shared by all TileCanvas instances.
     */
    static Tiles tiles = null;

    /**
     * Builds the picker and shows it through the activity's overlay stack; onUse receives a {lat,
     * lon} array when the check button is pressed.
     */
    static MapPick open(MainActivity a, double lat, double lon, int z,
                     java.util.function.Consumer<double[]> onUse) {
        MapPick m = new MapPick(a, lat, lon, z, onUse);
        a.pushOverlay(m);
        return m;
    }

    private final MainActivity act;
    private final TileCanvas map;
    private final TextView coords;
    private final java.util.function.Consumer<double[]> onUse;

    private MapPick(MainActivity a, double lat, double lon, int z,
                    java.util.function.Consumer<double[]> onUse) {
        super(a);
        this.act = a;
        this.onUse = onUse;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);
        setClickable(true);
        addView(Blocks.header(a, a.getString(R.string.map_title),
                        Blocks.iconBtn(a, R.drawable.ic_check, Ui.ACCENT,
                                a.getString(R.string.map_use), v -> use())),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(Blocks.note(a, a.getString(R.string.map_hint)),
                Ui.lpMargin(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 16, 2, 16, 4));

        FrameLayout frame = new FrameLayout(a);
        map = new TileCanvas(a, lat, lon, z);
        frame.addView(map,
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // zoom buttons
        LinearLayout zb = new LinearLayout(a);
        zb.setOrientation(VERTICAL);
        zb.addView(Ui.button(a, "+", Ui.BTN, Ui.TEXT, v -> map.zoomBy(1)),
                new LayoutParams(Ui.dp(a, 48), Ui.dp(a, 48)));
        LayoutParams zbp = new LayoutParams(Ui.dp(a, 48), Ui.dp(a, 48));
        zbp.topMargin = Ui.dp(a, 8);
        zb.addView(Ui.button(a, "−", Ui.BTN, Ui.TEXT, v -> map.zoomBy(-1)), zbp);
        FrameLayout.LayoutParams zlp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        zlp.rightMargin = Ui.dp(a, 12);
        frame.addView(zb, zlp);
        // attribution
        TextView attr = Ui.text(a, "© OpenStreetMap contributors", 11, Color.BLACK, false);
        attr.setBackgroundColor(0xB3FFFFFF);
        attr.setPadding(Ui.dp(a, 4), 0, Ui.dp(a, 4), 0);
        frame.addView(attr,
                new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        Gravity.START | Gravity.BOTTOM));
        // Height 0 with weight 1 gives the map frame all the height left over after the header,
        // the hint and the coordinate bar.
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), Ui.dp(a, 8));
        coords = Ui.text(a, "", 14, Ui.TEXT, false);
        bar.addView(coords, Ui.lp(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(Ui.button(a, a.getString(R.string.bus_open_map), Ui.BTN, Ui.TEXT,
                v -> {
                    double[] c = map.center();
                    try {
                        // Locale.ROOT keeps a dot as the decimal separator whatever the device
                        // language, so the URI stays parseable; a centre of 59.5, 18.25 yields
                        // geo:59.50000,18.25000?q=59.50000,18.25000.
                        Uri uri = Uri.parse(String.format(java.util.Locale.ROOT,
                                "geo:%.5f,%.5f?q=%.5f,%.5f", c[0], c[1], c[0], c[1]));
                        a.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (RuntimeException e) {
                        Toast.makeText(a, R.string.no_app, Toast.LENGTH_LONG).show();
                    }
                }), Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The canvas runs moved only while panning; zooming keeps the centre, so the text need not
        // change. The direct call fills the text before the first drag.
        map.moved = this::showCoords;
        showCoords();
    }

    private void showCoords() {
        double[] c = map.center();
        coords.setText(String.format(java.util.Locale.ROOT, "📍 %.5f, %.5f", c[0], c[1]));
    }

    /**
     * The centre is read before the overlay is popped, and the callback runs after the picker is
     * gone, so onUse gets the point under the pin at the moment the check was pressed.
     */
    private void use() {
        double[] c = map.center();
        act.popOverlay();
        onUse.accept(c);
    }

    /** The pannable/zoomable tile canvas with its own fetch+cache worker. */
    static final class TileCanvas extends View {
        /**
         * Centre of the view in degrees; this is the point under the drawn pin and what center()
         * reports.
         */
        double lat, lon;
        int zoom;
        Runnable moved;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * sizeOf is not overridden, so the limit counts entries: at most 120 decoded tiles stay in
         * memory, with the least recently used evicted first.
         */
        private final LruCache<String, Bitmap> cache = new LruCache<>(120);
        /**
         * Keys of tiles being fetched; it is concurrent because the UI thread adds keys while
         * worker threads remove them, and it stops a tile from being queued again while its first
         * fetch is running.
         */
        private final Set<String> loading =
                java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
        /**
         * Up to four tile fetches run at once, on daemon threads named tiles, so they do not keep
         * the process alive.
         */
        private final ExecutorService pool = Executors.newFixedThreadPool(4,
                r -> { Thread t = new Thread(r, "tiles"); t.setDaemon(true); return t; });
        private final File dir;
        private final float density;
        private float lastX, lastY; private boolean dragging;
        private final ScaleGestureDetector scale;
        private final GestureDetector tap;
        private float pinch = 1f;

        TileCanvas(Context c, double lat, double lon, int zoom) {
            super(c);
            // Idle workers end after a while, so closed pickers leave no threads behind.
            java.util.concurrent.ThreadPoolExecutor workers = (java.util.concurrent.ThreadPoolExecutor) pool;
            workers.setKeepAliveTime(30, java.util.concurrent.TimeUnit.SECONDS);
            workers.allowCoreThreadTimeOut(true);
            this.lat = lat; this.lon = lon;
            // Zoom is held within 3 to 18; an initial 20 becomes 18 and 1 becomes 3.
            this.zoom = Math.max(3, Math.min(18, zoom));
            // Drawing uses one world unit per dp, so a 256-unit tile spans 256 × density pixels on
            // screen.
            density = c.getResources().getDisplayMetrics().density;
            dir = new File(c.getCacheDir(), "tiles");
            scale = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector d) {
                    pinch *= d.getScaleFactor(); return true; }
                @Override public void onScaleEnd(ScaleGestureDetector d) {
                    // pinch is the product of every scale factor in the gesture, turned into whole
                    // zoom levels by rounding its base-2 log: 2.5 gives about 1.32, so +1; 0.6
                    // gives about −0.74, so −1; 1.3 gives 0.38, so no change.
                    int steps = (int) Math.round(Math.log(pinch) / Math.log(2));
                    pinch = 1f;
                    if (steps != 0) zoomBy(steps);
                }
            });
            tap = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onDoubleTap(MotionEvent e) { zoomBy(1); return true; }
            });
        }

        double[] center() { return new double[]{lat, lon}; }

        /**
         * Returns early at a limit, so no needless redraw happens; moved is not run because the
         * centre stays put.
         */
        void zoomBy(int d) {
            int z = Math.max(3, Math.min(18, zoom + d));
            if (z == zoom) return;
            zoom = z;
            invalidate();
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Keeps scrolling parents from taking over a drag or pinch on the map.
            getParent().requestDisallowInterceptTouchEvent(true);
            scale.onTouchEvent(e);
            tap.onTouchEvent(e);
            // A pinch cancels panning, and dragging is set again only on ACTION_DOWN, so the
            // finger left after a pinch does not pan until a fresh touch.
            if (scale.isInProgress()) { dragging = false; return true; }
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = e.getX(); lastY = e.getY(); dragging = true; break;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        // The centre is converted to world units at this zoom and shifted against
                        // the finger movement in dp, so the content follows the finger: 30 px to
                        // the right at density 3 moves the centre 10 units left in world x.
                        double wx = Geo.worldX(lon, zoom) - (e.getX() - lastX) / density;
                        double wy = Geo.worldY(lat, zoom) - (e.getY() - lastY) / density;
                        // Clamping keeps the centre within ±180 longitude and ±85 latitude however
                        // far the user drags.
                        lon = Math.max(-180, Math.min(180, Geo.lonAt(wx, zoom)));
                        lat = Math.max(-85, Math.min(85, Geo.latAt(wy, zoom)));
                        lastX = e.getX(); lastY = e.getY();
                        if (moved != null) moved.run();
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                // Lifting the last finger, or one of several, ends the drag.
                case MotionEvent.ACTION_POINTER_UP: dragging = false; break;
                default: break;
            }
            return true;
        }

        /**
         * The view is filled dark first, so tiles not yet loaded show as empty squares; the
         * visible tiles and the pin are drawn on top.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF2B333B);
            canvas.drawRect(0, 0, w, h, p);
            double cx = Geo.worldX(lon, zoom), cy = Geo.worldY(lat, zoom);
            // left and top are the world coordinates of the view's top-left corner; a 1080 px wide
            // view at density 3 spans 360 units, so left is cx minus 180.
            double left = cx - (w / 2.0) / density, top = cy - (h / 2.0) / density;
            int n = 1 << zoom;
            // Tile columns and rows that touch the view: with left 1000 and a width of 360 units,
            // tx0 is floor(1000/256) = 3 and tx1 is floor(1360/256) = 5.
            int tx0 = (int) Math.floor(left / 256), tx1 = (int) Math.floor((left + w / density) / 256);
            int ty0 = (int) Math.floor(top / 256), ty1 = (int) Math.floor((top + h / density) / 256);
            RectF dst = new RectF();
            for (int ty = ty0; ty <= ty1; ty++) {
                // Rows do not wrap, so rows above the first tile or below the last are skipped and
                // show the background.
                if (ty < 0 || ty >= n) continue;
                for (int tx = tx0; tx <= tx1; tx++) {
                    // Columns wrap around the world; Java's % keeps the sign, which is why n is
                    // added: tx −1 with n 8 gives ((−1 % 8) + 8) % 8 = 7.
                    int txw = ((tx % n) + n) % n;
                    // The screen position uses the unwrapped tx, so a wrapped tile is still drawn
                    // beside its neighbours.
                    float sx = (float) ((tx * 256 - left) * density);
                    float sy = (float) ((ty * 256 - top) * density);
                    dst.set(sx, sy, sx + 256 * density, sy + 256 * density);
                    // Null while the tile is not in memory; the fetch then runs in the background
                    // and postInvalidate redraws when it lands.
                    Bitmap b = tile(zoom, txw, ty);
                    if (b != null) canvas.drawBitmap(b, null, dst, null);
                }
            }
            // centre pin (ring + dot)
            float pcx = w / 2f, pcy = h / 2f, r = 14 * density;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3 * density);
            p.setColor(0xFFD32F2F);
            canvas.drawCircle(pcx, pcy, r, p);
            p.setStyle(Paint.Style.FILL);
            canvas.drawCircle(pcx, pcy, 3.5f * density, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.5f * density);
            // Four short ticks cross the ring at left, right, top and bottom, each running from 6
            // dp outside it to 2 dp inside.
            canvas.drawLine(pcx - r - 6 * density, pcy, pcx - r + 2 * density, pcy, p);
            canvas.drawLine(pcx + r - 2 * density, pcy, pcx + r + 6 * density, pcy, p);
            canvas.drawLine(pcx, pcy - r - 6 * density, pcx, pcy - r + 2 * density, p);
            canvas.drawLine(pcx, pcy + r - 2 * density, pcx, pcy + r + 6 * density, p);
        }

        /**
         * Returns a cached bitmap or null; a miss starts at most one background fetch per key,
         * since loading.add returns false while that key is already in flight.
         */
        private Bitmap tile(int z, int x, int y) {
            String key = z + "/" + x + "/" + y;
            Bitmap b = cache.get(key);
            if (b != null) return b;
            if (loading.add(key)) {
                pool.execute(() -> {
                    try {
                        byte[] data = load(z, x, y);
                        Bitmap bm = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                        // postInvalidate is the redraw call that may be made from a worker thread;
                        // data that does not decode is not cached.
                        if (bm != null) { cache.put(key, bm); postInvalidate(); }
                    } catch (IOException | RuntimeException ignored) {
                    }
                    // Removing the key after the attempt lets a failed tile be requested again on
                    // a later draw.
                    loading.remove(key);
                });
            }
            return null;
        }

        private byte[] load(int z, int x, int y) throws IOException {
            if (tiles != null) return tiles.load(z, x, y);
            File f = new File(dir, z + "_" + x + "_" + y + ".png");
            // 604,800,000 ms is 7 × 24 × 3600 × 1000, one week; older files are fetched again.
            if (f.isFile() && System.currentTimeMillis() - f.lastModified() < 604_800_000L) {
                try (InputStream in = new java.io.FileInputStream(f)) { return readAll(in); }
            }
            HttpURLConnection con = (HttpURLConnection) new URL(Geo.tileUrl(z, x, y)).openConnection();
            try {
                con.setConnectTimeout(10_000); con.setReadTimeout(15_000);
                con.setRequestProperty("User-Agent", Geo.UA);
                // Any status other than 200 throws, so nothing is written to disk for an error
                // reply.
                if (con.getResponseCode() != 200) throw new IOException("HTTP " + con.getResponseCode());
                byte[] data;
                try (InputStream in = con.getInputStream()) { data = readAll(in); }
                // The tiles folder is created on the first network fetch; overwriting a stale file
                // also resets its modified time, which restarts its week.
                dir.mkdirs();
                try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
                return data;
            } finally { con.disconnect(); }
        }

        /**
         * Reads until the end of the stream or until at least 2,097,152 bytes (2 MiB) are held;
         * the size check comes before each write, so the result can pass that limit by less than
         * one 8192-byte buffer.
         */
        private static byte[] readAll(InputStream in) throws IOException {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0 && b.size() < 2_097_152) b.write(buf, 0, n);
            return b.toByteArray();
        }
    }
}
