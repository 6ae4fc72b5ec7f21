/*
 * Shows a form for editing the stored zone tariff: the zone order, a price list, two ticket
 * durations in minutes and a list of held tickets. open reads the tariff into t, and every control
 * works on that object. drawHeld and addHeld change t.held in place and redraw the list. The three
 * text fields are parsed and written into t only when Save passes validation; Save then stores t
 * and runs onChange.
 */
package app.garvibex;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Editor for the zone tariff (zone order, prices, ticket minutes) and for tickets
 * that are already held. */
final class TariffEditor {
  private TariffEditor() {}

  static void open(MainActivity a, Runnable onChange) {
    // Going through toJson and fromJson builds the Tariff the form edits; if toJson throws,
    // tryJson returns an empty JSON object instead of failing.
    Zones.Tariff t = Zones.Tariff.fromJson(tryJson(Store.tariff(a)));

    LinearLayout f = Dialogs.formColumn(a, a.getString(R.string.tariff_title));
    f.addView(Blocks.note(a, a.getString(R.string.tariff_note)));

    // Each field starts from the current value in t; prices pass through join, so {38, 76, 114}
    // shows as "38, 76, 114".
    FixedCursorEditText order = Dialogs.field(a, "ABC", t.order, false);
    f.addView(Dialogs.label(a, a.getString(R.string.tariff_order))); f.addView(order);
    FixedCursorEditText prices = Dialogs.field(a, "38, 76, 114",
        join(t.price), false);
    f.addView(Dialogs.label(a, a.getString(R.string.tariff_price))); f.addView(prices);
    FixedCursorEditText mins = Dialogs.field(a, "90, 180",
        t.minOne + ", " + t.minMany, false);
    f.addView(Dialogs.label(a, a.getString(R.string.tariff_minutes))); f.addView(mins);

    f.addView(Dialogs.label(a, a.getString(R.string.tariff_held)));
    LinearLayout held = new LinearLayout(a);
    held.setOrientation(LinearLayout.VERTICAL);
    f.addView(held);
    // The held list has its own container so drawHeld can clear and refill it without touching the
    // rest of the form.
    drawHeld(a, t, held);
    f.addView(Ui.button(a, "＋ " + a.getString(R.string.tariff_held_add),
        Ui.BTN, Ui.TEXT, v -> addHeld(a, t, held)), Blocks.gap(a, 6));

    // A one-element array lets the button lambdas reach the dialog, which exists only once
    // showForm returns at the end.
    AlertDialog[] dg = new AlertDialog[1];
    LinearLayout row = new LinearLayout(a);
    row.addView(Ui.button(a, a.getString(R.string.save), Ui.ACCENT, Color.BLACK, v -> {
      // Non-letters are stripped and the rest upper-cased, so " a b-c" becomes "ABC".
      String ord = order.getText().toString().replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
      int[] pr = ints(prices.getText().toString());
      int[] mn = ints(mins.getText().toString());
      // Save is refused if the order is empty, no price was parsed, or the minutes are not exactly
      // two positive numbers; "90, 180" gives minOne 90 and minMany 180, while "90" or "0, 180"
      // are rejected.
      if (ord.isEmpty() || pr.length == 0 || mn.length != 2
          || mn[0] < 1 || mn[1] < 1) {
        Toast.makeText(a, R.string.tariff_bad, Toast.LENGTH_LONG).show(); return;
      }
      // Held-ticket changes from drawHeld and addHeld are already in t, so they are stored here
      // together with the fields; Cancel stores nothing.
      t.order = ord; t.price = pr; t.minOne = mn[0]; t.minMany = mn[1];
      Store.setTariff(a, t);
      dg[0].dismiss();
      if (onChange != null) onChange.run();
    }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
    row.addView(Ui.button(a, a.getString(R.string.cancel), Ui.BTN, Ui.TEXT,
        v -> dg[0].dismiss()), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
    f.addView(row, Blocks.gap(a, 16));
    dg[0] = Dialogs.showForm(a, f);
  }

  private static JSONObject tryJson(Zones.Tariff t) {
    try { return t.toJson(); } catch (JSONException e) { return new JSONObject(); }
  }

  private static String join(int[] v) {
    StringBuilder s = new StringBuilder();
    // A separator goes in only before the second and later numbers: {38, 76} gives "38, 76", and
    // an empty array gives "".
    for (int x : v) s.append(s.length() == 0 ? "" : ", ").append(x);
    return s.toString();
  }

  private static int[] ints(String s) {
    List<Integer> out = new ArrayList<>();
    // Tokens split on commas, semicolons and whitespace, so "38; 76 114" gives {38, 76, 114}; a
    // leading separator yields an empty first token, which is skipped.
    for (String t : s.split("[,;\\s]+")) {
      if (t.trim().isEmpty()) continue;
      // One unparsable token discards everything and returns an empty array, which the Save check
      // rejects.
      try { out.add(Integer.parseInt(t.trim())); }
      catch (NumberFormatException e) { return new int[0]; }
    }
    int[] r = new int[out.size()];
    for (int i = 0; i < r.length; i++) r[i] = out.get(i);
    return r;
  }

  private static void drawHeld(MainActivity a, Zones.Tariff t, LinearLayout box) {
    // Cleared first because this runs again after every add or remove.
    box.removeAllViews();
    if (t.held.isEmpty()) {
      box.addView(Blocks.note(a, a.getString(R.string.tariff_held_none)));
      return;
    }
    for (Zones.Held h : t.held) {
      // A ticket with no until time shows the no-end text; otherwise the pattern gives weekday,
      // day, month and time in the default locale.
      String until = (h.until == null) ? a.getString(R.string.tariff_no_end)
          : h.until.format(DateTimeFormatter
              .ofPattern("EEE d MMM HH:mm"));
      TextView b = Ui.button(a, "🎫 " + h.zones
          + (h.label.isEmpty() ? "" : "  " + h.label)
          + "  ·  " + until + "   ✕", Ui.BTN, Ui.TEXT, null);
      b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      // Tapping a row removes that ticket from t.held and redraws; nothing is stored until the
      // tariff form's Save.
      b.setOnClickListener(v -> { t.held.remove(h); drawHeld(a, t, box); });
      box.addView(b, Blocks.gap(a, 6));
    }
  }

  private static void addHeld(MainActivity a, Zones.Tariff t, LinearLayout box) {
    LinearLayout f = Dialogs.formColumn(a, a.getString(R.string.tariff_held_add));
    FixedCursorEditText zones = Dialogs.field(a, "CB", "", false);
    FixedCursorEditText label = Dialogs.field(a, a.getString(R.string.tariff_held_label), "", false);
    FixedCursorEditText hours = Dialogs.field(a, "3", "", false);
    f.addView(Dialogs.label(a, a.getString(R.string.tariff_held_zones))); f.addView(zones);
    f.addView(Dialogs.label(a, a.getString(R.string.tariff_held_label))); f.addView(label);
    f.addView(Dialogs.label(a, a.getString(R.string.tariff_held_hours))); f.addView(hours);
    f.addView(Blocks.note(a, a.getString(R.string.tariff_held_hint)));

    AlertDialog[] dg = new AlertDialog[1];
    LinearLayout row = new LinearLayout(a);
    row.addView(Ui.button(a, a.getString(R.string.save), Ui.ACCENT, Color.BLACK, v -> {
      Zones.Held h = new Zones.Held();
      // Zones get the same letters-only, upper-case cleanup as the zone order.
      h.zones = zones.getText().toString().replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
      h.label = label.getText().toString().trim();
      // A comma becomes a decimal point, so "1,5" parses as 1.5.
      String hs = hours.getText().toString().trim().replace(',', '.');
      if (h.zones.isEmpty()) {
        Toast.makeText(a, R.string.tariff_bad, Toast.LENGTH_LONG).show(); return;
      }
      // Empty hours leave until null, which the list shows as no end.
      if (!hs.isEmpty()) {
        try {
          double hr = Double.parseDouble(hs);
          // Hours become whole minutes from now in the Vt.SE zone: 1.5 gives 90, and 0.01 rounds
          // up to 1.
          h.until = LocalDateTime.now(Vt.SE).plusMinutes(Math.round(hr * 60));
        } catch (NumberFormatException e) {
          Toast.makeText(a, R.string.tariff_bad, Toast.LENGTH_LONG).show(); return;
        }
      }
      // The ticket joins the editor's tariff only; the outer form's Save persists it.
      t.held.add(h);
      dg[0].dismiss();
      drawHeld(a, t, box);
    }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
    row.addView(Ui.button(a, a.getString(R.string.cancel), Ui.BTN, Ui.TEXT,
        v -> dg[0].dismiss()), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
    f.addView(row, Blocks.gap(a, 16));
    dg[0] = Dialogs.showForm(a, f);
  }
}
