/*
 * Runs the app's single screen. It holds a home list, a detail pane for the one selected item, and
 * a stack of overlay views such as the settings sheet and editors. On wide tablets the list and
 * detail sit side by side; otherwise the detail covers the list. The selection lives in selKind
 * and selId, survives recreation through the saved state, and showDetail turns it into the
 * matching view, keeping the scroll place when the same item is redrawn. System pickers for
 * attachments, photos, backups, settings, routes, key and bus-watch files park their pending state
 * in fields that onActivityResult reads back by request code, and shared files arriving by intent
 * are imported and then filed into a trip or card through menus.
 */
package app.garvibex;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends Activity {

    // ---------- state ----------
    HomeView home;
    /**
     * One of "card", "route", "quick", "snap", "place" or "trip", or null when nothing is open;
     * showDetail resets it to null when the named item can no longer be loaded.
     */
    String selKind;
    /**
     * Id of the selected item, read together with selKind; it is the fixed value "quick" for the
     * unstored quick route and null whenever selKind is null.
     */
    String selId;
    /**
     * Replaced by a new FrameLayout on every build call; the other hosts are reattached under it.
     */
    private FrameLayout root;
    /**
     * Holds at most one detail view, since showDetail empties it first; on narrow layouts it is
     * hidden while nothing is selected.
     */
    private FrameLayout detailHost;
    /**
     * Added to root last, so overlays draw above both the list and the detail.
     */
    private FrameLayout overlayHost;
    /**
     * Stack order: the last entry is the topmost overlay and the first one popped. The list
     * outlives build, so open overlays are re-added after a rotation or resize.
     */
    private final List<View> overlays = new ArrayList<>();

    /**
     * Request codes that tell onActivityResult which picker returned; every value must stay
     * distinct from the others.
     */
    static final int REQ_ATTACH = 51;
    static final int REQ_CAMERA = 52;
    static final int REQ_EXPORT = 53;
    static final int REQ_IMPORT = 54;
    static final int REQ_ROUTES_EXPORT = 55;
    static final int REQ_ROUTES_IMPORT = 56;
    static final int REQ_KEY_EXPORT = 57;
    static final int REQ_KEY_IMPORT = 58;
    static final int REQ_BUS_EXPORT = 59;
    static final int REQ_SET_EXPORT = 60;
    static final int REQ_SET_IMPORT = 61;

    /**
     * Set by pickFiles and takePhoto, and cleared when the launch fails or any result for those
     * requests arrives, so a late result with no callback is ignored.
     */
    private java.util.function.Consumer<List<Attach>> attachCallback;
    /**
     * Each photo reuses the same cache path, so a new capture overwrites the previous one once it
     * has been imported.
     */
    private File cameraFile;
    /**
     * Chosen in the export checklist and written out only when the create-document result comes
     * back.
     */
    private List<Route> routesToExport = new ArrayList<>();
    /**
     * Holds the typed passphrase between the prompt and the file picker's result; it is set back
     * to empty once a chosen file has been written to or the write has failed.
     */
    private String keyPass = "";
    /**
     * Run after a received key has been stored by openKeyFile.
     */
    private Runnable keyDone;
    // the bus-watch pack being built: [line, route title] rows, filled in when picked
    private List<String[]> busLines = new ArrayList<>();

    // ---------- setup ----------

    @Override
    protected void onCreate(Bundle b) {
        // Store.migrate17 runs before any view is built, so every later read from Store happens
        // after it.
        super.onCreate(b);
        Store.migrate17(this);
        // the window background is the app's own background colour
        getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
        // Restores the open item so that build, through showDetail, reopens it after recreation.
        if (b != null) {
            selKind = b.getString("kind");
            selId = b.getString("id");
        }
        // createViews must come before build, because build attaches the home and host views that
        // createViews makes.
        createViews();
        build();
        registerBackGesture();
        // Handled only on a fresh start, so a recreated activity does not import the same share
        // again.
        if (b == null) handleIntent(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Nothing is saved when no item is open, and a restore then leaves the selection null.
        if (selKind != null) {
            out.putString("kind", selKind);
            out.putString("id", selId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this latest intent rather than the one that started the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        UpdateCheck.auto(this);
        // run the sync when it is due and redraw if it changed anything
        TravelSync.autoIfDue(this, r -> {
            // isFinishing keeps a sync that ends late from redrawing an activity that is closing.
            if (r.changed && !isFinishing()) changed();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        home.refresh();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-roots the existing views for the new size, so isWide is checked again and the layout
        // switches between split and stacked; the views and overlays themselves are kept, not
        // remade.
        super.onConfigurationChanged(newConfig);
        build();
    }

    /** The screen setting "tablet" or "phone" wins; otherwise a smallest width
     *  of at least 600dp counts as a tablet. */
    boolean isTablet() {
        String s = Store.screen(this);
        if (s.equals("tablet")) return true;
        if (s.equals("phone")) return false;
        // Example: with any other setting, a device whose smallest width is 600dp counts as a
        // tablet, and one at 599dp does not.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Big enough to show two panes side by side: list on the left, open card on the right */
    boolean isWide() {
        // Example: a tablet whose current width is 900dp is wide, while the same tablet turned to
        // a 600dp-wide portrait is not and gets the stacked layout.
        return isTablet() && getResources().getConfiguration().screenWidthDp >= 700;
    }

    // ---------- layout ----------

    private void createViews() {
        Ui.k = isTablet() ? 1.15f : 1f;
        // Each call makes fresh home and host views; the old ones are dropped once build re-roots.
        home = new HomeView(this);
        detailHost = new FrameLayout(this);
        detailHost.setBackgroundColor(Ui.BG);
        overlayHost = new FrameLayout(this);
    }

    /** Makes all views anew (dropping open overlays) and reopens the settings sheet */
    void rebuildAll() {
        // Forgets the old overlay views so build does not re-add them, and clears drawnKind so no
        // scroll place is carried over from views that are about to be replaced.
        overlays.clear();
        drawnKind = null;
        createViews();
        build();
        openSettings(); // stay where you were
    }

    /**
     * A view can have only one parent, and adding one that is still attached throws
     * IllegalStateException, so build detaches every reused view first.
     */
    private static void detach(View v) {
        if (v != null && v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    void build() {
        // take the views off the old tree before re-rooting
        detach(home);
        detach(detailHost);
        detach(overlayHost);
        // Overlays are detached one by one because they may sit in an overlayHost that is itself
        // being moved to the new root.
        for (View v : overlays) detach(v);

        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        // Pads the root by the system bars, display cutout and keyboard so content stays clear of
        // them; returning CONSUMED stops the children from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);
        // Asks for insets at once, because the new root would otherwise wait for the next insets
        // dispatch before getting its padding.
        ViewCompat.requestApplyInsets(root);

        // Weights 4 and 5 split the width left over after the 1dp divider: at 900dp the list gets
        // about 400dp and the detail about 499dp.
        if (isWide()) {
            LinearLayout split = new LinearLayout(this);
            split.addView(home,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 4f));
            View divider = new View(this);
            divider.setBackgroundColor(Ui.BTN);
            split.addView(divider,
                    new LinearLayout.LayoutParams(Ui.dpFixed(this, 1f),
                            ViewGroup.LayoutParams.MATCH_PARENT));
            split.addView(detailHost,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 5f));
            root.addView(split,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // In the stacked layout the detail is added after the list in the same FrameLayout, so
            // while it is visible it covers the list completely.
            root.addView(home,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(detailHost,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
        root.addView(overlayHost,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        // Re-adds the overlay stack bottom first, so the topmost overlay stays on top after the
        // rebuild.
        overlayHost.removeAllViews();
        for (View v : overlays) overlayHost.addView(v,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // With drawnKind cleared, showDetail opens the selected item scrolled to the top after a
        // rebuild.
        drawnKind = null;
        showDetail();
        home.refresh();
    }

    /** The screen the current detail view was drawn for, so a redraw of the same
     *  item can keep the scroll where it was */
    private String drawnKind;
    private String drawnId;
    /**
     * The scroll view inside the current detail view, or null when nothing is drawn.
     */
    private ScrollView drawnScroll;

    private void showDetail() {
        // save the place before throwing the old view away...
        int scrollY = 0;
        // The place is kept only when the same kind and id are drawn again. Example: changed()
        // while card X is open keeps its place, whereas openCard clears drawnKind first so even
        // the same card starts at the top.
        if (drawnScroll != null && selKind != null && selKind.equals(drawnKind)
                && selId != null && selId.equals(drawnId)) {
            scrollY = drawnScroll.getScrollY();
        }
        detailHost.removeAllViews();
        drawnScroll = null;
        View v = null;
        // Each branch loads the item by id; an item that no longer exists leaves v null and falls
        // into the empty case below.
        if ("card".equals(selKind)) {
            Card c = Store.card(this, selId);
            if (c != null) {
                CardView cv = new CardView(this, c);
                v = cv;
                drawnScroll = cv.scroll;
            }
        } else if ("route".equals(selKind)) {
            Route r = Store.route(this, selId);
            if (r != null) {
                RouteView rv = new RouteView(this, r);
                v = rv;
                drawnScroll = rv.scroll;
            }
        } else if ("quick".equals(selKind)) {
            // The quick route is read from the field, not from Store, because it has no stored id.
            if (quickRoute != null) {
                RouteView rv = new RouteView(this, quickRoute, true, quickReversed);
                v = rv;
                drawnScroll = rv.scroll;
            }
        } else if ("snap".equals(selKind)) {
            Snap sn = Store.snap(this, selId);
            if (sn != null) {
                SnapView sv = new SnapView(this, sn);
                v = sv;
                drawnScroll = sv.scroll;
            }
        } else if ("place".equals(selKind)) {
            Place pl = Store.place(this, selId);
            if (pl != null) {
                PlaceView plv = new PlaceView(this, pl);
                v = plv;
                drawnScroll = plv.scroll;
            }
        } else if ("trip".equals(selKind)) {
            Trip t = Store.trip(this, selId);
            if (t != null) {
                TripView tv = new TripView(this, t);
                v = tv;
                drawnScroll = tv.scroll;
            }
        }
        // With nothing to show, the selection is cleared so back and the saved state treat the
        // screen as empty. The wide layout shows a hint in the right pane; the narrow layout hides
        // the pane so the list shows.
        if (v == null) {
            selKind = null;
            selId = null;
            drawnKind = null;
            if (isWide()) {
                TextView hint = Ui.text(this, getString(R.string.pick_one), 15, Ui.DIM, false);
                hint.setGravity(Gravity.CENTER);
                detailHost.addView(hint,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }
            detailHost.setVisibility(isWide() ? View.VISIBLE : View.GONE);
            return;
        }
        drawnKind = selKind;
        drawnId = selId;
        detailHost.addView(v,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        detailHost.setVisibility(View.VISIBLE); // may have been hidden on phone
        // ... and put it back once the new view is laid out
        final int keep = scrollY;
        final ScrollView sv = drawnScroll;
        // Posting waits for layout, since ScrollView clamps scrollTo to the child's measured
        // height and would stay at the top before it is laid out; a place of 0 needs no restore.
        if (sv != null && keep > 0) sv.post(() -> sv.scrollTo(0, keep));
    }

    void openCard(String id) {
        selKind = "card";
        selId = id;
        drawnKind = null; // a different card must be drawn fresh, with its own scroll place
        showDetail();
        // The list is refreshed after the detail, once selKind and selId hold the new item.
        home.refresh();
    }

    void openRoute(String id) {
        selKind = "route";
        selId = id;
        drawnKind = null; // a different card must be drawn fresh, with its own scroll place
        showDetail();
        home.refresh();
    }

    // a quick route is not stored, so it has no id; it is kept here and handed to RouteView
    private Route quickRoute;
    private boolean quickReversed;

    /**
     * A null source opens an empty route. The id "quick" is only a marker, so the scroll check in
     * showDetail has a non-null id to compare.
     */
    void openQuick(Route source, boolean reverse) {
        quickRoute = source == null ? new Route() : source;
        quickReversed = reverse;
        selKind = "quick";
        selId = "quick";
        drawnKind = null;
        showDetail();
        home.refresh();
    }

    void openSnap(String id) {
        selKind = "snap";
        selId = id;
        drawnKind = null; // a different card must be drawn fresh, with its own scroll place
        showDetail();
        home.refresh();
    }

    void openPlace(String id) {
        selKind = "place";
        selId = id;
        drawnKind = null;
        showDetail();
        home.refresh();
    }

    void openTrip(String id) {
        selKind = "trip";
        selId = id;
        drawnKind = null;
        showDetail();
        home.refresh();
    }

    /**
     * Switches to the airports tab before opening, so the list shows the airport's card; an
     * unknown code shows a toast naming the code and changes nothing.
     */
    void openAirport(String code) {
        Card c = Store.airport(this, code);
        if (c == null) {
            Toast.makeText(this, getString(R.string.no_airport_card, code), Toast.LENGTH_LONG).show();
            return;
        }
        home.showTab("airports");
        openCard(c.id);
    }

    /**
     * showDetail also resets drawnKind here, because the null selection takes its empty path.
     */
    void closeDetail() {
        selKind = null;
        selId = null;
        showDetail();
        home.refresh();
    }

    /**
     * Redraws the current item in place with its scroll kept, since drawnKind is left as it was;
     * if the item was deleted, the detail closes.
     */
    void changed() {
        showDetail();
        home.refresh();
    }

    // ---------- overlays (settings sheet, editors) ----------

    void pushOverlay(View v) {
        // The list and overlayHost must change together, because build re-adds overlays from the
        // list alone.
        overlays.add(v);
        overlayHost.addView(v,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void popOverlay() {
        // Does nothing when no overlay is open; otherwise it removes only the topmost.
        if (overlays.isEmpty()) return;
        View v = overlays.remove(overlays.size() - 1);
        overlayHost.removeView(v);
    }

    void openSettings() {
        // Each call pushes a new settings sheet on top of whatever overlays are already open.
        pushOverlay(new SettingsView(this));
    }

    void openViewer(List<Attach> files, int index, Runnable saveOrder, Runnable changed, Trip owner) {
        pushOverlay(new ViewerView(this, files, index, saveOrder, changed, owner));
    }

    // ---------- files in / out ----------

    void pickFiles(java.util.function.Consumer<List<Attach>> then) {
        // Only one callback can be pending, so a second pick started before the first result
        // replaces it.
        attachCallback = then;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", Attach.PDF})
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(i, REQ_ATTACH);
        } catch (RuntimeException e) {
            attachCallback = null;
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }

    void takePhoto(java.util.function.Consumer<List<Attach>> then) {
        attachCallback = then;
        try {
            File dir = new File(getCacheDir(), "cam");
            // mkdirs is called on every photo, because the cache directory can be cleared between
            // captures.
            dir.mkdirs();
            cameraFile = new File(dir, "photo.jpg");
            Uri u = FileProvider.getUriForFile(this, getPackageName() + ".files", cameraFile);
            // The camera writes to the content URI in EXTRA_OUTPUT, and the grant flags let the
            // camera app read and write that file.
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, u)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(i, REQ_CAMERA);
        } catch (RuntimeException e) {
            attachCallback = null;
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }

    /** Share into the app: save the file(s), ask where they go. */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // Only share actions are handled; a plain launch or any other intent returns here
        // untouched.
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return;
        }
        // do not act on the same share again
        intent.setAction(null);
        List<Uri> uris = new ArrayList<>();
        // A single share carries one stream, a multiple share carries a list, and either may be
        // missing.
        if (Intent.ACTION_SEND.equals(action)) {
            Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) uris.add(u);
        } else {
            ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) uris.addAll(many);
        }
        if (uris.isEmpty()) {
            // text shared → start a new card with it
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null && !text.trim().isEmpty()) {
                CardEditor.open(this, null, Card.INFO, text.trim());
            }
            return;
        }
        List<Attach> got = new ArrayList<>();
        for (Uri u : uris) {
            try {
                // Files that fail to import are skipped here without a message, unlike the picker
                // path in onActivityResult.
                got.add(Att.importUri(this, u));
            } catch (IOException | RuntimeException e) {
                // a file we cannot read just is not there
            }
        }
        // When every file failed, one toast is shown instead of the target menu.
        if (got.isEmpty()) {
            Toast.makeText(this, R.string.nothing_added, Toast.LENGTH_LONG).show();
            return;
        }
        chooseTarget(got);
    }

    /**
     * Menu positions 0 to 3 follow the targets array, so a new trip, an existing trip, any card
     * and a stop; position 2 falls into the last branch. When no trip or stop exists, a toast
     * shows and the same menu opens again with the same files, so another target can be picked.
     */
    private void chooseTarget(List<Attach> got) {
        String[] targets = {
                getString(R.string.share_new_trip),
                getString(R.string.share_to_trip),
                getString(R.string.share_to_card),
                getString(R.string.share_to_stop),
        };
        Dialogs.menu(this, getResources().getQuantityString(R.plurals.shared_files, got.size(), got.size()),
                targets, which -> {
            if (which == 0) {
                // got has at least one entry, because handleIntent returns early when it is empty,
                // so the Reader opens the first file; its callback saves the trip again.
                Trip t = new Trip();
                t.name = getString(R.string.new_trip_name);
                t.files.addAll(got);
                Store.addTrip(this, t);
                home.showTab("trips");
                openTrip(t.id);
                Reader.open(this, got.get(0), t, () -> Store.updateTrip(this, t));
            } else if (which == 1) {
                List<Trip> trips = Store.trips(this);
                if (trips.isEmpty()) {
                    Toast.makeText(this, R.string.no_trips_yet, Toast.LENGTH_LONG).show();
                    chooseTarget(got);
                    return;
                }
                String[] names = new String[trips.size()];
                for (int i = 0; i < names.length; i++) names[i] = trips.get(i).name;
                // The picked position w indexes the same trips list the names were built from.
                Dialogs.menu(this, getString(R.string.share_to_trip), names, w -> {
                    Trip t = trips.get(w);
                    t.files.addAll(got);
                    Store.updateTrip(this, t);
                    home.showTab("trips");
                    openTrip(t.id);
                });
            } else if (which == 3) {
                // onto an existing stop
                List<Card> stops = new ArrayList<>();
                // STOP cards are the ones shown under the stops tab, as the tab choice for any
                // card below also shows.
                for (Card c : Store.cards(this)) if (c.type == Card.STOP) stops.add(c);
                if (stops.isEmpty()) {
                    Toast.makeText(this, R.string.no_stops_yet, Toast.LENGTH_LONG).show();
                    chooseTarget(got);
                    return;
                }
                String[] names = new String[stops.size()];
                for (int i = 0; i < names.length; i++) {
                    // Each name is the stop's letter from StopSign, two spaces, then the card
                    // title.
                    names[i] = StopSign.letterOf(stops.get(i)) + "  " + stops.get(i).title;
                }
                Dialogs.menu(this, getString(R.string.share_to_stop), names, w -> {
                    Card c = stops.get(w);
                    c.files.addAll(got);
                    Store.updateCard(this, c);
                    home.showTab("stops");
                    openCard(c.id);
                });
            } else {
                // onto any card
                List<Card> cards = Store.cards(this);
                String[] names = new String[cards.size()];
                for (int i = 0; i < names.length; i++) names[i] = cards.get(i).title;
                Dialogs.menu(this, getString(R.string.share_to_card), names, w -> {
                    Card c = cards.get(w);
                    c.files.addAll(got);
                    Store.updateCard(this, c);
                    // The tab follows the card type: AIRPORT goes to airports, STOP to stops, and
                    // every other type to info.
                    home.showTab(c.type == Card.AIRPORT ? "airports" : c.type == Card.STOP ? "stops" : "info");
                    openCard(c.id);
                });
            }
        });
    }

    // ---------- settings sheet ----------

    void startExport() {
        // Locale.ROOT keeps the digits ASCII in any locale. The name looks like
        // GarviBex-yyyyMMdd.zip.
        String date = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        String name = "GarviBex-" + date + ".zip";
        try {
            // The user picks where the file goes; the generated name is only offered as a
            // suggestion.
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_TITLE, name), REQ_EXPORT);
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }

    void startImport() {
        try {
            // Any file type is offered; whether it is a backup is decided when Store.importZip
            // reads it in onActivityResult.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*"), REQ_IMPORT);
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }

    void startSettingsExport() {
        // Locale.ROOT keeps the date digits ASCII, as in startExport.
        String date = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        try {
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json")
                    .putExtra(Intent.EXTRA_TITLE, "GarviBex-settings-" + date + ".json"),
                    REQ_SET_EXPORT);
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }

    void startSettingsImport() {
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*"), REQ_SET_IMPORT);
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }

    void startRoutesExport() {
        // Every route starts ticked; the ticked ones are kept in routesToExport until the file
        // result arrives, and ticking none ends the export without a picker.
        List<Route> all = Store.routes(this);
        if (all.isEmpty()) {
            Toast.makeText(this, R.string.routes_none, Toast.LENGTH_LONG).show();
            return;
        }
        String[] titles = new String[all.size()];
        boolean[] allOn = new boolean[all.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = all.get(i).title();
            allOn[i] = true;
        }
        Dialogs.checkList(this, getString(R.string.routes_export_title),
                getString(R.string.routes_export_note), titles, allOn,
                R.string.routes_export_go, ticks -> {
            routesToExport = new ArrayList<>();
            for (int i = 0; i < ticks.length; i++) {
                if (ticks[i]) routesToExport.add(all.get(i));
            }
            if (routesToExport.isEmpty()) return;
            String date = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
            try {
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, "GarviBex-routes-" + date + ".json"),
                        REQ_ROUTES_EXPORT);
            } catch (RuntimeException e) {
                Toast.makeText(this, R.string.no_app, Toast.LENGTH_LONG).show();
            }
        });
    }

    void startRoutesImport() {
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), REQ_ROUTES_IMPORT);
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null from Store.readRoutes marks a file that is not a route file. Routes repeated across
     * files are dropped by sameContent, keeping the first: two files holding the same route give
     * one row. A valid file with no routes still opens the dialog, with an empty list.
     */
    private void offerRoutes(List<Uri> uris) {
        List<Route> found = new ArrayList<>();
        boolean anyGarvibexFile = false;
        for (Uri u : uris) {
            try (InputStream in = getContentResolver().openInputStream(u)) {
                List<Route> r = Store.readRoutes(in);
                if (r != null) {
                    anyGarvibexFile = true;
                    for (Route x : r) {
                        boolean dup = false;
                        for (Route f : found) if (f.sameContent(x)) dup = true;
                        if (!dup) found.add(x);
                    }
                }
            } catch (Exception e) {
                // a file that cannot be opened or read is skipped
            }
        }
        // The bad-file toast appears only when none of the files was a route file; a partly
        // readable set still goes on.
        if (!anyGarvibexFile) {
            Toast.makeText(this, R.string.routes_import_bad, Toast.LENGTH_LONG).show();
            return;
        }
        String[] titles = new String[found.size()];
        boolean[] preset = new boolean[found.size()];
        for (int i = 0; i < titles.length; i++) {
            // Anything other than new or already stored unchanged differs from the stored one.
            int st = Store.routeStatus(this, found.get(i));
            String tag = st == Store.ROUTE_NEW ? getString(R.string.routes_new)
                    : st == Store.ROUTE_SAME ? getString(R.string.routes_same) : getString(R.string.routes_differs);
            titles[i] = found.get(i).title() + "  -  " + tag;
            preset[i] = st != Store.ROUTE_SAME; // tick anything new or changed, not what is already there
        }
        Dialogs.checkList(this, getString(R.string.routes_import_title),
                getString(R.string.routes_import_note), titles, preset,
                R.string.routes_import_go, chosen -> {
            List<Route> picked = new ArrayList<>();
            for (int i = 0; i < chosen.length; i++) if (chosen[i]) picked.add(found.get(i));
            // The three counts from Store.importRoutes fill the routes_imported message in order,
            // and the routes tab is shown before the redraw.
            int[] n = Store.importRoutes(this, picked);
            Toast.makeText(this, getString(R.string.routes_imported, n[0], n[1], n[2]),
                    Toast.LENGTH_LONG).show();
            home.showTab("routes");
            changed();
        });
    }

    /** Asks for a passphrase first, then where to save the encrypted key file */
    void startKeySend(Runnable done) {
        // A key can be sent only when the client key is set in Store.
        if (!Store.vtClientSet(this)) {
            Toast.makeText(this, R.string.vt_err_no_key, Toast.LENGTH_LONG).show();
            return;
        }
        // The passphrase is asked twice to confirm it, and the picker opens only after it passes
        // both checks.
        askPassphrase(R.string.key_send_title, R.string.key_send_note, true, pass -> {
            keyPass = pass;
            keyDone = done;
            try {
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, "GarviBex-key.json"), REQ_KEY_EXPORT);
            } catch (RuntimeException e) {
                Toast.makeText(this, R.string.no_app, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Lets the user pick saved favourites, then writes their bus lines (each line once,
     *  with the route it came from) into a passphrase-protected bus-watch file. */
    void startBusExport() {
        if (!Store.vtClientSet(this)) {
            Toast.makeText(this, R.string.vt_err_no_key, Toast.LENGTH_LONG).show();
            return;
        }
        // one row per favourite: [route title, favourite title, lines joined by spaces]
        List<String[]> all = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<Boolean> ridden = new ArrayList<>();
        for (Route r : Store.routes(this)) {
            for (Fav f : r.favs) {
                // A favourite with no recorded lines is labelled with the bus_lines_unknown text
                // and starts unticked.
                boolean isRidden = !f.lines.isEmpty();
                // The arrow marks a reversed favourite and the dot a forward one.
                labels.add(r.title() + (f.reversed ? " ⇄ " : " · ") + f.title()
                        + (isRidden ? "  (" + TextUtils.join(", ", f.lines) + ")"
                                    : "  (" + getString(R.string.bus_lines_unknown) + ")"));
                ridden.add(isRidden);
                // Lines are joined by single spaces here so the pick handler can split them back
                // on the same separator.
                all.add(new String[] { r.title(), f.title(), TextUtils.join(" ", f.lines) });
            }
        }
        if (labels.isEmpty()) {
            Toast.makeText(this, R.string.bus_no_favs, Toast.LENGTH_LONG).show();
            return;
        }
        // favourites with known lines start ticked
        boolean[] preset = new boolean[labels.size()];
        for (int i = 0; i < preset.length; i++) preset[i] = ridden.get(i);
        Dialogs.checkList(this, getString(R.string.bus_export_title),
                getString(R.string.bus_export_note), labels.toArray(new String[0]),
                preset, R.string.key_next, picked -> {
            busLines = new ArrayList<>();
            // The LinkedHashSet drops lines already added and keeps first-seen order, and each row
            // keeps the route of the first favourite that had the line. Example: favourites with
            // lines "4 12" on route A and "12 7" on route B give the rows 4/A, 12/A and 7/B.
            Set<String> seen = new LinkedHashSet<>();
            for (int i = 0; i < picked.length; i++) {
                // skip unticked rows and those without known lines
                if (!picked[i] || all.get(i)[2].isEmpty()) continue;
                // The empty check above matters, because splitting an empty string gives a single
                // empty line.
                for (String l : all.get(i)[2].split(" ")) {
                    if (seen.add(l)) {
                        busLines.add(new String[] { l, all.get(i)[0] });
                    }
                }
            }
            // Every ticked favourite had unknown lines, so there is nothing to write.
            if (busLines.isEmpty()) {
                Toast.makeText(this, R.string.bus_no_favs, Toast.LENGTH_LONG).show();
                return;
            }
            askPassphrase(R.string.bus_pass_title, R.string.bus_pass_note, true, pass -> {
                // keyDone is not set here; only the passphrase is kept for the bus-watch write.
                keyPass = pass;
                try {
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/json")
                            .putExtra(Intent.EXTRA_TITLE, "GarviBex-buswatch.json"), REQ_BUS_EXPORT);
                } catch (RuntimeException e) {
                    Toast.makeText(this, R.string.no_app, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /** Just the picker — the passphrase is asked once the file is picked */
    void startKeyReceive(Runnable done) {
        keyDone = done;
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*"), REQ_KEY_IMPORT);
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }

    /** Passphrase prompt in the app's own dialog; with twice set it must be typed twice */
    private void askPassphrase(int title, int note, boolean twice, java.util.function.Consumer<String> onPass) {
        LinearLayout col = Dialogs.formColumn(this, getString(title));
        col.addView(Blocks.note(this, getString(note)), Blocks.gap(this, 6));
        FixedCursorEditText p1 = Dialogs.field(this, getString(R.string.key_pass), "", false);
        p1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        col.addView(Dialogs.label(this, getString(R.string.key_pass)));
        col.addView(p1);
        FixedCursorEditText p2 = Dialogs.field(this, getString(R.string.key_pass_again), "", false);
        p2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (twice) {
            col.addView(Dialogs.label(this, getString(R.string.key_pass_again)));
            col.addView(p2);
        }
        // The one-slot array lets the button handlers, made before the dialog exists, dismiss it
        // after showForm fills the slot.
        android.app.AlertDialog[] dlg = new android.app.AlertDialog[1];
        LinearLayout bar = new LinearLayout(this);
        bar.addView(Ui.button(this, getString(R.string.key_next), Ui.ACCENT, Color.BLACK, v -> {
            String pass = p1.getText().toString();
            // A passphrase shorter than KeyShare.MIN_PASS is refused with a toast that names the
            // minimum, and the dialog stays open.
            if (pass.length() < KeyShare.MIN_PASS) {
                Toast.makeText(this, getString(R.string.key_pass_short, KeyShare.MIN_PASS), Toast.LENGTH_LONG).show();
                return; // keep the sheet open
            }
            if (twice && !pass.equals(p2.getText().toString())) {
                Toast.makeText(this, R.string.key_pass_differs, Toast.LENGTH_LONG).show();
                return;
            }
            // The dialog closes before onPass runs, so a picker started by the callback is not
            // opened under the sheet.
            dlg[0].dismiss();
            onPass.accept(pass);
        }), Ui.lpMargin(this, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        bar.addView(Ui.button(this, getString(R.string.cancel), Ui.BTN, Ui.TEXT, v -> dlg[0].dismiss()),
                Ui.lpMargin(this, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(bar, Blocks.gap(this, 16));
        dlg[0] = Dialogs.showForm(this, col);
    }

    /** Reads a key file with the typed passphrase and stores the key it holds */
    private void openKeyFile(Uri uri) {
        // One field is enough here, because a wrong passphrase is caught when the file is read.
        askPassphrase(R.string.key_receive_title, R.string.key_receive_note, false, pass -> {
            KeyShare.Result r;
            // Any failure to open or parse the stream counts as a bad file.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                r = KeyShare.read(in, pass);
            } catch (Exception e) {
                Toast.makeText(this, R.string.key_bad_file, Toast.LENGTH_LONG).show();
                return;
            }
            // notAKeyFile is checked before ok(), so a file of the wrong kind is not reported as a
            // wrong passphrase.
            if (r.notAKeyFile) {
                Toast.makeText(this, R.string.key_bad_file, Toast.LENGTH_LONG).show();
                return;
            }
            if (!r.ok()) {
                // most likely the wrong passphrase
                Toast.makeText(this, R.string.key_wrong_pass, Toast.LENGTH_LONG).show();
                return;
            }
            // The id and secret from the file replace the stored key before the done callback
            // runs.
            Store.setVtKey(this, r.id, r.secret);
            Toast.makeText(this, R.string.key_received, Toast.LENGTH_LONG).show();
            if (keyDone != null) keyDone.run();
        });
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        // The branches handle their own result checks, and their order matters: the attach and
        // camera branch must clear its callback even on cancel, and only the later requests share
        // the common guard further down.
        super.onActivityResult(req, result, data);
        if (req == REQ_BUS_EXPORT) {
            if (result == RESULT_OK && data != null && data.getData() != null) {
                try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                    // The toast count is the number of distinct lines collected in startBusExport,
                    // not the number of favourites.
                    KeyShare.writeBusWatch(busLines, Store.vtId(this),
                            Store.vtSecret(this), keyPass, out);
                    Toast.makeText(this, getString(R.string.bus_exported, busLines.size()),
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(this, R.string.export_failed, Toast.LENGTH_LONG).show();
                }
                keyPass = "";
            }
            return;
        }
        // Import opens the passphrase prompt next, while export writes at once with the passphrase
        // typed before the picker.
        if (req == REQ_KEY_EXPORT || req == REQ_KEY_IMPORT) {
            if (result == RESULT_OK && data != null && data.getData() != null) {
                if (req == REQ_KEY_IMPORT) {
                    openKeyFile(data.getData());
                } else {
                    try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                        KeyShare.write(Store.vtId(this), Store.vtSecret(this), keyPass, out);
                        Toast.makeText(this, R.string.key_sent, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.export_failed, Toast.LENGTH_LONG).show();
                    }
                    keyPass = "";
                }
            }
            return;
        }
        if (req == REQ_ROUTES_EXPORT || req == REQ_ROUTES_IMPORT) {
            if (result == RESULT_OK && data != null) {
                if (req == REQ_ROUTES_EXPORT) {
                    // A result with no target URI ends the export without a message.
                    if (data.getData() == null) return;
                    try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                        Store.exportRoutes(this, routesToExport, out);
                        Toast.makeText(this, getString(R.string.routes_exported, routesToExport.size()),
                                Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.export_failed, Toast.LENGTH_LONG).show();
                    }
                } else {
                    List<Uri> uris = new ArrayList<>();
                    // A multiple pick returns its files in ClipData, a single pick in getData, so
                    // both are read.
                    android.content.ClipData clip = data.getClipData();
                    if (clip != null) {
                        for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
                    } else if (data.getData() != null) {
                        uris.add(data.getData());
                    }
                    offerRoutes(uris);
                }
            }
            return;
        }
        if (req == REQ_ATTACH || req == REQ_CAMERA) {
            // The callback is taken and cleared before the result check, so a cancelled pick
            // leaves nothing pending for a later result.
            java.util.function.Consumer<List<Attach>> cb = attachCallback;
            attachCallback = null;
            if (cb == null || result != RESULT_OK) return;
            List<Attach> got = new ArrayList<>();
            // The camera branch does not read data, because with EXTRA_OUTPUT the photo goes to
            // cameraFile. The new name follows the pattern "Photo yyyy-MM-dd HH:mm.jpg".
            if (req == REQ_CAMERA) {
                try {
                    String name = "Photo " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date()) + ".jpg";
                    got.add(Att.importFile(this, cameraFile, name));
                } catch (IOException | RuntimeException e) {
                    // camera did not deliver a photo
                }
            } else if (data != null) {
                List<Uri> uris = new ArrayList<>();
                android.content.ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
                // Each file is imported on its own, so one bad file shows a toast and does not
                // stop the rest.
                for (Uri u : uris) {
                    try {
                        got.add(Att.importUri(this, u));
                    } catch (IOException | RuntimeException e) {
                        // an unreadable or odd file: only the readable ones come in
                        Toast.makeText(this, R.string.not_picture_or_pdf, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // The callback runs even when the list is empty, for instance when every file failed.
            cb.accept(got);
            return;
        }
        // Shared guard for the settings, backup export and backup import requests: a cancel or a
        // missing URI returns silently.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (req == REQ_SET_EXPORT) {
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                Store.exportSettings(this, out);
                Toast.makeText(this, R.string.set_pack_saved, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, R.string.export_failed, Toast.LENGTH_LONG).show();
            }
        } else if (req == REQ_SET_IMPORT) {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                // A null result marks a file that is not a settings pack; otherwise its two counts
                // fill the message and the screen is redrawn.
                int[] n = Store.importSettings(this, in);
                if (n == null) {
                    Toast.makeText(this, R.string.set_pack_bad, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.set_pack_loaded, n[0], n[1]),
                            Toast.LENGTH_LONG).show();
                    changed();
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.set_pack_bad, Toast.LENGTH_LONG).show();
            }
        } else if (req == REQ_EXPORT) {
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                Store.exportZip(this, out);
                Toast.makeText(this, R.string.export_done, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, R.string.export_failed, Toast.LENGTH_LONG).show();
            }
        } else if (req == REQ_IMPORT) {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                int[] n = Store.importZip(this, in);
                if (n == null) {
                    Toast.makeText(this, R.string.import_bad, Toast.LENGTH_LONG).show();
                } else {
                    // The five counts from Store.importZip fill the import_done message in order.
                    Toast.makeText(this, getString(R.string.import_done, n[0], n[1], n[2], n[3], n[4]),
                            Toast.LENGTH_LONG).show();
                    changed();
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.import_bad, Toast.LENGTH_LONG).show();
            }
        }
    }

    // ---------- back navigation ----------

    @Override
    public void onBackPressed() {
        // Back closes the topmost overlay first, then the open item, and only then leaves the
        // activity.
        if (!overlays.isEmpty()) {
            popOverlay();
        } else if (selKind != null) {
            closeDetail();
        } else {
            super.onBackPressed();
        }
    }

    private void registerBackGesture() {
        // From Android 13 the back gesture is sent to the registered callback at default priority,
        // which routes it through onBackPressed so both paths share the same order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::onBackPressed);
        }
    }
}
