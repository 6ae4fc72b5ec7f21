package app.garvibex;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class RouteView extends LinearLayout {

    private List<Vt.Disruption> allDisruptions;
    private int disruptionError;
    private Found lastFound;
    private View lastHead;
    /** The journeys currently on screen, checked against the disruptions. */
    private List<Vt.Journey> shownJourneys = new ArrayList<>();
    private String lastWhen = "";
    private final MainActivity a;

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

    private static final class WalkBox { LinearLayout box; LocalDateTime home; }
    private static final class Leg {
      String gid = ""; List<String> log = new ArrayList<>();
      List<Vt.Journey> got; Vt.VtException error; }

    private static final class Pick { final int s, e, gen;
      Pick(int s, int e, int gen) { this.s = s; this.e = e; this.gen = gen; } }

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
        if (n.intValue() == 0) Toast.makeText(a, R.string.tk_refine_none, Toast.LENGTH_LONG).show();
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
      List<DemandPlan.Slot> ws = DemandPlan.windowsAfter(dm, j.arr(), now, 4);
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
        // Only the value 2 gets the tick and the good colour; every other value gets "~".
        String line = (c == 2 ? "\u2713 " : "~ ")
            + a.getString(R.string.nt_win_line, dayWord(w.start.toLocalDate(), now.toLocalDate()),
                w.label(), Vt.hhmm(DemandPlan.bookBy(dm, w)), Vt.hhmm(DemandPlan.earliestAtStop(dm, pickEarly)),
                Vt.hhmm(DemandPlan.latestAtStop(dm, w.end)));
        box.addView(Ui.text(a, line, 13, c == 2 ? Ui.GOOD : Ui.ACCENT, false), Blocks.gap(a, 2));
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

    static final class Found {
      int disruptionError;
      List<Vt.Disruption> disruptions;
      List<Vt.Journey> journeys;

      /**
       * Only code inside RouteView can create a Found.
       */
      private Found() {}
    }

    private static final class Cached {
      Found found;
      View head;
      String when;
    }

}
