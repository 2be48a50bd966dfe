/*
 * Asks for confirmation before resetting the read range; CONFIRM puts RssiThreshold back to its
 * default and saves it, while CANCEL changes nothing.
 */
package com.alviren.symmetryblue2.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alviren.symmetryblue2.R;
import com.alviren.symmetryblue2.bleauth.events.RssiThreshold;

public class ResetRangeDialog {
    /**
     * activity is final because the click listener uses it to get a context for saving.
     */
    public static void show(final Activity activity){
        new AlertDialog.Builder(activity)
                .setTitle(R.string.reset_range_title)
                .setMessage(R.string.reset_range_message)
                .setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        RssiThreshold.instance.setThreshold(RssiThreshold.instance.getDefaultThreshold());
                        // Runs after setThreshold, so the default is already in place when the
                        // save happens.
                        RssiThreshold.instance.saveThreshold(activity.getBaseContext());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }
}
