/*
 * Turns GATT callbacks into BtGattEvent messages on the default EventBus, with errors set whenever
 * the status is not GATT_SUCCESS. Connection changes, descriptor writes, MTU changes and service
 * discovery are posted, carrying the new MTU or the BluetoothGatt as data where relevant.
 * Characteristic changes go straight to GattWriter instead, and RSSI reads are only logged.
 * enableNotifications starts the notification setup, and its completion comes back as a DESC_WRITE
 * event.
 */
package com.alviren.symmetryblue2.bleauth.events;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.alviren.symmetryblue2.bleauth.BleUtils;

import java.util.UUID;

/**
 * Listens for BLE messages sent by connected devices and relays GATT callbacks as EventBus events.
 */
public final class GattCallbackHandler extends BluetoothGattCallback {


    public static GattCallbackHandler instance = new GattCallbackHandler();
    private GattCallbackHandler() {}

    /**
     * Causes a Bluetooth Gatt device to actively listen for incoming messages.
     *
     * @param characteristic Characteristic to use for communications
     * @param gatt Bluetooth device that will be listening
     */
    public final void enableNotifications(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        // Enabling notification locally is not enough on its own. The peer sends notifications
        // only after its client configuration descriptor is written, and that write's result
        // arrives in onDescriptorWrite.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor desc = characteristic.getDescriptor(UUID.fromString(BleUuids.getClientConfigUuid()));
        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(desc);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Incoming notification data bypasses the EventBus and is handed to GattWriter directly.
        GattWriter.instance.onCharacteristicChanged(characteristic);
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // Only the connected and disconnected states post events; connecting and disconnecting are
        // ignored.
        switch (newState) {
            case BluetoothProfile.STATE_DISCONNECTED: {
                org.greenrobot.eventbus.EventBus.getDefault().post(new BtGattEvent(GattEventType.DISCONNECTED, status != BluetoothGatt.GATT_SUCCESS, null));
                break;
            }

            case BluetoothProfile.STATE_CONNECTED: {
                org.greenrobot.eventbus.EventBus.getDefault().post(new BtGattEvent(GattEventType.CONNECTED, status != BluetoothGatt.GATT_SUCCESS, null));
                break;
            }
        }
    }


    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        org.greenrobot.eventbus.EventBus.getDefault().post(new BtGattEvent(GattEventType.DESC_WRITE, status != BluetoothGatt.GATT_SUCCESS, null));

    }



    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        // The negotiated mtu is boxed as Integer data.
        org.greenrobot.eventbus.EventBus.getDefault().post(new BtGattEvent(GattEventType.MTU, status != BluetoothGatt.GATT_SUCCESS, mtu));
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        BleUtils.logDebug("RSSI READ");
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // The gatt object travels as data so a subscriber can look up the discovered services.
        org.greenrobot.eventbus.EventBus.getDefault().post(new BtGattEvent(GattEventType.SVC_DISC, status != BluetoothGatt.GATT_SUCCESS, gatt));
    }
}
