/*
 * Walks each nested class of the generated R and checks that every int field, passed to
 * Resources.getResourceName, gives back the package, the nested class's simple name as type, and
 * the field's own name. For example R.string.x must resolve to "com.ralbenor.app:string/x".
 */
package com.ralbenor.app;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Every id in R names the resource of the same name: ids and res/ have not drifted apart. */
    @Test public void everyRFieldResolvesToItsOwnName() throws Exception {
        Resources r = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // int[] fields such as styleable arrays are skipped; only single ids are checked.
                if (f.getType() != int.class) continue;
                f.setAccessible(true);
                int id = f.getInt(null);
                assertEquals(type.getSimpleName() + "." + f.getName(),
                        "com.ralbenor.app:" + type.getSimpleName() + "/" + f.getName(), r.getResourceName(id));
            }
        }
    }
}
