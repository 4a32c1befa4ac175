/*
 * Opens the settings screen the way the launcher menu does and checks that the fragment in
 * android.R.id.content shows the auto-download wait preference under its title. It then checks
 * that setting the preference's text writes straight into the private "AppSettings"
 * shared-preferences file under the same key.
 */
package com.evterel.imagesearch;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.LauncherMenu;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void settingsShowThePreferenceStoredInAppSettings() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = LauncherMenu.choose("Settings");
        // The menu entry must resolve to SettingsActivity itself, so the intent given to
        // buildActivity starts the real screen.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        String key = context.getString(R.string.setting_AutoDownloadWaitSecs_key);
        EditTextPreference wait = (EditTextPreference) fragment.findPreference(key);
        assertEquals(context.getString(R.string.setting_AutoDownloadWaitSecs_title), wait.getTitle().toString());
        // The value is read back as the string "5" because an EditTextPreference stores its text
        // as a string.
        wait.setText("5");
        assertEquals("5", context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getString(key, null));
    }
}
