package com.alviren.symmetryblue2.bleauth.events

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import com.alviren.symmetryblue2.bleauth.BleUtils.logDebug
import com.alviren.symmetryblue2.bleauth.BleUtils.toHex
import com.alviren.symmetryblue2.bleauth.transaction.BleTransceiver
import com.alviren.symmetryblue2.bleauth.transaction.DeviceCooldown
import com.alviren.symmetryblue2.bleauth.transaction.DeviceIdProvider
import com.alviren.symmetryblue2.bleauth.transaction.EnrollerTransaction
import com.alviren.symmetryblue2.bleauth.transaction.ReaderTransaction
import com.alviren.symmetryblue2.bleauth.transaction.Transceiver
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.UUID

@SuppressLint("MissingPermission")
object BleController {

    //scan settings
    private val scanSettings =
        ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

    //scan filters
    private val readerFilters =
        listOf(
                buildFilter("ETHS"),
                buildFilter("AMAG"))

    //enroller filter
    private val enrollerFilters =
        listOf(buildFilter("AMAGE"))

    //android version and desired retry count
    val maxRetries: Int
        get() = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) 33 else 2

    //retry counter
    private var retryCount = 0

    //android app context
    private var context: Context? = null

    //adapter status
    private var adapterRestarting = false

    //scan status
    private var scanning = false

    //connection tracking state
    private var connecting = false

    //intent mode
    private var mode = Role.READER

    //configure the filter using the preferences mode
    private var activeFilters = readerFilters

    //store the uuid of the characteristic we actually used
    private var characteristicUuid = BleUuids.getNotifyCharUuid()

    //selected transaction handler
    private var transactionHandler: Transceiver = ReaderTransaction

    //helper to generate a filter
    private fun buildFilter(deviceName: String): ScanFilter {
        // Within one filter the device name and service UUID must both match; the list passed to
        // startScan matches if any filter does.
        return ScanFilter.Builder()
                .setDeviceName(deviceName)
                .setServiceUuid(ParcelUuid.fromString(BleUuids.getServiceUuid()))
                .build()
    }

    //connect gatt to the device
    private fun connect(device: BluetoothDevice) {

        //guard against screwing this up
        if (!connecting) {
            //define state machine flag
            connecting = true

            //stop looking for devices =)
            stopScan()

            //update subscribers
            EventBus.getDefault().post(BtUserEvent(BtState.CONNECTING))

            //save the device to the state object
            BluetoothState.device = device

            //connect gatt with our gatt callback handler
            BluetoothState.gatt = BluetoothState.device!!.connectGatt(
                    context!!,
                    false,
                    GattCallbackHandler.instance)
        }
    }

    /**
     * If the service or characteristic is absent nothing is enabled, so no descriptor write
     * follows and no transaction starts.
     */
    private fun enableNotifications(gatt: BluetoothGatt) {
        gatt.getService(UUID.fromString(BleUuids.getServiceUuid()))?.let {

            // attempt to find the correct characteristic based on mode and device model
            findCharacteristic(it)?.let { characteristic ->

                //track the successful characteristic
                BluetoothState.characteristics[characteristicUuid] = characteristic

                // write without response
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

                // use the gatt callback handler to handle notifications
                GattCallbackHandler.instance.enableNotifications(characteristic, gatt)
            }
        }
    }

    private fun findCharacteristic(service: BluetoothGattService): BluetoothGattCharacteristic? {
        // READER prefers the notify characteristic and falls back to the write one; ENROLLER
        // always uses the write one. characteristicUuid records the choice for selectTransaction
        // and onDescriptorWritten.
        var characteristic = if (mode == Role.READER) {
            service.getCharacteristic(UUID.fromString(BleUuids.getNotifyCharUuid()))
        } else null

        if (characteristic != null) {
            characteristicUuid = BleUuids.getNotifyCharUuid()
        } else {
            // When neither exists this returns null, but characteristicUuid is still set to
            // writeCharUuid.
            characteristic = service.getCharacteristic(UUID.fromString(BleUuids.getWriteCharUuid()))
            characteristicUuid = BleUuids.getWriteCharUuid()
        }
        return characteristic
    }

    //react when notifications are received
    private fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic) {
        logDebug("NOTIFICATION: ${toHex(characteristic.value)}")

        // The handler is switched before receive below, so this same notification is processed by
        // BleTransceiver.
        when (characteristic.value[0]) {
            CommandCodes.instance.typeTag -> {
                //new session so we create a model
                transactionHandler = BleTransceiver.instance

                //send over our deviceId
                transactionHandler.send(DeviceIdProvider.instance.deviceIdBytes)
            }
        }

        // A null reply ends the session. The resulting DISCONNECTED event closes the GATT and
        // resumes scanning.
        transactionHandler.receive(characteristic.value)?.let {
            logDebug("WRITE: ${toHex(it)}")
            GattWriter.instance.writePacket(characteristicUuid, it)
        } ?: run {
            GattWriter.instance.cancelTimeout()
            BluetoothState.gatt!!.disconnect()
        }
    }

    //react when descriptor is written so we can exchange data with the reader
    private fun onDescriptorWritten() {
        logDebug("descriptor written")

        // Must run before send below, because the first frame goes through the selected handler.
        selectTransaction()

        val bytesToSend = when (mode) {
            Role.READER -> {
                // The notify characteristic means reader auth with a signed Frame. The write
                // characteristic in READER mode falls back to sending the raw device ID, as
                // ENROLLER does.
                if (characteristicUuid == BleUuids.getNotifyCharUuid()) {
                    //use reader auth
                    //create our initial frame for this transaction (signed)
                    val f = Frame(CommandCodes.instance.typeTag, 0x04, DeviceIdProvider.instance.deviceIdBytes)
                    f.advanceAndSign()
                    f.toBytes()
                } else {
                    //use enroller auth
                    DeviceIdProvider.instance.deviceIdBytes
                }
            }
            Role.ENROLLER -> DeviceIdProvider.instance.deviceIdBytes
            else -> byteArrayOf()
        }

        // When send returns null nothing is written.
        transactionHandler.send(bytesToSend)?.let {
            logDebug("WRITE: ${toHex(it)}")
            GattWriter.instance.writePacket(characteristicUuid, it)
        }
    }

    //handle the connection state
    private fun onConnected() {
        logDebug("connected")

        //request the low power connection priority
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) BluetoothState.gatt!!.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER)

        when (mode) {
            // READER negotiates MTU first and discovers services only in onMtuChanged. ENROLLER
            // skips MTU and discovers after a 100 ms sleep that blocks the event-posting thread.
            Role.READER -> BluetoothState.gatt!!.requestMtu(210)
            Role.ENROLLER -> {
                Thread.sleep(100)
                //discover services now for normal mode
                BluetoothState.gatt!!.discoverServices()
            }
            else -> {
            }
        }

    }

    //handle the disconnection state
    private fun onDisconnected() {
        logDebug("disconnected")
        // Cleared before startScan so the next closest result can trigger a new connect.
        connecting = false
        closeGatt()
        startScan()
    }

    //discover services once the MTU has changed
    private fun onMtuChanged() {
        BluetoothState.gatt!!.discoverServices()
    }

    private fun selectTransaction() {
        when (mode) {
            Role.READER -> {
                if (characteristicUuid == BleUuids.getNotifyCharUuid()) {
                    transactionHandler = ReaderTransaction
                } else if (characteristicUuid == BleUuids.getWriteCharUuid()) {
                    //use enroller auth
                    transactionHandler = EnrollerTransaction
                }
            }
            Role.ENROLLER -> transactionHandler = BleTransceiver.instance
            else -> {
                // do nothing
            }
        }
    }

    //handle an error condition
    private fun onError() {
        //reset our state machine flag
        connecting = false

        //inform subscribers of the error
        EventBus.getDefault().post(BtUserEvent(BtState.ERROR))

        //close the gatt to clear out resources
        closeGatt()

        //set adapter restarting flag
        adapterRestarting = true

        //disable the adapter to flush all resources
        BluetoothState.adapter!!.disable()
    }

    //convenience method
    private fun closeGatt() {
        // Close must come before reset, which nulls the gatt reference.
        BluetoothState.gatt?.close()
        BluetoothState.reset()
    }

    //helper to reset scan and perform a scan check
    private fun retryScan() {
        // Runs on every scan check. Calls up to maxRetries only count, and the next call restarts
        // the scan. With 33, calls 1–33 increment and call 34 resets and restarts.
        if (retryCount < maxRetries) retryCount++ else {
            //reset retry counter
            retryCount = 0

            //force a scan recovery
            stopScan()
            // Does nothing while the adapter is disabled.
            startScan()
        }
    }

    /*
    PUBLIC METHODS
     */

    fun start(context: Context, mode: Role) {
        //save the supplied context
        BleController.context = context

        //subscribe to event bus messages
        EventBus.getDefault().register(this)

        //load our cached threshold
        RssiThreshold.instance.loadThreshold(context)

        //setup the bluetooth state object
        BluetoothState.start(context)

        //set our configured mode
        setMode(mode)
    }

    private fun setMode(newMode: Role) {
        mode = newMode

        // Any other role keeps the previous filters.
        when (mode) {
            Role.READER -> activeFilters = readerFilters
            Role.ENROLLER -> activeFilters = enrollerFilters
            else -> {
                //do nothing
            }
        }
    }

    /**
     * stopScan must run before BluetoothState.release, which nulls the scanner it uses.
     */
    fun shutdown(context: Context) {
        //unregister from the event bus
        EventBus.getDefault().unregister(this)

        //clear our connecting flag
        connecting = false

        //ensure the scanning is stopped
        stopScan()

        //clear scan cache results
        ScanCache.instance.results.clear()

        //release the bluetooth state resources
        BluetoothState.release(context)

        //write the threshold to the cache
        RssiThreshold.instance.saveThreshold(context)

        //reset mode
        mode = Role.READER

        //clear the context
        BleController.context = null
    }

    fun startScan() {
        // The scanning flag keeps a second startScan from reusing the same callback while one scan
        // is active.
        if (!scanning && BluetoothState.adapter!!.isEnabled) {
            logDebug("START FINDING")
            scanning = true
            BluetoothState.scanner!!.startScan(activeFilters, scanSettings, ScanCallbackRelay.instance)
            ScanCache.instance.startTimer()
        }
    }

    /**
     * Always clears the flag and timer. The stop call is skipped when the scanner reference has
     * been cleared.
     */
    fun stopScan() {
        logDebug("STOP FINDING")
        scanning = false
        ScanCache.instance.stopTimer()
        BluetoothState.scanner?.stopScan(ScanCallbackRelay.instance)
    }

    /*
    EVENT HANDLERS
     */

    @Subscribe
    fun onBtAdapterEvent(event: BtAdapterEvent) {
        //react appropriately when the adapter state changes
        when {
        //the adapter is on
            event.isAdapterOn -> {
                BtStateTracker.instance.setReadiness(PermissionType.ADAPTER, true)
            }

        //the adapter is off
            !event.isAdapterOn -> {
                // An off event after onError's disable is the recovery path. After 300 ms a fresh
                // adapter and scanner are fetched and the adapter is re-enabled. Any other off
                // event is a user stop.
                BtStateTracker.instance.setReadiness(PermissionType.ADAPTER, false)

                //handle adapter restarting
                if (adapterRestarting) {
                    //reset flag
                    adapterRestarting = false

                    //attempt to enable the adapter using the callback loop
                    Thread.sleep(300)
                    BluetoothState.initAdapter(context!!)
                    BluetoothState.adapter!!.enable()
                } else {
                    //we use a separate event here since it reflects a manual bluetooth stop
                    EventBus.getDefault().post(BtUserEvent(BtState.STOPPED))
                }
            }
        }
    }

    @Subscribe
    fun onBtGattEvent(event: BtGattEvent) {
        //handle any errors
        if (!event.hasErrors()) {
            // Any event with errors goes to onError whatever its type.
            when (event.type) {
                GattEventType.CONNECTED -> {
                    onConnected()
                }
                GattEventType.DISCONNECTED -> {
                    onDisconnected()
                }
                GattEventType.MTU -> {
                    onMtuChanged()
                }
                GattEventType.SVC_DISC -> {
                    enableNotifications(event.data as BluetoothGatt)
                }
                GattEventType.DESC_WRITE -> {
                    onDescriptorWritten()
                }
                GattEventType.CHAR_CHANGE -> {
                    onCharacteristicChanged(event.data as BluetoothGattCharacteristic)
                }
                GattEventType.ERROR -> {
                    onError()
                }
                else -> {
                    //just nod
                }
            }
        } else {
            onError()
        }
    }

    /**
     * Runs on the main thread, so connect and connectGatt are called from there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClosestResultEvent(event: ClosestResultEvent) {
        logDebug("SCAN CHECK")
        // While connecting, scan checks are ignored and the retry counter does not advance.
        if (!connecting) {
            retryScan()

            event.closestResult?.let {
                logDebug("CLOSEST DEVICE: ${it.rssi}")
                // A device in cooldown is never connected; RUNNING is posted instead.
                if (!DeviceCooldown.instance.isCoolingDown(it.device)) {
                    logDebug("NOT ANTI PASSBACK")
                    //if it is above the threshold, we want to connect to it
                    if (RssiThreshold.instance.isAboveThreshold(it.rssi)) {

                        //if we are acting as a reader, raise threshold so we don't reconnect to the same reader if
                        //we successfully received notifications
                        if (mode == Role.READER) RssiThreshold.instance.raiseThreshold(it.rssi)
                        // In READER mode the threshold was just raised to this RSSI. connect stops
                        // scanning first and does nothing if a connection is already in progress.
                        connect(it.device)
                    } else {
                        //update subscribers
                        EventBus.getDefault().post(BtUserEvent(BtState.IN_RANGE))
                    }
                } else {
                    //we are running but have the sensor malfunction status notifier on
                    EventBus.getDefault().post(BtUserEvent(BtState.RUNNING))
                }
            } ?: EventBus.getDefault().post(BtUserEvent(BtState.RUNNING))
        }
    }

    @Subscribe
    fun onLatchEvent(event: LatchEvent) {
        //user is either viewing the screen or not
        when {
            event.ready -> startScan()
            !event.ready -> stopScan()
        }
    }

    @Subscribe
    fun onScanResult(result: ScanResult) {
        //protect against stupid magic number api values
        if (result.rssi < 0) {
            // Only negative RSSI values are cached; zero or positive readings are dropped.
            ScanCache.instance.addResult(result)
            logDebug("RESULT: ${result.device.name} ${result.rssi}")
        }
    }
}
