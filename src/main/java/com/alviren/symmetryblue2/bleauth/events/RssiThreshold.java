package com.alviren.symmetryblue2.bleauth.events;

import android.content.Context;

import com.alviren.symmetryblue2.bleauth.PrefsStore;

/**
 * Keeps a signal-strength threshold, saved as a decimal string under a preferences key, and tests
 * readings against it with a fixed margin.
 */
public final class RssiThreshold {
    public static RssiThreshold instance = null;

    private static String prefKey;
    private static int defaultThreshold;
    private static int threshold;
    private static int margin;

    static {
        new RssiThreshold();
    }

    private RssiThreshold() {
        instance = this;
        prefKey = "simplethreshold";
        defaultThreshold = -55;
        margin = 18;
        threshold = defaultThreshold;
    }

    public final int getDefaultThreshold() {
        return defaultThreshold;
    }


    public final void setThreshold(int newValue) {

       threshold = newValue;
    }

    public final void loadThreshold(Context context) {
        String res = PrefsStore.instance.getString(context, prefKey);
        // A missing value falls back to the default; a stored string that isn't an integer makes
        // parseInt throw NumberFormatException.
        threshold = res != null ? Integer.parseInt(res) : defaultThreshold;
    }

    public final void saveThreshold(Context context) {
        PrefsStore.instance.putString(context, prefKey, String.valueOf(threshold));
    }

    public final boolean isAboveThreshold(int rssi) {
        // The cutoff sits margin below the threshold: with the default -55 and margin 18, -70
        // passes and -73 does not.
        return rssi > threshold - margin;
    }

    public final void raiseThreshold(int newRssi) {
        // Only ever raises the threshold; a weaker reading leaves it unchanged.
        if (newRssi > threshold) {
            threshold = newRssi;
        }

    }
}
