/*
 * Sends one packet at a time to a named GATT characteristic and watches for its reply. Each write
 * records its target and packet as the pending write and starts a fresh 4000 ms timer. A
 * notification through onCharacteristicChanged cancels the timer and posts a CHAR_CHANGE event
 * flagged false. If the timer fires first, TimeoutTask posts the same event flagged true for the
 * pending characteristic. State is static and set up when the class loads.
 */
package com.alviren.symmetryblue2.bleauth.events;

import com.alviren.symmetryblue2.bleauth.BleUtils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;

import java.util.Timer;
import java.util.TimerTask;

/*
Writes packets to GATT characteristics and posts a timeout event when no notification
arrives in time.
 */
public final class GattWriter {

    public static GattWriter instance = null;
    private static long timeoutMs;

    private static Pair<String, byte[]> pendingWrite;
    /**
     * Volatile, so a Timer replaced on one thread is seen by others.
     */
    private static volatile Timer timer;

    static {
        new GattWriter();
    }

    private GattWriter() {
        instance = this;
        timeoutMs = 4000;
        timer = new Timer("notificationTimeout", true);
    }

    private void scheduleTimeout() {
        // Cancel the previous write's timer before replacing it, so it can't fire a stale timeout.
        timer.cancel();
        // A cancelled Timer cannot schedule new tasks, so every write gets a new daemon Timer that
        // won't keep the process alive.
        timer = new Timer("notificationTimeout", true);
        timer.schedule(new TimeoutTask(), timeoutMs);
    }

    public final long getTimeoutMs() {
        return timeoutMs;
    }

    public final Pair<String, byte[]> getPendingWrite() {
        return pendingWrite;
    }


    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        timer.cancel();
        timer.purge();
        EventBus.getDefault().post(new BtGattEvent(GattEventType.CHAR_CHANGE, false, characteristic));
    }

    public void writePacket(String chrcUuid, byte[] packet) {
        pendingWrite = new Pair<>(chrcUuid, packet);

        // Throws NullPointerException when the UUID is not among the known characteristics, after
        // the pending write has already been recorded.
        BluetoothGattCharacteristic chrc = BluetoothState.instance.getCharacteristics().get(chrcUuid);
        if (chrc == null) {
            Intrinsics.throwNpe();
        }

        chrc.setValue(packet);
        BluetoothGatt gatt = BluetoothState.instance.getGatt();
        if (gatt == null) {
            Intrinsics.throwNpe();
        }

        // Scheduled before the write, so that a quick notification cancels this write's timer.
        scheduleTimeout();
        gatt.writeCharacteristic(chrc);
    }

    public void cancelTimeout() {
        timer.cancel();
        timer.purge();
    }

    public static final class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            BleUtils.logDebug("NOTIFICATION TIMEOUT");
            Pair<String, byte[]> write = instance.getPendingWrite();
            if (write == null) {
                Intrinsics.throwNpe();
            }
            // Runs on the timer's background thread, so subscribers receive this event on that
            // thread.
            EventBus.getDefault().post(new BtGattEvent(GattEventType.CHAR_CHANGE, true, BluetoothState.instance.getCharacteristics().get(write.getFirst())));
        }


    }
}
