/*
 * Holds the process-wide Bluetooth handles: initAdapter sets the adapter and scanner, while the
 * device, GATT connection and characteristic map are assigned by connection code. start registers
 * the adapter-state receiver, then initializes the adapter. reset drops only connection state, so
 * scanning can continue. release drops every handle and unregisters the receiver.
 */
package com.alviren.symmetryblue2.bleauth.events

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context

@SuppressLint("MissingPermission", "StaticFieldLeak")
object BluetoothState {
    /**
     * Exposes the object as a static field so Java callers can reach it as
     * BluetoothState.instance.
     */
    @JvmField val instance = this
    var adapter: BluetoothAdapter? = null
        private set
    var scanner: BluetoothLeScanner? = null
        private set
    var device: BluetoothDevice? = null
    var gatt: BluetoothGatt? = null
    val characteristics: HashMap<String, BluetoothGattCharacteristic> = HashMap()

    fun start(context: Context) {
        //register a receiver for adapter events
        AdapterStateReceiver.instance.register(context)

        //initialize the adapter
        initAdapter(context)
    }

    fun initAdapter(context: Context) {
        //create the adapter and scanner
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        adapter = manager.adapter
        // Throws if the system returns no adapter, so callers must run this only on
        // Bluetooth-capable devices.
        scanner = adapter!!.bluetoothLeScanner
    }

    fun release(context: Context) {
        clearReferences()
        //unregister the adapter broadcast receiver
        context.unregisterReceiver(AdapterStateReceiver.instance)
    }

    /**
     * Leaves the characteristics map untouched; only reset clears it.
     */
    fun clearReferences() {
        //ensure our references are null
        adapter = null
        scanner = null
        device = null
        gatt = null
    }

    fun reset() {
        //clear connection references
        device = null
        gatt = null

        //clear notification characteristics
        characteristics.clear()
    }
}
