/*
 * Shows the outdated firmware warning that MainPresenter opens for an OUTDATED_FIRMWARE event;
 * title and message come from resources, and Ok only closes it.
 */
package com.alviren.symmetryblue2.ui.dialog;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.alviren.symmetryblue2.R;

public class OutdatedFirmwareDialog {
    public static void show(Activity activity){
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_outdated_firmware)
                .setMessage(R.string.message_outdated_firmware)
                .setPositiveButton("Ok", null)
                .show();
    }
}
