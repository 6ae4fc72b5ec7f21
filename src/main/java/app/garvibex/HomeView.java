/*
 * Builds the home screen as a vertical stack of header, tab row, search field, sideways-scrolling
 * filter chips and a list that swaps places with an empty-state panel. The selected tab and each
 * tab's filter are read from and saved through Store, while the search text is held in the query
 * field. Every tab press, chip press and keystroke ends in refresh, which rebuilds the shown list
 * and the chips and then notifies the adapter. The inner Adapter reads shown by position and picks
 * badge, title, subtitle and right-hand text by item type. A long press on a row opens an
 * edit/delete menu through rowMenu.
 */
package app.garvibex;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The home panel: a tab row, a search field, filter chips and one list of
 * trips, routes, places, snaps or cards. Trips filter by upcoming/past, info
 * cards by group.
 */
final class HomeView extends LinearLayout {

    /** Tab keys in display order. */
    static final String[] TABS = {"trips", "routes", "stops", "airports", "info"};

    /**
     * Hosting activity, used for strings, Store access and every navigation call made from rows
     * and menus.
     */
    private final MainActivity activity;
    private final LinearLayout tabRow;
    /**
     * Indexed like TABS, so refresh can colour button i by comparing TABS[i] with the stored tab.
     */
    private final TextView[] tabButtons = new TextView[TABS.length];
    private final FixedCursorEditText search;
    private final LinearLayout chips;
    private final HorizontalScrollView chipScroll;
    private final ListView list;
    private final LinearLayout empty;
    private final TextView emptyTitle;
    private final TextView emptyText;
    /**
     * The adapter reads shown directly, so shown must be replaced before notifyDataSetChanged is
     * called.
     */
    private final Adapter adapter = new Adapter();
    /** The items currently shown (filtered), mapped to list positions. */
    private List<Object> shown = new ArrayList<>();
    /**
     * Raw search text; an empty or blank value means no text search. The TextWatcher updates it on
     * each edit.
     */
    private String query = "";

    HomeView(MainActivity a) {
        super(a);
        this.activity = a;

        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);
        int pad = Ui.dp(a, 16);

