/*
 * Holds the app's persisted preferences in four separate SharedPrefs stores and offers typed
 * getters and setters for each. Search history is kept as a Gson JSON string array, and dark mode
 * is kept by its enum constant name.
 */
package app.settings;

import android.content.Context;

import com.evterel.imagesearch.R;

import java.util.Collection;

import com.google.gson.Gson;

public class AppPrefs {
    private final SharedPrefs appSettings, searchFilters, doneFlags, otherUserSettings;
    private static AppPrefs instance;
    private static Gson gson = new Gson();

    private AppPrefs (Context context) {
        appSettings = new SharedPrefs(context, "AppSettings");
        searchFilters = new SharedPrefs(context, "SearchFilters");
        doneFlags = new SharedPrefs(context, "DoneFlags");
        otherUserSettings = new SharedPrefs(context, "OtherUserSettings");
        context.getString(R.string.setting_AutoDownloadWaitSecs_key);
    }

    /**
     * Builds the instance lazily under a class lock. Only the first caller's Context is used, and
     * later Contexts are ignored.
     */
    public static AppPrefs getInstance(Context context) {
        synchronized (AppPrefs.class) {
            if (instance == null)
                instance = new AppPrefs(context);
        }
        return instance;
    }

    //region AppSettings_Region

    public String[] getSearchHistory() {
        // If nothing has been stored yet, the default "[]" gives an empty array instead of null.
        String historyJson = appSettings.get("SEARCH_HISTORY_LIST", "[]");
        return gson.fromJson(historyJson, String[].class);
    }

    public void setSearchHistory(Collection<String> searchHistoryList) {
        appSettings.put("SEARCH_HISTORY_LIST", gson.toJson(searchHistoryList));
    }

    //endregion

    //region SearchFilters_Region

    public boolean isSafeFilterEnabled() {
        // Reads as true until a value has been saved.
        return searchFilters.get("EnableSafeFilter", true);
    }

    public void setSafeFilterEnabled(boolean enable) {
        searchFilters.put("EnableSafeFilter", enable);
    }

    //endregion

    //region DoneFlags_Region

    public boolean isDone(String key) {
        // Any key that was never marked reads as false, and this class offers no way to clear a
        // flag.
        return doneFlags.get(key, false);
    }

    public void markDone(String key) {
        doneFlags.put(key, true);
    }

    //endregion

    //region OtherUserSettings_Region

    public DarkMode getDarkMode() {
        try {
            // An unknown or renamed constant name makes valueOf throw, which falls back to
            // Default.
            return DarkMode.valueOf(otherUserSettings.get("DARK_MODE_CONFIG", DarkMode.Default.name()));
        } catch (Exception e) {
            return DarkMode.Default;
        }
    }

    public void setDarkMode(DarkMode darkMode) {
        otherUserSettings.put("DARK_MODE_CONFIG", darkMode.name());
    }

    //endregion
}
