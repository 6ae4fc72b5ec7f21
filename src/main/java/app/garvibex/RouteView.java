package app.garvibex;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Quick route / saved route screen.
final class RouteView extends LinearLayout {

    // A search result: the journeys, the disruptions and the disruption error code.
    static final class Found {
        int disruptionError;
        List<Vt.Disruption> disruptions;
        List<Vt.Journey> journeys;

        /**
         * Only RouteView can create a Found.
         */
        private Found() {}
    }

    private static final class Cached { Found found; View head; String when; }

    private final MainActivity a;
    private Route route;          // what the page shows (a copy once edited)
    private final Route base;     // the route as opened, for going back
    private final boolean quick;  // quick page
    private boolean reversed;

    final ScrollView scroll;
    private final TextView direction;
    private final LinearLayout stopsRow;
    private final LinearLayout airportRow;
    private final java.util.Map<LocalDateTime, String> chosen = new java.util.HashMap<>();
    /**
     * Journeys are keyed by identity here and in the maps below. Two journeys with equal content
     * are separate entries; use sameTrip to compare by content.
     */
    private final java.util.Map<Vt.Journey, DemandPlan.Slot> outSlots =
            new java.util.IdentityHashMap<>();
    private final java.util.Set<Vt.Journey> walkable = java.util.Collections.newSetFromMap(
            new java.util.IdentityHashMap<Vt.Journey, Boolean>());

    private boolean lastArriveOut;
    private java.util.List<Vt.Journey> shownJourneys = new java.util.ArrayList<>();
    private final LinearLayout placesRow;
    private final LinearLayout nowRow;
    private final TextView placeNote;
    private final HorizontalScrollView chipHost;
    private final TextView chipNote;
    private TextView saveTimeBtn;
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
    private boolean lastOut, lastArrive;
    private DemandPlan.Slot lastSlot;
    private View lastHead;
    private LocalDateTime lastAt;
    private Found lastFound;
    private List<Vt.Disruption> allDisruptions;
    private int disruptionError;
    private boolean allStops;
    private boolean flipping;
    private View waitView;

    // Shown stop of each end: 0 is the primary, the alternatives count from 1.
    private int sIdx, eIdx;
    private int hiddenAirport;

    private boolean walkMode;
    private DemandPlan.Slot curWindow;

    private final List<String> hiddenNames = new ArrayList<>();
    private String pendingOther = "";
    private String savableTime = "";
    private final Map<String, Cached> variants = new HashMap<>();
    private final Set<String> variantsTried = new HashSet<>();
    private final List<int[]> variantQueue = new ArrayList<>();
    /**
     * This is volatile, so a write from another thread is seen here.
     */
    private volatile String walkTight = "";
    private final Set<Vt.Journey> asked = Collections.newSetFromMap(new IdentityHashMap<>());
    private int boxLimit = 6;
    private final Map<Vt.Journey, DemandPlan.Slot> pendingSlots = new IdentityHashMap<>();
    private final Map<Vt.Journey, Boolean> foldState = new IdentityHashMap<>();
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
        java.util.List<RouteEnd> ss = startEnds(), es = endEnds();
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
    private java.util.List<RouteEnd> altsOf(boolean start) {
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
        java.util.List<RouteEnd> alts = altsOf(start);
        // Two alternatives plus the primary make the limit of three ends that placesMenu offers. A
        // third alternative is refused silently, with no toast.
        if (alts.size() >= 2) return;
        alts.add(e);
        afterChange();
    }

    void removeEnd(boolean start, int idx) {
        ensureCopy();
        java.util.List<RouteEnd> alts = altsOf(start);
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
        java.util.List<RouteEnd> alts = altsOf(start);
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

}
