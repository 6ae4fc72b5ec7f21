package app.garvibex;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen for one route, quick or saved: direction, places to start and end at, favourites and
 * the search results, the journeys found for a planned route and a time.
 */
final class RouteView extends LinearLayout {

    /** A search result: the journeys, the disruptions and the disruption error code. */
    static final class Found {
        int disruptionError;
        List<Vt.Disruption> disruptions;
        List<Vt.Journey> journeys;

        /**
         * Only code inside RouteView can create a Found.
         */
        private Found() {}
    }

    /**a kept answer with its status text and header.*/
    private static final class Cached { Found found; View head; String when; }

    private final MainActivity a;
    private Route route;          // what the page shows (a copy once edited)
    private final Route base;     // the route as opened, for going back
    private final boolean quick;  // quick page
    // selection Start<->End swapped
    private boolean reversed;

    final ScrollView scroll;
    private final TextView direction;
    private final LinearLayout stopsRow;
    private final LinearLayout airportRow;
    // user's own choice per taxi slot start, keyed by trip
    private final Map<LocalDateTime, String> chosen = new HashMap<>();
    /**
     * Journeys are keyed by identity here and in the maps below, not by equals(): only the very
     * Journey instances put in them are found again, so equal-looking journeys from different
     * searches keep separate windows, and an equal but newly built journey gets no slot, mark,
     * fold state or walk option. Use sameTrip to compare by content. begin() empties this map for
     * every new search.
     */
    private final Map<Vt.Journey, DemandPlan.Slot> outSlots =
            new IdentityHashMap<>();
    // trips whose start may be walked to instead of taking the taxi
    private final Set<Vt.Journey> walkable = Collections.newSetFromMap(
            new IdentityHashMap<Vt.Journey, Boolean>());

    private boolean lastArriveOut;
    /** The journeys currently on screen, checked against the disruptions. */
    private List<Vt.Journey> shownJourneys = new ArrayList<>();
    /** Fläkten: byta en plats = byta sökningen; de andra hämtas tysta bakom. */
    private final LinearLayout placesRow;
    private final LinearLayout nowRow;
    private final TextView placeNote;
    private final HorizontalScrollView chipHost;
    private final TextView chipNote;
    private TextView saveTimeBtn;
    // lastWhen: label passed to show() with the last result
    // pinHhmm: the favourite departure time pinned to the top of the results, in the form
    // Vt.hhmm gives (e.g. "05:16"); "" = no pin
    private String pinWanted = "", lastWhen = "", pinHhmm = "";
    private LinearLayout favHost;
    private final HorizontalScrollView arriveHost;
    private final LinearLayout tempHost;
    private final TextView status;
    private final TextView earlierButton;
    private final LinearLayout results;
    private final TextView laterButton;
    private TextView saveAnswerBtn;
    private final TextView disruptionButton;
    // lastOut: the last result was chosen with the outbound demand plan
    // lastArrive: whether the last journeys were chosen for an arrival time
    private boolean lastOut, lastArrive;
    private DemandPlan.Slot lastSlot;
    private View lastHead;
    // time of the last search, for searching again when a place is picked
    private LocalDateTime lastAt;
    // journeys of the current (visible) result
    private Found lastFound;
    private List<Vt.Disruption> allDisruptions;
    private int disruptionError;
    // search every stop, also the ones left out
    private boolean allStops;
    /** Satt när en plats byts: nästa nya fråga behåller de hämtade platserna. */
    private boolean flipping;
    // the "Searching ..." card while a search runs
    private View waitView;

    // Shown stop of each end: 0 is the primary, the alternatives count from 1. All else hangs on
    // them.
    private int sIdx, eIdx;
    /** How many airport buses / express trains are hidden (switch is ON); their names are in hiddenNames. */
    private int hiddenAirport;

    // the walk-time search is open: no earlier search then
    private boolean walkMode;
    private DemandPlan.Slot curWindow;

    private final List<String> hiddenNames = new ArrayList<>();
    // a free-picked leave time, carried into the result
    private String pendingOther = "";
    /** Tiden som kan sparas till rutten; tom när den redan finns. */
    private String savableTime = "";
    /** Kept answers per start/end variant, and the variants tried; emptied for each new question. */
    private final Map<String, Cached> variants = new HashMap<>();
    private final Set<String> variantsTried = new HashSet<>();
    /** Kö av (start, mål) som ska hämtas i bakgrunden. */
    private final List<int[]> variantQueue = new ArrayList<>();
    /**
     * This is volatile, so a write from another thread is seen here.
     */
    private volatile String walkTight = "";
    /**
     * The journeys that earlier() added above the first one shown. Identity-based and cleared in
     * begin(), so equal-looking journeys from an earlier search never count as asked.
     */
    private final Set<Vt.Journey> asked =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    // size limit of the grouped box: starts at 6, is set back to 6 by begin() for every search,
    // and grows as earlier()/later() add journeys
    private int boxLimit = MAX_BOXES;
    /** Synchronized, like asked: earlier and later requests may fill them on two threads at once. */
    private final Map<Vt.Journey, DemandPlan.Slot> pendingSlots =
            Collections.synchronizedMap(new IdentityHashMap<>());
    private final Map<Vt.Journey, Boolean> foldState = new IdentityHashMap<>();
    /**journeys folded away by default.*/
    private final Set<Vt.Journey> foldedByDefault = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<Vt.Journey, Recommend.Mark> marks = new IdentityHashMap<>();

    private static final int SCAN_HOURS = 10;
    private static final int ASK_MORE = 3;
    private static final int FREE_BEFORE = 10;
    private static final int MAX_OTHERS = 99;
    private static final int MAX_BOXES = 6;
    private static final int MAX_BACK_WINDOWS = 4;

    RouteView(MainActivity a, Route route) { this(a, route, false, false); }

