/*
 * Stand-in for the phone's Bluetooth stack (a host part, not the app's code): a Robolectric
 * BluetoothAdapter shadow whose enable() and disable() announce the new state with
 * ACTION_STATE_CHANGED, as the stack does, so that the app's adapter recovery runs.
 */
package com.alviren.symmetryblue2.stubs;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class StandInAdapterShadow extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean enable() {
        super.enable();
        announce(BluetoothAdapter.STATE_ON);
        return true;
    }

    @Implementation
    @Override
    protected boolean disable() {
        super.disable();
        announce(BluetoothAdapter.STATE_OFF);
        return true;
    }

    private static void announce(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }
}
