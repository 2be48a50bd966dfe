/*
 * Shows a message as a long toast in the given context.
 */
package com.alviren.symmetryblue2.ui.dialog;

import android.content.Context;
import android.widget.Toast;

public class Toaster {
    public static void show(String message, Context context){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
