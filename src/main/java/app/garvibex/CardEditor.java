/*
 * Builds and shows the add or edit form for a card of one of three types, and type decides which
 * fields are shown and saved. All field views are created up front, but only the ones for this
 * type are added: code for airports and stops, group for stops and info cards, and stars and zone
 * only for airports. Save checks the input, writes into a new or the existing Card, stores it
 * through Store, and then shows the matching tab and opens the card. Delete asks for confirmation
 * first.
 */
package app.garvibex;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Add/edit form for a card. */
final class CardEditor {

    private CardEditor() {
    }

    /**
     * A null existing means a new card. type comes from the argument, not from existing, and
     * startText fills the text field only for a new card.
     */
    static void open(MainActivity activity, Card existing, int type, String startText) {
        final boolean isNew = existing == null;
        final boolean airport = type == Card.AIRPORT;
        final boolean stop = type == Card.STOP;

        // New cards start at 3 stars; the array lets the star row callback change the value that
        // save reads.
        final int[] stars = {isNew ? 3 : existing.stars};

        LinearLayout col = Dialogs.formColumn(activity,
                activity.getString(isNew ? (airport ? R.string.add_airport : stop ? R.string.add_stop
                        : R.string.add_info) : R.string.edit));

        FixedCursorEditText title = Dialogs.field(activity, activity.getString(R.string.card_title),
                isNew ? "" : existing.title, false);
        col.addView(Dialogs.label(activity, activity.getString(R.string.card_title)));
        col.addView(title);

        FixedCursorEditText code = Dialogs.field(activity,
                activity.getString(stop ? R.string.stop_letter : R.string.airport_code),
                isNew ? "" : existing.code, false);
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        if (stop) {
            // A stop letter is limited to 3 characters, while an airport code has no length limit
            // here.
            code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        }
        FixedCursorEditText group = Dialogs.field(activity, activity.getString(R.string.card_group),
                isNew ? "" : existing.group, false);

        LinearLayout starsBox = new LinearLayout(activity);
        // the built-in zone of a known airport code serves as the hint
        String zoneDefault = isNew ? "" : AirportZones.builtIn(existing.code);
        // A new card has no code yet, so its hint is always the generic zone hint.
        FixedCursorEditText zone = Dialogs.field(activity,
                zoneDefault.isEmpty() ? activity.getString(R.string.zone_hint) : zoneDefault,
                isNew ? "" : existing.zone, false);

        if (airport) {
            // airport: its code, the stars and the zone
            col.addView(Dialogs.label(activity, activity.getString(R.string.airport_code)));
            col.addView(code);
            col.addView(Dialogs.label(activity, activity.getString(R.string.stars_label)));
            col.addView(starsBox);
            drawStars(activity, starsBox, stars);
            col.addView(Dialogs.label(activity, activity.getString(R.string.zone_label)));
            LinearLayout zoneRow = new LinearLayout(activity);
            zoneRow.setGravity(Gravity.CENTER_VERTICAL);
            zoneRow.addView(zone, Ui.lp(0, WRAP_CONTENT, 1));
            zoneRow.addView(Ui.button(activity, activity.getString(R.string.zone_pick), Ui.BTN,
                    Ui.TEXT, v -> pickZone(activity, zone)), Ui.lpMargin(activity, WRAP_CONTENT, WRAP_CONTENT,
                    0, 4, 0, 0, 0));
            col.addView(zoneRow);
            col.addView(Blocks.note(activity, activity.getString(R.string.zone_note)), Blocks.gap(
                    activity, 2));
        } else {
            // stop: its letter and area; info card: its group
            if (stop) {
                col.addView(Dialogs.label(activity, activity.getString(R.string.stop_letter)));
                col.addView(code);
                col.addView(Blocks.note(activity, activity.getString(R.string.stop_letter_note)),
                        Blocks.gap(activity, 2));
            }
            col.addView(Dialogs.label(activity, activity.getString(stop
                    ? R.string.stop_area : R.string.card_group)));
            col.addView(group);
        }

        FixedCursorEditText text = Dialogs.field(activity, activity.getString(R.string.card_text),
                isNew ? (startText == null ? "" : startText) : existing.text, true);
        text.setMinLines(4);
        col.addView(Dialogs.label(activity, activity.getString(R.string.card_text)));
        col.addView(text);

        col.addView(Dialogs.label(activity, activity.getString(R.string.rows_title)));
        ItemsEditor items = new ItemsEditor(activity, isNew ? new ArrayList<>() : existing.items);
        col.addView(items.view());
        col.addView(items.addButton(), Blocks.gap(activity, 8));
        col.addView(Blocks.note(activity, activity.getString(R.string.rows_note)), Blocks.gap(activity, 4));

        AlertDialog[] dlg = new AlertDialog[1];
        LinearLayout bar = new LinearLayout(activity);

        // save
        bar.addView(Ui.button(activity, activity.getString(R.string.save), Ui.ACCENT, Color.BLACK,
                v -> {
            String t = title.getText().toString().trim();
            String codeText = code.getText().toString().trim().toUpperCase(Locale.ROOT);
            // A title is required unless the card is an airport or a stop with a code. For
            // example, an airport with no title and code "ab" passes, but an info card with no
            // title does not.
            if (t.isEmpty() && !((airport || stop) && !codeText.isEmpty())) {
                Toast.makeText(activity, R.string.need_title, Toast.LENGTH_LONG).show();
                return;
            }
            // a typed zone must be a valid one
            String z = airport ? zone.getText().toString().trim() : "";
            // Non-airport cards always save an empty zone, and an empty zone skips the check.
            if (!z.isEmpty() && !AirportZones.valid(z)) {
                Toast.makeText(activity, R.string.zone_bad, Toast.LENGTH_LONG).show();
                return;
            }

            // Editing changes the existing object in place, but only after both checks pass, so a
            // rejected save leaves it untouched.
            Card card = isNew ? new Card() : existing;
            card.type = type;
            card.title = t;
            // Fields the type does not use are reset, so the saved card carries only what the form
            // showed.
            card.code = (airport || stop) ? codeText : "";
            card.group = airport ? "" : group.getText().toString().trim();
            card.stars = airport ? stars[0] : 0;
            card.zone = z;
            card.text = text.getText().toString().trim();
            card.items = items.result();

            if (isNew) {
                Store.addCard(activity, card);
            } else {
                Store.updateCard(activity, card);
            }
            // The form closes before the tab switch and before the saved card is opened by its id.
            dlg[0].dismiss();
            activity.home.showTab(airport ? "airports" : stop ? "stops" : "info");
            // open the saved card
            activity.openCard(card.id);
        }), Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 0, 0, 4, 0));

