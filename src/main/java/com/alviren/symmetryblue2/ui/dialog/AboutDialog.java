/*
 * Shows the app's version name, read from the package manager, in a dialog with a single close
 * button.
 */
package com.alviren.symmetryblue2.ui.dialog;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.alviren.symmetryblue2.R;

public class AboutDialog {
    public static void show(Activity activity) {
        // If the app's own package info can't be found, the message shows "ERROR" in place of the
        // version and the dialog still opens.
        String versionName = "ERROR";
        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.about)
                .setMessage("Symmetry Blue Version " + versionName)
                .setPositiveButton(R.string.button_close, null)
                .show();
    }
}
