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

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void settingsShowThePreferenceStoredInAppSettings() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        String key = context.getString(R.string.setting_AutoDownloadWaitSecs_key);
        EditTextPreference wait = (EditTextPreference) fragment.findPreference(key);
        assertEquals(context.getString(R.string.setting_AutoDownloadWaitSecs_title), wait.getTitle().toString());
        wait.setText("5");
        assertEquals("5", context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getString(key, null));
    }
}
