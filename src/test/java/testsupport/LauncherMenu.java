package testsupport;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.PopupMenu;

import com.evterel.imagesearch.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.core.TimeUtils;
import app.settings.SharedPrefs;

/** Opens a screen as a user does: the launcher's menu item with the given title. */
public final class LauncherMenu {
    private LauncherMenu() {
    }

    /** The intent that the launcher starts for its menu item with this title. */
    public static Intent choose(String title) {
        Context context = RuntimeEnvironment.getApplication();
        // This stores a category load time 1000 s after now, so an age check against it finds it
        // recent.
        new SharedPrefs(context, "AppUsage").put("LAST_SEARCH_CATEGORY_LOADED_TIME", TimeUtils.nowSeconds() + 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        assertNotNull(main.getSupportActionBar());
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(main, main.getWindow().getDecorView()).getMenu();
        main.onCreateOptionsMenu(menu);
        // Every item with a matching title is selected. With none, no activity starts and null is
        // returned.
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle()))
                main.onOptionsItemSelected(menu.getItem(i));
        // This is null when the selection started no activity.
        return shadowOf(main).getNextStartedActivity();
    }
}
