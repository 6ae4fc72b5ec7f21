/*
 * Checks that every static int field in each nested class of R names, through the app's Resources,
 * an entry of the same name whose resource type equals the nested class's simple name. The count
 * of fields checked must be exactly 631, so adding or removing an id without changing that total
 * fails the test.
 */
package app.garvibex;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** R.java is hand-written: every id it gives must name the same resource in the compiled apk. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void everyIdOfRJavaNamesItsResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int n = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // getInt(null) reads a static field; a field that is not a static int would throw
                // here.
                int id = f.getInt(null);
                String where = type.getSimpleName() + "." + f.getName();
                assertEquals(where, f.getName(), res.getResourceEntryName(id));
                assertEquals(where, type.getSimpleName(), res.getResourceTypeName(id));
                n++;
            }
        }
        assertEquals(631, n);
    }
}
