/*
 * Starts the whole app once inside Robolectric against local HTTP servers. VtServer and GeoServer
 * run on free ports, and the static address fields of Vt and Geo are pointed at them before
 * MainActivity is built, so they are in place when the activity is created. The first screen and
 * each starter tab are printed for a person to read. The activity is torn down before the servers
 * stop.
 */
package app.garvibex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

import standin.GeoServer;
import standin.VtServer;

/**
 * The start: Robolectric is the host that starts the app. Brings up the stand-ins of stubs/ on
 * 127.0.0.1, points the app's replaceable addresses at them, takes MainActivity through its
 * lifecycle and prints what the first screen shows. Not part of the normal test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp") // tall enough that every starter card is laid out
public class StartApp {
    @Test
    public void start() throws Exception {
        // A fresh random id and secret for every run, handed to VtServer below. The id is the
        // prefix id- plus the first 8 characters of a UUID.
        String id = "id-" + UUID.randomUUID().toString().substring(0, 8);
        String secret = UUID.randomUUID().toString();
        // Port 0 lets the system pick a free port, which is why every URL is read back from the
        // server object.
        VtServer vt = VtServer.start(0, id, secret);
        GeoServer geo = GeoServer.start(0);
        Vt.tokenUrl = vt.tokenUrl();
        Vt.api = vt.api();
        Vt.tsApi = vt.tsApi();
        Geo.nominatim = geo.nominatim();
        Geo.tileBase = geo.tileBase();

        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets queued work settle before the screen is read.
        Drive.idle();
        print("First screen", app.get());
        // the starter cards, tab by tab
        for (int tab : new int[]{R.string.tab_stops, R.string.tab_airports, R.string.tab_info}) {
            Drive.tap(app.get(), app.get().getString(tab));
            print(app.get().getString(tab), app.get());
        }
        // The only check made: the app name is still on screen after the tab taps.
        assertTrue(Drive.shows(app.get(), app.get().getString(R.string.app_name)));

        // Teardown goes through the lifecycle in order before the servers go away.
        app.pause().stop().destroy();
        vt.stop();
        geo.stop();
    }

    private static void print(String title, MainActivity a) {
        System.out.println("\n== " + title + " ==");
        for (String t : Drive.texts(a.getWindow().getDecorView())) System.out.println("  " + t);
    }
}
