package app.garvibex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsHome() {
        MainActivity a = Drive.start();
        System.out.println(Drive.screen(a));
        assertTrue(Drive.shows(a, "GarviBex"));
    }
}
