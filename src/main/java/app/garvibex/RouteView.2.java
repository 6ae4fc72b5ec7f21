package app.garvibex;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The screen for one route: direction, places to start and end at, favourites and the search results. */
final class RouteView extends LinearLayout {

  private final MainActivity a;
  private Route route;
  private boolean reversed;

  private final TextView status;
  private final TextView direction;
  /** Fläkten: byta en plats = byta sökningen; de andra hämtas tysta bakom. */
  private final LinearLayout placesRow;
  private final TextView placeNote;
  private final LinearLayout stopsRow;
  private final LinearLayout airportRow;
  private LinearLayout favHost;
  private TextView saveTimeBtn;
  private String lastWhen = "";
  private Found lastFound;
  private View lastHead;

  /** Den senaste sökningen, för att söka om när en plats väljs. */
  private LocalDateTime lastAt;
  private boolean lastArrive;
  private boolean lastOut;
  private boolean walkMode;
  private boolean lastArriveOut;
  private DemandPlan.Slot lastSlot;
  private DemandPlan.Slot curWindow;
  private String pinWanted = "";

  /** Avgångstiden (hh:mm) för den spikade resan. */
  private String pinHhmm = "";
  /** Antal träffar som gömts för flygplatsen; deras namn ligger i hiddenNames. */
  private int hiddenAirport;
  private final List<String> hiddenNames = new ArrayList<>();
  /** Tiden som kan sparas till rutten; tom när den redan finns. */
  private String savableTime = "";

  /** Vilken (start, mål) man valde just nu, i respektive känd-hållplats-lista. Allt annat hänger på dem. */
  private int sIdx;
  private int eIdx;

  /** Satt när en plats byts: nästa nya fråga behåller de hämtade platserna. */
  private boolean flipping;

  private int variantGen;
  private boolean allStops;

  private static final class Cached {
    Found found;
    String when;
    View head;
  }

  /** Hämtade och prövade (start, mål); töms vid varje ny fråga. */
  private final Map<String, Cached> variants = new HashMap<>();
  private final Set<String> variantsTried = new HashSet<>();
  /**
   * Journeys are tracked by identity, not equals, so equal journeys from different results count
   * separately.
   */
  private final Set<Vt.Journey> asked = Collections.newSetFromMap(new IdentityHashMap<>());
  private int boxLimit = 6;

  /** Kö av (start, mål) som ska hämtas i bakgrunden. */
  private final List<int[]> variantQueue = new ArrayList<>();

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
    java.util.List<Fav> favs = route.favsFor(reversed);
    if (favs.isEmpty()) {
      favHost.addView(Blocks.note(a, a.getString(R.string.fav_hint)));
      return;
    }
    // Favourites with no next departure sort last. Two of them compare equal.
    java.util.Collections.sort(favs, (x, y) -> {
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
        app.garvibex.FavDialog.open(a, route, f, false, this::favsChanged);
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
    java.util.Collections.sort(route.times);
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
      boxLimit = 6;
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
      String s = n == null ? "" : n.toLowerCase(java.util.Locale.ROOT);
      if (s.contains("flygplats") || s.contains("airport")) return true;
    }
    return false;
  }

  private static boolean airportName(RouteEnd e) {
    String s = (e.name + " " + e.placeName).toLowerCase(java.util.Locale.ROOT);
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
}
