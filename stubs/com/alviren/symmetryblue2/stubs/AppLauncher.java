/*
 * The start command's entry (a host part, not the app's code): runs the app's launcher activity in
 * Robolectric with one stand-in device in range and prints what the screen shows as it changes.
 * Run by the README's start command:
 *   mvn -B -q test -Dtest=AppLauncher -Ddevice=reader|nack-reader|silent-reader|old-reader|enroller
 *       [-Drssi=-50] [-Dmenu=menu_view_device_id|menu_enroll_device|menu_reset_read_range|menu_about]
 *       [-Dconfirm=true|false]
 */
package com.alviren.symmetryblue2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.alviren.symmetryblue2.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInAdapterShadow.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        String device = System.getProperty("device", "reader");
        StandInDevice.Kind kind = StandInDevice.Kind.valueOf(device.toUpperCase().replace('-', '_'));
        host.devices.add(new StandInDevice(kind, "00:11:22:33:44:55",
                Integer.parseInt(System.getProperty("rssi", "-50")), System.out));
        MainActivity activity = host.launch(true);
        host.run(1500);
        String menu = System.getProperty("menu", "");
        if (!menu.isEmpty()) {
            System.out.println("menu: " + menu);
            shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(menu, "id", activity.getPackageName()));
            host.step();
            Dialog dialog = ShadowDialog.getLatestDialog();
            String confirm = System.getProperty("confirm", "");
            if (!confirm.isEmpty() && dialog instanceof AlertDialog && dialog.isShowing()) {
                boolean yes = Boolean.parseBoolean(confirm);
                System.out.println("press: " + (yes ? "CONFIRM" : "CANCEL"));
                ((AlertDialog) dialog).getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            }
        }
        host.run(10000);
        host.close();
    }
}