    RouteView(MainActivity a, Route route, boolean quick, boolean reversed) {
        super(a);
        this.a = a;
        this.route = route;
        this.base = route;
        this.quick = quick;
        this.reversed = reversed;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        // The edit button opens the saved route, base, not the copy the page may show.
        addView(Blocks.header(a, quick ? a.getString(R.string.quick_title) : route.title(),
                quick ? Blocks.iconBtn(a, R.drawable.ic_check, Ui.ACCENT,
                        a.getString(R.string.quick_save), v -> saveAsRoute())
                      : Blocks.iconBtn(a, R.drawable.ic_edit, Ui.TEXT,
                        a.getString(R.string.edit), v -> RouteEditor.open(a, base))),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        scroll = new ScrollView(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(VERTICAL);
        int pad = Ui.dp(a, 16);
        col.setPadding(pad, Ui.dp(a, 4), pad, pad * 2);
        scroll.addView(col);
        // A height of 0 with weight 1 makes the scroll area fill the space left under the header.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        // Direction, with the button to flip it.
        LinearLayout dirRow = new LinearLayout(a);
        dirRow.setGravity(Gravity.CENTER_VERTICAL);
        direction = Ui.text(a, "", 16, Ui.ACCENT, true);
        dirRow.addView(direction, Ui.lp(0, LayoutParams.WRAP_CONTENT, 1f));
        dirRow.addView(Ui.button(a, "⇄ " + a.getString(R.string.route_reverse),
                Ui.BTN, Ui.TEXT, v -> {
            // Cached variants and walk mode were built for the old direction, so they are reset
            // before anything is redrawn.
            this.reversed = !this.reversed;
            resetVariants();
            walkMode = false;
            offerSaveTime("");
            clearResults();
            showDirection();
            drawChips();
            drawFavs();
            drawTemp();
        }), Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        col.addView(dirRow);

        placesRow = new LinearLayout(a);
        placesRow.setOrientation(VERTICAL);
        col.addView(placesRow, Blocks.gap(a, 4));

        nowRow = new LinearLayout(a);
        HorizontalScrollView nowScroll = new HorizontalScrollView(a);
        nowScroll.setHorizontalScrollBarEnabled(false);
        nowScroll.addView(nowRow);
        col.addView(nowScroll, Blocks.gap(a, 6));

        // The search log, with the app version.
        col.addView(Ui.button(a, "📋 " + a.getString(R.string.log_btn)
                        + "  ·  v" + SearchLog.version(a),
                Ui.BTN, Ui.DIM, v -> LogDialog.open(a)),
                Blocks.gap(a, 6));

        placeNote = Blocks.note(a, "");
        col.addView(placeNote, Blocks.gap(a, 2));

        stopsRow = new LinearLayout(a);
        stopsRow.setGravity(Gravity.CENTER_VERTICAL);
        col.addView(stopsRow, Blocks.gap(a, 6));

        airportRow = new LinearLayout(a);
        airportRow.setGravity(Gravity.CENTER_VERTICAL);
        col.addView(airportRow, Blocks.gap(a, 6));
        showDirection();

        // The note and the missing-stops hint are added once, from the route as opened. Later
        // edits do not update them.
        if (!route.note.isEmpty())
            col.addView(Blocks.textCard(a, route.note), Blocks.gap(a, 8));

        if (!route.ready()) {
            col.addView(Blocks.note(a, a.getString(
                    quick ? R.string.quick_need_stops : R.string.route_need_stops)),
                    Blocks.gap(a, 8));
        }

        // Leave-at chooser.
        col.addView(Blocks.heading(a, a.getString(R.string.route_leave_at)));
        chipHost = new HorizontalScrollView(a);
        chipHost.setHorizontalScrollBarEnabled(false);
        col.addView(chipHost, Blocks.gap(a, 4));
        chipNote = Blocks.note(a, "");
        col.addView(chipNote, Blocks.gap(a, 4));
        saveTimeBtn = Ui.button(a, "", Ui.BTN, Ui.TEXT, v -> saveOtherTime());
        saveTimeBtn.setVisibility(GONE);
        col.addView(saveTimeBtn, Blocks.gap(a, 6));

        favHost = new LinearLayout(a);
        favHost.setOrientation(VERTICAL);
        col.addView(favHost, Blocks.gap(a, 4));

        // Arrive-by chooser.
        col.addView(Blocks.heading(a, a.getString(R.string.route_arrive_head)));
        arriveHost = new HorizontalScrollView(a);
        arriveHost.setHorizontalScrollBarEnabled(false);
        col.addView(arriveHost, Blocks.gap(a, 4));

        // The pinned temporary trip.
        tempHost = new LinearLayout(a);
        tempHost.setOrientation(VERTICAL);
        col.addView(tempHost, Blocks.gap(a, 8));

        status = Ui.text(a, "", 14, Ui.DIM, false);
        col.addView(status, Blocks.gap(a, 12));

        earlierButton = Ui.button(a, "⏮ " + a.getString(R.string.route_earlier),
                Ui.BTN, Ui.TEXT, v -> earlier());
        earlierButton.setVisibility(GONE);
        col.addView(earlierButton, Blocks.gap(a, 8));

        results = new LinearLayout(a);
        results.setOrientation(VERTICAL);
        col.addView(results);

        laterButton = Ui.button(a, "⏭ " + a.getString(R.string.route_later),
                Ui.BTN, Ui.TEXT, v -> later());
        laterButton.setVisibility(GONE);
        col.addView(laterButton, Blocks.gap(a, 10));

        saveAnswerBtn = Ui.button(a, "📌 " + a.getString(R.string.snap_save_btn),
                Ui.BTN, Ui.TEXT, v -> saveAnswer());
        saveAnswerBtn.setVisibility(GONE);
        col.addView(saveAnswerBtn, Blocks.gap(a, 10));

        disruptionButton = Ui.button(a, "⚠ " + a.getString(R.string.disruptions),
                Ui.BTN, Ui.TEXT, v -> showDisruptions());
        disruptionButton.setVisibility(GONE);
        col.addView(disruptionButton, Blocks.gap(a, 10));

        drawChips();
        drawFavs();
        drawNowRow();
        drawTemp();
        // The first search runs last, after every view it may update exists.
        autoRun();
    }

    // Storage key of the temporary trip: the route (or the quick page) and the direction.
    private String tempKey() {
        // The key uses base.id, not route, so the pinned trip stays with the saved route while the
        // page shows an edited copy. Each direction has its own pin: for example, the quick page
        // reversed uses "quick|r".
        return (quick ? "quick" : base.id) + (reversed ? "|r" : "|f");
    }

    // Same trip by content, not by reference.
    private static boolean sameTrip(Vt.Journey x, Vt.Journey y) {
        // Two journeys match when their Snap keys match, even if they are different objects. A
        // null on either side never matches.
        return x != null && y != null && Snap.key(x).equals(Snap.key(y));
    }

    private int variantGen;
    private void drawTemp() {
        tempHost.removeAllViews();
        Vt.Journey j = Store.tempTrip(a, tempKey());
        if (j == null) return;
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(VERTICAL);
        box.setPadding(Ui.dp(a, 8), Ui.dp(a, 10), Ui.dp(a, 8), Ui.dp(a, 8));
        box.setBackground(Ui.round(Color.parseColor("#2B2A18"), 14, a));
        box.addView(Ui.text(a, a.getString(R.string.pin_title),
                14, Ui.ACCENT, true));
        // foldState is keyed by identity, so this entry applies only to this exact journey object.
        foldState.put(j, true);
        box.addView(journeyCard(j, false), Blocks.gap(a, 6));
        makeFoldable(box);
        tempHost.addView(box);
    }

    private void pinTemp(Vt.Journey j) {
        Store.setTempTrip(a, tempKey(), j);
        Toast.makeText(a, R.string.pin_saved, Toast.LENGTH_LONG).show();
        drawTemp();
    }

    private void unpinTemp() {
        Store.clearTempTrip(a, tempKey());
        drawTemp();
    }

    private static void bringIntoView(View v) {
        if (v == null) return;
        // The call is posted so it runs after layout, when the width and height are known. The
        // height is capped at 300 px, so a tall view only brings its top part on screen.
        v.post(() -> v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(),
                Math.min(v.getHeight(), 300)), false));
    }

    // Whether changes belong to the saved route itself.
    private boolean persistent() { return !quick && route == base; }

    // The row of chips for changing the ends, the via stop and the time.
    private void drawNowRow() {
        nowRow.removeAllViews();
        // The page counts as temporary only when a saved route has been replaced by its edited
        // copy. The quick page is never temporary.
        boolean temp = !quick && route != base;
        // Only a required via counts here. An optional via kept on the route shows neither the
        // change label nor the remove chip.
        boolean viaSlot = !route.viaGid.isEmpty() && route.viaMust;
        if (quick) {
            nowRow.addView(Ui.chip(a, "⇱ " + a.getString(R.string.now_start),
                    false, v -> changeEnd(true)), Ui.lpMargin(a, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, 0f, 0, 0, 8, 0));
            nowRow.addView(Ui.chip(a, "⇲ " + a.getString(R.string.now_end),
                    false, v -> changeEnd(false)), Ui.lpMargin(a, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, 0f, 0, 0, 8, 0));
            nowRow.addView(Ui.chip(a, "＋ " + (viaSlot
                            ? a.getString(R.string.now_via_change, route.viaName)
                            : a.getString(R.string.now_via)), viaSlot,
                    v -> changeVia()), Ui.lpMargin(a, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, 0f, 0, 0, 8, 0));
            nowRow.addView(Ui.chip(a, "⊕ " + a.getString(R.string.place_more),
                    hasVariants(), v -> placesMenu()), Ui.lpMargin(a,
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f, 0, 0, 8, 0));
            if (viaSlot)
                nowRow.addView(Ui.chip(a, "✕ " + a
                                .getString(R.string.now_via_remove), false,
                        v -> removeVia()), Ui.lpMargin(a, LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, 0f, 0, 0, 8, 0));
        } else {
            // Saved route: one chip opening the change menu.
            nowRow.addView(Ui.chip(a, a.getString(R.string.chg_btn)
                            + (viaSlot ? "  ＋ " + route.viaName : ""),
                    temp || viaSlot, v -> changeMenu(viaSlot)),
                    Ui.lpMargin(a, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f, 0, 0, 8, 0));
        }
        if (temp) nowRow.addView(Ui.chip(a, "↺ " + a.getString(R.string.now_back),
                false, v -> backToSaved()), Ui.lpMargin(a, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0f, 0, 0, 8, 0));
        if (temp) nowRow.addView(Ui.chip(a, "💾 " + a.getString(R.string.quick_save),
                false, v -> saveAsRoute()), Ui.lpMargin(a, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0f, 0, 0, 8, 0));
    }

    private void changeMenu(boolean viaSlot) {
        List<String> labs = new ArrayList<>();
        List<Runnable> acts = new ArrayList<>();
        labs.add("⇱ " + a.getString(R.string.now_start));
        acts.add(() -> changeEnd(true));
        labs.add("⇲ " + a.getString(R.string.now_end));
        acts.add(() -> changeEnd(false));
        labs.add("⊕ " + a.getString(R.string.place_more));
        acts.add(this::placesMenu);
        labs.add("＋ " + (viaSlot ? a.getString(R.string.now_via_change, route.viaName)
                : a.getString(R.string.now_via)));
        acts.add(this::changeVia);
        if (viaSlot) {
            labs.add("✕ " + a.getString(R.string.now_via_remove));
            acts.add(this::removeVia);
        }
        labs.add("🕒 " + a.getString(R.string.chg_leave));
        acts.add(() -> {
            // The leave and arrive entries open a different time picker depending on whether
            // startDemand() is empty.
            if (startDemand().isEmpty()) pickDayTime(false, false);
            else otherDay(Store.demand(a));
        });
        labs.add("🕒 " + a.getString(R.string.chg_arrive));
        acts.add(() -> {
            if (startDemand().isEmpty()) askArrive(false);
            else askArrive(true);
        });
        Dialogs.menu(a, a.getString(R.string.chg_menu_title),
                labs.toArray(new String[0]), i -> acts.get(i).run());
    }

    // Menu for adding an alternative end (up to three per end) or removing one.
    private void placesMenu() {
        List<String> labs = new ArrayList<>();
        List<Runnable> acts = new ArrayList<>();
        // The count includes the primary, so "add" is offered while an end has fewer than three
        // stops.
        if (startEnds().size() < 3) {
            labs.add("＋ " + a.getString(R.string.place_add_start));
            acts.add(() -> addEnd(true));
        }
        if (endEnds().size() < 3) {
            labs.add("＋ " + a.getString(R.string.place_add_end));
            acts.add(() -> addEnd(false));
        }
        List<RouteEnd> ss = startEnds(), es = endEnds();
        // The loop starts at 1, so the primary can never be removed; k is passed in the
        // shown-index form that removeEnd expects.
        for (int i = 1; i < ss.size(); i++) {
            final int k = i;
            labs.add("✕ " + a.getString(R.string.place_remove,
                    a.getString(R.string.place_from), ss.get(i).label()));
            acts.add(() -> removeEnd(true, k));
        }
        for (int i = 1; i < es.size(); i++) {
            final int k = i;
            labs.add("✕ " + a.getString(R.string.place_remove,
                    a.getString(R.string.place_to), es.get(i).label()));
            acts.add(() -> removeEnd(false, k));
        }
        Dialogs.menu(a, a.getString(R.string.place_more),
                labs.toArray(new String[0]), i -> acts.get(i).run());
    }

    // The alternative list behind one end, taking the direction into account.
    private List<RouteEnd> altsOf(boolean start) {
        // The direction decides which list holds an end. With reversed false, the start maps to
        // fromAlts. With reversed true, the start maps to toAlts, because the stored "to" end is
        // where the trip now begins.
        return start != reversed ? route.fromAlts : route.toAlts;
    }

    private void addEnd(boolean start) {
        TempEnds.open(a, a.getString(
                start ? R.string.place_add_start : R.string.place_add_end), true, new TempEnds.OnPick() {
            @Override public void stop(Vt.Stop s) {
                addEndNow(start, new RouteEnd(s.name, s.gid, "", "", ""));
            }
            @Override public void place(Place p) {
                // The demand name is passed only for a demand place; otherwise it is empty.
                addEndNow(start, new RouteEnd(p.stopName, p.stopGid,
                        p.demand ? p.name : "", p.id, p.name));
            }
        });
    }

    // An end already present cannot be added again.
    void addEndNow(boolean start, RouteEnd e) {
        // The duplicate check runs before ensureCopy, so trying to add an end that already exists
        // does not detach the saved route.
        for (RouteEnd x : start ? startEnds() : endEnds()) {
            if (x.same(e)) {
                Toast.makeText(a, R.string.place_already, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        ensureCopy();
        List<RouteEnd> alts = altsOf(start);
        // Two alternatives plus the primary make the limit of three ends that placesMenu offers. A
        // third alternative is refused silently, with no toast.
        if (alts.size() >= 2) return;
        alts.add(e);
        afterChange();
    }

    void removeEnd(boolean start, int idx) {
        ensureCopy();
        List<RouteEnd> alts = altsOf(start);
        // idx uses the shown index, where 0 is the primary and alternative n sits at alts[n - 1].
        // An index of 0 or one out of range removes nothing, but the page is still redrawn.
        if (idx - 1 >= 0 && idx - 1 < alts.size()) alts.remove(idx - 1);
        afterChange();
    }

    // The first edit on a saved route detaches the page from it.
    private void ensureCopy() {
        // The quick page has no saved route behind it and is edited in place. A saved route is
        // copied only on the first edit; after that, route != base marks the page as detached.
        if (quick || route != base) return;
        route = base.copy();
        // The copy drops the favourites and the pinned times, so times belonging to the saved
        // route are not offered for the edited copy.
        route.favs.clear();
        pinHhmm = "";
        pinWanted = "";
    }

    private void afterChange() {
        // The last search and its time are dropped, so no earlier result is reused for the changed
        // ends. The change row is redrawn because the page may have just become temporary.
        clearResults();
        resetVariants();
        lastFound = null;
        lastAt = null;
        offerSaveTime("");
        showDirection();
        drawChips();
        drawFavs();
        drawNowRow();
        drawTemp();
    }

    private void changeEnd(boolean start) {
        TempEnds.open(a, a.getString(start ? R.string.now_start_title
                : R.string.now_end_title), true, new TempEnds.OnPick() {
            @Override public void stop(Vt.Stop s) {
                applyEnd(start, s.name, s.gid, "", "", "");
            }
            @Override public void place(Place p) {
                applyEnd(start, p.stopName, p.stopGid, p.demand ? p.name : "", p.id, p.name);
            }
        });
    }

    private void applyEnd(boolean start, String name, String gid,
                          String demand, String placeId, String placeName) {
        ensureCopy();
        int shown = start ? sIdx : eIdx;
        List<RouteEnd> alts = altsOf(start);
        // An alternative is shown: replace that one, not the primary.
        if (shown > 0 && shown - 1 < alts.size()) {
            alts.set(shown - 1, new RouteEnd(name, gid, demand, placeId, placeName));
        } else if (start != reversed) {
            route.fromName = name; route.fromGid = gid; route.fromDemand = demand;
            route.fromPlace = placeId; route.fromPlaceName = placeName;
        } else {
            route.toName = name; route.toGid = gid; route.toDemand = demand;
            route.toPlace = placeId; route.toPlaceName = placeName;
        }
        walkMode = false;
        afterChange();
    }

    // The via stop: pick a stop, then how long to stay there.
    private void changeVia() {
        TempEnds.open(a, a.getString(R.string.now_via_title), false,
                new TempEnds.OnPick() {
            @Override public void stop(Vt.Stop s) {
                Dialogs.menu(a, a.getString(R.string.now_stay_title, s.name),
                        new String[] { a.getString(R.string.now_stay_0),
                                a.getString(R.string.now_stay_n, 15),
                                a.getString(R.string.now_stay_n, 30),
                                a.getString(R.string.now_stay_n, 60),
                                a.getString(R.string.now_stay_n, 90) },
                        w -> {
                            ensureCopy();
                            route.viaName = s.name;
                            route.viaGid = s.gid;
                            route.viaMust = true;
                            // The menu choice w indexes the stay in minutes, in the same order as
                            // the menu labels. For example, w = 2 gives 30.
                            route.viaStay = new int[] { 0, 15, 30, 60, 90 }[w];
                            afterChange();
                        });
            }
            // The picker is opened with false and any place picked is ignored.
            @Override public void place(Place p) {} // only stops are offered
        });
    }

    private void removeVia() {
        // A required via on the saved route is cleared; an optional one is kept, not required.
        ensureCopy();
        // This reads base, not route. An optional via from the saved route comes back as optional
        // even if the copy had replaced it with another stop.
        route.viaName = base.viaMust ? "" : base.viaName;
        route.viaGid = base.viaMust ? "" : base.viaGid;
        route.viaMust = false;
        route.viaStay = 0;
        afterChange();
    }

    private void backToSaved() {
        // Undo temporary edits: the page shows the saved route again.
        route = base;
        walkMode = false;
        afterChange();
        // autoRun follows afterChange, so the search starts from the cleared state.
        autoRun();
    }

  private void saveAsRoute() {
    Route draft = route.copy();
    draft.id = Tools.newId();
    draft.favs.clear();
    // A reversed view is saved as a new route with the from and to fields swapped, so the draft
    // reads in the direction shown.
    if (reversed) {
      Route r = new Route();
      r.fromName = draft.toName; r.fromGid = draft.toGid; r.fromDemand = draft.toDemand;
      r.fromPlace = draft.toPlace; r.fromPlaceName = draft.toPlaceName;
      r.toName = draft.fromName; r.toGid = draft.fromGid; r.toDemand = draft.fromDemand;
      r.toPlace = draft.fromPlace; r.toPlaceName = draft.fromPlaceName;
      r.viaName = draft.viaName; r.viaGid = draft.viaGid; r.fromAlts = draft.toAlts;
      r.toAlts = draft.fromAlts; r.note = draft.note;
      draft = r;
    }
    // The draft never starts with the via stop required.
    draft.viaMust = false;
    RouteEditor.open(a, null, draft);
  }

  /** Favoritraden: en knapp per favorit, sorterad efter nästa avgång. */
  private void drawFavs() {
    favHost.removeAllViews();
    if (!persistent()) return;
    LocalDateTime now = LocalDateTime.now(Vt.SE);
    List<Fav> favs = route.favsFor(reversed);
    if (favs.isEmpty()) {
      favHost.addView(Blocks.note(a, a.getString(R.string.fav_hint)));
      return;
    }
    // Favourites with no next departure sort last. Two of them compare equal.
    Collections.sort(favs, (x, y) -> {
      LocalDateTime p = x.nextDue(now), q = y.nextDue(now);
      if (p == null) return q == null ? 0 : 1;
      if (q == null) return -1;
      return p.compareTo(q);
    });
    favHost.addView(Blocks.heading(a, a.getString(R.string.fav_heading)));
    HorizontalScrollView hs = new HorizontalScrollView(a);
    hs.setHorizontalScrollBarEnabled(false);
    LinearLayout row = new LinearLayout(a);
    for (int i = 0; i < favs.size(); i++) {
      final Fav f = favs.get(i);
      LocalDateTime due = f.nextDue(now);
      boolean today = due != null && due.toLocalDate().equals(now.toLocalDate());
      TextView chip = Ui.chip(a, "★ " + f.title(), today, v -> runFav(f));
      // Long-press edits the rule in place.
      chip.setOnLongClickListener(v -> {
        FavDialog.open(a, route, f, false, this::favsChanged);
        return true;
      });
      row.addView(chip, Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 0, 0, 8, 0));
    }
    hs.addView(row);
    favHost.addView(hs);
    favHost.addView(Blocks.note(a, a.getString(R.string.fav_edit_hint)),
        Blocks.gap(a, 2));
  }

  /** True for a departure search towards a demand end that several stops can reach. */
  private boolean isGrouped() {
    // Arrive searches and demand searches from the start are never grouped.
    if (lastOut || lastArrive || endDemand().isEmpty()) return false;
    return reach(true).size() > 1;
  }

  /** A rule was edited or deleted: keep the selection that still exists, else drop it. */
  private void favsChanged() {
    boolean still = false;
    // The pinned selection survives only if some remaining favourite still pins the same time.
    for (Fav x : route.favsFor(reversed)) if (x.pin.equals(pinHhmm)) still = true;
    if (!still) pinHhmm = "";
    drawFavs();
    if (lastFound != null) show(lastFound, lastWhen, lastHead);
  }

  /** Kör en favorit vid dess nästa avgång. */
  private void runFav(Fav f) {
    LocalDateTime due = f.nextDue(LocalDateTime.now(Vt.SE));
    if (due == null) return;
    pinWanted = f.pin;
    if (f.isWindow()) {
      // A window ending before it starts runs past midnight.
      LocalDateTime end = due.toLocalDate().atTime(LocalTime.parse(f.winEnd));
      // For example, a window from 23:30 to 00:30 ends at 00:30 the next day.
      if (end.isBefore(due)) end = end.plusDays(1);
      searchOut(new DemandPlan.Slot(due, end), false);
    } else {
      search(due, false);
    }
  }

  /** Kör den favorit som går först, när rutten är klar att söka. */
  private void autoRun() {
    // Only the forward direction auto-runs. It also needs a saved, ready route and a client.
    if (reversed || !persistent() || !route.ready() || Vt.client(a) == null) return;
    Fav best = null;
    LocalDateTime bestDue = null;
    LocalDateTime now = LocalDateTime.now(Vt.SE);
    for (Fav f : route.favsFor(false)) {
      LocalDateTime d = f.nextDue(now);
      if (d != null && (bestDue == null || d.isBefore(bestDue))) { best = f; bestDue = d; }
    }
    if (best != null) runFav(best);
  }

  /** The saved favourite on this exact pinned departure + repeating window, if any. */
  private Fav findFav(Vt.Journey j) {
    if (j.dep() == null) return null;
    String hh = Vt.hhmm(j.dep());
    // The weekday comes from the window start when a window is searched, otherwise from the
    // departure.
    DayOfWeek day = (curWindow != null ? curWindow.start : j.dep()).getDayOfWeek();
    for (Fav f : route.favsFor(reversed)) {
      if (!f.pin.equals(hh) || !f.onDay(day)) continue;
      // A window favourite matches only a window search, and a plain one only a plain search.
      if (f.isWindow() != (curWindow != null)) continue;
      if (curWindow != null && !f.time.equals(Vt.hhmm(curWindow.start))) continue;
      return f;
    }
    return null;
  }

  /** A fresh rule for this journey: its lines, its weekday, and the window if one is searched. */
  private Fav newFav(Vt.Journey j) {
    Fav f = new Fav();
    f.reversed = reversed;
    f.pin = Vt.hhmm(j.dep());
    f.lines.addAll(j.busLines());
    if (curWindow != null) {
      f.time = Vt.hhmm(curWindow.start);
      f.winEnd = Vt.hhmm(curWindow.end);
    } else {
      f.time = f.pin;
    }
    DayOfWeek today = (curWindow != null ? curWindow.start : j.dep()).getDayOfWeek();
    // Bit 0 is Monday and bit 6 is Sunday. A Wednesday, with value 3, gives 1 << 2 = 4.
    f.days = 1 << (today.getValue() - 1);
    return f;
  }

  /** Visar att tiden kan sparas: bara för sparade rutter utan efterfrågestart, inte när tiden redan finns. */
  private void offerSaveTime(String hhmm) {
    savableTime = "";
    if (!hhmm.isEmpty() && persistent() && startDemand().isEmpty()
        && !route.times.contains(hhmm)) savableTime = hhmm;
    saveTimeBtn.setText(savableTime.isEmpty() ? ""
        : "💾 " + a.getString(R.string.route_save_time, savableTime));
    saveTimeBtn.setVisibility(savableTime.isEmpty() ? View.GONE : View.VISIBLE);
  }

  private void saveOtherTime() {
    // Saving the same time twice is ignored. The list is re-sorted after each add.
    if (savableTime.isEmpty() || route.times.contains(savableTime)) return;
    route.times.add(savableTime);
    Collections.sort(route.times);
    Store.updateRoute(a, route);
    Toast.makeText(a, a.getString(R.string.route_time_saved, savableTime),
        Toast.LENGTH_SHORT).show();
    // An empty time hides the save button.
    offerSaveTime("");
    drawChips();
  }

  // -- state derived from model + swap --

  private String startDemand() { return startEnd().demand; }
  private String endDemand()   { return endEnd().demand; }

  private String startStop() { return startEnd().name; }
  private String endStop()   { return endEnd().name; }

  private String startPlace() { return startEnd().place; }
  private String endPlace()   { return endEnd().place; }
  private String startPlaceName() { return startEnd().placeName; }
  private String endPlaceName()   { return endEnd().placeName; }

  // -- Platserna --

  /** a pending variant lookup: start and end index and the generation it was asked in.*/
  private static final class Pick {
    final int s, e, gen;
    Pick(int s, int e, int gen) { this.s = s; this.e = e; this.gen = gen; }
  }

  /** Platsparet som en bakgrundssökning just prövar, annars null. */
  private static Pick pick() {
    Object c = Vt.context.get();
    return c instanceof Pick ? (Pick) c : null;
  }

  private List<RouteEnd> startEnds() { return route.endsOf(reversed); }
  private List<RouteEnd> endEnds()   { return route.endsOf(!reversed); }

  private RouteEnd startEnd() {
    List<RouteEnd> l = startEnds();
    Pick p = pick();
    int i = p != null ? p.s : sIdx;
    // An index outside the list falls back to the first end, never throwing.
    return l.get(i >= 0 && i < l.size() ? i : 0);
  }

  private RouteEnd endEnd() {
    List<RouteEnd> l = endEnds();
    Pick p = pick();
    int i = p != null ? p.e : eIdx;
    return l.get(i >= 0 && i < l.size() ? i : 0);
  }

  private boolean hasVariants() { return startEnds().size() > 1 || endEnds().size() > 1; }

  private String variantKey(int s, int e) { return s + "|" + e; }

  private void newQuestion() {
    // The flag is consumed by the first call, so only one search after a place switch keeps the
    // fetched and tried pairs.
    if (flipping) { flipping = false; return; }   // same trip, other end: keep the scoreboard
    variants.clear();
    variantsTried.clear();
    variantQueue.clear();
    variantGen++;
  }

  /** Nollställ platserna och tömma resultaten som hör till dem. */
  private void resetVariants() {
    sIdx = 0;
    eIdx = 0;
    flipping = false;
    variants.clear();
    variantsTried.clear();
    variantQueue.clear();
    variantGen++;
  }

  /** Kör om samma sökning. */
  private void runSame() {
    if (lastAt == null) return;
    // The branches are checked in this order, so a demand arrive search takes precedence over a
    // window search.
    if (lastArriveOut) searchOutArrive(lastAt);
    else if (lastOut && lastSlot != null) searchOut(lastSlot, lastSlot.start.equals(lastSlot.end));
    else search(lastAt, lastArrive, walkMode);
  }

  /** Hämtar de andra platserna i bakgrunden, en i taget. */
  private void prefetchOthers() {
    variantQueue.clear();
    if (!hasVariants() || lastAt == null) { drawPlacesRow(); return; }
    List<RouteEnd> ss = startEnds(), es = endEnds();
    // The indices are clamped because sIdx or eIdx can exceed the list when the route has fewer
    // ends.
    int cs = Math.min(sIdx, ss.size() - 1), ce = Math.min(eIdx, es.size() - 1);
    boolean demandStart = !ss.get(cs).demand.isEmpty();   // a place runs only its own kind of question
    for (int s = 0; s < ss.size(); s++) {
      for (int e = 0; e < es.size(); e++) {
        if (s == cs && e == ce) continue;
        String k = variantKey(s, e);
        if (variants.containsKey(k) || variantsTried.contains(k)) continue;
        // Only pairs whose start is of the same kind as the chosen start, demand or not, are
        // queued. The others are marked tried, so they never show the waiting mark.
        if (ss.get(s).demand.isEmpty() != demandStart) variantQueue.add(new int[]{ s, e });
        else variantsTried.add(k);
      }
    }
    SearchLog.add("other places to search along: " + variantQueue.size());
    drawPlacesRow();
    nextVariant(variantGen);
  }

  private void nextVariant(int gen) {
    // Every reset bumps variantGen, so a chain started under an older generation stops here
    // instead of running searches for a question that was replaced.
    if (gen != variantGen) return;
    if (variantQueue.isEmpty()) { drawPlacesRow(); return; }
    int[] p = variantQueue.remove(0);
    // A pair that was cached meanwhile is skipped and the chain moves on at once.
    if (variants.containsKey(variantKey(p[0], p[1]))) { nextVariant(gen); return; }
    Object prev = Vt.context.get();
    // Background searches read their place pair from Vt.context instead of sIdx and eIdx. The
    // previous value is restored in finally, so an exception or a nested nextVariant call never
    // leaves a stale Pick behind.
    Vt.context.set(new Pick(p[0], p[1], gen));
    try { runSame(); } finally { Vt.context.set(prev); }
    drawPlacesRow();
  }

  /** En bakgrundssökning gav inget: markera paret som prövat och ta nästa. */
  private void variantFailed() {
    Pick p = pick();
    // Outside a background search there is no pair to mark, so a failure shown to the user does
    // not advance the queue.
    if (p == null) return;
    variantsTried.add(variantKey(p.s, p.e));
    nextVariant(p.gen);
  }

  /** En chip per plats, den valda med en prick framför. */
  private void drawPlacesRow() {
    placesRow.removeAllViews();
    if (!hasVariants()) { placesRow.setVisibility(GONE); return; }
    placesRow.setVisibility(VISIBLE);
    placeChips(true, startEnds(), a.getString(R.string.place_from));
    placeChips(false, endEnds(), a.getString(R.string.place_to));
  }

  private void placeChips(final boolean start, final List<RouteEnd> ends, String title) {
    if (ends.size() < 2) return;
    placesRow.addView(Ui.text(a, title, 13, Ui.DIM, true), Blocks.gap(a, 4));
    HorizontalScrollView hs = new HorizontalScrollView(a);
    hs.setHorizontalScrollBarEnabled(false);
    LinearLayout row = new LinearLayout(a);
    int cur = Math.min(start ? sIdx : eIdx, ends.size() - 1);
    for (int i = 0; i < ends.size(); i++) {
      final int k = i;
      // A place not yet fetched nor tried is marked with an ellipsis.
      int s = start ? i : Math.min(sIdx, startEnds().size() - 1);
      int e = start ? Math.min(eIdx, endEnds().size() - 1) : i;
      String key = variantKey(s, e);
      // The waiting mark appears only after a result exists, and never on the chosen chip.
      boolean waiting = lastFound != null && i != cur
          && !variants.containsKey(key) && !variantsTried.contains(key);
      row.addView(Ui.chip(a, (i == cur ? "● " : "") + ends.get(i).label()
          + (waiting ? "  …" : ""), i == cur, v -> pickVariant(start, k)),
          Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 0, 0, 8, 0));
    }
    hs.addView(row);
    placesRow.addView(hs, Blocks.gap(a, 2));
  }

  void pickVariant(boolean start, int i) {
    if (i == (start ? sIdx : eIdx)) return;
    // Whether the last search was a demand search.
    boolean wasDemand = lastArriveOut || lastOut;
    if (start) sIdx = i; else eIdx = i;
    showDirection();
    drawChips();
    if (lastAt == null) { clearResults(); return; }
    Cached c = variants.get(variantKey());
    // The cached answer is reused only if it was fetched as the same kind of question that the new
    // start calls for.
    if (c != null && wasDemand == !startDemand().isEmpty()) {
      // Samma slag av fråga och svaret fanns redan: rita om det hämtade.
      boxLimit = MAX_BOXES;
      asked.clear();
      SearchLog.add("shown from the last search, no new search: " + startEnd().label() + " → " + endEnd().label());
      show(copyOf(c.found), c.when, c.head);
      prefetchOthers();
    } else if (wasDemand == !startDemand().isEmpty()) {
      // Same kind of question, not yet asked of this place.
      flipping = true;
      runSame();
    } else {
      // New kind of question: ask again from here.
      searchAgain();
    }
  }

  /** Search again for the chosen places, as the kind of question their start calls for. */
  private void searchAgain() {
    boolean d = !startDemand().isEmpty();
    if (lastArrive) {
      if (d) searchOutArrive(lastAt);
      else search(lastAt, true, false);
    } else if (d) {
      if (lastSlot != null) searchOut(lastSlot, lastSlot.start.equals(lastSlot.end));
      else { clearResults(); status.setText(R.string.place_ask_again); }
    } else {
      // A departure search that follows a window search starts at the window's start.
      search(lastOut && lastSlot != null ? lastSlot.start : lastAt, false, false);
    }
  }

  private String variantKey() {
    Pick p = pick();
    int s = p != null ? p.s : Math.min(sIdx, startEnds().size() - 1);
    int e = p != null ? p.e : Math.min(eIdx, endEnds().size() - 1);
    return variantKey(s, e);
  }

  private static String label(String demand, String placeName, String stop) {
    // The demand name wins over the place name, and the place name wins over the stop name.
    return !demand.isEmpty() ? demand : !placeName.isEmpty() ? placeName : stop;
  }

  private void showDirection() {
    String s = label(startDemand(), startPlaceName(), startStop());
    String e = label(endDemand(), endPlaceName(), endStop());
    // The via stop is shown only when it is required and has an id.
    String via = route.viaMust && !route.viaGid.isEmpty()
        ? "  (" + a.getString(R.string.now_via_text, route.viaName, route.viaStay) + ")" : "";
    direction.setText((s.isEmpty() ? "?" : s) + " → " + (e.isEmpty() ? "?" : e) + via);
    placeNote.setText(walkNote(startPlace(), startDemand(), startStop())
        + walkNote(endPlace(), endDemand(), endStop()));
    placeNote.setVisibility(placeNote.getText().length() == 0 ? GONE : VISIBLE);
    drawPlacesRow();
    drawStopsRow();
    drawAirportRow();
  }

  /** Om rutten börjar eller slutar vid en flygplats. */
  private boolean isAirportRoute() {
    // With several places, only the chosen start and end are checked for an airport.
    if (hasVariants()) return airportName(startEnd()) || airportName(endEnd());
    for (String n : new String[]{ route.fromName, route.toName, route.fromPlaceName,
        route.toPlaceName }) {
      // Null names count as empty. Locale.ROOT keeps the lowercasing independent of the device
      // language.
      String s = n == null ? "" : n.toLowerCase(Locale.ROOT);
      if (s.contains("flygplats") || s.contains("airport")) return true;
    }
    return false;
  }

  private static boolean airportName(RouteEnd e) {
    String s = (e.name + " " + e.placeName).toLowerCase(Locale.ROOT);
    return s.contains("flygplats") || s.contains("airport");
  }

  /** Rad om hur många träffar som gömts för flygplatsen, och vilka. */
  private String hiddenNote() {
    return hiddenAirport == 0 ? "" : "\n" + a.getString(R.string.route_airport_hidden,
        hiddenAirport, TextUtils.join(", ", hiddenNames));
  }

  /** Flygplatsval: en chip som slår av eller på att hoppa över flygplatsen. */
  private void drawAirportRow() {
    airportRow.removeAllViews();
    if (!isAirportRoute()) { airportRow.setVisibility(GONE); return; }
    airportRow.setVisibility(VISIBLE);
    boolean on = Store.airportSkip(a);
    airportRow.addView(Ui.chip(a,
        a.getString(on ? R.string.route_airport_on : R.string.route_airport_off), on, v -> {
      // The new setting is the opposite of the value captured when the chip was drawn.
      Store.setAirportSkip(a, !on);
      drawAirportRow();
      rerun();
    }), Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
  }

  /** En rad under riktningen: välj vilka hållplatser efterfrågesökningen använder. */
  private void drawStopsRow() {
    stopsRow.removeAllViews();
    if (startDemand().isEmpty() && endDemand().isEmpty()) { stopsRow.setVisibility(GONE); return; }
    stopsRow.setVisibility(VISIBLE);
    Demand dm = Store.demand(a);
    int total = 0, used = 0;
    for (String s : dm.stops) {
      String g = Demand.stopGid(s);
      // Entries without a stop id are left out of both counts. With all stops on, every counted
      // stop is also used.
      if (g.isEmpty()) continue;
      total++;
      if (allStops || !dm.skipped(g)) used++;
    }
    stopsRow.addView(Ui.button(a, a.getString(R.string.route_stops_btn, used, total),
        Ui.BTN, Ui.TEXT, v -> pickStops()),
        Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            0f, 0, 0, 8, 0));
    stopsRow.addView(Ui.chip(a, a.getString(R.string.route_all_stops), allStops, v -> {
      allStops = !allStops;
      drawStopsRow();
      rerun();
    }), Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
  }

  /** Kör om den senaste sökningen efter ett ändrat val, om det finns ett resultat. */
  private void rerun() {
    // Unlike runSame, this re-runs only when a result is already shown.
    if (lastAt == null || lastFound == null || !route.ready()) return;
    if (lastArriveOut) searchOutArrive(lastAt);
    else if (lastOut && lastSlot != null) searchOut(lastSlot, lastSlot.start.equals(lastSlot.end));
    else search(lastAt, lastArrive, walkMode);
  }

    /** Tick which demand stops take part in the search; saving re-runs it. */
    private void pickStops() {
        Demand dm = Store.demand(a);
        List<String> names = new ArrayList<>();
        List<String> gids = new ArrayList<>();
        for (String s : dm.stops) {
            String g = Demand.stopGid(s);
            // A stop without an id cannot be searched or skipped, so it is not offered in the
            // list.
            if (g.isEmpty()) continue;
            names.add(Demand.stopName(s));
            gids.add(g);
        }
        if (gids.isEmpty()) { Toast.makeText(a, R.string.route_demand_none, Toast.LENGTH_LONG).show(); return; }
        boolean[] on = new boolean[gids.size()];
        // Ticked means searched: a stop starts unticked only when the stored demand already skips
        // it.
        for (int i = 0; i < on.length; i++) on[i] = !dm.skipped(gids.get(i));
        LinearLayout col = Dialogs.formColumn(a, a.getString(R.string.route_stops_title));
        for (int i = 0; i < on.length; i++) {
            int k = i;
            TextView row = Ui.button(a, (on[i] ? "\u2611  " : "\u2610  ") + names.get(i), Ui.BTN, Ui.TEXT, null);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.setOnClickListener(v -> {
                // Flips the shared flag in place. Nothing is stored until Save, so Cancel leaves
                // the demand unchanged.
                on[k] ^= true;
                row.setText((on[k] ? "\u2611  " : "\u2610  ") + names.get(k));
            });
            col.addView(row, Blocks.gap(a, 6));
        }
        // The array lets the button lambdas reach the dialog, which only exists once showForm
        // returns at the end. Clicks cannot come before that, so dlg[0] is always set when they
        // run.
        AlertDialog[] dlg = new AlertDialog[1];
        LinearLayout bar = new LinearLayout(a);
        bar.addView(Ui.button(a, a.getString(R.string.save), Ui.ACCENT, Color.BLACK, v -> {
            // The skip list is rebuilt from scratch. Skip entries for gids no longer in dm.stops
            // are dropped, and stops without an id never get an entry.
            dm.skip.clear();
            for (int i = 0; i < on.length; i++) {
                if (!on[i]) dm.skip.add(gids.get(i));
            }
            Store.setDemand(a, dm);
            dlg[0].dismiss();
            drawStopsRow();
            rerun();
        }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 0, 0, 4, 0));
        bar.addView(Ui.button(a, a.getString(R.string.cancel), Ui.BTN, Ui.TEXT, v -> dlg[0].dismiss()),
                Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 4, 0, 0, 0));
        col.addView(bar, Blocks.gap(a, 16));
        dlg[0] = Dialogs.showForm(a, col);
    }

    /** Starts the search log: what is searched, from where to where, and which stops are left out. */
    private void logSetup(String kind, LocalDateTime when, boolean arrive) {
        SearchLog.init(a);
        // Sets the shared change rule from the stored setting at the start of every logged search.
        Via.rule = Store.changeRule(a);
        Demand dm = Store.demand(a);
        for (String s : dm.stops) SearchLog.name(Demand.stopGid(s), Demand.stopName(s));
        for (RouteEnd e : startEnds()) SearchLog.name(e.gid, e.name);
        for (RouteEnd e : endEnds()) SearchLog.name(e.gid, e.name);
        String ver = SearchLog.version(a);
        SearchLog.begin(kind + " " + (arrive ? "arrive by " : "leave ")
                + when.format(DateTimeFormatter.ofPattern("EEE yyyy-MM-dd HH:mm"))
                + (reversed ? "  (reversed)" : ""));
        SearchLog.add("app " + ver + ", phone clock "
                + LocalDateTime.now(Vt.SE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        SearchLog.add("route: " + route.title() + "  from " + SearchLog.nameOf(fromGidOrFirst()) + " (n\u00e4rtrafik '"
                + startDemand() + "', place '" + startPlaceName() + "')  to " + SearchLog.nameOf(toGidOrFirst())
                + " (n\u00e4rtrafik '" + endDemand() + "', place '" + endPlaceName() + "')");
        SearchLog.add("n\u00e4rtrafik: windows " + dm.windows + " + " + dm.extra + ", book " + dm.leadMin
                + " min before, ride " + dm.rideMin + "-" + dm.rideMax + " min, margin " + dm.margin + " min");
        StringBuilder st = new StringBuilder();
        // reach(true) is the end side and reach(false) the start side, matching toGidOrFirst and
        // fromGidOrFirst.
        for (String g : reach(true)) st.append(st.length() == 0 ? "" : ", ").append(SearchLog.nameOf(g));
        SearchLog.add("end stops searched: " + st);
        st.setLength(0);
        for (String g : reach(false)) st.append(st.length() == 0 ? "" : ", ").append(SearchLog.nameOf(g));
        SearchLog.add("start stops searched: " + st);
        st.setLength(0);
        for (String s : dm.stops) {
            String g = Demand.stopGid(s);
            if (g.isEmpty()) {
                st.append(st.length() == 0 ? "" : ", ").append(Demand.stopName(s)).append(" (no id)");
                continue;
            }
            // Stops left out by the user are listed only while All stops is off. Stops without an
            // id are listed either way.
            if (!allStops && dm.skipped(g)) {
                st.append(st.length() == 0 ? "" : ", ").append(Demand.stopName(s)).append(" (left out by you)");
            }
        }
        SearchLog.add("stops not searched: " + (st.length() == 0 ? "none" : st)
                + (allStops ? "   [All stops is ON]" : ""));
    }

    /** The walk from a place to its stop, as a line - '' without a place, with a demand area, or
     *  without both positions. */
    private String walkNote(String placeId, String demand, String stop) {
        // A demand area at this end means the ride starts at the place itself, so no walk line is
        // given.
        if (placeId.isEmpty() || !demand.isEmpty()) return "";
        Place p = Store.place(a, placeId);
        if (p == null || !p.hasPos() || Double.isNaN(p.stopLat) || Double.isNaN(p.stopLon)) return "";
        // The distance is rounded to whole metres before the text and the walking time are
        // derived.
        int m = (int) Math.round(Geo.meters(p.lat, p.lon, p.stopLat, p.stopLon));
        return a.getString(R.string.place_walk_note, p.name, stop, Geo.distText(m), Geo.walkMinutes(m)) + "\n";
    }

    private void clearResults() {
        results.removeAllViews();
        status.setText("");
        disruptionButton.setVisibility(View.GONE);
        laterButton.setVisibility(View.GONE);
        earlierButton.setVisibility(View.GONE);
        if (saveAnswerBtn != null) saveAnswerBtn.setVisibility(View.GONE);
    }

    /** Keeps the current result as a snap: its journeys, the route, and a picture of the results. */
    private void saveAnswer() {
        // With no journeys there is nothing to keep, so no snap and no toast.
        if (lastFound == null || lastFound.journeys.isEmpty()) return;
        Snap s = new Snap();
        s.name = direction.getText().toString();
        // The label can hold line breaks; they become two spaces so the snap time is one line.
        s.when = lastWhen == null ? "" : lastWhen.replace("\n", "  ");
        try {
            // Works on a copy of the route, so adding "reversed" leaves the live route untouched.
            // When JSON fails, the snap is still kept, with an empty route.
            JSONObject ro = route.copy().toJson();
            ro.put("reversed", reversed);
            s.routeJson = ro.toString();
        } catch (JSONException e) {
            s.routeJson = "";
        }
        // The picture is taken from the results on screen before writing. When the write fails,
        // the snap is not added to the store.
        Bitmap shot = Shot.of(a, results, s.name, s.when);
        try {
            s.write(a, lastFound.journeys, shot);
        } catch (IOException e) {
            Toast.makeText(a, R.string.snap_failed, Toast.LENGTH_LONG).show();
            return;
        }
        Store.addSnap(a, s);
        Toast.makeText(a, R.string.snap_saved, Toast.LENGTH_LONG).show();
    }

    /** The chips above the results: the demand area's windows when the start is one, otherwise
     *  now and the route's usual times. */
    private void drawChips() {
        LinearLayout chips = new LinearLayout(a);
        Demand dm = Store.demand(a);
        if (!startDemand().isEmpty()) {
            chips.addView(Ui.chip(a, a.getString(R.string.nt_other_day), false, v -> otherDay(dm)),
                    Ui.lpMargin(a, LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT, 0f, 0, 0, 8, 0));
            for (DemandPlan.Win w : DemandPlan.wins(dm)) {
                chips.addView(Ui.chip(a, w.label(), false, v -> {
                    // The time is read at click time, not when the chips were drawn. When no
                    // bookable slot is found, the tap does nothing.
                    DemandPlan.Slot s = DemandPlan.nextBookable(dm, LocalDateTime.now(Vt.SE), w);
                    if (s != null) searchOut(s, false);
                }), Ui.lpMargin(a, LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, 0f, 0, 0, 8, 0));
            }
            chips.addView(Ui.chip(a, a.getString(R.string.route_walk_chip), false, v -> walkChip()),
                    Ui.lpMargin(a, LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT, 0f, 0, 0, 8, 0));
            chipNote.setText(a.getString(R.string.nt_choose_window) + ": " + dm.name);
            chipNote.setVisibility(View.VISIBLE);
        } else {
            chips.addView(Ui.chip(a, a.getString(R.string.nt_other_day), false, v -> pickDayTime(false, false)),
                    Ui.lpMargin(a, LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT, 0f, 0, 0, 8, 0));
            chips.addView(Ui.chip(a, a.getString(R.string.route_now), true,
                    v -> search(LocalDateTime.now(Vt.SE), false)),
                    Ui.lpMargin(a, LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT, 0f, 0, 0, 8, 0));
            for (String t : route.times) {
                // The next time is worked out from the clock at the moment of the tap.
                chips.addView(Ui.chip(a, t, false, v -> search(Vt.nextAt(t, LocalDateTime.now(Vt.SE)), false)),
                        Ui.lpMargin(a, LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT, 0f, 0, 0, 8, 0));
            }
            chipNote.setText(R.string.route_no_times);
            // The note shows only when the route has no usual times. In the demand-area branch it
            // is always shown.
            chipNote.setVisibility(route.times.isEmpty() ? View.VISIBLE : View.GONE);
        }
        chipHost.removeAllViews();
        chipHost.addView(chips);
        LinearLayout arr = new LinearLayout(a);
        // The arrive chip follows the same rule as the chips above: a demand-area start gives an
        // outward ride.
        boolean out = !startDemand().isEmpty();
        arr.addView(Ui.chip(a, a.getString(R.string.nt_other_day), false, v -> askArrive(out)),
                Ui.lpMargin(a, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f, 0, 0, 8, 0));
        arriveHost.removeAllViews();
        arriveHost.addView(arr);
    }

    /** Arrive by a picked day and time: from a demand area as an outward ride, otherwise a free
     *  arrive-by search. */
    private void askArrive(boolean out) {
        LocalDateTime now = LocalDateTime.now(Vt.SE);
        new DatePickerDialog(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK, (dv, y, mo, d) -> {
            // The Android date picker counts months from 0. That is why 1 is added here and 1 is
            // subtracted when the picker opens.
            LocalDate day = LocalDate.of(y, mo + 1, d);
            new TimePickerDialog(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK, (tv, h, mi) -> {
                LocalDateTime by = day.atTime(h, mi);
                if (out) searchOutArrive(by);
                else searchOther(by, true, false);
            }, now.getHour(), now.getMinute(), true).show();
        }, now.getYear(), now.getMonthValue() - 1, now.getDayOfMonth()).show();
    }

    /** The walk chip: with walk stops set it opens the time picker; without them it offers to
     *  open the demand editor. */
    private void walkChip() {
        if (!Store.demand(a).walkStops().isEmpty()) { otherTime(true); return; }
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setMessage(R.string.nt_walk_none)
                .setPositiveButton(R.string.nt_walk_open,
                        (d, w) -> DemandEditor.open(a, this::drawChips))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Leave after, or arrive by, any day or time. */
    private void otherTime(boolean walk) {
        Dialogs.menu(a, a.getString(walk ? R.string.route_walk_chip : R.string.route_other),
                new String[]{a.getString(R.string.route_leave_after),
                             a.getString(R.string.route_arrive_by)},
                which -> pickDayTime(which == 1, walk));
    }

    /** One day, one time, then the search. */
    private void pickDayTime(boolean arrive, boolean walk) {
        LocalDateTime now = LocalDateTime.now(Vt.SE);
        new DatePickerDialog(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK, (dv, y, mo, d) -> {
            LocalDate day = LocalDate.of(y, mo + 1, d);
            new TimePickerDialog(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK, (tv, h, mi) ->
                    searchOther(day.atTime(h, mi), arrive, walk),
                    now.getHour(), now.getMinute(), true).show();
        }, now.getYear(), now.getMonthValue() - 1, now.getDayOfMonth()).show();
    }

    /** A free pick. A plain leave time is remembered for the result. */
    void searchOther(LocalDateTime at, boolean arrive, boolean walk) {
        // Only a plain leave-after pick is remembered. Arrive-by and walk picks clear it, so an
        // earlier time cannot leak into this result.
        pendingOther = !arrive && !walk ? Vt.hhmm(at) : "";
        search(at, arrive, walk);
    }

    /** "Other day": pick any date, then one of that day's demand windows, or the walk option
     *  at the bottom when there are walk stops. */
    private void otherDay(Demand dm) {
        LocalDateTime now = LocalDateTime.now(Vt.SE);
        new DatePickerDialog(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK, (dv, y, mo, d) -> {
            LocalDate day = LocalDate.of(y, mo + 1, d);
            List<DemandPlan.Slot> ws = DemandPlan.slotsOn(dm, day);
            boolean walkOpt = !dm.walkStops().isEmpty();
            // With no window on that day and no walk stops, there is nothing to offer.
            if (ws.isEmpty() && !walkOpt) { Toast.makeText(a, R.string.nt_no_window_day, Toast.LENGTH_LONG).show(); return; }
            // Demand windows come first, and the walk option, when there is one, takes the last
            // slot. In the menu, an index below ws.size() is a window, and ws.size() is the walk
            // option.
            String[] labels = new String[ws.size() + (walkOpt ? 1 : 0)];
            for (int i = 0; i < ws.size(); i++) labels[i] = ws.get(i).label();
            if (walkOpt) labels[ws.size()] = a.getString(R.string.nt_walk_pick);
            Dialogs.menu(a, day.format(DateTimeFormatter.ofPattern("EEE d MMM")), labels, which -> {
                if (which < ws.size()) { searchOut(ws.get(which), false); return; }
                // The walk option: pick a leave time, now on today, 07:00 on other days.
                boolean today = day.equals(now.toLocalDate());
                new TimePickerDialog(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK, (tv, h, mi) -> searchOther(day.atTime(h, mi), false, true),
                        today ? now.getHour() : 7, today ? now.getMinute() : 0, true).show();
            });
        }, now.getYear(), now.getMonthValue() - 1, now.getDayOfMonth()).show();
    }

    /** The client for a search, or null when one can't run; says why unless a pick is pending. */
    private Vt.Client client() {
        Vt.Client cl = Vt.client(a);
        // While a pick is pending the checks still fail the same way, but no toast is shown.
        boolean quiet = pick() != null;
        if (cl == null) {
            if (!quiet) Toast.makeText(a, R.string.vt_need_key, Toast.LENGTH_LONG).show();
            return null;
        }
        if (!route.ready()) {
            if (!quiet) Toast.makeText(a, R.string.route_need_stops, Toast.LENGTH_LONG).show();
            return null;
        }
        // Both ends need a gid. With no stop picked, fromGidOrFirst/toGidOrFirst fall back to the
        // first stop searched on that side, and they stay empty only when that list is empty too.
        if (fromGidOrFirst().isEmpty() || toGidOrFirst().isEmpty()) {
            if (!quiet) Toast.makeText(a, R.string.route_demand_none, Toast.LENGTH_LONG).show();
            return null;
        }
        return cl;
    }

    private void begin() {
        clearResults();
        // Per-search state is reset before the wait card is added, so nothing from the previous
        // result carries over.
        outSlots.clear();
        boxLimit = MAX_BOXES;
        asked.clear();
        status.setTextColor(Ui.ACCENT);
        status.setText("\uD83D\uDD0E " + a.getString(R.string.route_searching));
        // A card with a spinner while the search runs.
        LinearLayout wait = new LinearLayout(a);
        wait.setGravity(Gravity.CENTER_VERTICAL);
        wait.setPadding(Ui.dp(a, 12), Ui.dp(a, 16), Ui.dp(a, 12), Ui.dp(a, 16));
        wait.setBackground(Ui.round(Ui.CARD, 14, a));
        ProgressBar spin = new ProgressBar(a);
        spin.setIndeterminate(true);
        spin.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(Ui.ACCENT));
        wait.addView(spin, new LinearLayout.LayoutParams(Ui.dp(a, 32), Ui.dp(a, 32)));
        // Shows the larger of the start and end stop counts. The message names a count only when
        // more than one stop is searched on some side.
        int fan = Math.max(reach(false).size(), reach(true).size());
        wait.addView(Ui.text(a,
                fan > 1 ? a.getString(R.string.route_searching_stops, fan)
                        : a.getString(R.string.route_searching), 14f, Ui.TEXT, false),
                Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12, 0, 0, 0));
        waitView = wait;
        results.addView(wait, Blocks.gap(a, 8));
    }

    private String fromGid() { return startEnd().gid; }
    private String toGid()   { return endEnd().gid; }
    /** The start stop, or the first stop searched at the start when none is picked. */
    private String fromGidOrFirst() {
        String g = fromGid();
        // Empty when no start stop is picked and nothing is searched at the start.
        if (g.isEmpty()) { List<String> r = reach(false); g = r.isEmpty() ? "" : r.get(0); }
        return g;
    }
    /** The end stop, or the first stop searched at the end when none is picked. */
    private String toGidOrFirst() {
        String g = toGid();
        if (g.isEmpty()) { List<String> r = reach(true); g = r.isEmpty() ? "" : r.get(0); }
        return g;
    }

    /**
     * A search without the walk option.
     */
    private void search(LocalDateTime when, boolean arrive) {
        search(when, arrive, false);
    }

    /**
     * One stop's answer: got on success, otherwise error. Its log lines are added to SearchLog by
     * multi, in task order.
     */
    private static final class Leg {
        String gid = "";
        List<Vt.Journey> got;
        Vt.VtException error;
        List<String> log = new ArrayList<>();
    }

    void search(LocalDateTime when, boolean arrive, boolean walk) {
        boolean follow = pick() != null;

        // Read before pendingOther is cleared below; a follow-up search never offers to save the
        // time.
        String offer = follow ? "" : pendingOther;

        if (!follow) {

            pendingOther = "";

            walkTight = "";

            newQuestion();
        }

        Vt.Client cl = client();
        // A follow-up without a client is reported as a failed variant; the first search just
        // stops.
        if (cl == null) { if (follow) variantFailed(); return; }
        // Set only on the first search of a pair; the follow-up keeps it. It must be set before
        // reach(false), which reads it.
        if (!follow) walkMode = walk && !startDemand().isEmpty()
                && !Store.demand(a).walkStops().isEmpty();
        String fg = fromGidOrFirst(), tg = toGidOrFirst();
        if (!follow) {
            // A pinned time is used once and then cleared.
            pinHhmm = pinWanted;
            pinWanted = "";
            curWindow = null;
            lastAt = when; lastArrive = arrive; lastOut = false; lastArriveOut = false;
            lastSlot = null;
            begin();
            offerSaveTime(offer);
            logSetup("SEARCH", when, arrive);
        } else {
            SearchLog.add("---- the same search for the other place: " + startEnd().label() + " → "
                    + endEnd().label());
        }
        final List<String> starts = reach(false);
        final List<String> ends = reach(true);
        boolean many = walkMode || starts.size() > 1 || ends.size() > 1;
        Demand dmw = Store.demand(a);
        int minWalk = 0;
        // Keeps the smallest walk. A 0 counts as unset, so walks 12, 0, 7 give 7.
        for (String s : dmw.walkStops()) minWalk = minWalk == 0
                ? Demand.stopWalk(s) : Math.min(minWalk, Demand.stopWalk(s));
        int walkMin = walkMode ? minWalk : 0;
        SearchLog.add(walkMode ? "mode: ON FOOT from home to a walkable stop first (" + walkMin
                        + " min at least), stops: " + starts.size()
                : many ? "mode: several meeting stops, merged"
                        + (endDemand().isEmpty() ? "" : " and grouped by taxi window")
                : "mode: one stop each end (no n\u00e4rtrafik end, or it has no other stop with an id)");
        final String viaGidForTask;
        final boolean mustVia;
        /* A forced stop in between is only used on a plain depart search. */
        mustVia = route.viaMust && !route.viaGid.isEmpty() && !many && !arrive;
        viaGidForTask = route.viaGid;
        int viaStayForTask = route.viaStay;
        /* Tell the user when the route's forced stop in between is ignored. */
        if (route.viaMust && !route.viaGid.isEmpty() && !mustVia) {
            SearchLog.add("stop in between '" + route.viaName + "' is NOT used: "
                    + (arrive ? "arrive-by search" : "search with several meeting stops (n\u00e4rtrafik / on foot)"));
            Toast.makeText(a, R.string.now_via_ignored, Toast.LENGTH_LONG).show();
        }
        Vt.async(a, () -> {
            Found f = new Found();
            /* A pinned depart search starts 15 min early. */
            LocalDateTime from = arrive || pinHhmm.isEmpty() ? when : when.minusMinutes(15);
            if (mustVia) {
                f.journeys = Via.mustPass(cl, fg, viaGidForTask, tg, from, 8, viaStayForTask);
                fetchDisruptions(cl, f);
                return f;
            }
            List<Vt.Journey> direct = many
                    ? (arrive
                    ? multi(cl, starts, ends, from, true, 6)
                    : multi(cl, starts, ends, from, false, 10, from.plusHours(SCAN_HOURS), hubFor(cl, starts.size() == 1)))
                    : cl.journeys(fg, tg, from, arrive);
            List<Vt.Journey> browse;
            /* Arrive-by on an airport or via route: also ask departures from
             * 5 h before, with the stops in between added. */
            if (arrive && !many && !mustVia
                    && (isAirportRoute() || !route.viaGid.isEmpty())) {
                // Depart journeys from 5 h before the wanted moment are added to the arrive-by
                // answer.
                LocalDateTime lf = when.minusHours(5);
                List<Vt.Journey> all = new ArrayList<>(direct);
                all.addAll(addVia(cl, fg, tg, cl.journeys(fg, tg, lf, false, 10), lf, 10));
                browse = Via.tidy(all, isAirportRoute() && Store.airportSkip(a));
            } else if (many) {
                browse = direct;
            } else if (!arrive) {
                browse = addVia(cl, fg, tg, direct, from, 5);
            } else {
                browse = direct;
            }
            if (walkMode && !arrive) {
                /* A journey leaving before you can have walked to its first
                 * stop is dropped. */
                List<Vt.Journey> ok = new ArrayList<>();
                StringBuilder tight = new StringBuilder();
                for (Vt.Journey j : browse) {
                    // The longer of the shortest walk and this stop's own walk. Example: 5 and 8
                    // give 8, so from 08:00 a journey leaving 08:07 is dropped and one leaving
                    // 08:08 is kept.
                    int w = Math.max(walkMin, dmw.walkOfName(j.firstStop()));
                    if (j.dep() != null && !j.dep().isBefore(when.plusMinutes(w)))
                        ok.add(j);
                    else {
                        SearchLog.add("dropped (leaves before you can have walked there): " + j.brief());
                        // The length is checked before appending, so the note can run past 120
                        // characters by one entry.
                        if (j.dep() != null && !j.dep().isBefore(when) && tight.length() < 120)
                            tight.append(tight.length() == 0 ? "" : ", ")
                                 .append(Vt.hhmm(j.dep())).append(' ').append(j.firstStop())
                                 .append(" (").append(a.getString(R.string.walk_note_start,
                                         Vt.hhmm(j.dep().minusMinutes(w)), w, j.firstStop())
                                         .replace("🚶 ", "")).append(')');
                    }
                }
                /* Only the first search of a pair sets the note. */
                if (!follow) walkTight = tight.toString();
                browse = ok;
            }
            f.journeys = browse;
            /* Arrive-by with too few journeys in time: look 6, 14 and 26
             * hours back, never before now. */
            if (arrive) {
                boolean skipAir = isAirportRoute() && Store.airportSkip(a);
                List<Vt.Journey> inTime = inTimeBy(browse, when);
                // Fewer than three visible journeys in time triggers looking further back.
                if (visibleCount(inTime, skipAir) < 3) {
                    LocalDateTime nowT = LocalDateTime.now(Vt.SE);
                    List<String> hubs = hubFor(cl, starts.size() == 1);
                    List<String> ss = starts.isEmpty() ? Collections.singletonList(fg) : starts;
                    List<String> es = ends.isEmpty() ? Collections.singletonList(tg) : ends;
                    for (int hours : new int[] {6, 14, 26}) {
                        LocalDateTime lf = when.minusHours(hours);
                        // Example: wanted 10:00, now 06:00. Six hours back gives 04:00, which is
                        // clamped to 06:00; this pass is then the last.
                        if (lf.isBefore(nowT)) lf = nowT;
                        // When the wanted moment is already past, lf becomes now, which is not
                        // before it, so nothing is asked.
                        if (!lf.isBefore(when)) break;
                        List<Vt.Journey> back;
                        try {
                            back = multi(cl, ss, es, lf, false, 10, when, hubs);
                        } catch (Vt.VtException e) {
                            SearchLog.add("arrive by: looking " + hours + " h back FAILED: kind " + e.kind
                                    + ", HTTP " + e.code + " (the planner's own answer is used)");
                            break;
                        }
                        // Each pass starts again from browse. A wider look-back replaces the
                        // earlier pass's extra journeys rather than adding to them.
                        List<Vt.Journey> merged = new ArrayList<>(browse);
                        // As in multi, journeys without a departure cannot be sorted or keyed.
                        merged.removeIf(j -> j.dep() == null);
                        Set<String> have = new HashSet<>();
                        for (Vt.Journey j : merged) have.add(journeyKey(j));
                        for (Vt.Journey j : back)
                            if (j.dep() != null && have.add(journeyKey(j)))
                                merged.add(j);
                        Collections.sort(merged, (x, y) -> x.dep().compareTo(y.dep()));
                        inTime = inTimeBy(merged, when);
                        SearchLog.add("arrive by " + Vt.hhmm(when) + ": looked " + hours
                                + " h back (leaving after " + Vt.hhmm(lf) + "), " + back.size()
                                + " journeys, " + inTime.size() + " arrive in time, "
                                + visibleCount(inTime, skipAir) + " not hidden by the airport switch");
                        // Once the start was clamped to now, looking further back would ask the
                        // same window again, so the loop stops.
                        if (visibleCount(inTime, skipAir) >= 3 || lf.equals(nowT)) break;
                    }
                }
                /* At most eight visible journeys are kept; the earliest go first. */
                // Removing from the front also drops journeys hidden by the airport switch without
                // lowering the count, so the loop ends only when eight or fewer are visible or the
                // list is empty.
                while (visibleCount(inTime, skipAir) > 8 && !inTime.isEmpty())
                    inTime.remove(0);
                f.journeys = inTime;
            } else if (!many && direct.size() < 5) {
                /* Too few direct journeys: fill up to five. */
                f.journeys = fillUp(cl, fg, tg, f.journeys, from, 5);
            }
            fetchDisruptions(cl, f);
            return f;
        }, f -> {
            show(f, a.getString(arrive ? R.string.route_result_for_arrive
                    : R.string.route_result_for, when.format(DateTimeFormatter.ofPattern("EEE d MMM HH:mm"))), null);
            // The follow-up result is only shown; the walk note and prefetching belong to the
            // first search.
            if (follow) return;
            // walkTight is written on the worker thread and read here on the UI thread, which is
            // why it is volatile.
            if (walkMode && !walkTight.isEmpty())
                status.setText(status.getText() + "\n"
                        + a.getString(R.string.walk_too_tight, walkTight));
            prefetchOthers();
        }, this::failed);
    }

    /** Journeys that arrive at or before the wanted moment. */
    private static List<Vt.Journey> inTimeBy(List<Vt.Journey> js, LocalDateTime when) {
        List<Vt.Journey> out = new ArrayList<>();
        for (Vt.Journey j : js)
            if (j.dep() != null && j.arr() != null && !j.arr().isAfter(when)) out.add(j);
        return out;
    }

    /** Journeys not hidden by the airport switch. */
    private static int visibleCount(List<Vt.Journey> js, boolean skipAirport) {
        int n = 0;
        for (Vt.Journey j : js) if (!skipAirport || !j.airportOnly()) n++;
        return n;
    }

    /** Stops this end can be reached from: the demand locations when they have one. */
    private List<String> reach(boolean end) {
        List<String> out = new ArrayList<>();
        Demand dm = Store.demand(a);
        /* On foot, the start is every walkable stop. */
        if (walkMode && !end) {
            for (String s : dm.walkStops()) out.add(Demand.stopGid(s));
            return out;
        }
        String main = end ? toGid() : fromGid();
        // The main stop goes first, so later duplicates of it are skipped.
        if (!main.isEmpty()) out.add(main);
        boolean eligible = end ? !endDemand().isEmpty() : !startDemand().isEmpty();
        if (!eligible) return out;
        for (String s : dm.stops) {
            String g = Demand.stopGid(s);
            // Skipped stops are left out unless allStops is set.
            if (!g.isEmpty() && !out.contains(g)
                    && (allStops || !dm.skipped(g))) out.add(g);
        }
        return out;
    }

    /** Adds journeys via the route's stop in between or an airport hub. */
    private List<Vt.Journey> addVia(Vt.Client cl, String fg, String tg,
                                    List<Vt.Journey> direct, LocalDateTime from, int limit) {
        List<String> hubs = new ArrayList<>();
        if (!route.viaGid.isEmpty()) {
            hubs.add(route.viaGid);
            SearchLog.name(route.viaGid, route.viaName);
        } else if (isAirportRoute() && startDemand().isEmpty() && endDemand().isEmpty()) {
            String g = Via.autoHub(cl, startStop(), endStop(), startPlaceName(), endPlaceName());
            if (!g.isEmpty()) hubs.add(g);
        }
        SearchLog.add("via hubs: " + (hubs.isEmpty() ? "none" :
                SearchLog.nameOf(hubs.get(0))
                        + (route.viaGid.isEmpty() ? " (found from the airport's name)" : " (set on the route)")));
        return Via.add(cl, fg, tg, hubs, direct, from, limit, isAirportRoute() && Store.airportSkip(a));
    }

    /** Via hubs for a scan: the route's stop in between, or hubs found from an
     *  airport start; with several starts the end decides. */
    private List<String> hubFor(Vt.Client cl, boolean singleStart) {
        List<String> out = new ArrayList<>();
        // With several starts the hubs come from the end side.
        if (!singleStart) return endHubFor(cl);
        if (!route.viaGid.isEmpty()) {
            SearchLog.name(route.viaGid, route.viaName);
            out.add(route.viaGid);
            return out;
        }
        String s = (startStop() + " " + startPlaceName()).toLowerCase(Locale.ROOT);
        if ((s.contains("flygplats") || s.contains("airport")) && startDemand().isEmpty()) {
            out.addAll(Via.autoHubs(cl, startStop(), startPlaceName()));
            StringBuilder names = new StringBuilder();
            for (String g : out) names.append(names.length() == 0 ? "" : ", ").append(SearchLog.nameOf(g));
            SearchLog.add("via hubs: " + (out.isEmpty() ? "none found from the airport's name"
                    : names + " (found from the airport's name)"));
        }
        return out;
    }

    /** Like hubFor, for an airport end. */
    private List<String> endHubFor(Vt.Client cl) {
        List<String> out = new ArrayList<>();
        if (!route.viaGid.isEmpty()) {
            SearchLog.name(route.viaGid, route.viaName);
            out.add(route.viaGid);
            return out;
        }
        String s = (endStop() + " " + endPlaceName()).toLowerCase(Locale.ROOT);
        if ((s.contains("flygplats") || s.contains("airport")) && endDemand().isEmpty()) {
            out.addAll(Via.autoHubs(cl, endStop(), endPlaceName()));
            StringBuilder names = new StringBuilder();
            for (String g : out) names.append(names.length() == 0 ? "" : ", ").append(SearchLog.nameOf(g));
            SearchLog.add("via hubs (before the airport): " + (out.isEmpty() ? "none found from the airport's name"
                    : names + " (found from the airport's name)"));
        }
        return out;
    }

    /** Journeys from several start or end stops: each stop is asked in parallel
     *  and the answers are merged, deduplicated by (dep, arr, first stop, last stop).
     *  A failing stop does not sink the others; only when none answered is its
     *  error thrown. */
    static List<Vt.Journey> multi(Vt.Client cl, List<String> froms, List<String> tos,
                                  LocalDateTime when, boolean arrive, int limit) throws Vt.VtException {
        // No horizon means no hub scan.
        return multi(cl, froms, tos, when, arrive, limit, null, new ArrayList<>());
    }

    static List<Vt.Journey> multi(Vt.Client cl, List<String> froms, List<String> tos,
                                  LocalDateTime when, boolean arrive, int limit,
                                  LocalDateTime horizon, List<String> hubs) throws Vt.VtException {
        // With several starts the tasks fan out over them; otherwise they run once per end stop,
        // even when there is only one.
        boolean fan = froms.size() > 1;
        List<String> many = fan ? froms : tos;
        final boolean scan = horizon != null && !arrive;
        /* Rides from the start to each hub. */
        final Map<String, List<Vt.Journey>> hubRides = new LinkedHashMap<>();
        if (scan && !fan && hubs != null)
            for (String hub : hubs) {
                // A hub that is the start itself is skipped.
                if (hub.isEmpty() || hub.equals(froms.get(0))) continue;
                try {
                    List<Vt.Journey> l = Scan.run(cl, froms.get(0), hub, when, horizon);
                    SearchLog.add("via hub " + SearchLog.nameOf(hub) + ": " + l.size() + " rides from the start");
                    if (!l.isEmpty()) hubRides.put(hub, l);
                } catch (Vt.VtException e) {
                    SearchLog.add("via hub " + SearchLog.nameOf(hub) + " FAILED: kind " + e.kind
                            + ", HTTP " + e.code + ", " + e.getMessage() + " (only the direct answers are used)");
                }
            }
        /* Rides from each hub on to the end. */
        final Map<String, List<Vt.Journey>> hubOnward = new LinkedHashMap<>();
        if (scan && fan && hubs != null)
            for (String hub : hubs) {
                if (hub.isEmpty() || hub.equals(tos.get(0))) continue;
                try {
                    List<Vt.Journey> l = Scan.run(cl, hub, tos.get(0),
                            when.plusMinutes(2), horizon.plusHours(4));
                    SearchLog.add("via hub " + SearchLog.nameOf(hub) + ": " + l.size() + " rides on to the end");
                    if (!l.isEmpty()) hubOnward.put(hub, l);
                } catch (Vt.VtException e) {
                    SearchLog.add("via hub " + SearchLog.nameOf(hub) + " FAILED: kind " + e.kind
                            + ", HTTP " + e.code + ", " + e.getMessage() + " (only the direct answers are used)");
                }
            }
        List<java.util.concurrent.FutureTask<Leg>> tasks = new ArrayList<>();
        for (String g : many) {
            final java.util.concurrent.FutureTask<Leg> t = new java.util.concurrent.FutureTask<>(() ->
                    askStop(cl, fan, g, froms, tos, when, arrive, limit, scan ? horizon : null, hubRides, hubOnward));
            tasks.add(t);
            Vt.executor.execute(t);
        }
        List<Vt.Journey> all = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Vt.VtException last = null;
        boolean any = false;
        // Tasks are awaited in submission order, so log lines and merge order do not depend on
        // which stop answers first.
        for (java.util.concurrent.FutureTask<Leg> task : tasks) {
            Leg leg;
            try {
                leg = task.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored before the failure is reported.
                throw new Vt.VtException(Vt.OFFLINE, 0, "interrupted");
            } catch (java.util.concurrent.ExecutionException e) {
                throw new Vt.VtException(Vt.SERVER, 0, String.valueOf(e.getCause()));
            }
            for (String s : leg.log) SearchLog.add(s);
            // A failed stop keeps only the latest error. It is thrown only when no stop answered.
            if (leg.got == null) {
                last = leg.error;
                continue;
            }
            any = true;
            int fresh = 0;
            for (Vt.Journey j : leg.got) {
                // Journeys without a departure are skipped because they cannot be sorted or keyed.
                if (j.dep() == null) continue;
                if (seen.add(journeyKey(j))) {
                    all.add(j);
                    fresh++;
                }
            }
            SearchLog.add("  -> " + SearchLog.nameOf(leg.gid) + ": " + leg.got.size() + " journeys, "
                    + fresh + " new after merging");
        }
        // With no stops at all, or failures that carry no error, an empty list is returned.
        if (!any && last != null) throw last;
        Collections.sort(all, (x, y) -> x.dep().compareTo(y.dep()));
        SearchLog.add("merged: " + all.size() + " different journeys");
        return all;
    }

    // searches the journeys from (fan) or to the stop g0, up to the horizon when one is given,
    // and adds the journeys stitched together via the hubs. transient failures are retried, and a
    // stop that is not found is looked up once by name. the SearchLog lines made meanwhile come
    // back in the Leg.
    private static Leg askStop(Vt.Client cl, boolean fan, String g0, List<String> froms, List<String> to,
                               LocalDateTime from, boolean arrive, int limit, LocalDateTime horizon,
                               Map<String, List<Vt.Journey>> hubRides, Map<String, List<Vt.Journey>> hubOnward) {
        Leg leg = new Leg();
        SearchLog.startCapture();
        try {
            String g = SearchLog.resolved(g0);
            // three attempts in all. A BUSY failure is retried on attempts 0 and 1; a stop
            // replaced after a SERVER failure also uses one attempt, leaving two for the new id.
            for (int attempt = 0; attempt < 3; attempt++) {
                try {
                    // set on every attempt, so gid names the id actually searched, also after the
                    // replacement below.
                    leg.gid = g;
                    if (horizon == null) {
                        leg.got = fan ? cl.journeys(g, to.get(0), from, arrive, limit)
                                : cl.journeys(froms.get(0), g, from, arrive, limit);
                    } else {
                        leg.got = fan ? Scan.run(cl, g, to.get(0), from, horizon)
                                : Scan.run(cl, froms.get(0), g, from, horizon);
                        // from g: the journeys to each hub, stitched to the onward journeys from there
                        if (fan && hubOnward != null) {
                            for (String hub : hubOnward.keySet()) {
                                // a hub that is the stop itself would stitch the stop to itself.
                                if (g.equals(hub)) continue;
                                try {
                                    List<Vt.Journey> vialeg = Scan.run(cl, g, hub, from, horizon);
                                    List<Vt.Journey> stuck = Via.stitch(vialeg, hubOnward.get(hub));
                                    SearchLog.add("  via " + SearchLog.nameOf(hub) + " from " + SearchLog.nameOf(g)
                                            + ": " + stuck.size() + " journeys put together");
                                    leg.got.addAll(stuck);
                                } catch (Vt.VtException ex) {
                                    SearchLog.add("  via " + SearchLog.nameOf(hub) + " from " + SearchLog.nameOf(g)
                                            + " FAILED: kind " + ex.kind + ", HTTP " + ex.code
                                            + " (the direct answer is used)");
                                }
                            }
                        }
                        // to g: from the earliest arrival at each hub, the onward journeys to g,
                        // stitched to the rides that reach the hub
                        if (!fan && hubRides != null) {
                            for (Map.Entry<String, List<Vt.Journey>> h : hubRides.entrySet()) {
                                String hub = h.getKey();
                                if (g.equals(hub)) continue;
                                LocalDateTime earliestArr = null;
                                for (Vt.Journey r : h.getValue()) {
                                    if (r.arr() == null) continue;
                                    // the earliest arrival over all rides to the hub; rides
                                    // without an arrival are not counted, and a hub with none at
                                    // all is skipped.
                                    if (earliestArr == null || r.arr().isBefore(earliestArr)) earliestArr = r.arr();
                                }
                                if (earliestArr == null) continue;
                                try {
                                    // onward search from 2 minutes after that arrival and 3 hours
                                    // past the horizon, so rides that reach the hub late still
                                    // find a connection.
                                    List<Vt.Journey> vialeg = Scan.run(cl, hub, g,
                                            earliestArr.plusMinutes(2), horizon.plusHours(3));
                                    List<Vt.Journey> stuck = Via.stitch(h.getValue(), vialeg);
                                    SearchLog.add("  via " + SearchLog.nameOf(hub) + " to " + SearchLog.nameOf(g)
                                            + ": " + stuck.size() + " journeys put together");
                                    leg.got.addAll(stuck);
                                } catch (Vt.VtException ex) {
                                    SearchLog.add("  via " + SearchLog.nameOf(hub) + " to " + SearchLog.nameOf(g)
                                            + " FAILED: kind " + ex.kind + ", HTTP " + ex.code
                                            + " (the direct answer is used)");
                                }
                            }
                        }
                    }
                    // a via failure is caught above and only logged, so the leg still succeeds
                    // with the direct journeys.
                    leg.error = null;
                    return leg;
                } catch (Vt.VtException e) {
                    leg.error = e;
                    SearchLog.add("  -> " + SearchLog.nameOf(g) + " FAILED: kind " + e.kind
                            + ", HTTP " + e.code + ", " + e.getMessage());
                    // BUSY: tried again after a short pause
                    if (e.kind == Vt.BUSY && attempt < 2) {
                        try {
                            Thread.sleep(700);
                        } catch (InterruptedException ie) {
                            // the interrupt flag is set again and the attempts stop; the leg comes
                            // back with this error.
                            Thread.currentThread().interrupt();
                            break;
                        }
                        continue;
                    }
                    // SERVER on the first try: look the name up, the first other stop whose name
                    // starts with it replaces the id
                    String nm = SearchLog.plain(g0);
                    if (attempt == 0 && e.kind == Vt.SERVER && !nm.isEmpty()) {
                        try {
                            String found = "";
                            for (Vt.Stop st : cl.stops(nm)) {
                                if (st.name.toLowerCase(Locale.ROOT)
                                        .startsWith(nm.toLowerCase(Locale.ROOT)) && !st.gid.equals(g)) {
                                    found = st.gid;
                                    break;
                                }
                            }
                            SearchLog.add("  -> looked '" + nm + "' up by name: "
                                    + (found.isEmpty() ? "no other stop found" : found));
                            if (!found.isEmpty()) {
                                SearchLog.resolve(g0, found);
                                g = found;
                                continue; // search again with the resolved id
                            }
                        } catch (Vt.VtException ignored) {}
                    }
                    break; // other failures: give up
                }
            }
            // reached only after a failure: got is then null and error holds the last exception.
            return leg;
        } finally {
            // in finally so the capture is ended and the lines kept even when an unchecked
            // exception leaves the method.
            leg.log = SearchLog.endCapture();
        }
    }

    // from the latest departure back, keeps only the journeys that arrive before every later
    // leaving one; at most max of them, shown ascending
    static List<Vt.Journey> best(List<Vt.Journey> js, int max) {
        return best(js, max, false);
    }

    // airportSkip: the airport-only journeys are all kept and do not count towards max
    static List<Vt.Journey> best(List<Vt.Journey> js, int max, boolean airportSkip) {
        // the comparator reads dep() of every journey, so each journey passed in needs a
        // departure; a missing arrival is only skipped below.
        List<Vt.Journey> s = new ArrayList<>(js);
        Collections.sort(s, new Comparator<Vt.Journey>() {
            public int compare(Vt.Journey x, Vt.Journey y) {
                return y.dep().compareTo(x.dep());
            }
        });
        List<Vt.Journey> keep = new ArrayList<>();
        LocalDateTime le = null;
        for (Vt.Journey j : s) {
            if (j.arr() == null) {
                continue;
            }
            if (airportSkip && j.airportOnly()) {
                keep.add(j);
                continue;
            }
            // strict isBefore: of two journeys with the same arrival only the later-leaving one
            // stays. Example: 10:00→11:00 and 10:10→10:50 keep only 10:10, which leaves later and
            // arrives sooner.
            if (le == null || j.arr().isBefore(le)) {
                le = j.arr();
                keep.add(j);
            }
        }
        // keep was built from the latest departure back, so reversing makes it ascending.
        Collections.reverse(keep);
        int shown = 0;
        for (int i = 0; i < keep.size(); i++) {
            if (airportSkip && keep.get(i).airportOnly()) continue; // hidden journeys do not fill the limit
            if (++shown > max) {
                // everything from the first journey past max is dropped, airport-only ones after
                // it included; the airport-only ones kept are only those before the cut. With max
                // 0 the first counted journey is already cut.
                keep.subList(i, keep.size()).clear();
                break;
            }
        }
        return keep;
    }

    // tops the planner's answer up towards `wanted` journeys: first the journeys after the last
    // one, then the ones from the next morning (up to 2 calls)
    static List<Vt.Journey> fillUp(Vt.Client cl, String fg, String tg,
                                   List<Vt.Journey> got, LocalDateTime from, int wanted) throws Vt.VtException {
        List<Vt.Journey> all = new ArrayList<>(got);
        if (all.size() >= wanted) {
            return all;
        }
        SearchLog.add("fillUp: the planner gave " + all.size() + " of " + wanted
                + ", asking for the journeys after the last one and then from the next morning");
        // got has to be ascending by departure: its last journey is taken as the latest one.
        LocalDateTime lastDep = all.isEmpty() ? null : all.get(all.size() - 1).dep();
        LocalDate day0 = (lastDep != null ? lastDep : from).toLocalDate();
        // without a last departure the first try is skipped and only the next morning at 04:30 is
        // asked.
        LocalDateTime[] tries = {lastDep != null ? lastDep.plusMinutes(1) : null,
                day0.plusDays(1).atTime(4, 30)};
        for (int t = 0; t < tries.length && all.size() < wanted; t++) {
            if (tries[t] == null) {
                continue;
            }
            // the first query already reached the next day: done
            if (t == 1 && !all.isEmpty() && all.get(all.size() - 1).dep() != null
                    && all.get(all.size() - 1).dep().toLocalDate().isAfter(day0)) {
                break;
            }
            LocalDateTime cur = all.isEmpty() ? null : all.get(all.size() - 1).dep();
            // asks for 3 more than are missing, since some of the answer can be duplicates or not
            // later than the last one. Example: wanted 4, have 1 asks for 6.
            for (Vt.Journey j : cl.journeys(fg, tg, tries[t], false, wanted - all.size() + ASK_MORE)) {
                if (all.size() >= wanted) break;
                // only departures after the last one, without same departure and arrival twice
                if (j.dep() != null && (cur == null || j.dep().isAfter(cur))) {
                    boolean dup = false;
                    for (Vt.Journey x : all) {
                        // a journey without an arrival never counts as a duplicate.
                        if (j.dep().equals(x.dep()) && j.arr() != null && j.arr().equals(x.arr())) {
                            dup = true;
                        }
                    }
                    if (!dup) {
                        all.add(j);
                    }
                }
            }
        }
        return all;
    }

    // adds the journeys that leave before the first one shown
    private void earlier() {
        if (lastArrive) {
            moreArrive(false);
            return;
        }
        if (lastFound == null || lastOut || walkMode || lastFound.journeys.isEmpty()) return;
        Vt.Client cl = client();
        if (cl == null) return;
        String fg = fromGidOrFirst(), tg = toGidOrFirst();
        final List<Vt.Journey> have = new ArrayList<>(lastFound.journeys);
        LocalDateTime first = have.get(0).dep();
        // with a pinned favourite the answer can already hold departures before the first one
        // shown: show those instead of searching
        if (!pinHhmm.isEmpty() && !isGrouped() && pinFirst(have, pinHhmm) != have
                && !Vt.hhmm(first).equals(pinHhmm)) {
            pinHhmm = "";
            SearchLog.add("EARLIER: the departures before the favourite were in the answer already, shown now");
            show(lastFound, lastWhen, lastHead);
            return;
        }
        // the search window starts at the earlier of the last search time and the first departure
        // shown. Example: first 08:00, last search 07:55 gives searched 07:55 and free 07:45.
        final LocalDateTime searched = lastAt != null && lastAt.isBefore(first) ? lastAt : first;
        final LocalDateTime free = searched.minusMinutes(FREE_BEFORE);
        final int need = Store.moreCount(a);
        final boolean skipAirport = isAirportRoute() && Store.airportSkip(a);
        logSetup("EARLIER, before the first journey shown (" + Vt.hhmm(first) + "); departures from "
                + Vt.hhmm(free) + " are free, then " + need + " more", searched.minusMinutes(75), false);
        final List<String> starts = reach(false), ends = reach(true);
        final boolean many = starts.size() > 1 || ends.size() > 1;
        // captured now, so the result is shown with the label and header of the answer it extends,
        // even if those fields change while the search runs.
        final Found keep = lastFound;
        final String keepWhen = lastWhen;
        final View keepHead = lastHead;
        status.setTextColor(Ui.ACCENT);
        status.setText("🔎 " + a.getString(R.string.route_searching));
        Vt.async(a, () -> {
            Found f = new Found();
            f.disruptions = keep.disruptions;
            f.disruptionError = keep.disruptionError;
            List<Vt.Journey> older = new ArrayList<>();
            int[] backSteps = {75, 180, 360, 720};
            // looks 75, 180, 360, then 720 minutes back, in pages of 10 up to the first one shown,
            // and stops early once need departures lie before the free limit.
            for (int i = 0; i < backSteps.length; i++) {
                int back = backSteps[i];
                LocalDateTime from = searched.minusMinutes(back);
                List<Vt.Journey> got;
                if (many) {
                    got = multi(cl, starts, ends, from, false, 10, first, hubFor(cl, starts.size() == 1));
                } else {
                    got = addVia(cl, fg, tg, Scan.run(cl, fg, tg, from, first), from, 10);
                }
                for (Vt.Journey j : got) {
                    // only departures strictly before the first one shown; the same departure and
                    // arrival already shown or already found counts once.
                    if (j.dep() != null && j.dep().isBefore(first)) {
                        // airportSkip: the airport-only journeys are left out
                        if (skipAirport && j.airportOnly()) {
                            SearchLog.add("earlier: hidden (airport bus / express train): " + j.brief());
                            continue;
                        }
                        boolean dup = false;
                        for (Vt.Journey x : have) {
                            if (j.dep().equals(x.dep()) && j.arr() != null && j.arr().equals(x.arr())) {
                                dup = true;
                            }
                        }
                        for (Vt.Journey x : older) {
                            if (j.dep().equals(x.dep()) && j.arr() != null && j.arr().equals(x.arr())) {
                                dup = true;
                            }
                        }
                        if (!dup) {
                            older.add(j);
                        }
                    }
                }
                Collections.sort(older, new Comparator<Vt.Journey>() {
                    public int compare(Vt.Journey x, Vt.Journey y) {
                        return x.dep().compareTo(y.dep());
                    }
                });
                int beyondFree = 0; // departures before the free limit
                for (Vt.Journey j : older) {
                    if (j.dep().isBefore(free)) beyondFree++;
                }
                SearchLog.add("earlier: looked " + back + " min back, " + older.size()
                        + " departures before the first one, " + beyondFree + " of them before the free limit");
                if (beyondFree >= need) {
                    break; // enough found, no need to look further back
                }
            }
            // all departures from the free limit on, and up to need before it
            List<Vt.Journey> before = new ArrayList<>();
            int counted = 0;
            // walks from the latest back: all departures from free on are taken whatever their
            // number, then only the need latest before free. Example: need 3, free 07:45 gives
            // everything from 07:45 to 07:59 plus the three latest before 07:45.
            for (int i = older.size() - 1; i >= 0; i--) {
                Vt.Journey j = older.get(i);
                if (!j.dep().isBefore(free)) {
                    before.add(0, j);
                } else if (counted < need) {
                    before.add(0, j);
                    counted++;
                } else {
                    break;
                }
            }
            f.journeys = new ArrayList<>(before);
            f.journeys.addAll(have);
            // remembers the added journeys by identity, not by equal times.
            asked.addAll(before);
            SearchLog.add("earlier: " + before.size() + " journeys added above the first one"
                    + (before.isEmpty() ? "" : ", from " + Vt.hhmm(before.get(0).dep())));
            return f;
        }, f -> {
            // the box grows by one only when something was added.
            boolean added = f.journeys.size() > have.size();
            pinHhmm = "";
            if (added) boxLimit++;
            show(f, keepWhen, keepHead);
            if (!added) {
                status.setText(a.getString(R.string.route_no_earlier));
            }
        }, this::failed);
    }

    private void later() {
        if (lastArrive) {
            moreArrive(true);
            return;
        }
        if (lastFound == null) return;
        Vt.Client cl = client();
        if (cl == null) return;
        String fg = fromGidOrFirst(), tg = toGidOrFirst();
        final List<Vt.Journey> have = new ArrayList<>(lastFound.journeys);
        // with no journeys shown, lastAt has to be set; it then stands for the last departure.
        final LocalDateTime lastDep = have.isEmpty() ? lastAt : have.get(have.size() - 1).dep();
        // no journeys shown: search from 04:30 the next morning, else from a minute after the last one
        final LocalDateTime next = have.isEmpty()
                ? lastAt.toLocalDate().plusDays(1).atTime(4, 30) : lastDep.plusMinutes(1);
        final Demand dm = Store.demand(a);
        logSetup("LATER, after the last journey shown (" + Vt.hhmm(lastDep) + ")", next, false);
        final List<String> starts = reach(false), ends = reach(true);
        final boolean many = starts.size() > 1 || ends.size() > 1; // several starts or ends
        final Found keep = lastFound;
        final String keepWhen = lastWhen;
        final View keepHead = lastHead;
        final DemandPlan.Slot slot = lastSlot;
        final boolean out = lastOut;
        // how many journeys to add
        final int need = Store.moreCount(a);
        final boolean grouped = isGrouped();
        final boolean skipAirport = isAirportRoute() && Store.airportSkip(a);
        // grown before the search, so the box is larger even when nothing is found.
        if (grouped) boxLimit += need; // the grouped box grows by the added count
        status.setTextColor(Ui.ACCENT);
        status.setText("🔎 " + a.getString(R.string.route_searching));
        Vt.async(a, () -> {
            Found f = new Found();
            f.disruptions = keep.disruptions;
            f.disruptionError = keep.disruptionError;
            f.journeys = new ArrayList<>(have);
            List<Vt.Journey> got;
            if (many) {
                got = multi(cl, starts, ends, next, false, 10, next.plusHours(8), hubFor(cl, starts.size() == 1));
            } else {
                List<Vt.Journey> direct = cl.journeys(fg, tg, next, false, 8);
                got = addVia(cl, fg, tg, direct, next, 8);
                // below 4 results in total: top up with fillUp
                if (direct.size() < 4 && got.size() < 4) {
                    got = fillUp(cl, fg, tg, got, next, 4);
                }
            }
            // airportSkip: the airport-only journeys are left out
            int added = 0;
            for (Vt.Journey j : got) {
                // only departures strictly after the last one shown.
                if (j.dep() == null || !j.dep().isAfter(lastDep)) continue;
                if (skipAirport && j.airportOnly()) {
                    SearchLog.add("later: hidden (airport bus / express train): " + j.brief());
                    continue;
                }
                // grouped routes take every further journey
                if (grouped) {
                    if (out) {
                        // with the outbound plan a departure counting NO is left out, otherwise the
                        // count is stored on the journey itself; slot has to be set then.
                        int c = DemandPlan.outbound(dm, slot.start, slot.end, j.dep());
                        if (c == DemandPlan.NO) continue;
                        j.plan = c;
                    }
                    f.journeys.add(j);
                    continue;
                }
                // otherwise at most need journeys are added
                if (added >= need) break;
                if (out) {
                    int c = DemandPlan.outbound(dm, slot.start, slot.end, j.dep());
                    if (c == DemandPlan.NO) continue;
                    j.plan = c;
                }
                f.journeys.add(j);
                added++;
            }
            return f;
        }, f -> {
            show(f, keepWhen, keepHead);
            // nothing added: the list is shown again unchanged with the note that there are no
            // more.
            if (f.journeys.size() == have.size()) {
                status.setText(a.getString(R.string.route_no_more));
            }
        }, this::failed);
    }

    /** Outbound search from home for a taxi pick-up window. Journeys
     *  that leave before the car can be at the stop are dropped. */
    private void searchOut(DemandPlan.Slot slot, boolean exact) {
        Pick pk = pick();
        // A pick marks the repeat search for the other place. Such a search leaves the session
        // fields and status alone.
        boolean isVar = pk != null;
        if (!isVar) newQuestion();
        Vt.Client client = client();
        if (client == null) {
            if (isVar) variantFailed();
            return;
        }
        Demand dm = Store.demand(a);
        String from0 = fromGidOrFirst();
        String to0 = toGidOrFirst();
        if (!isVar) {
            pinHhmm = pinWanted;
            pinWanted = "";
            // An exact-time search keeps the previous window for later "more" requests.
            if (!exact) curWindow = slot;
            lastAt = slot.start;
            lastArrive = false;
            lastOut = true;
            lastArriveOut = false;
            walkMode = false;
            lastSlot = slot;
            begin();
            offerSaveTime("");
            logSetup("FROM HOME, pick-up window " + Vt.hhmm(slot.start)
                    + "-" + Vt.hhmm(slot.end)
                    + (exact ? " (exact time)" : ""), slot.start, false);
        } else {
            SearchLog.add("---- the same search for the other place: "
                    + startEnd().label() + " \u2192 " + endEnd().label());
        }
        List<String> outGets = reach(false);
        List<String> outLands = reach(true);
        boolean multiOut = outGets.size() > 1 || outLands.size() > 1;
        boolean singleStart = outGets.size() == 1;
        boolean pinnedOut = !pinHhmm.isEmpty();
        Vt.async(a, () -> {
            Found f = new Found();
            // The search starts when the car can first be at the stop, not at the start of the
            // window.
            LocalDateTime planDep = DemandPlan.earliestAtStop(dm, slot.start);
            List<Vt.Journey> all = multiOut
                    ? multi(client, outGets, outLands, planDep, false, 10,
                    planDep.plusHours(8), hubFor(client, singleStart))
                    : fillUp(client, from0, to0,
                    client.journeys(from0, to0, planDep, false, 8),
                    planDep, 8);
            List<Vt.Journey> picked = new ArrayList<>();
            for (Vt.Journey j : all) {
                int plan = DemandPlan.outbound(
                        dm, slot.start, slot.end, j.dep());
                // A plan of NO means the journey leaves before the car can arrive.
                if (plan == DemandPlan.NO) {
                    SearchLog.add("dropped (leaves before the car can be there): "
                            + j.brief());
                } else {
                    j.plan = plan;
                    picked.add(j);
                }
            }
            // A pinned time keeps every picked journey unranked.
            if (multiOut && !pinnedOut) {
                boolean skip = isAirportRoute() && Store.airportSkip(a);
                f.journeys = best(picked, 8, skip);
            } else {
                f.journeys = picked;
            }
            fetchDisruptions(client, f);
            return f;
        }, f -> {
            View card = outCard(dm, slot, exact);
            String timeLabel = slot.start.format(
                    DateTimeFormatter.ofPattern("EEE d MMM"));
            show(f, timeLabel, card);
            // A variant only adds its results. It does not set the status or prefetch.
            if (isVar) return;
            if (f.journeys.isEmpty()) {
                status.setText(a.getString(R.string.nt_none) + hiddenNote());
            }
            prefetchOthers();
        }, this::failed);
    }

    /** Outbound search from home that has to arrive by a given time. */
    void searchOutArrive(LocalDateTime target) {
        Pick pk = pick();
        boolean isVar = pk != null;
        if (!isVar) newQuestion();
        Vt.Client client = client();
        if (client == null) {
            if (isVar) variantFailed();
            return;
        }
        Demand dm = Store.demand(a);
        if (!isVar) {
            pinHhmm = "";
            pinWanted = "";
            curWindow = null;
            lastAt = target;
            lastArrive = true;
            lastOut = false;
            lastArriveOut = true;
            walkMode = false;
            lastSlot = null;
            begin();
            offerSaveTime("");
            logSetup("FROM HOME, be there by", target, true);
            walkable.clear();
        } else {
            SearchLog.add("---- the same search for the other place: "
                    + startEnd().label() + " \u2192 " + endEnd().label());
        }
        List<String> outGets = reach(false);
        List<String> outLands = reach(true);
        Map<Vt.Journey, DemandPlan.Slot> slotFor =
                new IdentityHashMap<>();
        Vt.async(a, () -> {
            Found f = new Found();
            LocalDateTime now = LocalDateTime.now(Vt.SE);
            // Earliest possible departure: taxi lead plus ride, or the
            // quickest walk from home to a stop.
            int soonest = dm.leadMin + dm.rideMin;
            for (String ws : dm.walkStops())
                soonest = Math.min(soonest, Demand.stopWalk(ws));
            LocalDateTime searchFrom = now.plusMinutes(soonest);
            List<String> outHubs = outGets.size() > 1
                    ? hubFor(client, false)
                    : new ArrayList<>();
            // Taxi windows are kept per journey object as they are found.
            List<Vt.Journey> reachable = new ArrayList<>();
            for (int back : new int[] {6, 14}) {
                LocalDateTime from = target.minusHours(back);
                // The search never starts before the earliest moment the user can reach a stop.
                if (from.isBefore(searchFrom)) from = searchFrom;
                // When the deadline is already within reach time, nothing can be found and the
                // loop ends.
                if (!from.isBefore(target)) break;
                List<Vt.Journey> got = multi(client, outGets, outLands,
                        from, false, 10, target, outHubs);
                // Each pass rebuilds both collections, because the wider pass repeats the window
                // of the narrower one.
                reachable.clear();
                slotFor.clear();
                for (Vt.Journey j : got) {
                    if (j.dep() == null || j.arr() == null) continue;
                    if (j.arr().isAfter(target)) continue;
                    if (!fitsFromHome(dm, now, j, slotFor)) continue;
                    reachable.add(j);
                }
                SearchLog.add("be there by " + Vt.hhmm(target)
                        + ": looked " + back + " h back, " + got.size()
                        + " journeys, " + reachable.size()
                        + " arrive in time and have a taxi window");
                // Enough choices found: stop. The 14 h search runs only
                // when fewer than three are usable.
                if (reachable.size() >= 3 || from.equals(searchFrom)) break;
            }
            boolean skipAirport = isAirportRoute() && Store.airportSkip(a);
            f.journeys = best(reachable, 99, skipAirport);
            // At most six journeys are kept, counted without the
            // airport-only ones when those are hidden.
            int shown = 0;
            for (Vt.Journey j : f.journeys)
                if (!skipAirport || !j.airportOnly()) shown++;
            // The index never advances, so each pass removes the current first entry of best's
            // order until at most six countable journeys remain. Hidden airport-only entries at
            // the front are removed too but do not lower the count. With eight countable journeys,
            // entries are taken from the front until two countable ones are gone.
            for (int i = 0; shown > 6 && i < f.journeys.size();) {
                Vt.Journey j = f.journeys.get(i);
                f.journeys.remove(i);
                if (!skipAirport || !j.airportOnly()) shown--;
            }
            fetchDisruptions(client, f);
            return f;
        }, f -> {
            // Slots for the journeys that survived the cap
            for (Vt.Journey j : f.journeys) {
                // slotFor also holds journeys dropped by the cap; only the shown ones are copied
                // to outSlots.
                DemandPlan.Slot s = slotFor.get(j);
                if (s != null) outSlots.put(j, s);
            }
            String tl = a.getString(R.string.route_result_for_arrive,
                    target.format(DateTimeFormatter.ofPattern(
                            "EEE d MMM HH:mm")));
            show(f, tl, null);
            if (!isVar) prefetchOthers();
        }, this::failed);
    }

    /** Whether a journey can be reached from home, by a bookable taxi
     *  window or on foot; records the window and the walkable ones. */
    private boolean fitsFromHome(Demand dm, LocalDateTime now, Vt.Journey j,
            Map<Vt.Journey, DemandPlan.Slot> slotFor) {
        DemandPlan.Slot s = DemandPlan.latestWindowFor(dm, now, j.dep());
        int walk = dm.walkOfName(j.firstStop());
        // A walk of 0 means no walk time is known. Leaving home must not fall before now.
        boolean walkOk = walk > 0 && !j.dep().minusMinutes(walk).isBefore(now);
        // A journey is kept if either the taxi or the walk works. Both may apply.
        if (s == null && !walkOk) {
            SearchLog.add("dropped (no taxi window can be booked that gets you there before it leaves"
                    + (walk > 0 ? ", and you cannot walk to the stop in time" : "")
                    + "): " + j.brief());
            return false;
        }
        if (s != null) {
            j.plan = DemandPlan.outbound(dm, s.start, s.end, j.dep());
            slotFor.put(j, s);
        }
        if (walkOk) {
            walkable.add(j);
            SearchLog.add("on foot: " + j.brief() + " (leave home "
                    + Vt.hhmm(j.dep().minusMinutes(walk)) + ")");
        }
        return true;
    }

    /**
     * The key is built from departure, arrival and end stops, and stays the same across separate
     * searches.
     */
    private static String journeyKey(Vt.Journey j) {
        return j.dep() + "|" + j.arr() + "|" + j.firstStop() + "|" + j.lastStop();
    }

    /** "later"/"earlier" for a be-there-by search: asks for more after
     *  or before the journeys the screen shows. The horizon widens when
     *  fewer than three new usable journeys turn up. */
    private void moreArrive(boolean later) {
        if (lastFound == null || lastAt == null) return;
        Vt.Client client = client();
        if (client == null) return;
        Demand dm = Store.demand(a);
        boolean home = lastArriveOut;
        LocalDateTime by = lastAt;
        List<Vt.Journey> have = new ArrayList<>(lastFound.journeys);
        LocalDateTime lo = null;
        LocalDateTime hi = null;
        for (Vt.Journey j : have) {
            if (j.dep() == null) continue;
            if (lo == null || j.dep().isBefore(lo)) lo = j.dep();
            if (hi == null || j.dep().isAfter(hi)) hi = j.dep();
        }
        // If no shown journey has a departure, both bounds fall back to the deadline.
        LocalDateTime minDep = lo == null ? by : lo;
        LocalDateTime maxDep = hi == null ? by : hi;
        logSetup((later ? "MORE LATER" : "MORE EARLIER") + " (be there by"
                + (home ? ", from home" : "") + "), journeys shown leave "
                + Vt.hhmm(minDep) + " - " + Vt.hhmm(maxDep), by, true);
        List<String> outGets = reach(false);
        List<String> outLands = reach(true);
        boolean skipAirport = isAirportRoute() && Store.airportSkip(a);
        // These values are captured before the async call, so the callback redraws with the header
        // and date of the request even if newer searches change the fields.
        Found keep = lastFound;
        String keepWhen = lastWhen;
        View keepHead = lastHead;
        Map<Vt.Journey, DemandPlan.Slot> slotFor =
                new IdentityHashMap<>();
        status.setTextColor(Ui.ACCENT);
        status.setText("\ud83d\udd0e " + a.getString(R.string.route_searching));
        Vt.async(a, () -> {
            Found f = new Found();
            // The disruptions already fetched are reused, and no new fetch is made.
            f.disruptions = keep.disruptions;
            f.disruptionError = keep.disruptionError;
            LocalDateTime now = LocalDateTime.now(Vt.SE);
            List<String> hubs;
            if (home) {
                hubs = outGets.size() > 1 ? hubFor(client, false) : new ArrayList<>();
            } else {
                hubs = hubFor(client, outGets.size() == 1);
            }
            List<String> froms = outGets.isEmpty()
                    ? Collections.singletonList(fromGidOrFirst()) : outGets;
            List<String> tos = outLands.isEmpty()
                    ? Collections.singletonList(toGidOrFirst()) : outLands;
            Set<String> seen = new HashSet<>();
            for (Vt.Journey j : have) seen.add(journeyKey(j));
            List<Vt.Journey> added = new ArrayList<>();
            for (int hours : new int[] {1, 6, 14, 26}) {
                LocalDateTime from;
                LocalDateTime horizon;
                if (later) {
                    // Starting one minute past the latest shown departure skips that departure at
                    // the source.
                    from = maxDep.plusMinutes(1);
                    horizon = from.plusHours(hours);
                } else {
                    from = minDep.minusHours(hours);
                    if (from.isBefore(now)) from = now;
                    // The look-back is empty when minDep is not after now.
                    if (!from.isBefore(minDep)) break;
                    horizon = minDep;
                }
                List<Vt.Journey> got = multi(client, froms, tos,
                        from, false, 10, horizon, hubs);
                for (Vt.Journey j : got) {
                    if (j.dep() == null || j.arr() == null) continue;
                    if (later) {
                        // Departures must be strictly after maxDep, so the latest journey already
                        // shown is not added again.
                        if (!j.dep().isAfter(maxDep)) continue;
                    } else {
                        if (!j.dep().isBefore(minDep)) continue;
                        if (j.arr().isAfter(by)) continue;
                    }
                    if (skipAirport && j.airportOnly()) {
                        SearchLog.add("more: hidden (airport bus / express train): "
                                + j.brief());
                        continue;
                    }
                    // The de-duplication runs before fitsFromHome, so a repeated journey is
                    // neither logged twice nor added to walkable twice. The string key matches
                    // journeys from different searches that identity-keyed maps would treat as
                    // distinct.
                    if (!seen.add(journeyKey(j))) continue;
                    if (home && !fitsFromHome(dm, now, j, slotFor)) continue;
                    added.add(j);
                }
                SearchLog.add("more " + (later ? "later" : "earlier")
                        + ": looked " + hours + " h "
                        + (later ? "ahead" : "back") + " from "
                        + Vt.hhmm(from) + ", " + got.size() + " journeys, "
                        + added.size() + " new ones usable");
                // For earlier, a start already clamped to now cannot widen further.
                if (added.size() >= 3 || !later && from.equals(now)) break;
            }
            Collections.sort(added, (x, y) -> x.dep().compareTo(y.dep()));
            // Later keeps the three earliest new departures and earlier keeps the three latest, so
            // both stay next to what is shown. With five sorted earlier results, indices 2 to 4
            // are kept.
            List<Vt.Journey> take = later
                    ? added.subList(0, Math.min(3, added.size()))
                    : added.subList(Math.max(0, added.size() - 3), added.size());
            // The list is copied so the displayed lastFound.journeys is not changed in the
            // background.
            f.journeys = new ArrayList<>(have);
            f.journeys.addAll(take);
            Collections.sort(f.journeys, (x, y) -> x.dep().compareTo(y.dep()));
            asked.addAll(take);
            for (Vt.Journey j : take) {
                // Windows are parked in pendingSlots and moved into outSlots only in the UI
                // callback.
                DemandPlan.Slot s = slotFor.get(j);
                if (s != null) pendingSlots.put(j, s);
            }
            SearchLog.add("more " + (later ? "later" : "earlier") + ": "
                    + take.size() + " journeys added");
            return f;
        }, new MoreArriveCallback(this, have, keepWhen, keepHead, later),
                this::failed);
    }

    /** The success callback of moreArrive, reached through MoreArriveCallback. */
    static void moreArrived(RouteView view, List<Vt.Journey> have,
            String keepWhen, View keepHead, boolean later, Found f) {
        boolean any = f.journeys.size() > have.size();
        synchronized (view.pendingSlots) {
            view.outSlots.putAll(view.pendingSlots);
            view.pendingSlots.clear();
        }
        view.show(f, keepWhen, keepHead);
        if (!any) {
            view.status.setText(view.a.getString(later
                    ? R.string.route_no_more : R.string.route_no_earlier));
        }
    }

    /**
     * A disruption failure is stored rather than thrown, so the journeys still get shown.
     */
    private static void fetchDisruptions(Vt.Client client, Found f) {
        try {
            f.disruptions = client.disruptions();
        } catch (Vt.VtException e) {
            f.disruptionError = Vt.messageRes(e);
        }
    }

    /** Shows a search failure and logs the API's own message; a failed
     *  search for the other place goes to variantFailed instead. */
    private void failed(Vt.VtException e) {
        if (pick() != null) {
            SearchLog.add("the search for the other place FAILED: kind "
                    + e.kind + ", HTTP " + e.code + ", " + e.getMessage());
            variantFailed();
            return;
        }
        SearchLog.add("SEARCH FAILED: kind " + e.kind
                + ", HTTP " + e.code + ", " + e.getMessage());
        if (waitView != null) results.removeView(waitView);
        status.setTextColor(Ui.WARN);
        status.setText(Vt.messageRes(e));
    }

    /**
     * The journey list is copied, and an absent one becomes empty. The disruptions list is shared.
     */
    private static Found copyOf(Found f) {
        Found c = new Found();
        c.journeys = f.journeys == null ? new ArrayList<>()
                : new ArrayList<>(f.journeys);
        c.disruptions = f.disruptions;
        c.disruptionError = f.disruptionError;
        return c;
    }

    private void show(Found found, String when, View head) {
        Cached kept = new Cached();
        // Taken before the airport filter and the grouping below replace found.journeys, so the
        // kept answer does not see those changes.
        kept.found = copyOf(found);
        kept.when = when;
        kept.head = head;
        Pick hit = pick();
        if (hit != null) {
            // a variant answer: keep it only if its lookup is still the current one, then ask for the next variant
            if (hit.gen == variantGen) variants.put(variantKey(hit.s, hit.e), kept);
            SearchLog.add("kept the answer for " + startEnd().label() + " \u2192 " + endEnd().label() + ": " + kept.found.journeys.size() + " journeys");
            nextVariant(hit.gen);
            return;
        } else {
            variants.put(variantKey(), kept);
            // lastFound holds the same object, so the airport filter and the grouping below, which
            // replace found.journeys, also change what lastFound holds.
            lastFound = found;
            lastWhen = when;
            lastHead = head;
        }
        shownJourneys = found.journeys;
        allDisruptions = found.disruptions;
        disruptionError = found.disruptionError;
        results.removeAllViews();
        status.setTextColor(Ui.DIM);
        // airport switch ON: drop the airport-only journeys (airport bus / express train)
        hiddenAirport = 0;
        hiddenNames.clear();
        if (isAirportRoute() && Store.airportSkip(a)) {
            List<Vt.Journey> keepJ = new ArrayList<>();
            for (Vt.Journey j : found.journeys)
                if (j.airportOnly()) {
                    hiddenAirport++;
                    // get(0) needs every airportOnly journey to have at least one airport line.
                    // Names are kept once each, in first-seen order.
                    if (!hiddenNames.contains(j.airportLines().get(0))) hiddenNames.add(j.airportLines().get(0));
                    // log why this one was hidden (the matched line name)
                    SearchLog.add("hidden (airport bus / express train, switch is ON) because of the line name " + j.airportLines() + ": " + j.brief());
                } else keepJ.add(j);
            found.journeys = keepJ;
            shownJourneys = found.journeys;
        }

        // pinned favourite time first in the list; if it is missing, say so
        boolean pinMissing = false;
        boolean grouped = !lastOut && !lastArrive && !endDemand().isEmpty() && reach(true).size() > 1;
        List<Vt.Journey> list = found.journeys, ordered = list;
        if (!pinHhmm.isEmpty() && !list.isEmpty()) {
            ordered = pinFirst(list, pinHhmm);
            pinMissing = ordered == list;   // same list back = the pinned time was not found
            // When grouped, the boxes set their own order, so the pinned order is not used.
            // pinMissing still feeds the status.
            if (!grouped) list = ordered;
            shownJourneys = list;
        }
        marks.clear();
        saveAnswerBtn.setVisibility(found.journeys.isEmpty() ? GONE : VISIBLE);
        if (head != null) results.addView(head, Blocks.gap(a, 4));
        laterButton.setVisibility(VISIBLE);
        // Earlier is hidden on lastOut searches and on walk-mode depart searches.
        earlierButton.setVisibility((lastOut || (walkMode && !lastArrive)) ? GONE : VISIBLE);
        earlierButton.setText("\u23ee " + (lastArrive ? a.getString(R.string.route_earlier_arr, 3) : a.getString(R.string.route_earlier)));
        laterButton.setText("\u23ed " + (lastArrive ? a.getString(R.string.route_later_arr, 3) : a.getString(R.string.route_later)));

        // Returns before the pinned favourite's lines are stored and before the disruption button
        // is shown.
        if (found.journeys.isEmpty()) {
            SearchLog.add("showing nothing: no journeys left");
            status.setText(a.getString(R.string.route_none) + hiddenNote());
            return;
        }

        if (!pinHhmm.isEmpty() && !pinMissing) {
            // the pinned favourite has no lines saved yet: store the lines of the found journey
            // (ordered, as grouped searches keep the found order in list)
            Vt.Journey first = ordered.get(0);
            Fav known = findFav(first);
            // Lines are filled in only once, while the favourite has none, and only when
            // persistent() allows saving.
            if (known != null && known.lines.isEmpty() && !first.busLines().isEmpty() && persistent()) {
                known.lines.addAll(first.busLines());
                Store.updateRoute(a, route);
            }
        }

        // first journey on a later day than asked: say so in the status
        LocalDate prevDay = lastAt == null ? null : lastAt.toLocalDate();
        Vt.Journey firstJ = found.journeys.get(0);
        // Only depart searches get this note. Example: asked for Mon 23:40, first journey leaves
        // Tue 05:16, so the note names Mon and 23:40.
        boolean nextDay = !lastArrive && prevDay != null && firstJ.dep() != null &&
                firstJ.dep().toLocalDate().isAfter(prevDay);
        String note = nextDay ? "\n" + a.getString(R.string.route_nextday_note,
                prevDay.format(DateTimeFormatter.ofPattern("EEE d MMM")), Vt.hhmm(lastAt)) : "";
        status.setText((pinMissing ? when + note + "\n" + a.getString(R.string.fav_missing, pinHhmm)
                : when + note) + hiddenNote());
        SearchLog.add("showing " + found.journeys.size() + " journeys"
                + (nextDay ? " (first one is on a later day than asked: " + note.trim() + ")" : ""));

        if (grouped) {
            addGrouped(found);
            disruptionButton.setVisibility(VISIBLE);
            return;
        }
        // Marks are computed against the whole list, not per day.
        for (Vt.Journey j : list) marks.put(j, Recommend.mark(j, list));
        foldBeforeBest(list);
        // d starts at the asked day, so journeys on that day get no header and go straight into
        // results. A journey with no departure goes under the current header.
        LocalDate d = prevDay;   // day of the last header shown
        LinearLayout dayHost = null;   // holds the cards under the current day header
        for (var j : list) {
            LocalDate day = j.dep() == null ? null : j.dep().toLocalDate();
            if (day != null && !day.equals(d)) {
                TextView hdr = Ui.text(a, day.format(DateTimeFormatter.ofPattern("EEEE d MMM")),
                        15, Ui.ACCENT, true);
                results.addView(hdr, Blocks.gap(a, 10));
                // the day header folds its cards
                dayHost = new LinearLayout(a);
                dayHost.setOrientation(VERTICAL);
                results.addView(dayHost);
                fold(hdr, dayHost, true);
                d = day;
            }
            (dayHost != null ? dayHost : results).addView(journeyCard(j), Blocks.gap(a, 8));
        }
        disruptionButton.setVisibility(VISIBLE);
    }

    /** marks the journeys to fold by default: on an arrive search those departing before the best one and those arriving after the asked time, on a depart search those leaving before the asked time. */
    private void foldBeforeBest(List<Vt.Journey> list) {
        foldedByDefault.clear();
        // Nothing is folded with fewer than two journeys, with a pinned time, or when lastOut is
        // set.
        if (list.size() < 2 || !pinHhmm.isEmpty() || lastOut) return;
        if (lastArrive) {
            // best = latest arrival not after the asked time; on a tie the later departure wins
            Vt.Journey best = null;
            for (Vt.Journey j : list)
                if (j.dep() != null && j.arr() != null && (lastAt == null || !j.arr().isAfter(lastAt))
                        && (best == null || j.arr().isAfter(best.arr())
                        || (j.arr().equals(best.arr()) && j.dep().isAfter(best.dep())))) best = j;
            if (best != null) for (Vt.Journey j : list)
                if (j != best && j.dep() != null && j.dep().isBefore(best.dep())) foldedByDefault.add(j);
            // This runs only when a best was found. A journey arriving after the asked time is
            // folded even if it leaves after best.
            if (best != null && lastAt != null) for (Vt.Journey j : list)
                if (j.arr() != null && j.arr().isAfter(lastAt)) foldedByDefault.add(j);
        } else {
            if (lastAt != null) for (Vt.Journey j : list)
                if (j.dep() != null && j.dep().isBefore(lastAt)) foldedByDefault.add(j);
        }
    }

    /** makes [title] toggle [content], with ▾ when open and ▸ when shut.*/
    private void fold(TextView title, View content, boolean open) {
        // The text is captured once. Later clicks restore this text, and calling fold twice on one
        // title would stack two arrows.
        String base = title.getText().toString();
        title.setText((open ? "\u25be " : "\u25b8 ") + base);
        content.setVisibility(open ? VISIBLE : GONE);
        title.setOnClickListener(v -> {
            // isOpen is the state after this click, the opposite of the current visibility.
            boolean isOpen = content.getVisibility() != VISIBLE;
            content.setVisibility(isOpen ? VISIBLE : GONE);
            title.setText((isOpen ? "\u25be " : "\u25b8 ") + base);
        });
    }

    /**makes a box foldable by its first (title) child, open by default.*/
    private void makeFoldable(LinearLayout box) {
        makeFoldable(box, true);
    }

    /** same, with [open] choosing whether it starts open or shut. */
    private void makeFoldable(LinearLayout box, boolean open) {
        // A box needs a TextView title and at least one more child; anything else is left
        // unchanged.
        if (box.getChildCount() < 2 || !(box.getChildAt(0) instanceof TextView)) return;
        LinearLayout content = new LinearLayout(a);
        content.setOrientation(VERTICAL);
        // Always take index 1, because each removal shifts the next child into that place. Layout
        // params are kept so the gaps survive.
        while (box.getChildCount() > 1) {
            View v = box.getChildAt(1);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            box.removeViewAt(1);
            if (lp != null) content.addView(v, lp); else content.addView(v);
        }
        box.addView(content);
        fold((TextView) box.getChildAt(0), content, open);
    }

    /**groups the journeys by the first taxi window each can catch, one box per window (plus a walk box), ordered by the time home. */
    private void addGrouped(Found found) {
        Demand dm = Store.demand(a);
        LocalDateTime now = LocalDateTime.now(Vt.SE);
        TreeMap<LocalDateTime, List<Vt.Journey>> buckets = new TreeMap<>();
        Map<LocalDateTime, DemandPlan.Slot> slotAt = new HashMap<>();
        for (var j : found.journeys) {
            List<DemandPlan.Slot> ws = DemandPlan.windowsAfter(dm, j.arr(), now, 1);
            // A journey with no catchable window gets no box.
            if (ws.isEmpty()) {
                SearchLog.add("grouping: no taxi window can be caught and booked after " + j.brief());
                continue;
            }
            DemandPlan.Slot slot = ws.get(0);
            // An inbound value of SAFE is logged as SAFE and anything else as POSSIBLE. The same test
            // sets maybe at the scoring step.
            SearchLog.add("grouping: " + j.brief() + "  => first window " + slot.start.format(DateTimeFormatter.ofPattern("MM-dd HH:mm")) + "-" + Vt.hhmm(slot.end) + " " + (DemandPlan.inbound(dm, slot.start, slot.end, j.arr()) == DemandPlan.SAFE ? "SAFE" : "POSSIBLE") + ", book by " + Vt.hhmm(DemandPlan.bookBy(dm, slot)));
            slotAt.put(slot.start, slot);
            // The TreeMap keeps windows in start order, so boxLimit keeps the earliest windows.
            // With boxLimit 6, the seventh and later windows are only logged.
            if (!buckets.containsKey(slot.start)) buckets.put(slot.start, new ArrayList<>());
            buckets.get(slot.start).add(j);
        }
        int boxes = 0;
        List<Vt.Journey> shown = new ArrayList<>();
        WalkBox walk = addWalkBox(dm, found.journeys, shown);
        List<Object[]> placed = new ArrayList<>();          // {home, view}
        if (walk != null) placed.add(new Object[]{walk.home, walk.box});
        LocalDateTime bestTaxiHome = null;
        for (var en : buckets.entrySet()) {
            DemandPlan.Slot slot = slotAt.get(en.getKey());
            var alts = en.getValue();
            if (boxes >= boxLimit) {
                SearchLog.add("box " + Vt.hhmm(slot.start) + ": not shown (only the first " + boxLimit
                        + " windows are, the rest comes with Later)");
                continue;
            }
            boxes++;
            shown.addAll(alts);
            // score the journeys and put the recommended one first
            Set<Vt.Journey> favs = new HashSet<>();
            for (var j : alts) {
                marks.put(j, Recommend.mark(j, alts));
                if (findFav(j) != null || asked.contains(j)) favs.add(j);
            }
            List<Vt.Journey> order = new ArrayList<>(alts);
            Map<Vt.Journey, Integer> scores = new IdentityHashMap<>();
            for (var j : order) {
                boolean maybe = DemandPlan.inbound(dm, slot.start, slot.end, j.arr()) != DemandPlan.SAFE;
                int wait = Recommend.waitMin(dm, slot, j.arr());
                int score = Recommend.score(j, wait, maybe, favs.contains(j));
                scores.put(j, score);
                SearchLog.add("score " + j.brief() + ": " + Recommend.minutesOf(j) + " min trip, " + wait
                        + " min at the stop, " + j.changes() + " changes" + (maybe ? ", car may come late" : "")
                        + (favs.contains(j) ? ", your favourite" : "") + " = " + score);
            }
            Recommend.sortBest(order, scores);
            // the journey the user chose for this window goes first
            boolean userPick = false;
            String pickedKey = chosen.get(slot.start);
            // The user's choice is moved to the front after sorting, so it overrides the score
            // order. Only the first key match moves.
            for (int idx = 0; pickedKey != null && idx < order.size(); idx++)
                if (Snap.key(order.get(idx)).equals(pickedKey)) {
                    order.add(0, order.remove(idx));
                    userPick = true;
                    break;
                }
            SearchLog.add("SHOWN box taxi " + slot.start.format(DateTimeFormatter.ofPattern("MM-dd HH:mm")) + "-" + Vt.hhmm(slot.end) + ": recommended " + Vt.hhmm(order.get(0).dep()) + " -> " + Vt.hhmm(order.get(0).arr()) + ", " + (order.size() - 1) + " other ways" + (order.size() - 1 > MAX_OTHERS ? " (" + MAX_OTHERS + " of them can be opened)" : ""));
            LinearLayout box = new LinearLayout(a);
            box.setOrientation(VERTICAL);
            box.setPadding(Ui.dp(a, 8), Ui.dp(a, 10), Ui.dp(a, 8), Ui.dp(a, 8));
            box.setBackground(Ui.round(Color.parseColor("#2A2515"), 14, a));
            box.addView(Ui.text(a, "\ud83d\ude95  " + a.getString(R.string.nt_group_title,
                    dayWord(slot.start.toLocalDate(), now.toLocalDate()),
                    slot.label(), Vt.hhmm(DemandPlan.bookBy(dm, slot)),
                    Vt.hhmm(DemandPlan.earliestAtStop(dm, slot.start)),
                    Vt.hhmm(DemandPlan.latestAtStop(dm, slot.end))), 14, Ui.ACCENT, true));
            Vt.Journey top = order.get(0);
            box.addView(oneWay(dm, slot, top, true, Recommend.waitMin(dm, slot, top.arr()), userPick, null),
                    Blocks.gap(a, 8));
            // the other journeys behind a "more" toggle, at most 99
            List<View> more = new ArrayList<>();
            // At most 99 alternatives get views. The label uses min(total, built), so 150
            // alternatives show as 99.
            for (int idx = 1; idx < order.size() && idx <= MAX_OTHERS; idx++)
                more.add(oneWay(dm, slot, order.get(idx), false, Recommend.waitMin(dm, slot, order.get(idx).arr()), false, top));
            moreToggle(box, more, order.size() - 1);
            // Called after moreToggle, so the title stays child 0 and the card, toggle and hidden
            // list all move into the folding content.
            makeFoldable(box);
            // boxes are ordered by the time home: window start + taxi ride
            LocalDateTime home = slot.start.plusMinutes(dm.rideMin);
            if (bestTaxiHome == null || home.isBefore(bestTaxiHome)) bestTaxiHome = home;
            placed.add(new Object[]{home, box});
        }
        // the walk box starts shut when a taxi gets home earlier
        if (walk != null)
            makeFoldable(walk.box, bestTaxiHome == null || !bestTaxiHome.isBefore(walk.home));
        // Collections.sort is stable. The walk box is added first, so it stays above a taxi box
        // with the same time home.
        Collections.sort(placed, (x, y) -> ((LocalDateTime) x[0]).compareTo((LocalDateTime) y[0]));
        for (Object[] p : placed)
            results.addView((View) p[1], Blocks.gap(a, 10));
        // keep only the journeys shown in a box
        found.journeys = new ArrayList<>(found.journeys);
        found.journeys.retainAll(shown);
        // This replaces the status text even when a walk box is shown.
        if (buckets.isEmpty()) status.setText(R.string.nt_no_window);
    }

    /**adds a toggle under [box] that opens and closes the [more] views.*/
    private void moreToggle(LinearLayout box, List<View> more, int total) {
        if (more.isEmpty()) return;
        LinearLayout moreBox = new LinearLayout(a);
        moreBox.setOrientation(VERTICAL);
        moreBox.setVisibility(GONE);
        for (View v : more) moreBox.addView(v, Blocks.gap(a, 8));
        TextView toggle = Ui.button(a, "", Ui.BTN, Ui.TEXT, null);
        String open = a.getString(R.string.nt_group_more, Math.min(total, more.size()));
        String close = a.getString(R.string.nt_group_less);
        toggle.setText(open);
        toggle.setOnClickListener(v -> {
            boolean show = moreBox.getVisibility() != VISIBLE;
            moreBox.setVisibility(show ? VISIBLE : GONE);
            toggle.setText(show ? close : open);
        });
        box.addView(toggle, Blocks.gap(a, 8));
        box.addView(moreBox);
    }

    /**the walk box and the time home by its best journey. */
    private static final class WalkBox {
        LinearLayout box;
        LocalDateTime home;
    }

    /**builds the box of journeys ending at a stop with a walk home, for the day of the earliest arrival home; null when there is none. */
    private WalkBox addWalkBox(Demand dm, List<Vt.Journey> all, List<Vt.Journey> shown) {
        List<Vt.Journey> w = new ArrayList<>();
        for (var j : all)
            if (j.arr() != null && dm.walkOfName(j.lastStop()) > 0) w.add(j);
        if (w.isEmpty()) return null;
        // Sorted by arrival plus walk. A 23:10 arrival with a 12 min walk (home 23:22) comes after
        // a 23:15 arrival with a 5 min walk (home 23:20).
        Collections.sort(w, (x, y) -> x.arr().plusMinutes(dm.walkOfName(x.lastStop()))
                .compareTo(y.arr().plusMinutes(dm.walkOfName(y.lastStop()))));
        // Only the day of the earliest arrival counts, and it is taken from the arrival date, not
        // the time home.
        LocalDate day = w.get(0).arr().toLocalDate();
        List<Vt.Journey> alts = new ArrayList<>();
        for (var j : w) if (j.arr().toLocalDate().equals(day)) alts.add(j);
        for (var j : alts) marks.put(j, Recommend.mark(j, alts));
        // sorted by arrival + walk, so the first one gets home earliest
        List<Vt.Journey> order = new ArrayList<>(alts);
        if (order.isEmpty()) return null;
        Vt.Journey best = order.get(0);
        int walk = dm.walkOfName(best.lastStop());
        LocalDateTime home = best.arr().plusMinutes(walk);
        // Added to shown so these journeys survive the retainAll in addGrouped.
        shown.addAll(alts);
        SearchLog.add("SHOWN walk box " + best.lastStop() + " (" + walk + " min): best " + Vt.hhmm(best.dep()) + " -> "
                + Vt.hhmm(best.arr()) + ", home about " + Vt.hhmm(best.arr().plusMinutes(walk)) + ", " + (order.size() - 1) + " other ways");

        LinearLayout box = new LinearLayout(a);
        box.setOrientation(VERTICAL);
        box.setPadding(Ui.dp(a, 8), Ui.dp(a, 10), Ui.dp(a, 8), Ui.dp(a, 8));
        box.setBackground(Ui.round(Color.parseColor("#1B2A22"), 14, a));
        box.addView(Ui.text(a, a.getString(R.string.nt_walk_title, best.lastStop(), walk) + "  \u00b7  " + dayPrefix(home) + Vt.hhmm(home), 14, Ui.GOOD, true));
        box.addView(Ui.text(a, a.getString(R.string.rec_walk, Vt.hhmm(best.arr().plusMinutes(walk)), Tools.duration(Recommend.minutesOf(best))), 13, Ui.GOOD, true), Blocks.gap(a, 6));
        box.addView(journeyCard(best, false), Blocks.gap(a, 4));
        // the other journeys behind a "more" toggle, at most 99
        List<View> more = new ArrayList<>();
        for (int idx = 1; idx < order.size() && idx <= MAX_OTHERS; idx++)
            more.add(journeyCard(order.get(idx), false));
        moreToggle(box, more, order.size() - 1);
        WalkBox wb = new WalkBox();
        wb.box = box;
        wb.home = home;
        return wb;
    }

    /** Weekday and date followed by a space, when the time is not today; otherwise empty. */
    private String dayPrefix(LocalDateTime dep) {
        if (dep == null) return "";
        // "Today" is taken in the Vt.SE zone, not the device zone.
        if (dep.toLocalDate().equals(LocalDateTime.now(Vt.SE).toLocalDate())) return "";
        return dep.format(DateTimeFormatter.ofPattern("EEE d/M")) + " ";
    }

    /**
     * One connection for a taxi slot. With a reference trip the card shows the
     * difference to it and offers to take this one instead; a user pick without
     * reference offers to go back to the recommended one.
     */
    private View oneWay(Demand dm, DemandPlan.Slot s, Vt.Journey j, boolean recommended, int waitMin, boolean userPick,
            Vt.Journey ref) {
        LinearLayout one = new LinearLayout(a);
        one.setOrientation(VERTICAL);
        if (recommended) {
            one.addView(Ui.text(a, a.getString(userPick ? R.string.alt_your_pick : R.string.rec_line,
                    Tools.duration(Recommend.minutesOf(j)), waitMin), 13,
                    userPick ? Ui.ACCENT : Ui.GOOD, true), Blocks.gap(a, 2));
        }
        one.addView(journeyCard(j, false));
        // Only SAFE counts as safe; any other value shows the "possible" wording.
        int c = DemandPlan.inbound(dm, s.start, s.end, j.arr());
        one.addView(Ui.text(a, a.getString(c == DemandPlan.SAFE ? R.string.nt_alt_safe : R.string.nt_alt_possible,
                Vt.hhmm(j.arr()), j.lastStop()), 13, c == DemandPlan.SAFE ? Ui.GOOD : Ui.ACCENT, true), Blocks.gap(a, 4));
        if (ref != null) {
            // The reference's wait is worked out from its own arrival in this slot, so both sides
            // are measured the same way.
            Alt.Delta d = Alt.delta(ref, Recommend.waitMin(dm, s, ref.arr()), j, waitMin, Store.tariff(a));
            one.addView(Ui.text(a, Alt.describe(a, d), 12, Ui.DIM, false), Blocks.gap(a, 2));
            one.addView(Ui.button(a, "\u2606 " + a.getString(R.string.alt_take), Ui.BTN, Ui.TEXT, v -> {
                // The choice is keyed by the slot start, so it holds for every card of that slot.
                // The view is redrawn from the last shown result; before any result nothing is
                // redrawn.
                chosen.put(s.start, Snap.key(j));
                if (lastFound != null) show(lastFound, lastWhen, lastHead);
            }), Blocks.gap(a, 4));
        } else if (userPick) {
            one.addView(Ui.button(a, "\u21ba " + a.getString(R.string.alt_recommended_back), Ui.BTN, Ui.TEXT, v -> {
                chosen.remove(s.start);
                if (lastFound != null) show(lastFound, lastWhen, lastHead);
            }), Blocks.gap(a, 4));
        }
        return one;
    }

    /**
     * The first trip leaving at hhmm, followed by every trip leaving after it.
     * The list itself when no trip leaves at hhmm.
     */
    static List<Vt.Journey> pinFirst(List<Vt.Journey> all, String hhmm) {
        // Only the first trip whose departure time matches is pinned; trips without a departure
        // are skipped.
        int at = -1;
        for (int i = 0; i < all.size() && at < 0; i++)
            if (all.get(i).dep() != null && Vt.hhmm(all.get(i).dep()).equals(hhmm)) at = i;
        if (at < 0) return all;
        List<Vt.Journey> out = new ArrayList<>();
        out.add(all.get(at));
        LocalDateTime pinned = all.get(at).dep();
        // Keeps list order and drops every trip before the pinned one, and also later trips
        // leaving at the same moment. For 07:50, 08:10, 08:10, 08:30 pinned at "08:10" the result
        // is the first 08:10, then 08:30.
        for (int i = 0; i < all.size(); i++)
            if (i != at && all.get(i).dep() != null && all.get(i).dep().isAfter(pinned)) out.add(all.get(i));
        return out;
    }

    /** The taxi card for the outbound leg: window, ride times, call and exact-time buttons. */
    private View outCard(Demand dm, DemandPlan.Slot slot, boolean exact) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(VERTICAL);
        card.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
        card.setBackground(Ui.round(Color.parseColor("#2A2515"), 14, a));
        // With more than one reachable start stop the title names no single stop.
        card.addView(Ui.text(a, "\ud83d\ude95  " + (reach(false).size() > 1
                ? a.getString(R.string.nt_card_title_any, startDemand())
                : a.getString(R.string.nt_card_title, startDemand(), startStop())), 15, Ui.ACCENT, true));
        String day = slot.start.format(DateTimeFormatter.ofPattern("EEE d MMM"));
        card.addView(Ui.text(a, exact ? a.getString(R.string.nt_exact_line, Vt.hhmm(slot.start))
                : a.getString(R.string.nt_window_line, Vt.hhmm(slot.start), Vt.hhmm(slot.end), day,
                Vt.hhmm(DemandPlan.bookBy(dm, slot))), 13, Ui.TEXT, false), Blocks.gap(a, 4));
        card.addView(Ui.text(a, a.getString(R.string.nt_ride_line, dm.rideMin, dm.rideMax,
                Vt.hhmm(DemandPlan.earliestAtStop(dm, slot.start)), Vt.hhmm(DemandPlan.latestAtStop(dm, slot.end))),
                13, Ui.TEXT, false), Blocks.gap(a, 2));
        LinearLayout bar = new LinearLayout(a);
        if (!dm.phone.isEmpty()) {
            bar.addView(Ui.button(a, "\ud83d\udcde " + a.getString(R.string.nt_call), Ui.BTN, Ui.TEXT,
                    v -> Actions.launch(a, Actions.dial(Tools.digits(dm.phone)))),
                    Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        }
        if (!exact) {
            bar.addView(Ui.button(a, a.getString(R.string.nt_exact_btn), Ui.BTN, Ui.TEXT, v -> {
                // The picked time keeps the slot's own day and becomes a zero-length slot searched
                // as exact.
                LocalDate pickDay = slot.start.toLocalDate();
                // The last argument asks for a 24-hour picker.
                new TimePickerDialog(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK, (picker, hour, minute) -> {
                    LocalDateTime p = pickDay.atTime(hour, minute);
                    searchOut(new DemandPlan.Slot(p, p), true);
                }, slot.start.getHour(), slot.start.getMinute(), true).show();
            }), Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        }
        card.addView(bar, Blocks.gap(a, 8));
        return card;
    }

    /** The walking note: from home to the first stop, or from the last stop to the end. Empty if none. */
    private String walkLine(Vt.Journey j) {
        Demand dm = Store.demand(a);
        // The start note needs walk mode or a walkable trip plus a start demand; otherwise only
        // the home note can show, and only with an end demand. A walk of 0 or a missing time gives
        // no note.
        if ((!walkMode && !walkable.contains(j)) || startDemand().isEmpty()) {
            if (!endDemand().isEmpty()) {
                int w = dm.walkOfName(j.lastStop());
                if (w > 0 && j.arr() != null)
                    return a.getString(R.string.walk_note_home, w, j.lastStop(), Vt.hhmm(j.arr().plusMinutes(w)));
            }
        } else {
            int w = dm.walkOfName(j.firstStop());
            if (w > 0 && j.dep() != null)
                return a.getString(R.string.walk_note_start, Vt.hhmm(j.dep().minusMinutes(w)), w, j.firstStop());
        }
        return "";
    }

    private View journeyCard(Vt.Journey j) { return journeyCard(j, true); }

    private View journeyCard(Vt.Journey j, boolean ret) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(VERTICAL);
        box.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
        Recommend.Mark mark = marks.get(j);
        // Marked trips get a tinted card: green for BETTER, blue for SHORTER.
        int bg = Ui.CARD;
        if (mark != null) {
            if (mark.kind == Recommend.BETTER) bg = Color.parseColor("#163322");
            else if (mark.kind == Recommend.SHORTER) bg = Color.parseColor("#14293D");
        }
        box.setBackground(Ui.round(bg, 14, a));

        LinearLayout inner = new LinearLayout(a);
        inner.setOrientation(VERTICAL);
        // Header: fold arrow, times, summary, optional star.
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // A trip that crosses midnight shows the arrival day too.
        boolean over = j.dep() != null && j.arr() != null && !j.arr().toLocalDate().equals(j.dep().toLocalDate());
        TextView time = Ui.text(a, dayPrefix(j.dep()) + Vt.hhmm(j.dep()) + " \u2192 "
                + (over ? j.arr().format(DateTimeFormatter.ofPattern("EEE d/M")) + " " : "") + Vt.hhmm(j.arr()), 18, Ui.TEXT, true);
        head.addView(time, Ui.lp(0, LayoutParams.WRAP_CONTENT, 1));
        // A negative duration is treated as unknown and the summary shows only the changes.
        String sum = j.minutes() >= 0 ? Tools.duration(j.minutes()) : "";
        int ch = j.changes();
        String changesText = ch == 0 ? a.getString(R.string.journey_direct)
                : a.getResources().getQuantityString(R.plurals.journey_changes, ch, ch);
        head.addView(Ui.text(a, (sum.isEmpty() ? changesText : sum + "  \u00b7  " + changesText), 13, Ui.DIM, false),
                Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        final Fav mine = findFav(j);
        if (persistent()) {
            TextView star = Ui.text(a, mine != null ? "\u2605" : "\u2606", 24,
                    mine != null ? Ui.ACCENT : Ui.DIM, false);
            star.setGravity(Gravity.CENTER);
            star.setContentDescription(a.getString(R.string.fav_star));
            star.setPadding(Ui.dp(a, 8), 0, 0, 0);
            star.setOnClickListener(v -> FavDialog.open(a, route,
                    mine != null ? mine : newFav(j), mine == null, this::favsChanged));
            head.addView(star, Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        }
        // Fold toggle far left. A tapped state is remembered per trip.
        Boolean stored = foldState.get(j);
        // A stored value means "open", so it is negated; an untouched trip falls back to the
        // default fold set.
        boolean hidden = stored != null ? !stored : foldedByDefault.contains(j);
        TextView foldTog = Ui.text(a, hidden ? "▸" : "▾", 16, Ui.DIM, false);
        foldTog.setPadding(0, 0, Ui.dp(a, 8), 0);
        head.addView(foldTog, 0, Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        box.addView(head);

        // The header stays visible when the body is folded.
        box.addView(inner);
        inner.setVisibility(hidden ? GONE : VISIBLE);
        head.setOnClickListener(vv -> {
            // True when the body is about to become visible; the same value is stored as the
            // trip's open state.
            boolean now = inner.getVisibility() != VISIBLE;
            inner.setVisibility(now ? VISIBLE : GONE);
            foldTog.setText(now ? "▾" : "▸");
            foldState.put(j, now);
        });

        // Only when searching by arrival. The overrun is cut to whole minutes: asked 08:00,
        // arriving 08:17:40 gives 17.
        if (lastArrive && lastAt != null && j.arr() != null && j.arr().isAfter(lastAt)) {
            long extra = Duration.between(lastAt, j.arr()).toMinutes();
            inner.addView(Ui.text(a, "\u26a0 " + a.getString(R.string.arr_too_late,
                    Tools.duration((int) extra), Vt.hhmm(lastAt)), 13, Ui.WARN, true),
                    Blocks.gap(a, 4));
        }

        DemandPlan.Slot ns = outSlots.get(j);
        if (ns != null) {
            inner.addView(Ui.text(a, "\ud83d\ude95  " + a.getString(R.string.nt_window_line,
                    Vt.hhmm(ns.start), Vt.hhmm(ns.end), ns.start.format(DateTimeFormatter.ofPattern("EEE d MMM")),
                    Vt.hhmm(DemandPlan.bookBy(Store.demand(a), ns))), 13, Ui.ACCENT, true),
                    Blocks.gap(a, 4));
        }

        if (mark != null) {
            if (mark.kind == Recommend.BETTER) {
                inner.addView(Ui.text(a, a.getString(R.string.mark_better,
                        Vt.hhmm(mark.than.dep()), mark.minutes), 13, Ui.GOOD, true));
            } else if (mark.kind == Recommend.SHORTER) {
                inner.addView(Ui.text(a, a.getString(R.string.mark_shorter,
                        mark.laterBy, Vt.hhmm(mark.than.dep()), mark.minutes),
                        13, 0xFF6CB6FF, true));
            }
        }

        String walk = walkLine(j);
        if (!walk.isEmpty()) inner.addView(Ui.text(a, walk, 13, Ui.GOOD, true));

        // The favourite note shows only when the pinned time equals this trip's departure.
        if (mine != null && !pinHhmm.isEmpty() && pinHhmm.equals(Vt.hhmm(j.dep())))
            inner.addView(Ui.text(a, "\u2605 " + a.getString(R.string.fav_yours, mine.title()), 13, Ui.ACCENT, true));
        // Plans other than SAFE and POSSIBLE add no note.
        if (j.plan == DemandPlan.SAFE) inner.addView(Ui.text(a, a.getString(R.string.nt_safe), 13, Ui.GOOD, true));
        else if (j.plan == DemandPlan.POSSIBLE) inner.addView(Ui.text(a, a.getString(R.string.nt_possible), 13, Ui.ACCENT, true));

        // The last ride gets no alternatives.
        Vt.Part prev = null, last = Via.lastRide(j);
        // Alternative legs live in their own box revealed by a toggle chip.
        LinearLayout altBox = new LinearLayout(a);
        altBox.setOrientation(LinearLayout.VERTICAL);
        altBox.setVisibility(GONE);
        for (Vt.Part pt : j.parts) {
            if (pt.walk) {
                // Never shown as 0 minutes, including when either time is missing or both are
                // equal.
                long min = 1;
                if (pt.dep != null && pt.arr != null)
                    min = Math.max(1,
                        Duration.between(pt.dep, pt.arr).toMinutes());
                inner.addView(Ui.text(a, Vt.modeIcon(pt) + "  "
                        + a.getString(R.string.journey_walk, (int) min), 13, Ui.DIM, false),
                        Blocks.gap(a, 6));
                continue;
            }
            if (prev != null) inner.addView(changeRow(prev, pt), Blocks.gap(a, 6));
            String what = (pt.line.isEmpty() ? pt.mode : pt.line)
                    + (pt.direction.isEmpty() ? "" : "  " + a.getString(R.string.journey_toward, pt.direction));

            inner.addView(Ui.text(a, Vt.modeIcon(pt) + "  " + what, 14, Ui.ACCENT, true), Blocks.gap(a, 8));

            StringBuilder path = new StringBuilder(Vt.hhmm(pt.dep)).append("  ").append(pt.from);
            if (!pt.fromPlatform.isEmpty()) path.append(" (").append(a.getString(R.string.journey_platform, pt.fromPlatform)).append(')');
            path.append("\n").append(Vt.hhmm(pt.arr)).append("  ").append(pt.to);
            if (!pt.toPlatform.isEmpty()) path.append(" (").append(a.getString(R.string.journey_platform, pt.toPlatform)).append(')');
            inner.addView(Ui.text(a, path.toString(), 13, Ui.TEXT, false));

            // Offer the live position while the vehicle is running.
            if (LiveBus.liveNow(pt, LocalDateTime.now(Vt.SE))) {
                TextView where = Ui.button(a, a.getString(R.string.bus_where), Ui.BTN, Ui.TEXT,
                        v -> BusDialog.open(a, pt));
                inner.addView(where, Blocks.gap(a, 6));
            }

            if (pt.cancelled) {
                inner.addView(Ui.text(a, a.getString(R.string.journey_cancelled), 13, Ui.WARN, true));
            } else if (pt.delayMinutes() > 0) {
                inner.addView(Ui.text(a, a.getString(R.string.journey_delay, pt.delayMinutes()), 13, Ui.WARN, true));
            }

            // Buttons go into altBox, never the last ride, and only when the leg has both an area
            // and a stop name; the chip below appears only if at least one was added.
            if (pt != last && !pt.toArea.isEmpty() && !pt.to.isEmpty())
                addAlternativesButton(altBox, pt, box);
            prev = pt;
        }

        // Top action row: keep or drop this trip as the temporary one.
        Vt.Journey current = Store.tempTrip(a, tempKey());
        LinearLayout pinActions = new LinearLayout(a);
        boolean atRef = sameTrip(current, j);
        TextView pin = Ui.button(a, a.getString(atRef ? R.string.pin_remove : R.string.pin_btn), Ui.BTN, Ui.TEXT, null);
        pin.setOnClickListener(v -> {
            // Read again at tap time: the stored trip may have changed since the card was built.
            boolean now = sameTrip(Store.tempTrip(a, tempKey()), j);
            if (now) unpinTemp(); else pinTemp(j);
            // The label flips from the state read before the toggle: a trip that was pinned now
            // offers pinning again, and the reverse.
            if (pin.isAttachedToWindow() || pin.getParent() != null)
                pin.setText(now ? R.string.pin_btn : R.string.pin_remove);
        });
        pinActions.addView(pin, Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        // "Back" is offered only when a different trip is the temporary one.
        if (current != null && !atRef) {
            pinActions.addView(Ui.button(a, a.getString(R.string.pin_back),
                    Ui.BTN, Ui.TEXT, v -> bringIntoView(tempHost)),
                    Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        }
        // Added last but inserted at index 0, so the pin row always heads the body; the
        // alternatives box then goes to index 1, right under it.
        inner.addView(pinActions, 0);

        if (altBox.getChildCount() > 0) {
            inner.addView(altBox, 1);
            TextView altBtn = Ui.chip(a, a.getString(R.string.alt_chip), false, null);
            altBtn.setOnClickListener(v -> {
                // Unfold the card first so the alternatives can be seen.
                if (inner.getVisibility() != VISIBLE) {
                    inner.setVisibility(VISIBLE); foldTog.setText("▾"); foldState.put(j, true);
                }
                altBox.setVisibility(altBox.getVisibility() == VISIBLE ? GONE : VISIBLE);
            });
            // The fold arrow sits at index 0, so when a star exists the chip goes just before it
            // and the star stays rightmost; without a star it is appended.
            head.addView(altBtn, persistent() ? head.getChildCount() - 1 : head.getChildCount(),
                    Ui.lpMargin(a, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 8, 0, 0, 0));
        }

        View tickets = TicketLine.view(a, Zones.plan(j, Store.tariff(a)),
                () -> refineStops(j));
        // No ticket row when the ticket view returns null.
        if (tickets != null) inner.addView(tickets);

        // Cards built with ret false, as in the taxi alternatives, never get the return line.
        if (ret && !endDemand().isEmpty()) inner.addView(backLine(j), Blocks.gap(a, 8));

        // At most two disruptions are spelled out, the rest are counted.
        if (allDisruptions != null) {
            int n = 0;
            for (Vt.Disruption r : allDisruptions) {
                if (!r.touches(j)) continue;
                // n counts every disruption touching the trip, but only the first two get a row; n
                // is already incremented here, so the first row gets the wider gap of 8. With 5
                // touching, two are shown and "+3" follows.
                if (n++ < 2) inner.addView(Ui.text(a,
                        "\u26a0 " + (r.title.isEmpty() ? r.text : r.title), 13, Ui.WARN, false),
                        Blocks.gap(a, n == 1 ? 8 : 2));
            }
            if (n > 2) inner.addView(Ui.text(a,
                    "\u26a0 +" + (n - 2), 13, Ui.WARN, false));
        }
        return box;
    }

    /** A transfer row; tapping it sets how many minutes this change needs. */
    private View changeRow(Vt.Part from, Vt.Part to) {
      // Scheduled gap between arriving and leaving, or 0 when either time is missing. For example,
      // arriving 10:12 and leaving 10:20 gives 8.
      int min = from.arr != null && to.dep != null ? (int) Duration.between(from.arr, to.dep).toMinutes() : 0;
      // A single name is shown when both ends are the same stop, ignoring case.
      String label = from.to.equalsIgnoreCase(to.from) ? from.to : from.to + " \u2192 " + to.from;
      int own = Store.changeMin(a, from.to, to.from);
      TextView t = Ui.text(a, "\u21c4 " + a.getString(R.string.chg_row, label, min)
              + (own >= 0 ? "  \u2713 " + a.getString(R.string.chg_yours, own) : "") + "  \u203a",
          13, min < Math.max(own, 0) ? Ui.WARN : Ui.DIM, false);
      t.setOnClickListener(v -> {
        int[] more = {5, 8, 10, 15, 20, 30};
        List<String> labels = new ArrayList<>();
        labels.add(a.getString(R.string.chg_ok, min));
        // Only choices longer than the scheduled gap are offered. For example, with min 8 the list
        // reads 8, 10, 15, 20, 30.
        for (int m : more) if (m > min) labels.add(a.getString(R.string.chg_more, m));
        if (own >= 0) labels.add(a.getString(R.string.chg_forget));
        List<Integer> values = new ArrayList<>();
        values.add(min);
        for (int m : more) if (m > min) values.add(m);
        Dialogs.menu(a, a.getString(R.string.chg_title, label), labels.toArray(new String[0]), w -> {
          // Labels and values are built in step for the same minutes, and the forget entry is
          // appended last and only when a value is saved, so any index past the values list means
          // forget.
          if (w >= values.size()) { // forget
            Store.setChangeMin(a, from.to, to.from, -1);
            Toast.makeText(a, R.string.chg_forgotten, Toast.LENGTH_SHORT).show();
          } else {
            // Stores at least 1 minute, even when the scheduled gap is 0 or negative, so a saved
            // value stays apart from the -1 that means forgotten.
            Store.setChangeMin(a, from.to, to.from, Math.max(1, values.get(w)));
            Toast.makeText(a, a.getString(R.string.chg_saved, values.get(w)), Toast.LENGTH_SHORT).show();
          }
          // Redraws the last result so every change row picks up the new minutes. Nothing is
          // redrawn before the first result has been shown.
          if (lastFound != null) show(lastFound, lastWhen, lastHead); // refresh colours
        });
      });
      return t;
    }

    /**
     * Adds a button offering alternative journeys from the transfer point
     * {@code leg.to}, with a holder below it for the results.
     */
    private void addAlternativesButton(LinearLayout card, Vt.Part leg, View slot) {
      LinearLayout holder = new LinearLayout(a);
      holder.setOrientation(LinearLayout.VERTICAL);
      View b = Ui.button(a, a.getString(R.string.alt_here, leg.to),
          Ui.BTN, Ui.TEXT, v -> {
        LocalDateTime now = LocalDateTime.now(Vt.SE);
        // Without a known arrival, the delay and the time picker start from now.
        LocalDateTime planned = leg.arr != null ? leg.arr : now;
        String[] opts = {
            a.getString(R.string.alt_now, Vt.hhmm(now)),
            a.getString(R.string.alt_delayed),
            a.getString(R.string.alt_other)};
        Dialogs.menu(a, a.getString(R.string.alt_here, leg.to), opts, which -> {
          if (which == 0) searchAlternatives(leg, holder, now, slot);
          else if (which == 1) askDelay(leg, holder, planned, now, slot);
          else new TimePickerDialog(a,
              AlertDialog.THEME_DEVICE_DEFAULT_DARK, (tp, h, m) -> {
                LocalDateTime when = now.toLocalDate().atTime(h, m);
                // The picked time is put on today's date; anything more than a minute in the past
                // moves to tomorrow. For example, at 23:50 a pick of 00:15 becomes 00:15 the next
                // day, while picking the current minute stays today.
                if (when.isBefore(now.minusMinutes(1))) when = when.plusDays(1);
                searchAlternatives(leg, holder, when, slot);
              }, planned.getHour(), planned.getMinute(), true).show();
        });
      });
      card.addView(b, Blocks.gap(a, 6));
      card.addView(holder);
    }

    /**
     * Asks how many minutes late the arrival is, then searches alternatives
     * from the delayed time.
     */
    private void askDelay(Vt.Part leg, LinearLayout holder, LocalDateTime planned,
                          LocalDateTime now, View slot) {
      LinearLayout box = new LinearLayout(a);
      box.setOrientation(LinearLayout.VERTICAL);
      box.setGravity(Gravity.CENTER_HORIZONTAL);
      box.setPadding(Ui.dp(a, 20), Ui.dp(a, 12), Ui.dp(a, 20), Ui.dp(a, 4));
      box.addView(Ui.text(a, a.getString(R.string.alt_delay_note, Vt.hhmm(planned)),
          14, Ui.DIM, false));
      NumberPicker np = new NumberPicker(a);
      np.setMinValue(1);
      // Delay runs from 1 to 180 minutes and starts at 10. With no wrapping, scrolling past 180
      // does not jump back to 1.
      np.setMaxValue(180);
      np.setValue(10);
      np.setWrapSelectorWheel(false);
      box.addView(np, Blocks.gap(a, 8));
      TextView preview = Ui.text(a, "", 16, Ui.ACCENT, true);
      box.addView(preview, Blocks.gap(a, 8));
      Runnable show = () -> preview.setText(
          np.getValue() + " " + a.getString(R.string.alt_delay_unit)
              + " \u2192 " + Vt.hhmm(delayedStart(planned, np.getValue(), now)));
      np.setOnValueChangedListener((p, o, n) -> show.run());
      // Fills the preview once before any change, so the dialog never opens empty.
      show.run();
      new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
          .setTitle(a.getString(R.string.alt_delay_title, leg.to))
          .setView(box)
          .setPositiveButton(android.R.string.ok, (d, w) ->
              searchAlternatives(leg, holder, delayedStart(planned, np.getValue(), now), slot))
          .setNegativeButton(R.string.cancel, null)
          .show();
    }

    /** The planned time plus the delay, but never earlier than now. */
    static LocalDateTime delayedStart(LocalDateTime planned, int minutes, LocalDateTime now) {
      // Example: planned 14:00 plus 10 minutes with now at 14:25 gives 14:25, not 14:10.
      LocalDateTime t = planned.plusMinutes(minutes);
      return t.isBefore(now) ? now : t;
    }

    /**
     * Searches journeys from the transfer point {@code leg} leaving at or after
     * {@code after}, and shows them in a box inside {@code box}.
     */
    private void searchAlternatives(Vt.Part leg, LinearLayout box,
                                    LocalDateTime after, View slot) {
      Vt.Client cl = client();
      // Without a client, the holder is left as it was and nothing is shown.
      if (cl == null) return;
      box.removeAllViews();
      box.addView(Ui.text(a, "\ud83d\udd0e " + a.getString(R.string.route_searching),
          13, Ui.ACCENT, false), Blocks.gap(a, 6));
      logSetup("ALTERNATIVES from " + leg.to, after, false);
      List<String> ends = reach(true);
      boolean airport = isAirportRoute() && Store.airportSkip(a);
      Vt.async(a, () -> {
        List<String> hb = endHubFor(cl);
        // The search is bounded five hours after the chosen start.
        List<Vt.Journey> raw = multi(cl,
            Collections.singletonList(leg.toArea), ends, after, false, 10,
            after.plusHours(5), hb);
        // Keep only journeys leaving at or after the chosen time.
        List<Vt.Journey> ok = new ArrayList<>();
        // Journeys without a departure time are dropped, as are airport-only journeys when those
        // are skipped.
        for (Vt.Journey j : raw)
          if (j.dep() != null && !j.dep().isBefore(after)
              && (!airport || !j.airportOnly())) ok.add(j);
        List<Vt.Journey> keep = best(ok, 6, airport);
        SearchLog.add("alternatives from " + leg.to + " after " + Vt.hhmm(after) + ": "
            + raw.size() + " found, " + keep.size() + " shown");
        return keep;
      }, keep -> {
        box.removeAllViews();
        LinearLayout sub = new LinearLayout(a);
        sub.setOrientation(LinearLayout.VERTICAL);
        sub.setPadding(Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8));
        sub.setBackground(Ui.round(Color.parseColor("#1E2430"), 12, a));
        sub.addView(Ui.text(a, a.getString(R.string.alt_title, leg.to, Vt.hhmm(after)),
            14, Ui.ACCENT, true));
        if (keep.isEmpty()) sub.addView(Ui.text(a,
            a.getString(R.string.alt_none), 13, Ui.DIM, false), Blocks.gap(a, 4));
        for (Vt.Journey j : keep)
          sub.addView(journeyCard(j, false), Blocks.gap(a, 6));
        // Updating searches again from now, or from the same time if that is still ahead.
        LinearLayout actions = new LinearLayout(a);
        actions.addView(Ui.button(a, "\ud83d\udd04 " + a.getString(R.string.alt_update),
                Ui.BTN, Ui.TEXT, u -> {
          LocalDateTime again = LocalDateTime.now(Vt.SE).isAfter(after)
              ? LocalDateTime.now(Vt.SE) : after;
          searchAlternatives(leg, box, again, slot);
        }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 0, 0, 4, 0));
        actions.addView(Ui.button(a, a.getString(R.string.alt_close),
                Ui.BTN, Ui.TEXT, close -> box.removeAllViews()),
            Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 4, 0, 0, 0));
        sub.addView(actions, Blocks.gap(a, 6));
        View back = Ui.button(a, a.getString(R.string.alt_back), Ui.BTN, Ui.TEXT,
            up -> bringIntoView(slot));
        sub.addView(back, Blocks.gap(a, 6));
        makeFoldable(sub);
        box.addView(sub, Blocks.gap(a, 6));
      }, e -> { box.removeAllViews();
        box.addView(Ui.text(a, a.getString(Vt.messageRes(e)), 13, Ui.WARN, false),
            Blocks.gap(a, 6)); });
    }

    /** Fetches the stops of the journey's rides, then redraws the result. */
    private void refineStops(Vt.Journey j) {
      Vt.Client cl = Vt.client(a);
      // Unlike the alternatives search, a missing client is reported here.
      if (cl == null) {
        Toast.makeText(a, R.string.vt_need_key, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(a, R.string.tk_refining, Toast.LENGTH_SHORT).show();
      SearchLog.init(a);
      Vt.async(a, () -> cl.fillCalls(j), n -> {
        if (n == 0) Toast.makeText(a, R.string.tk_refine_none, Toast.LENGTH_LONG).show();
        // Redraws even when no stops were found, as long as a result is on screen.
        if (lastFound != null) show(lastFound, lastWhen, lastHead);
      }, err -> Toast.makeText(a, Vt.messageRes(err), Toast.LENGTH_LONG).show());
    }

    /** The demand-ride windows for getting back after the journey arrives. */
    private View backLine(Vt.Journey j) {
      Demand dm = Store.demand(a);
      LinearLayout box = new LinearLayout(a);
      box.setOrientation(LinearLayout.VERTICAL);
      LocalDateTime now = LocalDateTime.now(Vt.SE);
      List<DemandPlan.Slot> ws = DemandPlan.windowsAfter(dm, j.arr(), now, MAX_BACK_WINDOWS);
      if (ws.isEmpty()) {
        box.addView(Ui.text(a, "\ud83d\ude95  " + a.getString(R.string.nt_no_window), 13, Ui.DIM, false));
        return box;
      }
      box.addView(Ui.text(a, "\ud83d\ude95  " + a.getString(R.string.nt_back_title,
          j.lastStop().isEmpty() ? endStop() : j.lastStop(), endDemand()), 13, Ui.TEXT, true));
      for (DemandPlan.Slot w : ws) {
        // Pickup can start no earlier than arrival plus the margin, nor before the window opens.
        // For example, arriving 18:40 with a 15-minute margin gives 19:00 for a window opening at
        // 19:00, and 18:55 for one opening at 18:30.
        LocalDateTime pickEarly = j.arr().plusMinutes(dm.margin).isAfter(w.start)
            ? j.arr().plusMinutes(dm.margin) : w.start;
        int c = DemandPlan.inbound(dm, w.start, w.end, j.arr());
        // Only SAFE gets the tick and the good colour; every other value gets "~".
        String line = (c == DemandPlan.SAFE ? "\u2713 " : "~ ")
            + a.getString(R.string.nt_win_line, dayWord(w.start.toLocalDate(), now.toLocalDate()),
                w.label(), Vt.hhmm(DemandPlan.bookBy(dm, w)), Vt.hhmm(DemandPlan.earliestAtStop(dm, pickEarly)),
                Vt.hhmm(DemandPlan.latestAtStop(dm, w.end)));
        box.addView(Ui.text(a, line, 13, c == DemandPlan.SAFE ? Ui.GOOD : Ui.ACCENT, false), Blocks.gap(a, 2));
      }
      box.addView(Blocks.note(a, a.getString(R.string.nt_back_legend)), Blocks.gap(a, 2));
      return box;
    }

    /** "Today", "tomorrow" or the date itself. */
    private String dayWord(LocalDate d, LocalDate today) {
      if (d.equals(today)) return a.getString(R.string.day_today);
      if (d.equals(today.plusDays(1))) return a.getString(R.string.day_tomorrow);
      return d.format(DateTimeFormatter.ofPattern("EEE d MMM"));
    }

    /** Shows the disruptions that touch a line of the shown journeys. */
    private void showDisruptions() {
      // A null list means the disruptions were not loaded. An error of 0 falls back to the generic
      // server message.
      if (allDisruptions == null) {
        Dialogs.text(a, a.getString(R.string.disruptions),
            a.getString(disruptionError == 0 ? R.string.vt_err_server : disruptionError));
        return;
      }
      StringBuilder b = new StringBuilder();
      int n = 0;
      for (Vt.Disruption d : allDisruptions) {
        boolean hit = false;
        // A disruption is listed only if it touches a line of some shown journey.
        for (Vt.Journey j : shownJourneys) if (d.touchesLine(j)) { hit = true; break; }
        if (!hit) continue;
        // Marked when it touches a journey itself, not only one of its lines.
        boolean strict = false;
        for (Vt.Journey j : shownJourneys) if (d.touches(j)) { strict = true; break; }
        if (n++ > 0) b.append("\n\n");
        b.append(strict ? "\u26a0 " : "").append(d.title);
        if (!d.text.isEmpty()) b.append('\n').append(d.text);
        if (d.end != null) b.append("\n\u2192 ").append(d.end.format(DateTimeFormatter.ofPattern("d MMM HH:mm")));
      }
      // The closing note is added only when at least one disruption was listed.
      if (n == 0) b.append(a.getString(R.string.disruptions_none));
      else b.append("\n\n").append(a.getString(R.string.disruptions_note));
      Dialogs.text(a, a.getString(R.string.disruptions_here), b.toString());
    }

}