        bar.addView(Ui.button(activity, activity.getString(R.string.cancel), Ui.BTN, Ui.TEXT,
                v -> dlg[0].dismiss()), Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(bar, Blocks.gap(activity, 16));

        // delete sits on its own line below the bar
        if (!isNew) {
            col.addView(Ui.button(activity, activity.getString(R.string.delete), Ui.BTN, Ui.WARN, v ->
                    Dialogs.confirm(activity, existing.title, activity.getString(R.string.delete_ask),
                            R.string.delete, () -> {
                                // After removal the form closes and activity.changed is called;
                                // unlike save, no tab is shown.
                                Store.deleteCard(activity, existing.id);
                                dlg[0].dismiss();
                                activity.changed();
                            })), Blocks.gap(activity, 8));
        }

        dlg[0] = Dialogs.showForm(activity, col);
    }

    /** Lets the user pick one of the common zones into the field. */
    private static void pickZone(MainActivity activity, FixedCursorEditText field) {
        // The picked index maps back into the same list and replaces any text already in the
        // field.
        List<String> all = AirportZones.commonZones();
        Dialogs.menu(activity, activity.getString(R.string.zone_label),
                all.toArray(new String[0]), which -> field.setText(all.get(which)));
    }

    /**
     * Rebuilds the star row on every tap: the callback stores the new count and redraws the row,
     * so the stars shown always match stars[0].
     */
    private static void drawStars(MainActivity activity, LinearLayout box, int[] stars) {
        box.removeAllViews();
        box.addView(Blocks.stars(activity, stars[0], n -> {
            stars[0] = n;
            drawStars(activity, box, stars);
        }));
    }
}
