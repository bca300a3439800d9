package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fc.tjlib.base.AppContext;

/**
 * The app's one preference file, opened lazily from the application context; writes are applied in the background.
 */
public class PreferenceStore {

    private static final String NAME = "app_prefs";
    /**
     * volatile lets the double-checked creation publish a fully built instance to other threads.
     */
    private static volatile PreferenceStore instance;
    private final SharedPreferences prefs;

    private PreferenceStore(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static PreferenceStore getInstance() {
        if (instance == null) {
            synchronized (PreferenceStore.class) {
                if (instance == null) {
                    // Created on first use, so AppContext.get() must already return a context by
                    // then.
                    instance = new PreferenceStore(AppContext.get());
                }
            }
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply() returns before the disk write; a get right afterwards already sees the new
        // value.
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
