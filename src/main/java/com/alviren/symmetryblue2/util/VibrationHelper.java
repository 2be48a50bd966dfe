package com.alviren.symmetryblue2.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * Convenience class for managing the handset's vibration motor.
 */
public class VibrationHelper {

    private static Vibrator vibrator;

    /**
     * Vibrates the handset for a short time.
     * @param context Android context
     */
    public static void vibrate(Context context) {
        // Looked up once from the first caller's context, then reused by every later call.
        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        vibrator.vibrate(400);
    }

}
