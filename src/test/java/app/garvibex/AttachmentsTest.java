/*
 * Robolectric tests that drive MainActivity through Drive, by visible labels, to check how
 * pictures and PDFs reach trips and cards. They cover share intents, the document picker, the
 * camera, the clipboard, the full-screen viewer, the long-press file menu and the action rows of a
 * card. Each test sets up data through Store and Att, then asserts on Store contents, toasts,
 * dialogs and started intents. The helpers write real PNG and text files into the cache dir and
 * wrap them as FileProvider content Uris, so the app reads them as it would from another app.
 */
package app.garvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Robolectric runs the Android framework inside the JVM, with a fresh application for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    /**
     * The decoder refuses what is no picture, as on a device (the legacy shadow otherwise makes
     * 100x100 of anything); FileProvider's static root cache would keep an earlier test's data dir.
     */
    @Before
    public void realDecoderFreshProvider() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // This reflects on FileProvider's private static field. If the field is renamed,
        // getDeclaredField throws and every test fails in setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void shareToNewTripStoresTheFileOpensTheTripAndReadsIt() throws Exception {
        // The activity is built here with the share as its launch intent, so stored trips are
        // cleared by hand to make get(0) the trip created below.
        Store.resetForTest();
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png("ticket.png")));
        // setup() runs create, start and resume, so the shared stream is handled on the launch
        // path rather than through onNewIntent.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        Drive.idle();
        assertTrue(Drive.screen(a), Drive.shows(a, "1 file added"));
        // Choosing New trip creates the trip and stores the pending file under it.
        Drive.tap(a, "New trip");
        Trip t = Store.trips(a).get(0);
        assertEquals("New trip", t.name);
        assertEquals("ticket.png", t.files.get(0).name);
        assertTrue(Att.file(a, t.files.get(0)).isFile());
        assertNotNull(Drive.find(a.getWindow().getDecorView(), "ticket.png"));
        // The text of the picture shows up after the tap has returned, so the test waits for it
        // instead of asserting at once.
        Drive.await("the reader", () -> Drive.shows(a, "Text of ticket.png"));
    }

    @Test
    public void shareOntoATripACardAndAStop() throws Exception {
        MainActivity a = Drive.start();
        Trip t = new Trip();
        t.name = "Rome in May";
        Store.addTrip(a, t);
        Card c = card(a, Card.INFO, "Gym pass");
        Card s = card(a, Card.STOP, "Zed Square");

        // Two content Uris in one ACTION_SEND_MULTIPLE must be stored in the order they were
        // shared.
        share(a, Intent.ACTION_SEND_MULTIPLE, "Add to a trip", "Rome in May", content(a, "a.png"), content(a, "b.png"));
        assertEquals(Arrays.asList("a.png", "b.png"), names(Store.trip(a, t.id).files));
        assertNotNull(Drive.find(a.getWindow().getDecorView(), "b.png"));

        share(a, Intent.ACTION_SEND, "Add to a card", "Gym pass", content(a, "c.png"));
        assertEquals(Arrays.asList("c.png"), names(Store.card(a, c.id).files));
        assertNotNull(Drive.find(a.getWindow().getDecorView(), "c.png"));

        // A plain file Uri is accepted too, and choosing a stop switches the stored tab to
        // "stops".
        share(a, Intent.ACTION_SEND, "Add to a stop", "Zed Square", Uri.fromFile(png("d.png")));
        assertEquals(Arrays.asList("d.png"), names(Store.card(a, s.id).files));
        assertEquals("stops", Store.tab(a));
    }

    @Test
    public void shareRefusesNonPicturesAndOffersTheMenuAgainWithoutTrips() throws Exception {
        MainActivity a = Drive.start();
        // The intent carries no MIME type; with the strict decoder the text file is refused, with
        // a toast and no target dialog.
        a.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text("notes.txt"))));
        Drive.idle();
        assertEquals("Nothing could be added.", Drive.toast());
        assertNull(Drive.dialog());

        a.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png("e.png"))));
        Drive.idle();
        // With no trips the choice fails with a toast, yet the pending file stays offered and no
        // trip is created.
        Drive.tap(a, "Add to a trip");
        assertEquals("No trips yet.", Drive.toast());
        assertTrue(Drive.shows(a, "1 file added"));
        assertTrue(Store.trips(a).isEmpty());
    }

    @Test
    public void addFilesPicksPicturesAndPdfsAndRefusesTheRest() throws Exception {
        MainActivity a = Drive.start();
        Card c = card(a, Card.INFO, "Gym pass");
        open(a, "Info", "Gym pass");
        Drive.tap(a, "Add file");
        // Add file starts a picker for a result; the test answers that request itself below.
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.getAction());
        ClipData clip = ClipData.newRawUri("", content(a, "map.png"));
        File pdf = new File(a.getCacheDir(), "cam/plan.pdf");
        // The cam folder already exists because content() above wrote map.png into it; the bytes
        // are only a PDF header and end marker.
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        clip.addItem(new ClipData.Item(FileProvider.getUriForFile(a, "app.garvibex.files", pdf)));
        // A file Uri to a text file: the one item the result must refuse.
        clip.addItem(new ClipData.Item(Uri.fromFile(text("junk.bin"))));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, data);
        Drive.idle();

        // One refused item brings the toast, while the two good ones are still stored in clip
        // order.
        assertEquals("Only pictures and PDFs can be added.", Drive.toast());
        List<Attach> files = Store.card(a, c.id).files;
        assertEquals(Arrays.asList("map.png", "plan.pdf"), names(files));
        assertTrue(files.get(1).isPdf());
        assertNotNull(Drive.find(a.getWindow().getDecorView(), "plan.pdf"));
    }

    @Test
    public void takePhotoAddsTheCameraPictureToTheTrip() throws Exception {
        MainActivity a = Drive.start();
        Trip t = new Trip();
        t.name = "Rome in May";
        Store.addTrip(a, t);
        open(a, "Trips", "Rome in May");
        Drive.tap(a, "Take photo");
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.getAction());
        // EXTRA_OUTPUT names where the camera should write; the test writes a picture at that path
        // before reporting success.
        Uri out = req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        png(new File(a.getCacheDir(), "cam/photo.jpg"));
        assertEquals(FileProvider.getUriForFile(a, "app.garvibex.files", new File(a.getCacheDir(), "cam/photo.jpg")), out);
        // The data Intent is null, as from a camera that wrote to EXTRA_OUTPUT, so the app must
        // read the file it named.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, null);
        Drive.idle();

        List<Attach> files = Store.trip(a, t.id).files;
        assertEquals(1, files.size());
        // The stored name is generated, so only its prefix is checked.
        assertTrue(files.get(0).name, files.get(0).name.startsWith("Photo "));
        assertTrue(Att.file(a, files.get(0)).isFile());
    }

    @Test
    public void pastePictureTakesTheClipboardUri() throws Exception {
        MainActivity a = Drive.start();
        Card c = card(a, Card.INFO, "Gym pass");
        open(a, "Info", "Gym pass");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Plain text on the clipboard is refused with the same toast as a wrong file type.
        cm.setPrimaryClip(ClipData.newPlainText("t", "just text"));
        Drive.tap(a, "Paste picture");
        assertEquals("Only pictures and PDFs can be added.", Drive.toast());
        cm.setPrimaryClip(ClipData.newRawUri("", content(a, "pasted.png")));
        Drive.tap(a, "Paste picture");
        assertEquals(Arrays.asList("pasted.png"), names(Store.card(a, c.id).files));
    }

    @Test
    public void viewerTurnsThroughTheFilesZoomsAndDeletes() throws Exception {
        MainActivity a = Drive.start();
        Trip t = new Trip();
        t.name = "Rome in May";
        t.files.add(Att.importFile(a, png("one.png"), "one.png"));
        t.files.add(Att.importFile(a, png("two.png"), "two.png"));
        Store.addTrip(a, t);
        open(a, "Trips", "Rome in May");
        Drive.tap(a, "one.png");
        ViewerView v = find(a.getWindow().getDecorView(), ViewerView.class);
        assertNotNull(v);
        // The counter shows the position over the number of the trip's files.
        assertNotNull(Drive.find(v, "1/2"));
        Drive.press(Drive.find(v, "Next"), false);
        assertNotNull(Drive.find(v, "two.png"));
        assertNotNull(Drive.find(v, "2/2"));

        ZoomImageView img = find(v, ZoomImageView.class);
        assertNotNull(img.getDrawable());
        // fit is the scale once the picture is fitted to the view. The double taps must reach 2.5
        // times that and then return, within 1 %.
        float fit = scale(img);
        doubleTap(img);
        assertEquals(fit * 2.5f, scale(img), fit * 0.01f);
        doubleTap(img);
        assertEquals(fit, scale(img), fit * 0.01f);

        // Deleting the shown two.png moves the viewer to one.png. Deleting that too closes the
        // viewer, which find then no longer sees as shown.
        Drive.press(Drive.find(v, "Delete"), false);
        yes();
        assertEquals(Arrays.asList("one.png"), names(Store.trip(a, t.id).files));
        assertNotNull(Drive.find(v, "one.png"));
        Drive.press(Drive.find(v, "Delete"), false);
        yes();
        assertTrue(Store.trip(a, t.id).files.isEmpty());
        assertNull(find(a.getWindow().getDecorView(), ViewerView.class));
    }

    @Test
    public void fileMenuOpensWithRenamesAndDeletes() throws Exception {
        MainActivity a = Drive.start();
        Card c = card(a, Card.INFO, "Gym pass");
        c.files.add(Att.importFile(a, png("scan.png"), "scan.png"));
        Store.updateCard(a, c);
        open(a, "Info", "Gym pass");
        // Taken before the rename and delete, so the stored file can still be checked after the
        // entry is gone.
        Attach at = c.files.get(0);

        Drive.longPress(a, "scan.png");
        Drive.tap(a, "Open with");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(at.mime, view.getType());
        assertEquals("content", view.getData().getScheme());
        // The app that opens the file gets a content Uri and a read grant.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        Drive.longPress(a, "scan.png");
        Drive.tap(a, "Rename");
        // A name that is only a space counts as blank and is refused, so the same dialog takes a
        // second try.
        Drive.type(a, "Name", " ");
        Drive.tap(a, "Save");
        assertEquals("Give it a name first.", Drive.toast());
        Drive.type(a, "Name", "Gym card front");
        Drive.tap(a, "Save");
        assertEquals("Gym card front", Store.card(a, c.id).files.get(0).name);
        assertNotNull(Drive.find(a.getWindow().getDecorView(), "Gym card front"));

        Drive.longPress(a, "Gym card front");
        Drive.tap(a, "Delete");
        yes();
        assertTrue(Store.card(a, c.id).files.isEmpty());
        // Deleting the entry also removes the imported file from storage.
        assertFalse(Att.file(a, at).exists());
    }

    @Test
    public void cardRowsCallMessageOpenLinksAndShowAndCopySecrets() {
        MainActivity a = Drive.start();
        Card c = card(a, Card.INFO, "Gym pass");
        // The number carries dashes and spaces; the sms Uri below must hold only its digits.
        c.items.add(new Item("Desk", "031-12 34 56", Item.AUTO));
        c.items.add(new Item("Site", "www.gym.se", Item.AUTO));
        c.items.add(new Item("Door code", "4711", Item.SECRET));
        Store.updateCard(a, c);
        open(a, "Info", "Gym pass");

        Drive.tap(a, "Call");
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
        Drive.tap(a, "Message");
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:031123456", sms.getDataString());
        Drive.tap(a, "Open link");
        assertEquals("https://www.gym.se", shadowOf(a).getNextStartedActivity().getDataString());

        // A SECRET item stays hidden until it is toggled.
        assertFalse(Drive.shows(a, "4711"));
        Drive.tap(a, "Show / hide");
        assertTrue(Drive.shows(a, "4711"));
        Drive.tap(a, "Copy");
        assertEquals("Copied", Drive.toast());
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("4711", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // ---------------------------------------------------------------

    private static File png(String name) throws Exception {
        // Pictures go into cache/cam, the folder where the camera test also expects its photo.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cam");
        dir.mkdirs();
        return png(new File(dir, name));
    }

    private static File png(File f) throws Exception {
        f.getParentFile().mkdirs();
        // A real 120x80 PNG with a blue rectangle, so the strict decoder accepts it and the viewer
        // has a drawable to scale.
        BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 80);
        g.setColor(Color.BLUE);
        g.fillRect(10, 10, 50, 30);
        g.dispose();
        ImageIO.write(img, "png", f);
        return f;
    }

    private static File text(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Plain text bytes, which the strict decoder refuses as a picture.
        Files.write(f.toPath(), "not a picture at all\n".getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A content Uri from the app's FileProvider for a new picture, as a picker or another app hands it. */
    private static Uri content(Context c, String name) throws Exception {
        return FileProvider.getUriForFile(c, "app.garvibex.files", png(name));
    }

    private static Card card(Context ctx, int type, String title) {
        Card c = new Card();
        c.type = type;
        c.title = title;
        c.code = type == Card.STOP ? "Z" : "";
        Store.addCard(ctx, c);
        return c;
    }

    private static void open(MainActivity a, String tab, String title) {
        Drive.tap(a, tab);
        Drive.tap(a, title);
    }

    /**
     * Acts like another app sharing: one Uri goes into EXTRA_STREAM alone and several go in as an
     * array list. The two taps then pick the kind of target and the named entry.
     */
    private static void share(MainActivity a, String action, String target, String choice, Uri... uris) {
        Intent i = new Intent(action);
        if (uris.length == 1) i.putExtra(Intent.EXTRA_STREAM, uris[0]);
        else i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
        a.onNewIntent(i);
        Drive.idle();
        Drive.tap(a, target);
        Drive.tap(a, choice);
    }

    /**
     * Confirms the open AlertDialog with its positive button and lets queued work run.
     */
    private static void yes() {
        ((AlertDialog) Drive.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.idle();
    }

    private static List<String> names(List<Attach> files) {
        List<String> out = new ArrayList<>();
        for (Attach at : files) out.add(at.name);
        return out;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first, and the first match wins. isShown skips hidden views, so a closed viewer is
        // not found.
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T hit = find(((ViewGroup) v).getChildAt(i), type);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static float scale(ZoomImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        // Reads the X scale from the image matrix.
        return m[Matrix.MSCALE_X];
    }

    private static void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Down times t, t, t+120, t+120 and event times t, t+60, t+120, t+180 make two taps
            // 120 ms apart at the center, inside the double-tap window.
            MotionEvent e = MotionEvent.obtain(t + (i / 2) * 120L, t + i * 60L, actions[i], x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        Drive.idle();
    }
}
