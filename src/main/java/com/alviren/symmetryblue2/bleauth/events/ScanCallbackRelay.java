package com.alviren.symmetryblue2.bleauth.events;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

/**
 * Relays BLE scan results to an EventBus channel with the associated ScanResult.
 */
public final class ScanCallbackRelay extends ScanCallback {
    public static ScanCallbackRelay instance = new ScanCallbackRelay();

    private ScanCallbackRelay() {}

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        // The raw ScanResult is passed on unwrapped; batch results and scan failures are not
        // overridden here.
        org.greenrobot.eventbus.EventBus.getDefault().post(result);
    }
}
