/*
 * Stand-in for the phone's Bluetooth stack (a host part, not the app's code): a Robolectric
 * BluetoothAdapter shadow whose enable() and disable() switch the adapter a moment later and announce
 * the new state with ACTION_STATE_CHANGED, as the stack does, so that the app's adapter recovery runs.
 * Turning the radio off ends the LE scans, as it does on a phone.
 */
package com.alviren.symmetryblue2.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@Implements(BluetoothAdapter.class)
public class StandInAdapterShadow extends ShadowBluetoothAdapter {

    /** How long the stack takes to switch the radio. */
    private static final long SWITCH_MS = 500;

    @Implementation
    @Override
    protected boolean enable() {
        switchLater(BluetoothAdapter.STATE_ON);
        return true;
    }

    @Implementation
    @Override
    protected boolean disable() {
        switchLater(BluetoothAdapter.STATE_OFF);
        return true;
    }

    private void switchLater(int state) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (state == BluetoothAdapter.STATE_OFF && scanner != null) {
                for (ShadowBluetoothLeScanner.ScanParams scan : Shadows.shadowOf(scanner).getActiveScans()) {
                    scanner.stopScan(scan.scanCallback());
                }
            }
            setState(state);
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }, SWITCH_MS);
    }
}
