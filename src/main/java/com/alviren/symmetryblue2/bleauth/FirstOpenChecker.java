package com.alviren.symmetryblue2.bleauth;

import android.content.Context;

/**
 * Stores a flag in SharedPreferences that indicates whether the application had previously been run.
 *
 * If the flag has not been set, the application is assumed to be started for the first time.
 */
public final class FirstOpenChecker {

    public static FirstOpenChecker instance = new FirstOpenChecker();

    private FirstOpenChecker() {}

    private static String prefKey = "isFirstOpen";

    /**
     * Checks for the existence of the "isFirstOpen" flag and sets it if missing.
     * @param context Android context
     * @return true if the flag was not set before
     */
    public final boolean checkAndMarkFirstOpen(Context context) {
        String prefValue = PrefsStore.instance.getString(context, prefKey);
        // A stored empty string also reads as null here, so it counts as a first open. Only the
        // first call on fresh preferences returns true, and the flag is committed before
        // returning.
        if (prefValue == null) {
            PrefsStore.instance.putString(context, prefKey, "true");
            return true;
        } else {
            return false;
        }
    }

}
