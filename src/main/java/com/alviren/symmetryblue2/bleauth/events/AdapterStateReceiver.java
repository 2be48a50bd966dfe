/*
 * Once registered, listens for Bluetooth adapter state broadcasts. On a switch to fully on or
 * fully off, it updates BluetoothState and posts a BtAdapterEvent on the default EventBus.
 * Intermediate states such as turning on or turning off are ignored, so subscribers only hear
 * about completed transitions.
 */
package com.alviren.symmetryblue2.bleauth.events;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * A BroadcastReceiver that monitors changes in Bluetooth adapter state.
 *
 * Automatically manages BluetoothState references when adapter is turned on or off.
 */
public final class AdapterStateReceiver extends BroadcastReceiver {
    public static AdapterStateReceiver instance = new AdapterStateReceiver();

    private AdapterStateReceiver() {}

    /**
     * Registers the AdapterStateReceiver with Android's OS.
     * @param context Android context
     */
    public final void register(Context context) {
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // onReceive only fires after this registration with the given context.
        context.registerReceiver(this, theFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing extra defaults to STATE_OFF, which the branch below handles as the adapter
            // going off.
            Integer state = intent != null ? intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) : null;
            if (state != null && state == BluetoothAdapter.STATE_ON) {
                // BluetoothState is updated before posting, so the update has already happened
                // when any subscriber handles the event.
                BluetoothState.instance.initAdapter(context);
                org.greenrobot.eventbus.EventBus.getDefault().post(new BtAdapterEvent(true));
            } else if (state != null && state == BluetoothAdapter.STATE_OFF) {
                BluetoothState.instance.clearReferences();
                org.greenrobot.eventbus.EventBus.getDefault().post(new BtAdapterEvent(false));
            }
        }
    }
}
