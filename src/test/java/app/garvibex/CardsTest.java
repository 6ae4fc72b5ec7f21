/*
 * Drives the card editor and the card view the way a user would, then checks what was stored. Each
 * test starts a fresh activity through Drive, taps a tab and the add icon, types into fields found
 * by their hint, and saves. It then reads the stored Card back through Store and checks that the
 * activity selected that card and shows it. The static helpers find star and kind buttons by their
 * exact text on the top window, look up a card by its code, and read a field's text. The share
 * test builds the activity from a send intent instead of Drive.start, so it resets Store itself.
 */
package app.garvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** CardEditor for airports, stops and info cards (ItemsEditor rows), CardView's stars, shared text. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class CardsTest {

    /** The texts on the top window that read exactly one of texts, in tree order. */
    static List<TextView> all(Activity a, String... texts) {
        List<TextView> out = new ArrayList<>();
        // The match is exact, unlike Drive.find, which matches on contains, so a label that merely
        // includes a star is not counted. The search runs on the top window, so while the editor
        // dialog is open its stars are found rather than those of the list behind it.
        collect(Drive.top(a), Arrays.asList(texts), out);
        return out;
    }

    private static void collect(View v, List<String> texts, List<TextView> out) {
        // An invisible view hides its whole subtree, so stars in a hidden layout are never
        // counted.
        if (v.getVisibility() != View.VISIBLE) return;
        // Input fields are left out, so typed text that equals a star or a kind name never becomes
        // a button.
        if (v instanceof TextView && !(v instanceof EditText)
                && texts.contains(((TextView) v).getText().toString())) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts, out);
    }

    static Card byCode(Activity a, String code) {
        // The first card whose code is equal wins, and null means none was found. The first test
        // relies on that null to prove a refused save stored nothing. The tests type codes in
        // lower case and look them up in upper case.
        for (Card c : Store.cards(a)) if (c.code.equals(code)) return c;
        return null;
    }

    static String text(Activity a, String hint) {
        // Drive.field fails the test with the current screen text when no field hint contains the
        // given hint.
        return Drive.field(a, hint).getText().toString();
    }

    @Test
    public void airportCardTakesCodeStarsAndAZoneFromThePicker() {
        MainActivity a = Drive.start();
        Drive.tap(a, a.getString(R.string.tab_airports));
        Drive.tapIcon(a, R.drawable.ic_add);
        Drive.type(a, a.getString(R.string.card_title), "Bali");
        Drive.type(a, a.getString(R.string.airport_code), "dps");
        // Stars and hollow stars come back in tree order, so index 3 is the fourth star, and
        // pressing it gives the four stars asserted below.
        Drive.press(all(a, "★", "☆").get(3), false);
        Drive.type(a, a.getString(R.string.zone_hint), "Asia/Atlantis");
        Drive.tap(a, a.getString(R.string.save));
        // The save is refused with a toast and no card is written, as the null lookup shows.
        assertEquals(a.getString(R.string.zone_bad), Drive.toast());
        assertNull(byCode(a, "DPS"));

        Drive.tap(a, a.getString(R.string.zone_pick));
        // The picker lists at least every common zone. Tapping one copies it into the zone field,
        // and the next save succeeds.
        assertTrue(Drive.texts(Drive.top(a)).containsAll(AirportZones.commonZones()));
        Drive.tap(a, "Asia/Makassar");
        assertEquals("Asia/Makassar", text(a, a.getString(R.string.zone_hint)));
        Drive.tap(a, a.getString(R.string.save));
        Card c = byCode(a, "DPS");
        assertEquals(Card.AIRPORT, c.type);
        assertEquals(4, c.stars);
        assertEquals("Asia/Makassar", c.zone);
        // Saving selects the new card and keeps the airports tab.
        assertEquals(c.id, a.selId);
        assertEquals("airports", Store.tab(a));
        assertTrue(Drive.shows(a, "DPS"));
    }

    @Test
    public void cardViewStarsAreSaved() {
        MainActivity a = Drive.start();
        Drive.tap(a, a.getString(R.string.tab_airports));
        Drive.tap(a, "Göteborg");
        // Index 1 is the second star, so the card gets two stars. Exactly two filled stars are
        // then drawn.
        Drive.press(all(a, "★", "☆").get(1), false);
        assertEquals(2, Store.card(a, "seed-got").stars);
        assertEquals(2, all(a, "★").size());
        // A second start drops only the caches, so the two stars read after it come from storage,
        // not from memory.
        Drive.start();
        assertEquals(2, Store.card(a, "seed-got").stars);
    }

    @Test
    public void stopCardTakesLetterAndAreaAndShowsItsSign() {
        MainActivity a = Drive.start();
        Drive.tap(a, a.getString(R.string.tab_stops));
        Drive.tapIcon(a, R.drawable.ic_add);
        Drive.type(a, a.getString(R.string.stop_letter), "kb2x");
        // The fourth character of "kb2x" is not kept, and the stored code is upper-cased to KB2.
        assertEquals("kb2", text(a, a.getString(R.string.stop_letter)));
        Drive.type(a, a.getString(R.string.card_group), "Centrum");
        // no title: the letter names the stop
        Drive.tap(a, a.getString(R.string.save));
        Card c = byCode(a, "KB2");
        assertEquals(Card.STOP, c.type);
        assertEquals("Centrum", c.group);
        // A stop has no stars and an empty zone unless they are set.
        assertEquals(0, c.stars);
        assertEquals("", c.zone);
        assertEquals(c.id, a.selId);
        // A one-element array serves as an out-parameter for the recursive search. It stays null
        // if no sign is found.
        StopSign[] sign = {null};
        findSign(a.getWindow().getDecorView(), sign);
        // The sign's content description ends with the stop's code.
        assertTrue(sign[0].getContentDescription().toString().endsWith("KB2"));
        assertTrue(Drive.shows(a, "Centrum"));
    }

    private static void findSign(View v, StopSign[] hit) {
        // No visibility check is made, and a later match overwrites an earlier one, so the last
        // sign in tree order wins.
        if (v instanceof StopSign) hit[0] = (StopSign) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) findSign(((ViewGroup) v).getChildAt(i), hit);
    }

    @Test
    public void infoCardTakesGroupTextAndRowsWithTheirKinds() {
        MainActivity a = Drive.start();
        Drive.tap(a, a.getString(R.string.tab_info));
        Drive.tapIcon(a, R.drawable.ic_add);
        Drive.tap(a, a.getString(R.string.save));
        // An info card with no title is refused with the need_title toast.
        assertEquals(a.getString(R.string.need_title), Drive.toast());

        Drive.type(a, a.getString(R.string.card_title), "Hotel");
        Drive.type(a, a.getString(R.string.card_group), "Bali");
        Drive.type(a, a.getString(R.string.card_text), "Check-in from 15:00");
        // Two added rows plus the row the editor starts with give three rows. Field 8 must exist,
        // or Drive.field fails.
        Drive.tap(a, a.getString(R.string.add_row));
        Drive.tap(a, a.getString(R.string.add_row));
        String[][] rows = {{"Reception", "+62 361 555 0101"}, {"Wifi", "sunset42"}, {"Drop", "me"}};
        for (int i = 0; i < rows.length; i++) {
            // Fields are counted in tree order. Row i has its name at 3+2i and its value at 4+2i,
            // so row 2 uses fields 7 and 8 and the three inputs typed above come first.
            Drive.field(a, 3 + 2 * i).setText(rows[i][0]);
            Drive.field(a, 4 + 2 * i).setText(rows[i][1]);
        }
        // One press on row 0's kind button and four on row 1's give PHONE and SECRET. That fits
        // one step per press through auto, phone, link, text and secret.
        Drive.press(kindButtons(a).get(0), false);
        for (int i = 0; i < 4; i++) Drive.press(kindButtons(a).get(1), false);
        // The third ✕ removes the third row, Drop, so two items are stored.
        Drive.press(all(a, "✕").get(2), false);
        Drive.tap(a, a.getString(R.string.save));

        Card c = null;
        // The card is found by its title. A later match overwrites an earlier one.
        for (Card k : Store.cards(a)) if (k.title.equals("Hotel")) c = k;
        assertEquals(Card.INFO, c.type);
        assertEquals("Bali", c.group);
        assertEquals("Check-in from 15:00", c.text);
        assertEquals(2, c.items.size());
        assertEquals(Item.PHONE, c.items.get(0).kind);
        assertEquals(Item.SECRET, c.items.get(1).kind);
        assertEquals("sunset42", c.items.get(1).value);
        assertEquals(c.id, a.selId);
        // A phone row offers a call action, while a secret value is not shown.
        assertTrue(Drive.shows(a, a.getString(R.string.call)));
        assertFalse(Drive.shows(a, "sunset42"));
        // the new group gets its chip
        assertTrue(Drive.texts(a.home).contains("Bali"));
    }

    private static List<TextView> kindButtons(Activity a) {
        // Only clickable labels are kept, so plain text that happens to read like a kind is
        // skipped. Index n is then the button of row n.
        List<TextView> out = new ArrayList<>();
        for (TextView t : all(a, a.getString(R.string.kind_auto), a.getString(R.string.kind_phone),
                a.getString(R.string.kind_link), a.getString(R.string.kind_text), a.getString(R.string.kind_secret)))
            if (t.isClickable()) out.add(t);
        return out;
    }

    @Test
    public void sharedTextBecomesANewInfoCard() {
        // The activity is built directly here, so the cached data is dropped by hand.
        Store.resetForTest();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "  Booking 4711, pick-up 06:40\n");
        // The manifest resolves a plain-text send to MainActivity. A copy of the intent is passed
        // to the lookup.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(send), 0).activityInfo.name);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        Drive.idle();
        assertTrue(Drive.shows(a, a.getString(R.string.add_info)));
        // Spaces before the shared text and the newline after it are trimmed before it fills the
        // text field.
        assertEquals("Booking 4711, pick-up 06:40", text(a, a.getString(R.string.card_text)));
        Drive.type(a, a.getString(R.string.card_title), "Taxi home");
        Drive.tap(a, a.getString(R.string.save));
        Card c = Store.card(a, a.selId);
        assertEquals(Card.INFO, c.type);
        assertEquals("Booking 4711, pick-up 06:40", c.text);
        assertEquals("info", Store.tab(a));
        // After the save the intent's action is null, so the share is handled once.
        assertNull(a.getIntent().getAction());
    }
}
