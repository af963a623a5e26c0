/*
 * Wraps one private SharedPreferences file so the SDK can save, read and delete string and boolean
 * values by key, with every write committed at once.
 */
package games.h365.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value store, one SharedPreferences file.
 */
public class PreferenceStorage {
    private static final String PREFERENCE_NAME = "games.h365.sdk.PREFERENCES";
    private final SharedPreferences preferences;

    public PreferenceStorage(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public void store(String key, String value) {
        // commit() writes synchronously on the calling thread, and its boolean result is ignored,
        // so a failed write goes unreported.
        preferences.edit().putString(key, value).commit();
    }

    public void store(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    /**
     * Returns "" for a key that was never stored.
     */
    public String retrieveString(String key) {
        return preferences.getString(key, "");
    }

    public boolean retrieveBoolean(String key) {
        // A missing key reads as false, so a stored false and an absent key look the same.
        return preferences.getBoolean(key, false);
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
