/*
 * Asks an Activity for coarse location access and, once it is held, reports it to BtStateTracker
 * as the COARSE_LOCATION readiness flag.
 */
package com.alviren.symmetryblue2.bleauth.events;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public final class LocationPermission {
    private static int requestCode = 69;
    private static boolean coarseGranted;
    public static LocationPermission instance = null;

    static {
        new LocationPermission();
    }

    private LocationPermission() {
        instance = this;
    }

    public final int getRequestCode() {
        return requestCode;
    }

    public final void requestCoarseLocation(Activity fromActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (fromActivity.getBaseContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // When the permission is missing, the system prompt is shown and nothing is marked
                // granted here; the answer comes back to the activity's permission callback tagged
                // with requestCode.
                fromActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
            } else {
                coarseGranted = true;
                BtStateTracker.instance.setReadiness(PermissionType.COARSE_LOCATION, true);
            }
        } else {
            // Below API 23 permissions are granted at install, so the flag is set without asking.
            coarseGranted = true;
            BtStateTracker.instance.setReadiness(PermissionType.COARSE_LOCATION, true);
        }

    }

    public final boolean isCoarseGranted() {
        return coarseGranted;
    }


}
