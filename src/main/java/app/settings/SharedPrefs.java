/*
 * Wraps one named, app-private SharedPreferences file with a generic get and a put that picks the
 * typed editor call from the value's runtime type.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class SharedPrefs {
    private final SharedPreferences prefs;

    public SharedPrefs(Context context, String sharedPrefsName) {
        prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
    }

    public <ValueType> ValueType get(String key, ValueType defaultValue) {
        // getAll returns the stored object as it is. Because the cast is unchecked, a type
        // mismatch only fails where the caller uses the result.
        Object val = prefs.getAll().get(key);
        return val == null
                ? defaultValue
                : (ValueType) val;
    }

    public <ValueType> void put(String key, ValueType value) {
        SharedPreferences.Editor edit = prefs.edit();
        // A null value removes the key, and a type not listed here, such as Double, writes
        // nothing. A Set is checked by its first element only.
        if (value == null)
            edit.remove(key);
        else if (value instanceof Integer)
            edit.putInt(key, (Integer) value);
        else if (value instanceof Boolean)
            edit.putBoolean(key, (Boolean) value);
        else if (value instanceof Float)
            edit.putFloat(key, (Float) value);
        else if (value instanceof Long)
            edit.putLong(key, (Long) value);
        else if (value instanceof String)
            edit.putString(key, (String) value);
        else if (
                value instanceof Set && (((Set<?>) value).isEmpty() ||
                (((Set<?>) value).iterator().next() instanceof String))
            )
            edit.putStringSet(key, (Set<String>) value);
        edit.apply();
    }
}
