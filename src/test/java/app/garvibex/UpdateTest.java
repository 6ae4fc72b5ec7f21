package app.garvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Taps and checks find the update row by this text, which shows the installed version 1.0,
     * build 1.
     */
    private static final String UPDATE_BTN = "\u00b7 1.0 (build 1)";
    private static HttpServer server;
    /**
     * volatile because the handler runs on the server's thread while tests change body and code.
     */
    private static volatile String body;
    private static volatile int code;
    private static final AtomicInteger hits = new AtomicInteger();

    /** Serves the update feed (the JSON of UpdateCheck's top comment) and points Cfg at it. */
    private static void feed(int status, String json, String hosts) throws Exception {
        // Created once for the class; later calls only change the reply.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/feed", x -> {
                hits.incrementAndGet();
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                // The length is the byte count of the UTF-8 body, not its character count.
                x.sendResponseHeaders(code, b.length);
                try (OutputStream o = x.getResponseBody()) { o.write(b); }
            });
            server.start();
        }
        code = status;
        body = json;
        // Counts only the requests made after this call.
        hits.set(0);
        // The feed URL on the port the server chose. The fourth argument lists the hosts allowed
        // for download links.
        Cfg.setForTest("http://127.0.0.1:" + server.getAddress().getPort() + "/feed", null, null, hosts, null);
    }

    @After
    public void reset() {
        Cfg.setForTest(null, null, null, null, null);
    }

    private static NotificationManager nm() {
        return (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notes() {
        return shadowOf(nm());
    }

    private static void settings(MainActivity a) {
        Drive.tapIcon(a, R.drawable.ic_settings);
    }

    /** Settings → updates: the status dialog once the check has answered. */
    private static String status(MainActivity a) {
        settings(a);
        Drive.tap(a, UPDATE_BTN);
        // The check answers asynchronously, so the wait ends once a dialog is up.
        Drive.await("update status", () -> Drive.dialog() != null);
        return Drive.screen(a);
    }

    @Test
    public void startChecksOnceADayAndNotifiesOfNewer() throws Exception {
        feed(200, "{\"version\":\"1.4\",\"build\":2,\"url\":\"https://o/g.apk\"}", "o");
        MainActivity a = Drive.start();
        // The start runs the check on its own, and build 2 above build 1 gives exactly one
        // notification.
        Drive.await("notification", () -> notes().size() == 1);
        Notification n = notes().getAllNotifications().get(0);
        assertEquals(UpdateCheck.SMALL_ICON, n.getSmallIcon().getResId());
        assertEquals("\u2B06 Version 1.4", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("https://o/g.apk", open.getDataString());

        // A second start on the same day; the hit count below shows it made no request.
        Robolectric.buildActivity(MainActivity.class).setup();
        settings(a);
        assertTrue(Drive.shows(a, "\u2B06 1.4 " + UPDATE_BTN));
        Drive.tap(a, UPDATE_BTN);
        Drive.await("update status", () -> Drive.dialog() != null);
        // 2 is the first start's check plus the manual tap.
        assertEquals(2, hits.get());
    }

    @Test
    public void newerVersionOpensOwnLink() throws Exception {
        feed(200, "{\"version\":\"1.4\",\"build\":2,\"url\":\"https://o/g.apk\"}", "o");
        MainActivity a = Drive.start();
        assertTrue(status(a).contains("\u2B06 Version 1.4 (build 2)"));
        Drive.tap(a, "Open link");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://o/g.apk", i.getDataString());
    }

    @Test
    public void upToDateAndFeedErrors() throws Exception {
        feed(200, "{\"version\":\"1.0\",\"build\":1}", "o");
        MainActivity a = Drive.start();
        assertTrue(status(a).contains("Version 1.0 (build 1) \u2713"));
        assertFalse(Drive.shows(a, "Open link"));
        Drive.tap(a, "Close");
        assertEquals(0, notes().size());

        // The next request gets a 500 response.
        code = 500;
        Drive.tap(a, UPDATE_BTN);
        Drive.await("error", () -> Drive.shows(a, "The server reported an error."));
        Drive.tap(a, "Close");
        code = 200;
        // A feed without a build is treated as unreadable.
        body = "{\"version\":\"1.5\"}";
        Drive.tap(a, UPDATE_BTN);
        Drive.await("error", () -> Drive.shows(a, "could not be read"));
    }

    @Test
    public void linkOffOwnHostsRefused() throws Exception {
        // evil.example is not among the allowed hosts, so no Open link button appears and the
        // notification opens the app itself with no data.
        feed(200, "{\"version\":\"1.4\",\"build\":2,\"url\":\"https://evil.example/g.apk\"}", "o");
        MainActivity a = Drive.start();
        assertTrue(status(a).contains("(build 2)"));
        assertFalse(Drive.shows(a, "Open link"));
        Drive.await("notification", () -> notes().size() == 1);
        Intent open = shadowOf(notes().getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertNull(open.getData());
        assertEquals("app.garvibex", open.getComponent().getPackageName());
    }

    /** The system's note that this app was replaced, to the receivers the manifest declares. */
    private static void replaced(Context c) {
        // setPackage limits the broadcast to this app's own receivers.
        c.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(c.getPackageName()));
        Drive.idle();
    }

    @Test
    public void afterUpdateRemindsUntilInstalled() throws Exception {
        feed(200, "{\"version\":\"1.4\",\"build\":2}", "o");
        MainActivity a = Drive.start();
        Drive.await("notification", () -> notes().size() == 1);
        // Cleared so that the notification counted next comes from the replace broadcast alone.
        nm().cancelAll();

        replaced(a);
        // The installed build 1 is still below the feed's 2, so a reminder with the ic_link icon
        // appears.
        assertEquals(R.drawable.ic_link, notes().getAllNotifications().get(0).getSmallIcon().getResId());

        PackageInfo pi = shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName());
        // Edited in place so the app sees build 2, equal to the feed's, and the reminder is
        // removed.
        pi.versionCode = 2;
        replaced(a);
        assertEquals(0, notes().size());
        // Restored so UPDATE_BTN matches again; the row no longer carries the newer-version mark.
        pi.versionCode = 1;
        settings(a);
        assertTrue(Drive.shows(a, "Updates " + UPDATE_BTN));
    }

    @Test
    public void swishGetsTheConfiguredNumber() {
        // Only the second Cfg value is set: the Swish number.
        Cfg.setForTest(null, "070-123 45 67", null, null, null);
        MainActivity a = Drive.start();
        settings(a);
        Drive.tap(a, "About");
        Drive.tap(a, "Swish");
        // Without the Swish package installed, the tap only shows a toast.
        assertEquals("No app can do this.", Drive.toast());
        assertNull(shadowOf(a).getNextStartedActivity());

        PackageInfo swish = new PackageInfo();
        swish.packageName = Pay.SWISH_PKG;
        shadowOf(a.getPackageManager()).installPackage(swish);
        Drive.tap(a, "Swish");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Pay.SWISH_PKG, i.getPackage());
        // The number loses its separators and its leading 0 becomes 46; msg carries the app name.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=GarviBex", i.getDataString());
        // No Vipps button appears in this setup.
        assertFalse(Drive.shows(a, "Vipps"));
    }
}
