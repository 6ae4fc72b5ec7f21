/*
 * Runs the travel data key dialog from settings against a local server. Drive.vt, called after
 * start, points the app at the server and saves the matching key, so settings first reports a key
 * as set. The test helper types an id and a secret, taps Test, and waits up to 20 seconds for the
 * answer to appear, because the check does not finish on the main looper alone.
 */
package app.garvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings → travel data key: remove, test and save, on the Västtrafik stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KeyTest {

    private static void keyDialog(MainActivity a) {
        Drive.tap(a, "Travel data key");
        // The dialog is open once its secret field label shows.
        assertTrue(Drive.shows(a, "Client secret"));
    }

    private static void test(MainActivity a, String id, String secret, String answer) {
        Drive.type(a, "Client id", id);
        Drive.type(a, "Client secret", secret);
        Drive.tap(a, "Test");
        Drive.await(answer, () -> Drive.shows(a, answer));
    }

    @Test
    public void keyIsRemovedTestedAndSaved() throws Exception {
        MainActivity a = Drive.start();
        Drive.vt();
        Drive.tapIcon(a, R.drawable.ic_settings);
        assertTrue(Drive.shows(a, "The travel data key is set."));

        keyDialog(a);
        Drive.tap(a, "Remove key");
        assertEquals("Key removed", Drive.toast());
        // Removing the key clears it from Store, and settings then shows that no key is set.
        assertFalse(Store.vtClientSet(a));
        assertTrue(Drive.shows(a, "No travel data key yet"));

        keyDialog(a);
        // Empty fields give the no-key answer, a wrong secret is rejected, and the matching pair
        // is reported as working.
        test(a, "", "", "No travel data key is set.");
        test(a, "test-id", "wrong", "did not accept the key");
        test(a, "test-id", "test-secret", "The key works.");
        // A test run, even a successful one, leaves the saved key unset.
        assertFalse("a test saves nothing", Store.vtClientSet(a));

        Drive.tap(a, "Save");
        assertEquals("Key saved", Drive.toast());
        // Save stores both halves of the key, and settings reports it as set again.
        assertEquals("test-id", Store.vtId(a));
        assertEquals("test-secret", Store.vtSecret(a));
        assertTrue(Drive.shows(a, "The travel data key is set."));
    }
}
