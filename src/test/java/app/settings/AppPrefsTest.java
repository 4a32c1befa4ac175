/*
 * Checks that AppPrefs values written through one instance are read back by a fresh one, and that
 * an unknown stored dark mode falls back to DarkMode.Default. Before each test, reflection sets
 * the private static instance field to null so getInstance builds a new object.
 * valuesSurviveANewInstance calls the same method partway through to force stored values to be
 * read again.
 */
package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The singleton outlives Robolectric's application: start each test, and each re-read, anew. */
    @Before
    public void newInstance() throws Exception {
        Field instance = AppPrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void valuesSurviveANewInstance() throws Exception {
        AppPrefs prefs = AppPrefs.getInstance(context);
        // Defaults before anything is written: empty history, safe filter on, nothing marked done.
        assertArrayEquals(new String[0], prefs.getSearchHistory());
        assertTrue(prefs.isSafeFilterEnabled());
        assertFalse(prefs.isDone("tour"));
        prefs.setSearchHistory(Arrays.asList("cats", "red car"));
        prefs.setSafeFilterEnabled(false);
        prefs.markDone("tour");
        prefs.setDarkMode(DarkMode.On);

        newInstance();
        prefs = AppPrefs.getInstance(context);
        assertFalse(prefs.isSafeFilterEnabled());
        assertTrue(prefs.isDone("tour"));
        assertArrayEquals(new String[] {"cats", "red car"}, prefs.getSearchHistory());
        assertEquals(DarkMode.On, prefs.getDarkMode());
    }

    @Test
    public void unknownDarkModeFallsBackToDefault() {
        // Writes directly to the OtherUserSettings store under the dark-mode key, bypassing the
        // setter, so the stored string matches no DarkMode constant.
        new SharedPrefs(context, "OtherUserSettings").put("DARK_MODE_CONFIG", "Sepia");
        assertEquals(DarkMode.Default, AppPrefs.getInstance(context).getDarkMode());
    }
}
