/*
 * Helpers that drive the app only through its views. top is the latest dialog still showing, else
 * the activity's window, and walk visits visible views depth-first in tree order until a visitor
 * returns true. find, field and tapIcon build on walk. press climbs to the nearest tappable
 * ancestor, clicks it, then runs the main looper so posted work is done before the next assertion.
 * vt and geo start their servers once per test JVM in static fields but repoint the app's static
 * endpoints on every call. Tests call them after start, which drops the data caches first.
 */
package app.garvibex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GeoServer;
import standin.VtServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app as a user would: finds views by their text, taps them, types, waits for work. */
final class Drive {
    /**
     * The class holds only static helpers and is never instantiated.
     */
    private Drive() {}

    /** A fresh app: the data caches of an earlier test are dropped first. */
    static MainActivity start() {
        Store.resetForTest();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Work posted during setup runs before the test looks at the screen.
        idle();
        return a;
    }

    private static VtServer vt;
    private static GeoServer geo;

    /** Points the app at the Västtrafik stand-in (started once) and saves its key pair. */
    static VtServer vt() throws IOException {
        if (vt == null) vt = VtServer.start(0, "test-id", "test-secret");
        // The endpoints are set on every call, while the server is started only when none exists
        // yet.
        Vt.tokenUrl = vt.tokenUrl();
        Vt.api = vt.api();
        Vt.tsApi = vt.tsApi();
        // The saved key pair is the one the server was started with, so the app's requests are
        // accepted.
        Store.setVtKey(RuntimeEnvironment.getApplication(), "test-id", "test-secret");
        return vt;
    }

    /** Points the app at the address search and tile stand-in (started once). */
    static GeoServer geo() throws IOException {
        if (geo == null) geo = GeoServer.start(0);
        Geo.nominatim = geo.nominatim();
        Geo.tileBase = geo.tileBase();
        return geo;
    }

    static void idle() {
        // This runs the tasks queued on the main looper. Work on other threads is not waited for,
        // which is what await is for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds; background work (network, OCR) gets up to 20 s. */
    static void await(String what, BooleanSupplier cond) {
        // The deadline is measured in wall-clock time. Each pass runs the main looper, so
        // callbacks posted by background threads run, then checks cond and sleeps about 15 ms.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // On timeout the test fails with an assertion error that names what it waited for.
        fail("timed out waiting for " + what);
    }

    /** The latest dialog still showing, or null. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The list can hold dialogs that are no longer showing, so it is scanned from the newest
        // and only a showing one is returned.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** What the user sees on top: the latest showing dialog, else the activity's window. */
    static View top(Activity a) {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    /** The visible texts under root, in tree order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        walk(root, v -> {
            // Input fields and empty texts are left out, and the visitor always returns false, so
            // the whole visible tree is read.
            if (v instanceof TextView && !(v instanceof EditText)) {
                CharSequence t = ((TextView) v).getText();
                if (t != null && t.length() > 0) out.add(t.toString());
            }
            return false;
        });
        return out;
    }

    static String screen(Activity a) {
        // The joined texts serve as the failure message when an expected view is missing.
        return String.join(" | ", texts(top(a)));
    }

    /** The first visible TextView whose text contains s, or null. */
    static TextView find(View root, String s) {
        View[] hit = {null};
        walk(root, v -> {
            // The match is on contains, so "Bali" also matches a longer label. Returning true
            // stops the walk at the first hit in tree order.
            if (v instanceof TextView && !(v instanceof EditText)
                    && ((TextView) v).getText().toString().contains(s)) {
                hit[0] = v;
                return true;
            }
            return false;
        });
        return (TextView) hit[0];
    }

    static boolean shows(Activity a, String s) {
        return find(top(a), s) != null;
    }

    /** Taps the view showing s on the top window (or its nearest tappable parent). */
    static void tap(Activity a, String s) {
        View v = find(top(a), s);
        // The failure message lists everything on screen.
        assertNotNull("no \"" + s + "\" on screen: " + screen(a), v);
        press(v, false);
    }

    static void longPress(Activity a, String s) {
        View v = find(top(a), s);
        assertNotNull("no \"" + s + "\" on screen: " + screen(a), v);
        press(v, true);
    }

    static void press(View v, boolean longClick) {
        View t = v;
        // The search climbs the parents until one accepts the kind of click wanted, so a label
        // inside a clickable row clicks the row. The climb stops with null once the parent is no
        // longer a View, above the root.
        while (t != null && !(longClick ? t.isLongClickable() : t.isClickable())) {
            t = t.getParent() instanceof View ? (View) t.getParent() : null;
        }
        assertNotNull("nothing tappable around " + v, t);
        // The click runs synchronously, and the idle then runs whatever it posted.
        if (longClick) t.performLongClick(); else t.performClick();
        idle();
    }

    /** The n-th visible input field on the top window. */
    static EditText field(Activity a, int n) {
        List<EditText> all = new ArrayList<>();
        walk(top(a), v -> {
            // Input fields are collected in tree order, and only visible ones, because walk skips
            // hidden subtrees.
            if (v instanceof EditText) all.add((EditText) v);
            return false;
        });
        // An index past the end gives null here, so the test fails with the screen text rather
        // than an index error.
        assertNotNull("no field " + n + ": " + screen(a), n < all.size() ? all.get(n) : null);
        return all.get(n);
    }

    /** The input field whose hint contains hint. */
    static EditText field(Activity a, String hint) {
        EditText[] hit = {null};
        walk(top(a), v -> {
            // Fields without a hint are skipped, and the first hint containing the text wins.
            if (v instanceof EditText && ((EditText) v).getHint() != null
                    && ((EditText) v).getHint().toString().contains(hint)) {
                hit[0] = (EditText) v;
                return true;
            }
            return false;
        });
        assertNotNull("no field \"" + hint + "\": " + screen(a), hit[0]);
        return hit[0];
    }

    static void type(Activity a, String hint, String text) {
        // setText fires the field's text listeners. The idle then lets updates they post, such as
        // list filtering, run.
        field(a, hint).setText(text);
        idle();
    }

    static String toast() {
        CharSequence t = ShadowToast.getTextOfLatestToast();
        // With no toast yet the result is "", so tests can compare with equals directly.
        return t == null ? "" : t.toString();
    }

    static void back(MainActivity a) {
        // The activity's back handling is called directly, without a key event.
        a.onBackPressed();
        idle();
    }

    /** Taps the first icon drawn from drawable res on the top window (icons with no caption: +, gear). */
    static void tapIcon(Activity a, int res) {
        View[] hit = {null};
        walk(top(a), v -> {
            // A match needs an ImageView whose drawable was created from the given resource id, so
            // icons without a caption can still be found. The first match in tree order is
            // pressed.
            if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null
                    && shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId() == res) {
                hit[0] = v;
                return true;
            }
            return false;
        });
        assertNotNull("no icon " + res + ": " + screen(a), hit[0]);
        press(hit[0], false);
    }

    /**
     * The visitor returns true to end the walk.
     */
    private interface Visit { boolean stop(View v); }

    private static boolean walk(View v, Visit visit) {
        // Views that are gone or invisible are skipped along with their children.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (visit.stop(v)) return true;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // A true result from any child passes straight up and ends every enclosing loop.
            for (int i = 0; i < g.getChildCount(); i++) if (walk(g.getChildAt(i), visit)) return true;
        }
        return false;
    }
}
