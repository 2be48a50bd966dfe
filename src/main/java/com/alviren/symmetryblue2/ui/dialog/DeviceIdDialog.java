/*
 * Shows the device id from DeviceIdProvider as a decimal number in a dialog with one close button.
 */
package com.alviren.symmetryblue2.ui.dialog;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.alviren.symmetryblue2.R;
import com.alviren.symmetryblue2.bleauth.transaction.DeviceIdProvider;

public class DeviceIdDialog {
    public static void show(Activity activity){
        // The id is read each time the dialog opens, not cached here.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.device_id)
                .setMessage(Long.toString(DeviceIdProvider.instance.getDeviceIdLong()))
                .setPositiveButton(R.string.button_close, null)
                .show();
    }
}
