/*
 * Turns a Zones.Plan into display lines and a view built from them. lines returns null for a plan
 * that is not known, and view passes that null on. Otherwise the lines run from the zone route and
 * any used held tickets, through one line per ticket to buy, to arrival, total and estimate notes.
 */
package app.garvibex;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Text lines describing the tickets of a computed zone plan. */
final class TicketLine {
  private TicketLine() {}

  static List<String> lines(MainActivity a, Zones.Plan p) {
    if (!p.known) return null;
    List<String> out = new ArrayList<>();
    out.add("🎫  " + a.getString(R.string.tk_zones, p.route()));
    for (Zones.Held h : p.usedHeld) {
      out.add("✓  " + a.getString(R.string.tk_held,
              h.label.isEmpty() ? h.zones : h.label + " (" + h.zones + ")"));
    }
    // With nothing to buy the list ends here, without duration or total lines.
    if (p.buys.isEmpty()) {
      out.add(a.getString(R.string.tk_nothing));
      return out;
    }
    for (int i = 0; i < p.buys.size(); i++) {
      Zones.Buy b = p.buys.get(i);
      String until = Vt.hhmm(b.until);
      String line;
      // The first purchase, or one flagged boarded, uses the on-board text; an exact one names a
      // stop and time at; the rest use the later text with b.line and ": " in front when a line is
      // set.
      if (i == 0 || b.boarded) {
        line = a.getString(R.string.tk_buy_board, b.zones, b.price, b.where, until);
      } else if (b.exact) {
        line = a.getString(R.string.tk_buy_stop, b.zones, b.price,
                Vt.hhmm(b.at), b.where, until);
      } else {
        line = a.getString(R.string.tk_buy_later, b.zones, b.price, Vt.hhmm(b.at),
                b.line.isEmpty() ? "" : b.line + ": ", b.where, until);
      }
      // Numbering appears only with two or more purchases, as "1.  ", "2.  ".
      if (p.buys.size() > 1) line = (i + 1) + ".  " + line;
      if (b.tooShort) line += "\n    " + a.getString(R.string.tk_too_short);
      out.add(line);
    }
    out.add(a.getString(R.string.tk_lasts, Vt.hhmm(p.arrive), p.lastLasts, p.oneLasts));
    // A total is shown only with several purchases or with held tickets used.
    if (p.buys.size() > 1 || !p.usedHeld.isEmpty()) {
      out.add(a.getString(R.string.tk_total, p.cost, p.single));
    }
    if (p.estimated) out.add(a.getString(R.string.tk_estimated));
    return out;
  }

  /** The same lines as a box, with a refine button under it when the plan is estimated. */
  static View view(MainActivity a, Zones.Plan p, Runnable onRefine) {
    List<String> lines = lines(a, p);
    if (lines == null) return null;
    LinearLayout box = new LinearLayout(a);
    box.setOrientation(LinearLayout.VERTICAL);
    // The first line is styled as the heading: size 13 in TEXT with an 8 gap, the rest size 12 in
    // DIM with a 2 gap.
    for (int k = 0; k < lines.size(); k++) {
      box.addView(Ui.text(a, lines.get(k), k == 0 ? 13 : 12,
                      k == 0 ? Ui.TEXT : Ui.DIM, k == 0),
              Blocks.gap(a, k == 0 ? 8 : 2));
    }
    // The refine button needs an estimated plan, a callback and at least one purchase.
    if (p.estimated && onRefine != null && !p.buys.isEmpty()
        && p.buys.size() + p.usedHeld.size() > 0) {
      box.addView(Ui.button(a, "📍 " + a.getString(R.string.tk_refine), Ui.BTN, Ui.TEXT,
          v -> onRefine.run()), Blocks.gap(a, 6));
    }
    return box;
  }
}
