/*
 * Reads and writes string values by key in one private SharedPreferences file named by PREFS_NAME,
 * so every Context of the app sees the same values.
 */
package ru.mellalix.feedcat.host;

import android.content.Context;

/**
 * Keeps string values by key in the app's SharedPreferences.
 */
public class Storage {
    private static final String PREFS_NAME = "feedcat";

    /**
     * Returns null when the key was never set.
     */
    public static String getValue(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void setValue(Context context, String key, String value) {
        // apply() writes to disk in the background, but a getValue straight after it already sees
        // the new value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
