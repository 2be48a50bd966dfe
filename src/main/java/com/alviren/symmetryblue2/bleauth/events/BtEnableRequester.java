package com.alviren.symmetryblue2.bleauth.events;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

/**
 * Convenience class to send an "Enable Bluetooth" request to the Android Activity
 * that called it.
 */
public final class BtEnableRequester {

    public static BtEnableRequester instance = new BtEnableRequester();
    private BtEnableRequester() {}

    /**
     * The user's answer arrives in the activity's onActivityResult with this code, 0x60 (96), so
     * match on it there.
     */
    private static int requestCode = 0x60;

    /**
     * Sends an "Enable Bluetooth" request intent.
     * @param fromActivity Android Activity to call
     */
    public final void requestEnable(Activity fromActivity) {
        fromActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    }

}
