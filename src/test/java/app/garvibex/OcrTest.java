/*
 * Checks how ticket text becomes flight legs. Some tests draw LINE into a PNG, attach it to a trip
 * or feed it through the file picker, and wait for the text to be read. Others set the read text
 * on the attachment directly, so no image is read and only the parsing runs. The result shows as a
 * list of found flights with a button that adds the ticked ones, and the legs that button adds are
 * checked field by field.
 */
package app.garvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class OcrTest {
    /**
     * The line holds a flight code written with a space, two airport codes, a date, a departure
     * time and an arrival time, all of which the parsed leg must contain.
     */
    private static final String LINE = "SK 1421 GOT ARN 2025-03-05 07:05 08:10";

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A ticket picture: the flight line in a large plain font, black on white. */
    private static File ticketPng() throws Exception {
        // A white background with antialiased 56-point sans text gives the reader plain input. The
        // file is written to the cache directory as ticket.png, the name the tests then tap.
        BufferedImage img = new BufferedImage(1500, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 56));
        g.drawString(LINE, 30, 100);
        g.dispose();
        File f = new File(app().getCacheDir(), "ticket.png");
        ImageIO.write(img, "png", f);
        return f;
    }

    /** A stored trip holding one file. */
    private static Trip trip(String name, Attach at) {
        // Store is not reset here. The tests call this before Drive.start, whose reset leaves the
        // stored trip in place.
        Trip t = new Trip();
        t.name = name;
        t.files.add(at);
        Store.addTrip(app(), t);
        return t;
    }

    private static void assertFlight(Leg l) {
        assertEquals("SK1421", l.flight);
        // The airline is not in LINE, so it is derived from the flight code.
        assertEquals("SAS", l.airline);
        assertEquals("GOT", l.from);
        assertEquals("ARN", l.to);
        assertEquals("2025-03-05", l.depDate);
        assertEquals("07:05", l.depTime);
        assertEquals("08:10", l.arrTime);
    }

    private static void readAndAdd(Activity a) {
        // The reading runs in the background, so the test waits for the add button of the result
        // dialog.
        Drive.await("read text", () -> Drive.shows(a, "Add ticked flights"));
        assertTrue(Drive.screen(a), Drive.shows(a, "SK1421   GOT 07:05 \u2192 ARN 08:10"));
        Drive.tap(a, "Add ticked flights");
        assertEquals("1 flight added", Drive.toast());
    }

    @Test
    public void readTicketAddsTheLeg() throws Exception {
        // The drawn PNG is imported as the trip's one attachment.
        Trip t = trip("Weekend", Att.importFile(app(), ticketPng(), "ticket.png"));
        MainActivity a = Drive.start();
        Drive.tap(a, "Weekend");
        Drive.tap(a, "Read ticket");
        Drive.tap(a, "ticket.png");
        readAndAdd(a);
        Trip s = Store.trip(a, t.id);
        assertEquals(1, s.legs.size());
        assertFlight(s.legs.get(0));
        // The read text is kept on the attachment, and the trip keeps its name.
        assertTrue(s.files.get(0).ocr.contains("GOT ARN"));
        assertEquals("Weekend", s.name);
        assertTrue(Drive.shows(a, "SK1421  SAS"));
    }

    @Test
    public void newTripFromTicketFile() throws Exception {
        File png = ticketPng();
        MainActivity a = Drive.start();
        // The view at index 1 beside the title text is pressed to open the menu that offers a new
        // trip from a ticket.
        ViewGroup head = (ViewGroup) Drive.find(a.getWindow().getDecorView(), "GarviBex").getParent();
        Drive.press(head.getChildAt(1), false);
        Drive.tap(a, "New trip from a ticket");
        // The picker intent is captured rather than launched, and the PNG's file URI is handed
        // back as its result.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Drive.idle();
        readAndAdd(a);
        List<Trip> trips = Store.trips(a);
        assertEquals(1, trips.size());
        // The new trip is named after the leg's from and to codes and holds the picked file under
        // its own name.
        assertEquals("GOT\u2013ARN", trips.get(0).name);
        assertEquals("ticket.png", trips.get(0).files.get(0).name);
        assertFlight(trips.get(0).legs.get(0));
    }

    @Test
    public void undecodableFileEndsInReadFailed() throws Exception {
        File bad = new File(app().getCacheDir(), "bad.pdf");
        // The file has only a PDF header and a few bytes, so decoding it fails.
        Files.write(bad.toPath(), "%PDF-1.4 torn".getBytes(StandardCharsets.US_ASCII));
        Trip t = trip("Broken", Att.importFile(app(), bad, "bad.pdf"));
        MainActivity a = Drive.start();
        Drive.tap(a, "Broken");
        Drive.tap(a, "Read ticket");
        Drive.tap(a, "bad.pdf");
        Drive.await("read failure", () -> Drive.toast().equals(a.getString(R.string.read_failed)));
        // After the failure the find flights dialog still opens, so the text can be entered by
        // hand.
        assertTrue(Drive.shows(a, "Find flights"));
        Drive.field(a, 0).setText(LINE);
        Drive.tap(a, "Close");
        // Closing stores the typed text as the attachment's read text but adds no leg.
        assertEquals(LINE, Store.trip(a, t.id).files.get(0).ocr);
        assertEquals(0, Store.trip(a, t.id).legs.size());
    }

    @Test
    public void legEditorSuggestsFromReadText() {
        Attach at = new Attach();
        at.name = "ticket.png";
        // The read text is set directly, so opening the leg editor only parses it into
        // suggestions.
        at.ocr = LINE;
        Trip t = trip("Suggest", at);
        MainActivity a = Drive.start();
        Drive.tap(a, "Suggest");
        Drive.tap(a, "Add flight");
        assertTrue(Drive.shows(a, "From the tickets"));
        Drive.tap(a, "\u2708 SK1421");
        Drive.tap(a, "\uD83D\uDCCD GOT");
        Drive.tap(a, "From");
        Drive.tap(a, "\uD83D\uDCCD ARN");
        Drive.tap(a, "\uD83D\uDD52 07:05");
        Drive.tap(a, "Departure");
        Drive.tap(a, "Save");
        // Chips from the read text fill the leg, and the flight chip also brings the airline.
        Leg l = Store.trip(a, t.id).legs.get(0);
        assertEquals("SK1421", l.flight);
        assertEquals("SAS", l.airline);
        assertEquals("GOT", l.from);
        assertEquals("ARN", l.to);
        assertEquals("07:05", l.depTime);
    }

    @Test
    public void laterFlightPrintedAfterItsTimesGetsThem() {
        Attach at = new Attach();
        at.name = "ticket.png";
        // The second line gives the times before the flight code and the airports. Both flights
        // must still be listed with their own times.
        at.ocr = LINE + "\n17:40 18:45 SK 1430 ARN GOT";
        trip("Return", at);
        MainActivity a = Drive.start();
        Drive.tap(a, "Return");
        Drive.tap(a, "Read ticket");
        Drive.tap(a, "ticket.png");
        assertTrue(Drive.screen(a), Drive.shows(a, "SK1421   GOT 07:05 \u2192 ARN 08:10"));
        assertTrue(Drive.screen(a), Drive.shows(a, "SK1430   ARN 17:40 \u2192 GOT 18:45"));
    }
}
