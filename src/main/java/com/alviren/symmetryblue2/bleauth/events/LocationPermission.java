package com.alviren.symmetryblue2.bleauth.events;

import android.app.Activity;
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
        requestCode = 69;
    }

    public final int getRequestCode() {
        return requestCode;
    }

    public final void requestCoarseLocation(Activity fromActivity) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (fromActivity.getBaseContext().checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != 0) {
                fromActivity.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, requestCode);
            } else {
                coarseGranted = true;
                BtStateTracker.instance.setReadiness(PermissionType.COARSE_LOCATION, true);
            }
        } else {
            coarseGranted = true;
            BtStateTracker.instance.setReadiness(PermissionType.COARSE_LOCATION, true);
        }

    }

    public final boolean isCoarseGranted() {
        return coarseGranted;
    }


}
