/*
 * Three night-mode choices, each pairing a display label returned by toString with the matching
 * AppCompatDelegate mode in modeValue. AppPrefs saves them by constant name.
 */
package app.settings;

import androidx.appcompat.app.AppCompatDelegate;

public enum DarkMode {
    Off("Always Off", AppCompatDelegate.MODE_NIGHT_NO),
    On("Always On", AppCompatDelegate.MODE_NIGHT_YES),
    Default("System Default", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

    DarkMode(String label, int modeValue) {
        this.label = label;
        this.modeValue = modeValue;
    }

    private final String label;

    @Override
    public String toString() {
        return label;
    }

    public final int modeValue;
}
