/*
 * Shows the app's preference screen by placing a PreferenceFragment in the activity's content
 * view. Before inflating the preference XML, the fragment points its PreferenceManager at the
 * AppSettings shared-preferences file, so edits go there instead of the default file. Every resume
 * puts the window back into fullscreen.
 */
package com.evterel.imagesearch;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import app.core.UiUtils;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName("AppSettings");
            addPreferencesFromResource(R.xml.app_main_settings);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        UiUtils.enterFullscreen(this);
    }
}