        // Header: title, add and settings.
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(pad, Ui.dp(a, 6), Ui.dp(a, 8), 0);
        TextView title = Ui.text(a, a.getString(R.string.app_name), 22, Ui.TEXT, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title all leftover space, so a long name ellipsizes
        // instead of pushing the two icon buttons off the header.
        head.addView(title, Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        head.addView(Ui.iconButton(a, R.drawable.ic_add, "", 24, 0, Ui.ACCENT,
                        v -> addNew()),
                Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        head.addView(Ui.iconButton(a, R.drawable.ic_settings, "", 24, 0, Ui.TEXT,
                        v -> a.openSettings()),
                Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        tabRow = new LinearLayout(a);
        tabRow.setPadding(pad, Ui.dp(a, 6), pad, 0);
        // Must match TABS in order and length, since index i picks both the label and the tab key.
        int[] tabNames = {R.string.tab_trips, R.string.tab_routes, R.string.tab_stops, R.string.tab_airports, R.string.tab_info};
        for (int i = 0; i < TABS.length; i++) {
            final String tab = TABS[i];
            tabButtons[i] = Ui.button(a, a.getString(tabNames[i]), Ui.BTN, Ui.TEXT, v -> showTab(tab));
            tabButtons[i].setPadding(Ui.dp(a, 4), Ui.dp(a, 12), Ui.dp(a, 4), Ui.dp(a, 12));
            tabButtons[i].setSingleLine(true);
            // Weight by label length so long labels don't get cut.
            float w = a.getString(tabNames[i]).length() + 2;
            // A 3dp margin sits between neighbouring buttons; the first has no left margin and the
            // last no right margin, so the row lines up with the padding.
            tabRow.addView(tabButtons[i], Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, w,
                    i == 0 ? 0 : 3, 0, i == TABS.length - 1 ? 0 : 3, 0));
        }
        addView(tabRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        search = Dialogs.field(a, a.getString(R.string.search_hint), "", false);
        // The listener is attached after the field is created with empty text, and each later edit
        // stores the text and reruns refresh, so the list filters live with every keystroke.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { query = s.toString(); refresh(); }
        });
        addView(search, Ui.lpMargin(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                0, 16, 8, 16, 0));

        // Chips sit in a horizontal scroller so that many info groups can overflow sideways
        // instead of wrapping.
        chipScroll = new HorizontalScrollView(a);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chips = new LinearLayout(a);
        chips.setPadding(pad, 0, pad, 0);
        chipScroll.addView(chips);
        addView(chipScroll, Ui.lpMargin(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                0, 0, 8, 0, 4));

        // List and empty panel share one FrameLayout; refresh makes exactly one of them visible.
        FrameLayout body = new FrameLayout(a);
        list = new ListView(a);
        list.setDivider(null);
        list.setPadding(pad, Ui.dp(a, 4), pad, pad);
        list.setClipToPadding(false);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setAdapter(adapter);
        body.addView(list, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Children are added as title, text, then the add button; refresh reaches the button as
        // child index 2, so this order must be kept.
        empty = new LinearLayout(a);
        empty.setOrientation(VERTICAL);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(Ui.dp(a, 32), 0, Ui.dp(a, 32), Ui.dp(a, 32));
        emptyTitle = Ui.text(a, "", 18, Ui.TEXT, true);
        emptyTitle.setGravity(Gravity.CENTER);
        emptyText = Ui.text(a, "", 14, Ui.DIM, false);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setLineSpacing(0, 1.1f);
        empty.addView(emptyTitle);
        empty.addView(emptyText, Ui.lpMargin(a, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0, 0, 8, 0, 0));
        empty.addView(Ui.button(a, a.getString(R.string.add), Ui.ACCENT, Color.BLACK, v -> addNew()),
                Ui.lpMargin(a, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 20, 0, 0));
        body.addView(empty, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Zero height with weight 1 lets the body fill whatever height the header, tabs, search
        // and chips leave.
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // Runs only after every view above exists, because refresh touches the tab buttons, chips,
        // list and empty panel.
        refresh();
    }

    /** Switches to the given tab and refreshes the list. */
    void showTab(String tab) {
        // The tab is saved first so refresh reads the new tab and the filter stored for it.
        Store.setTab(activity, tab);
        refresh();
    }

    /** The plus: one add action per tab. */
    private void addNew() {
        // Chooses the add action from the stored tab; the menu callbacks branch on the item index,
        // so the label arrays and the index checks must stay in step.
        String tab = Store.tab(activity);
        if ("routes".equals(tab)) {
            Dialogs.menu(activity, activity.getString(R.string.add),
                    new String[]{activity.getString(R.string.route_to_home),
                            activity.getString(R.string.route_from_home),
                            activity.getString(R.string.new_route),
                            activity.getString(R.string.quick_new),
                            activity.getString(R.string.place_new)},
                    which -> {
                        // Indices 0 and 1 are the to-home and from-home entries; passing which ==
                        // 1 to applyPlace tells the two apart.
                        if (which == 0 || which == 1) {
                            Place home = Store.homePlace(activity);
                            // Without a home place only a toast is shown and no editor opens.
                            if (home == null) {
                                Toast.makeText(activity, R.string.route_home_none,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            Route d = new Route();
                            Store.applyPlace(d, home, which == 1);
                            RouteEditor.open(activity, null, d);
                        } else if (which == 2) RouteEditor.open(activity, null);
                        else if (which == 3) activity.openQuick(null, false);
                        else PlaceEditor.open(activity, null, null);
                    });
        } else if ("stops".equals(tab)) {
            // The filters in refresh use the same card types.
            CardEditor.open(activity, null, Card.STOP, null);
        } else if ("airports".equals(tab)) {
            // Airport and info cards use the same editor with a different card type, matching the
            // type checks in refresh.
            CardEditor.open(activity, null, Card.AIRPORT, null);
        } else if ("info".equals(tab)) {
            CardEditor.open(activity, null, Card.INFO, null);
        } else {
            // Covers "trips" and any tab key not matched above.
            Dialogs.menu(activity, activity.getString(R.string.add),
                    new String[]{activity.getString(R.string.new_trip),
                            activity.getString(R.string.new_trip_ticket)},
                    which -> {
                        if (which == 0) TripEditor.open(activity, null);
                        else activity.pickFiles(added -> {
                            // An empty pick creates nothing, so cancelling the picker leaves no
                            // blank trip behind.
                            if (added.isEmpty()) return;
                            Trip t = new Trip();
                            t.name = activity.getString(R.string.new_trip_name);
                            t.files.addAll(added);
                            // The trip is saved before it is opened, and the reader opens on the
                            // first picked file with a callback that saves the trip again.
                            Store.addTrip(activity, t);
                            activity.openTrip(t.id);
                            Reader.open(activity, added.get(0), t,
                                    () -> Store.updateTrip(activity, t));
                        });
                    });
        }
    }

    /**
     * Rebuilds everything the tab shows: button colours, the shown list, the chips and the empty
     * state. The stored tab picks one branch; each branch fills shown from Store, applies query
     * and filter, sorts, and adds chips where the tab has them.
     */
    void refresh() {
        String tab = Store.tab(activity);
        for (int i = 0; i < TABS.length; i++) {
            boolean active = TABS[i].equals(tab);
            // The active tab gets an accent background with black text; the others get the plain
            // button colour.
            Ui.pressable(tabButtons[i], active ? Ui.ACCENT : Ui.BTN, 10, activity);
            tabButtons[i].setTextColor(active ? Color.BLACK : Ui.TEXT);
        }

        // A new list is assigned rather than the old one cleared, and the adapter picks it up on
        // the next notify.
        shown = new ArrayList<>();
        // The filter is stored per tab key; an empty string means "All".
        String filter = Store.filter(activity, tab);
        chips.removeAllViews();
        // Taken once so that filtering and sorting of trips agree on the same day.
        LocalDate today = LocalDate.now();

        if ("trips".equals(tab)) {
            for (Trip t : Store.trips(activity)) {
                // Example: with filter "upcoming" a past trip is skipped, with "past" a non-past
                // trip is skipped, and with "" or any other value every trip matching the query is
                // kept.
                boolean past = Timeline.isPast(t, today);
                if (!t.matches(query)) continue;
                if ("upcoming".equals(filter) && past) continue;
                if ("past".equals(filter) && !past) continue;
                shown.add(t);
            }
            sortTrips(shown, today);
            // Chip values are "", "upcoming" and "past"; the chip whose value equals the current
            // filter is drawn as selected.
            addChip("", activity.getString(R.string.filter_all), filter);
            addChip("upcoming", activity.getString(R.string.filter_upcoming), filter);
            addChip("past", activity.getString(R.string.filter_past), filter);
        } else if ("routes".equals(tab)) {
            // Final routes order is places by name, then routes by title, then snaps newest first.
            final List<Object> places = new ArrayList<>();
            for (Place p : Store.places(activity)) if (p.matches(query)) places.add(p);
            Collections.sort(places, (x, y) -> Tools.SV.compare(((Place) x).name, ((Place) y).name));
            for (Route r : Store.routes(activity)) if (r.matches(query)) shown.add(r);
            // This sort runs before places are inserted, because its comparator casts every item
            // to Route.
            Collections.sort(shown, (x, y) -> Tools.SV.compare(((Route) x).title(), ((Route) y).title()));
            shown.addAll(0, places);
            // Snaps match the query by name, time and note; newest first.
            List<Snap> snaps = Store.snaps(activity);
            Collections.sort(snaps, (x, y) -> Long.compare(y.created, x.created));
            // Snap search trims and lowercases with Locale.ROOT; example: a query of " Lunch "
            // keeps a snap whose note contains "lunch". A blank query keeps every snap.
            String q = query.trim().toLowerCase(Locale.ROOT);
            for (Snap sn : snaps) if (q.isEmpty()
                    || (sn.name + " " + sn.when + " " + sn.note)
                    .toLowerCase(Locale.ROOT).contains(q)) shown.add(sn);
        } else if ("stops".equals(tab)) {
            // Stop cards keep the order in which Store returns them; no sort is applied.
            for (Card c : Store.cards(activity))
                if (c.type == Card.STOP && c.matches(query)) shown.add(c);
        } else if ("airports".equals(tab)) {
            for (Card c : Store.cards(activity))
                if (c.type == Card.AIRPORT && c.matches(query)) shown.add(c);
            // Airports sort by stars (most first), then by title.
            Collections.sort(shown, (x, y) -> {
                Card a = (Card) x, b = (Card) y;
                // Arguments are swapped in the compare so more stars come first.
                if (a.stars != b.stars) return Integer.compare(b.stars, a.stars);
                return Tools.SV.compare(a.title, b.title);
            });
            chipScroll.setVisibility(GONE);
        } else {
            // LinkedHashSet drops duplicate group names; they are sorted afterwards for the chip
            // row.
            Set<String> groups = new LinkedHashSet<>();
            List<Card> infos = new ArrayList<>();
            for (Card c : Store.cards(activity)) {
                if (c.type != Card.INFO) continue;
                infos.add(c);
            }
            // Groups are collected from all info cards before the query is applied, so the chip
            // row does not shrink while searching. Cards with an empty group get no chip.
            for (Card c : infos) if (!c.group.isEmpty()) groups.add(c.group);
            List<String> gs = new ArrayList<>(groups);
            Collections.sort(gs, Tools.SV);
            // A saved filter naming a group that no longer exists, for example after its last card
            // is deleted, is reset to "All" and saved, so the list is not left empty with no chip
            // selected.
            if (!filter.isEmpty() && !groups.contains(filter)) {
                filter = "";
                Store.setFilter(activity, tab, "");
            }
            for (Card c : infos)
                if (c.matches(query) && (filter.isEmpty() || filter.equals(c.group)))
                    shown.add(c);
            // Sorted by group first, then by title inside each group.
            Collections.sort(shown, (x, y) -> {
                Card a = (Card) x, b = (Card) y;
                int g = Tools.SV.compare(a.group, b.group);
                return g != 0 ? g : Tools.SV.compare(a.title, b.title);
            });
            // "All" carries the info card count; each non-empty group gets a chip.
            addChip("", activity.getString(R.string.filter_all) + " " + infos.size(), filter);
            for (String g : gs) addChip(g, g, filter);
        }
        // Filter chips only on the trips and info tabs.
        chipScroll.setVisibility(("airports".equals(tab) || "routes".equals(tab)
                || "stops".equals(tab)) ? GONE : VISIBLE);

        // Called only after shown holds the new list, so the adapter's count matches what getView
        // reads.
        adapter.notifyDataSetChanged();
        boolean none = shown.isEmpty();
        list.setVisibility(none ? GONE : VISIBLE);
        empty.setVisibility(none ? VISIBLE : GONE);
        if (none) {
            // Checks whether the tab holds any data at all, ignoring query and filter. On the
            // airports and info tabs the same stream check runs with the card type chosen by the
            // tab.
            boolean anyData = "trips".equals(tab) ? !Store.trips(activity).isEmpty()
                    : "routes".equals(tab)
                    ? (!Store.routes(activity).isEmpty() || !Store.places(activity).isEmpty()
                    || !Store.snaps(activity).isEmpty())
                    : "stops".equals(tab) ? hasStops()
                    : Store.cards(activity).stream().anyMatch(c -> c.type == ("airports".equals(tab) ? Card.AIRPORT : Card.INFO));
            // A non-blank query or any non-empty filter counts as searching.
            boolean searching = !query.trim().isEmpty() || !filter.isEmpty();
            // When a search hides existing data, the "nothing found" texts are shown; otherwise
            // each tab shows its own empty texts, and airports and info share the card texts.
            emptyTitle.setText(searching && anyData ? R.string.nothing_title :
                    "trips".equals(tab) ? R.string.empty_trips_title :
                            "routes".equals(tab) ? R.string.empty_routes_title :
                                    "stops".equals(tab) ? R.string.empty_stops_title : R.string.empty_cards_title);
            emptyText.setText(searching && anyData ? R.string.nothing_text :
                    "trips".equals(tab) ? R.string.empty_trips_text :
                            "routes".equals(tab) ? R.string.empty_routes_text :
                                    "stops".equals(tab) ? R.string.empty_stops_text : R.string.empty_cards_text);
            // The add button is hidden when a search or filter hides existing data.
            empty.getChildAt(2).setVisibility(searching && anyData ? GONE : VISIBLE);
        }
    }

    /**
     * True as soon as one stop card is found; false when there are no cards at all.
     */
    private boolean hasStops() {
        for (Card c : Store.cards(activity)) if (c.type == Card.STOP) return true;
        return false;
    }

    /**
     * Each chip keeps its own value, saves it as the current tab's filter when pressed, and then
     * reruns refresh. It is drawn as selected when the value equals current.
     */
    private void addChip(String value, String label, String current) {
        chips.addView(Ui.chip(activity, label, value.equals(current), v -> {
                    Store.setFilter(activity, Store.tab(activity), value);
                    refresh();
                }),
                Ui.lpMargin(activity, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 8, 0));
    }

    /** Upcoming trips first (soonest first), then past trips (latest first); undated trips last. */
    private static void sortTrips(List<Object> l, LocalDate today) {
        // Worked example: upcoming trips starting in 2 and in 9 days, and past trips that started
        // 5 and 30 days ago, sort as in 2, in 9, 5 ago, 30 ago. An undated trip goes last within
        // its own upcoming or past group, and undated trips are ordered among themselves by added,
        // newest first.
        Collections.sort(l, (x, y) -> {
            Trip a = (Trip) x, b = (Trip) y;
            boolean pa = Timeline.isPast(a, today), pb = Timeline.isPast(b, today);
            if (pa != pb) return pa ? 1 : -1;
            LocalDateTime da = Timeline.first(a), db = Timeline.first(b);
            if (da == null && db == null) return Long.compare(b.added, a.added);
            if (da == null) return 1;
            if (db == null) return -1;
            return pa ? db.compareTo(da) : da.compareTo(db);
        });
    }

    /**
     * Day and abbreviated month, with the year added only when the date is not in the current
     * year; month names follow the default locale.
     */
    static String dayText(MainActivity a, LocalDateTime d) {
        boolean thisYear = d.getYear() == LocalDate.now().getYear();
        return d.format(DateTimeFormatter.ofPattern(thisYear ? "d MMM" : "d MMM yyyy"));
    }

    /**
     * Shows a range only when the last moment falls on a different calendar day from the first; a
     * trip with no dates gives the no-dates string.
     */
    private String tripWhen(Trip t) {
        LocalDateTime s = Timeline.first(t), e = Timeline.last(t);
        if (s == null) return activity.getString(R.string.no_dates);
        String from = dayText(activity, s);
        if (e != null && !e.toLocalDate().equals(s.toLocalDate()))
            from += " – " + dayText(activity, e);
        return from;
    }

    /**
     * Past trips show the past label. Otherwise a count of d days maps as: more than 1 gives "in d
     * days", 1 gives tomorrow, 0 gives today, and a negative count gives ongoing. A null count
     * gives "", so the row shows no right-hand text.
     */
    private String countdown(Trip t) {
        LocalDate today = LocalDate.now();
        if (Timeline.isPast(t, today)) return activity.getString(R.string.trip_past);
        Long d = Timeline.daysUntil(t, today);
        if (d == null) return "";
        if (d > 1) return activity.getString(R.string.trip_in_days, d);
        if (d == 1) return activity.getString(R.string.trip_tomorrow);
        if (d == 0) return activity.getString(R.string.trip_today);
        return activity.getString(R.string.trip_ongoing);
    }

    /** Long-press menu: edit or delete. */
    private void rowMenu(String title, Runnable edit, Runnable delete) {
        // Index 0 runs edit; the other entry only asks for confirmation, and the delete runnable
        // is passed to that dialog to run there.
        Dialogs.menu(activity, title,
                new String[]{activity.getString(R.string.edit), activity.getString(R.string.delete)},
                which -> {
                    if (which == 0) edit.run();
                    else Dialogs.confirm(activity, title, activity.getString(R.string.delete_ask),
                            R.string.delete, delete);
                });
    }

    /**
     * Serves shown by position and builds a new view tree on every getView call; convertView is
     * not reused.
     */
    private final class Adapter extends BaseAdapter {
        public int getCount() { return shown.size(); }
        public Object getItem(int i) { return shown.get(i); }
        /**
         * The id is just the position, so it does not identify the same item across refreshes.
         */
        public long getItemId(int i) { return i; }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            Object item = shown.get(pos);
            LinearLayout wrap = new LinearLayout(activity);
            wrap.setPadding(0, 0, 0, Ui.dp(activity, 8));
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 8),
                    Ui.dp(activity, 12), Ui.dp(activity, 8));
            // Fixed min height — all row types are equally tall.
            row.setMinimumHeight(Ui.dp(activity, 68));
            // Any item that is not a Trip, Route, Place or Snap is treated as a Card.
            String rowId = item instanceof Trip ? ((Trip) item).id
                    : item instanceof Route ? ((Route) item).id
                    : item instanceof Place ? ((Place) item).id
                    : item instanceof Snap ? ((Snap) item).id : ((Card) item).id;
            // The selected highlight applies only in the wide layout and only to the row whose id
            // equals activity.selId.
            boolean rowSel = activity.isWide() && rowId.equals(activity.selId);
            Ui.pressable(row, rowSel ? Ui.BTN : Ui.CARD, 14, activity);
            wrap.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // One badge shape for all row types — only the content differs, so
            // the list lines up visually.
            View badge;
            // right stays empty unless a branch sets it, and an empty value adds no right-hand
            // column.
            String title, sub, right = "";
            int rightColor = Ui.ACCENT;
            if (item instanceof Trip) {
                Trip t = (Trip) item;
                View plane = Ui.icon(activity, R.drawable.ic_flight, Color.BLACK);
                // The badge colour is derived from the trip id, so a trip keeps the same colour
                // across refreshes.
                plane.setBackground(Ui.round(Ui.badgeColor(t.id), 22, activity));
                int pp = Ui.dp(activity, 9);
                plane.setPadding(pp, pp, pp, pp);
                badge = plane;
                title = t.name.isEmpty() ? activity.getString(R.string.new_trip_name) : t.name;
                String route = Timeline.route(t);
                sub = tripWhen(t) + (route.isEmpty() ? "" : "  ·  " + route);
                right = countdown(t);
                // Past trips show their right-hand label dimmed instead of in the accent colour.
                if (Timeline.isPast(t, LocalDate.now())) rightColor = Ui.DIM;
                row.setOnClickListener(v -> activity.openTrip(t.id));
                row.setOnLongClickListener(v -> {
                    rowMenu(title(t), () -> TripEditor.open(activity, t), () -> {
                        Store.deleteTrip(activity, t.id);
                        activity.changed();
                    });
                    return true;
                });
            } else if (item instanceof Place) {
                Place p = (Place) item;
                TextView letter = Ui.text(activity, "📍", 20, Color.BLACK, true);
                letter.setGravity(Gravity.CENTER);
                // Prefixing the id with a type word keeps the badge colour of a place separate
                // from that of another type with the same id.
                letter.setBackground(Ui.round(Ui.badgeColor("place" + p.id), 22, activity));
                badge = letter;
                title = p.name;
                // Example: address "Main St" with stop "Central" gives "Main St  ·  🚏 Central";
                // with no address it gives "🚏 Central"; with neither it is empty.
                sub = (p.address.isEmpty() ? "" : p.address + (p.hasStop() ? "  ·  " : "")) +
                        (p.hasStop() ? "🚏 " + p.stopName : "");
                // A place with no address, no stop and no position shows the no-position hint; one
                // with a position but no text shows no second line.
                if (sub.isEmpty() && !p.hasPos()) sub = activity.getString(R.string.place_no_pos);
                if (p.demand) right = "🚕";
                row.setOnClickListener(v -> activity.openPlace(p.id));
                row.setOnLongClickListener(v -> {
                    rowMenu(p.name, () -> PlaceEditor.open(activity, p, null), () -> {
                        Store.deletePlace(activity, p.id);
                        activity.changed();
                    });
                    return true;
                });
            } else if (item instanceof Snap) {
                Snap sn = (Snap) item;
                TextView pin = Ui.text(activity, "📌", 20, Color.BLACK, true);
                pin.setGravity(Gravity.CENTER);
                pin.setBackground(Ui.round(Ui.badgeColor("snap" + sn.id), 22, activity));
                badge = pin;
                title = sn.name;
                sub = sn.when;
                // Snaps with shot set are marked with a picture sign on the right.
                if (sn.shot) right = "🖼";
                row.setOnClickListener(v -> activity.openSnap(sn.id));
                row.setOnLongClickListener(v -> {
                    // The edit action for a snap opens the snap itself.
                    rowMenu(sn.name, () -> activity.openSnap(sn.id), () -> {
                        Store.deleteSnap(activity, sn.id);
                        activity.changed();
                    });
                    return true;
                });
            } else if (item instanceof Route) {
                Route r = (Route) item;
                TextView bus = Ui.text(activity, "🚌", 20, Color.BLACK, true);
                bus.setGravity(Gravity.CENTER);
                bus.setBackground(Ui.round(Ui.badgeColor("route" + r.id), 22, activity));
                badge = bus;
                title = r.title();
                StringBuilder times = new StringBuilder();
                // The separator goes only between times, so times A and B become "A  ·  B".
                for (String s : r.times) times.append(times.length() == 0 ? "" : "  ·  ").append(s);
                // With a name and both stop names the line reads like "A → B  ·  07:10  ·
                // 08:40"; otherwise it is just the joined times, empty if there are none.
                sub = r.name.isEmpty() || r.fromName.isEmpty() || r.toName.isEmpty() ? times.toString()
                        : r.fromName + " → " + r.toName + (times.length() == 0 ? "" : "  ·  " + times);
                row.setOnClickListener(v -> activity.openRoute(r.id));
                row.setOnLongClickListener(v -> {
                    rowMenu(r.title(), () -> RouteEditor.open(activity, r), () -> {
                        Store.deleteRoute(activity, r.id);
                        activity.changed();
                    });
                    return true;
                });
            } else {
                Card c = (Card) item;
                boolean isStop = c.type == Card.STOP;
                boolean isAirport = c.type == Card.AIRPORT;
                // Airports show their code in the badge, other cards the first
                // letter of the title; stops use the stop sign colour and letter.
                String letter = isAirport ? (c.code.isEmpty() ? "✈" : c.code)
                        : c.title;
                // offsetByCodePoints takes the whole first code point, so a title starting with a
                // surrogate pair is not split; an empty title shows "#".
                TextView badgeView = Ui.text(activity, isAirport ? letter
                        : letter.isEmpty() ? "#" : letter.substring(0, letter.offsetByCodePoints(0, 1)).toUpperCase(),
                        isAirport ? 12 : 18, Color.BLACK, true);
                badgeView.setGravity(Gravity.CENTER);
                // Stops use their stop-sign colour; airports are coloured by star count, so
                // airports with the same stars share a colour; other cards are coloured by group.
                badgeView.setBackground(Ui.round(isStop ? StopSign.colorOf(c)
                        : Ui.badgeColor(isAirport ? "airport" + c.stars : c.group), 22, activity));
                if (isStop) {
                    // For stops, the stop-sign letter, size and a text colour readable on that
                    // background replace what was set above.
                    badgeView.setText(StopSign.letterOf(c));
                    badgeView.setTextSize(20 * Ui.k);
                    badgeView.setTextColor(StopSign.isDark(StopSign.colorOf(c))
                            ? Color.WHITE : Color.BLACK);
                }
                badge = badgeView;
                // A card with no title falls back to its code.
                title = c.title.isEmpty() ? c.code : c.title;
                sub = isAirport ? firstValue(c)
                        : (c.group.isEmpty() ? "" : c.group + "  ·  ") + firstValue(c);
                right = isAirport ? Tools.stars(c.stars) : "";
                row.setOnClickListener(v -> activity.openCard(c.id));
                row.setOnLongClickListener(v -> {
                    rowMenu(c.title, () -> CardEditor.open(activity, c, c.type, null), () -> {
                        Store.deleteCard(activity, c.id);
                        activity.changed();
                    });
                    return true;
                });
            }

            // A fixed 44dp badge for every type keeps the text column starting at the same place
            // in each row.
            row.addView(badge, new LinearLayout.LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 44)));
            LinearLayout col = new LinearLayout(activity);
            col.setOrientation(VERTICAL);
            col.setPadding(Ui.dp(activity, 12), 0, Ui.dp(activity, 8), 0);
            TextView name = Ui.text(activity, title, 16, Ui.TEXT, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(name);
            // The subtitle line is added only when it has text; the minimum row height keeps
            // one-line rows as tall as two-line rows.
            if (!sub.isEmpty()) {
                TextView s = Ui.text(activity, sub, 13, Ui.DIM, false);
                s.setSingleLine(true);
                s.setEllipsize(TextUtils.TruncateAt.END);
                col.addView(s);
            }
            row.addView(col, Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (!right.isEmpty()) {
                TextView r = Ui.text(activity, right, 13, rightColor, false);
                r.setSingleLine(true);
                row.addView(r, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            return wrap;
        }

        private String title(Trip t) {
            // Uses the same fallback name as the row title, so the menu heading matches the row.
            return t.name.isEmpty() ? activity.getString(R.string.new_trip_name) : t.name;
        }

        /** First non-empty item value (SECRET items skipped), else the card text on one line. */
        private String firstValue(Card c) {
            // Items are checked in list order, and the first non-secret item with a value wins; if
            // none has one, newlines in the card text become spaces so it fits on one line.
            for (Item it : c.items)
                if (it.kind != Item.SECRET && !it.value.isEmpty()) return it.value;
            return c.text.replace('\n', ' ');
        }
    }
}
