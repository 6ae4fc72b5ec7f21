/*
 * Drives the settings sheet under Robolectric and answers each system document picker the app
 * starts with files written to the cache dir, then checks what was stored, often after
 * Store.resetForTest forces a reload. The helpers are used in order: settings opens the sheet from
 * home, tap presses a visible, non-editable label matched by its whole text, and answer takes the
 * next started intent, checks its action, returns RESULT_OK with one data Uri or a ClipData of
 * several, then idles the looper. Each test covers one job of the sheet, from editors and backups
 * to passphrase-protected key files and refused input.
 */
package app.garvibex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** The settings sheet: every job it starts, with the files the system picker would hand back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Home → gear: the settings sheet. */
    private static MainActivity settings(MainActivity a) {
        // Opens the sheet through the gear icon; the "Screen" check confirms it is up before a
        // test taps anything inside it.
        Drive.tapIcon(a, R.drawable.ic_settings);
        assertTrue(Drive.shows(a, "Screen"));
        return a;
    }

    /**
     * Depth-first search from v that returns the first visible view p accepts, or null. A view
     * that is not VISIBLE cuts off its whole subtree, so labels on a hidden page are never
     * matched.
     */
    private static View view(View v, Predicate<View> p) {
        // Visibility is checked before p, so a hidden view is skipped even when it would pass the
        // test.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = view(((ViewGroup) v).getChildAt(i), p);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Taps the button whose whole text is s (many labels here contain each other). */
    private static void tap(Activity a, String s) {
        // EditText is excluded because it extends TextView, and a field holding the same text
        // would otherwise match. Using equals rather than contains keeps "Import" from hitting
        // "Import routes".
        View v = view(Drive.top(a), x -> x instanceof TextView && !(x instanceof EditText)
                && ((TextView) x).getText().toString().equals(s));
        // On failure the message includes Drive.screen output, which shows what the sheet held at
        // that moment.
        assertNotNull("no \"" + s + "\": " + Drive.screen(a), v);
        Drive.press(v, false);
    }

    /**
     * Files go in the app's cache dir so the app can open them again through the file Uri that
     * answer hands back.
     */
    private static File file(Activity a, String name) {
        return new File(a.getCacheDir(), name);
    }

    /** The picker the app just started, answered with these files; returns its request. */
    private static Intent answer(MainActivity a, String action, File... files) {
        // getNextStartedActivity consumes the intent, so each answer pairs with exactly one
        // started picker; a call with no new start fails here.
        Intent req = shadowOf(a).getNextStartedActivity();
        assertNotNull("no picker started", req);
        assertEquals(action, req.getAction());
        Intent data = new Intent();
        // One file is sent in setData, as a single pick returns it. Several are sent as ClipData,
        // seeded with the first file and extended in order, as a multi-select pick returns them.
        // An empty files array would throw on files[0].
        if (files.length == 1) {
            data.setData(Uri.fromFile(files[0]));
        } else {
            ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
            for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
            data.setClipData(clip);
        }
        // The result goes back through the activity's result path; Drive.idle then lets posted
        // work such as toasts and dialogs run before the asserts.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, data);
        Drive.idle();
        return req;
    }

    /**
     * A null p2 is for the import dialog, which asks for the passphrase only once.
     */
    private static void typePass(Activity a, String p1, String p2) {
        Drive.field(a, "Passphrase").setText(p1);
        if (p2 != null) Drive.field(a, "again").setText(p2);
        tap(a, "Next");
    }

    /**
     * Every route built here has the same from and to stops, so routes differ only by name and by
     * any later edits, which is what the route import compares.
     */
    private static Route route(Activity a, String name) {
        Route r = new Route();
        r.name = name;
        r.fromName = "Torget";
        r.fromGid = "9021014034000000";
        r.toName = "Centralstationen";
        r.toGid = "9021014001760000";
        Store.addRoute(a, r);
        return r;
    }

    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void screenSizeAndMoreCountAreStored() {
        MainActivity a = settings(Drive.start());
        tap(a, "Tablet");
        assertEquals("tablet", Store.screen(a));
        assertTrue(a.isTablet());
        assertTrue("sheet reopened after the rebuild", Drive.shows(a, "More journeys"));
        tap(a, "Phone");
        assertFalse(a.isTablet());
        // "3" is matched as a whole label, so it cannot collide with other numbers on the sheet.
        tap(a, "3");
        assertEquals(3, Store.moreCount(a));
        assertTrue(Drive.shows(a, "More journeys"));
    }

    @Test
    public void demandEditorSavesSetup() {
        MainActivity a = Drive.start();
        Demand d = Demand.gotene();
        // Two skip ids are set, but only one of their stops stays in the edited list, so saving
        // must drop the other.
        d.skip.addAll(Arrays.asList("9021014034000000", "9021014034124000"));
        Store.setDemand(a, d);
        settings(a);
        tap(a, "Edit on-demand rides");
        // Fields are addressed by position; indexes 3, 4 and 6 keep their values.
        Drive.field(a, 0).setText("Test rides");
        Drive.field(a, 1).setText("0511-12345");
        Drive.field(a, 2).setText("Home\nCabin");
        Drive.field(a, 5).setText("G\u00f6tene busstation|9021014034000000\nTorget");
        Drive.field(a, 7).setText("20");
        // The longest ride (5) is typed below the shortest (20), so saving must raise it to 20, as
        // asserted for rideMax.
        Drive.field(a, 8).setText("5");
        Drive.field(a, 9).setText("7");
        Drive.field(a, 10).setText("45");
        tap(a, "Save");
        assertEquals("Saved", Drive.toast());

        // Clears in-memory state so the reads below come from what was saved.
        Store.resetForTest();
        Demand s = Store.demand(a);
        assertEquals("Test rides", s.name);
        assertEquals("0511-12345", s.phone);
        assertEquals(Arrays.asList("Home", "Cabin"), s.homes);
        assertEquals(Arrays.asList("G\u00f6tene busstation|9021014034000000", "Torget"), s.stops);
        assertEquals("skip kept only for a stop still listed", Arrays.asList("9021014034000000"), s.skip);
        assertEquals(20, s.rideMin);
        assertEquals("longest ride never below the shortest", 20, s.rideMax);
        assertEquals(7, s.margin);
        assertEquals(45, s.leadMin);
    }

    @Test
    public void tariffEditorSavesZonesPricesAndHeldTickets() {
        MainActivity a = settings(Drive.start());
        tap(a, "\uD83C\uDFAB Edit tariff");
        Drive.type(a, "ABC", "a b-c d");
        // The "x" makes Save refuse with the check message; the later "30; 60 ,90" shows that
        // commas, semicolons and spaces all separate values.
        Drive.type(a, "38, 76", "30; 60 ,x");
        tap(a, "Save");
        assertEquals("Check the values.", Drive.toast());
        Drive.type(a, "38, 76", "30; 60 ,90");
        Drive.type(a, "90, 180", "75");
        tap(a, "Save");
        // After this save the stored order still reads "ABC", not the "ABCD" that the full save at
        // the end produces.
        assertEquals("ABC", Store.tariff(a).order);
        Drive.type(a, "90, 180", "75, 150");

        // Drive.tap is used rather than the local tap, because this label need not match the whole
        // text.
        Drive.tap(a, "Add a ticket you have");
        tap(a, "Save");
        assertEquals("zones are needed", "Check the values.", Drive.toast());
        // "b, a" is stored as "BA": typed order is kept, letters are upper-cased and separators
        // are dropped.
        Drive.type(a, "CB", "b, a");
        Drive.type(a, "Name", "Month pass");
        tap(a, "Save");
        Drive.tap(a, "Add a ticket you have");
        Drive.type(a, "CB", "c");
        // "1,5" uses a decimal comma and is read as 1.5 hours, so this ticket's until lands 90
        // minutes from now.
        Drive.type(a, "3", "1,5");
        tap(a, "Save");
        assertTrue(Drive.shows(a, "BA  Month pass  \u00b7  no end"));
        // The earlier Saves closed the ticket sub-dialogs; this one closes the tariff dialog
        // itself.
        tap(a, "Save");
        assertNull("tariff dialog closed", Drive.dialog());

        Store.resetForTest();
        Zones.Tariff t = Store.tariff(a);
        assertEquals("ABCD", t.order);
        assertArrayEquals(new int[] {30, 60, 90}, t.price);
        assertEquals(75, t.minOne);
        assertEquals(150, t.minMany);
        assertEquals(2, t.held.size());
        assertEquals("BA", t.held.get(0).zones);
        assertEquals("Month pass", t.held.get(0).label);
        assertNull(t.held.get(0).until);
        // toMinutes truncates, so a time just under 90 minutes ahead reads 89; the 88 to 90 window
        // also allows for test run time.
        long mins = java.time.Duration.between(java.time.LocalDateTime.now(Vt.SE), t.held.get(1).until).toMinutes();
        assertTrue("1,5 hours is 90 minutes: " + mins, mins >= 88 && mins <= 90);
    }

    @Test
    public void starterCardsComeBackOnce() {
        MainActivity a = settings(Drive.start());
        tap(a, "Add starter cards");
        // With all seeds present nothing is added. After one seed card is deleted, exactly one
        // comes back, under its same id.
        assertEquals("All starter cards are already there.", Drive.toast());
        Card seed = Seeds.cards().get(0);
        Store.deleteCard(a, seed.id);
        tap(a, "Add starter cards");
        assertEquals("1 cards added", Drive.toast());
        assertNotNull(Store.card(a, seed.id));
    }

    @Test
    public void backupKeepsACardWithItsPicture() throws Exception {
        MainActivity a = Drive.start();
        File png = file(a, "map.png");
        // A real 40x30 PNG, so the byte comparison after import proves the attachment made the
        // round trip.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        Card c = new Card();
        c.title = "Parking";
        c.files.add(Att.importFile(a, png, "map.png"));
        Store.addCard(a, c);
        int cards = Store.cards(a).size();
        settings(a);

        tap(a, "Export");
        File zip = file(a, "backup.zip");
        Intent req = answer(a, Intent.ACTION_CREATE_DOCUMENT, zip);
        // The suggested name is "GarviBex-" plus eight digits and ".zip".
        assertTrue(req.getStringExtra(Intent.EXTRA_TITLE).matches("GarviBex-\\d{8}\\.zip"));
        assertEquals("Backup saved", Drive.toast());

        // Preferences and the files dir are wiped, then in-memory state is reset, so the card is
        // really gone before import.
        a.getSharedPreferences("garvibex", Context.MODE_PRIVATE).edit().clear().commit();
        Store.deleteTree(a.getFilesDir());
        Store.resetForTest();
        assertNull(Store.card(a, c.id));

        tap(a, "Import");
        answer(a, Intent.ACTION_OPEN_DOCUMENT, zip);
        // import_done is formatted with the card count and four zeros, the counts this backup must
        // yield.
        assertEquals(a.getString(R.string.import_done, cards, 0, 0, 0, 0), Drive.toast());
        Card back = Store.card(a, c.id);
        assertEquals("Parking", back.title);
        assertEquals("map.png", back.files.get(0).name);
        assertArrayEquals(Files.readAllBytes(png.toPath()),
                Files.readAllBytes(Att.file(a, back.files.get(0)).toPath()));

        // The same backup repacked as common zip tools do, with a bare entry for the folder.
        File repacked = file(a, "repacked.zip");
        // Copies every entry into a new zip behind a bare "att/" directory entry. Import must skip
        // that entry and still restore the attachment.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(repacked))) {
            out.putNextEntry(new ZipEntry("att/"));
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // A fresh ZipEntry with only the name drops the old sizes and CRC, so the output
                // stream computes its own.
                out.putNextEntry(new ZipEntry(e.getName()));
                in.transferTo(out);
            }
        }
        // Only this card is deleted, yet the toast still reports the full card count, so import
        // counts cards that are already present.
        Store.deleteCard(a, c.id);
        tap(a, "Import");
        answer(a, Intent.ACTION_OPEN_DOCUMENT, repacked);
        assertEquals(a.getString(R.string.import_done, cards, 0, 0, 0, 0), Drive.toast());
        assertEquals("map.png", Store.card(a, c.id).files.get(0).name);
    }

    @Test
    public void settingsPackSavesAndLoads() throws Exception {
        MainActivity a = Drive.start();
        Place p = new Place();
        p.name = "Home";
        Store.addPlace(a, p);
        Route r = route(a, "Work");
        Demand d = Demand.gotene();
        d.name = "Test rides";
        Store.setDemand(a, d);
        Zones.Tariff t = new Zones.Tariff();
        t.order = "XY";
        Store.setTariff(a, t);
        settings(a);

        tap(a, "Save settings");
        File pack = file(a, "settings.json");
        Intent req = answer(a, Intent.ACTION_CREATE_DOCUMENT, pack);
        assertTrue(req.getStringExtra(Intent.EXTRA_TITLE).startsWith("GarviBex-settings-"));
        assertEquals("Settings saved", Drive.toast());

        // Each saved piece is undone before loading, so the asserts below can only pass if the
        // pack restores routes and places by id, the demand name and the tariff order.
        Store.deleteRoute(a, r.id);
        Store.deletePlace(a, p.id);
        Store.setDemand(a, Demand.gotene());
        Store.setTariff(a, new Zones.Tariff());
        tap(a, "Load settings");
        answer(a, Intent.ACTION_OPEN_DOCUMENT, pack);
        assertEquals("1 routes and 1 places loaded", Drive.toast());
        assertEquals("Work", Store.route(a, r.id).name);
        assertEquals("Home", Store.place(a, p.id).name);
        assertEquals("Test rides", Store.demand(a).name);
        assertEquals("XY", Store.tariff(a).order);
    }

    @Test
    public void routesExportAndImportMarkNewSameAndDiffers() throws Exception {
        MainActivity a = Drive.start();
        Route ra = route(a, "A"), rb = route(a, "B");
        route(a, "C");
        settings(a);

        tap(a, "Export routes");
        // Export routes first opens a chooser; Save accepts it with all three routes, before any
        // picker starts.
        tap(a, "Save");
        File f = file(a, "routes.json");
        Intent req = answer(a, Intent.ACTION_CREATE_DOCUMENT, f);
        assertTrue(req.getStringExtra(Intent.EXTRA_TITLE).startsWith("GarviBex-routes-"));
        assertEquals("3 routes saved", Drive.toast());

        // After export A is changed, B deleted and C left alone, which gives the three marks
        // "differs", "new" and "already there".
        ra.note = "changed here";
        Store.updateRoute(a, ra);
        Store.deleteRoute(a, rb.id);
        tap(a, "Import routes");
        // The same file is picked twice; the rows are merged so each route is listed once.
        req = answer(a, Intent.ACTION_OPEN_DOCUMENT, f, f);
        assertTrue(req.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        List<String> rows = Drive.texts(Drive.top(a));
        // Routes that are new or differ are checked; routes already there start unchecked.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList(
                "\u2611  A  -  differs", "\u2611  B  -  new", "\u2610  C  -  already there")));
        assertEquals("each route once over both files", 3, rows.stream().filter(x -> x.contains("  -  ")).count());
        tap(a, "Import");
        // B comes back as added, and A arrives as a copy instead of overwriting the local edit.
        assertEquals("1 added, 1 as copies, 0 already there", Drive.toast());

        // A TreeMap keeps the titles sorted, so the joined key list is stable.
        Map<String, Route> byTitle = new TreeMap<>();
        for (Route x : Store.routes(a)) byTitle.put(x.title(), x);
        assertEquals("[A, A (2), B, C]", byTitle.keySet().toString());
        // The re-added B keeps its exported id.
        assertEquals(rb.id, byTitle.get("B").id);
        assertEquals("changed here", byTitle.get("A").note);
        // The copy carries the exported note, which is empty, and gets a fresh id, while the local
        // A keeps its change.
        assertEquals("", byTitle.get("A (2)").note);
        assertFalse(ra.id.equals(byTitle.get("A (2)").id));
    }

    @Test
    public void keyFileTravelsToAnotherInstall() throws Exception {
        MainActivity a = Drive.start();
        Store.setVtKey(a, "id-1", "secret-1");
        settings(a);
        tap(a, "Travel data key");
        tap(a, "Save key to file");
        typePass(a, "long enough", "long enough");
        File key = file(a, "key.json");
        Intent req = answer(a, Intent.ACTION_CREATE_DOCUMENT, key);
        assertEquals("GarviBex-key.json", req.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Key file saved", Drive.toast());
        // The saved file must not hold the secret as plain text.
        assertFalse(text(key).contains("secret-1"));

        tap(a, "Travel data key");
        tap(a, "Remove key");
        assertFalse(Store.vtClientSet(a));
        tap(a, "Travel data key");
        tap(a, "Get key from file");
        answer(a, Intent.ACTION_OPEN_DOCUMENT, key);
        typePass(a, "long enough", null);
        assertEquals("Key received", Drive.toast());
        assertEquals("id-1", Store.vtId(a));
        assertEquals("secret-1", Store.vtSecret(a));
        assertTrue("sheet redrawn", Drive.shows(a, "The travel data key is set."));
    }

    @Test
    public void keyFileErrorsGetTheirMessages() throws Exception {
        MainActivity a = settings(Drive.start());
        tap(a, "Travel data key");
        tap(a, "Save key to file");
        // With no key set, saving is refused before any passphrase dialog opens.
        assertEquals("No travel data key is set.", Drive.toast());

        Store.setVtKey(a, "id-1", "secret-1");
        tap(a, "Travel data key");
        tap(a, "Save key to file");
        // "short" has five characters, one below the minimum of six.
        typePass(a, "short", "short");
        assertEquals("Use at least 6 characters.", Drive.toast());
        typePass(a, "long enough", "long enougH");
        assertEquals("The passphrases differ.", Drive.toast());
        // No picker is started until both passphrase checks pass.
        assertNull("no file picker yet", shadowOf(a).getNextStartedActivity());
        Drive.dialog().dismiss();

        File key = file(a, "key.json");
        try (OutputStream out = new FileOutputStream(key)) {
            // A valid key file for a different id, so a wrong passphrase must leave id-1 in place.
            KeyShare.write("id-2", "secret-2", "long enough", out);
        }
        File other = file(a, "other.json");
        // Valid JSON with the app name but kind "routes", which must be rejected as not a key
        // file.
        Files.write(other.toPath(), "{\"app\":\"GarviBex\",\"kind\":\"routes\"}".getBytes(StandardCharsets.UTF_8));
        String[][] cases = {{"key.json", "not this one", "Wrong passphrase."},
                {"other.json", "long enough", "This is not a key file."}};
        for (String[] c : cases) {
            tap(a, "Travel data key");
            tap(a, "Get key from file");
            answer(a, Intent.ACTION_OPEN_DOCUMENT, file(a, c[0]));
            typePass(a, c[1], null);
            // The file name serves as the assert message, to tell the two cases apart.
            assertEquals(c[0], c[2], Drive.toast());
            assertEquals("id-1", Store.vtId(a));
        }
    }

    @Test
    public void busWatchFileHoldsEachLineOnceAndTheKey() throws Exception {
        MainActivity a = Drive.start();
        Store.setVtKey(a, "id-1", "secret-1");
        Route ra = route(a, "A"), rb = route(a, "B");
        Fav f1 = new Fav(), f2 = new Fav(), f3 = new Fav();
        f1.label = "Morning";
        f1.lines.addAll(Arrays.asList("16", "17"));
        f2.label = "Evening";
        f2.lines.addAll(Arrays.asList("17", "58"));
        f3.label = "Noon";
        ra.favs.addAll(Arrays.asList(f1, f3));
        rb.favs.add(f2);
        Store.updateRoute(a, ra);
        Store.updateRoute(a, rb);
        settings(a);

        tap(a, "Export bus lines");
        // A favourite with no known lines is listed unchecked, with a note.
        assertTrue(Drive.shows(a, "\u2610  A \u00b7 Noon  (lines not known yet)"));
        tap(a, "Next");
        typePass(a, "long enough", "long enough");
        File out = file(a, "bus.json");
        Intent req = answer(a, Intent.ACTION_CREATE_DOCUMENT, out);
        assertEquals("GarviBex-buswatch.json", req.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("3 bus lines saved", Drive.toast());

        JSONObject o = new JSONObject(text(out));
        assertEquals("busWatch", o.getString("kind"));
        JSONArray lines = o.getJSONArray("lines");
        List<String> got = new ArrayList<>();
        for (int i = 0; i < lines.length(); i++) {
            got.add(lines.getJSONObject(i).getString("line") + ">" + lines.getJSONObject(i).getString("name"));
        }
        // Each line is written once, in order, and the first route holding it gives the name, so
        // 17 is named A rather than B.
        assertEquals(Arrays.asList("16>A", "17>A", "58>B"), got);
        // The embedded key object is a full key file that KeyShare.read can open with the same
        // passphrase.
        KeyShare.Result k = KeyShare.read(new ByteArrayInputStream(
                o.getJSONObject("key").toString().getBytes(StandardCharsets.UTF_8)), "long enough");
        assertEquals("id-1", k.id);
        assertEquals("secret-1", k.secret);
    }

    @Test
    public void badFilesAreRefused() throws Exception {
        MainActivity a = settings(Drive.start());
        File junk = file(a, "junk.txt");
        Files.write(junk.toPath(), "not a backup".getBytes(StandardCharsets.UTF_8));
        tap(a, "Import");
        answer(a, Intent.ACTION_OPEN_DOCUMENT, junk);
        assertEquals("This file is not a backup from this app.", Drive.toast());
        tap(a, "Load settings");
        answer(a, Intent.ACTION_OPEN_DOCUMENT, junk);
        assertEquals("This file is not a settings file.", Drive.toast());
        tap(a, "Import routes");
        answer(a, Intent.ACTION_OPEN_DOCUMENT, junk);
        assertEquals("No routes found in this file.", Drive.toast());
        // A refused route file leaves no dialog open.
        assertNull(Drive.dialog());
    }

    @Test
    public void helpTermsAndCounts() {
        MainActivity a = Drive.start();
        Store.addTrip(a, new Trip());
        settings(a);
        // The counts line shows the single added trip and the current number of cards.
        assertTrue(Drive.shows(a, "1 trips, " + Store.cards(a).size() + " cards"));
        tap(a, "Help");
        // The first 40 characters of help_text are enough to find the help dialog.
        assertTrue(Drive.shows(a, a.getString(R.string.help_text).substring(0, 40)));
        Drive.dialog().dismiss();
        tap(a, "Terms of use");
        String terms = Drive.screen(a);
        assertTrue(terms, terms.contains("Questions: contact@example.org"));
        // The contact placeholder must be replaced in the terms shown.
        assertFalse(terms.contains("{CONTACT}"));
    }
}
