/*
 * Shows fixed startup instructions with an Ok button that only closes the dialog.
 */
package com.alviren.symmetryblue2.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;

public class InstructionsDialog {
    public static void show(Activity activity){
        // Uses the framework AlertDialog, unlike the about, device id and firmware dialogs, which
        // use the support one.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("Symmetry Blue Instructions");
        dialog.setMessage("To begin using this app, make sure bluetooth is enabled on your device.\n\n Once the app is running, simply touch your device to any compatible reader to authenticate.");
        dialog.setPositiveButton("Ok", null);
        dialog.show();

    }
}
