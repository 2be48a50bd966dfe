package com.alviren.symmetryblue2.bleauth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Convenience class for putting and getting shared preferences.
 */
public final class PrefsStore {

    public static PrefsStore instance = new PrefsStore();

    private static String prefsName = "persistsharedpreferences";

    private PrefsStore() {}

    private static String emptyValue = "";

    /**
     * Gets the value stored for a key.
     * @param context Android context
     * @param key Key to match
     * @return Stored value, or null if missing or empty
     */
    public final String getString(Context context, String key) {
        // Both methods open the same private file, so values put here are what getString reads
        // back.
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // Missing keys default to the empty string, so a stored "" and an absent key both return
        // null and callers cannot tell them apart.
        String result = prefs.getString(key, emptyValue);
        if (!emptyValue.equals(result)) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Persists a key/value pair.
     * @param context Android context
     * @param key Key to persist
     * @param value Value to persist
     */
    public final void putString(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(key, value);
        // commit writes before returning, unlike apply, so the value is on disk once putString
        // ends.
        editor.commit();
    }

}
