package com.alviren.symmetryblue2.bleauth.transaction;

import android.bluetooth.BluetoothDevice;

import com.alviren.symmetryblue2.bleauth.events.BluetoothState;
import com.alviren.symmetryblue2.bleauth.events.BtState;
import com.alviren.symmetryblue2.bleauth.events.BtUserEvent;
import com.alviren.symmetryblue2.bleauth.events.CommandCodes;
import com.alviren.symmetryblue2.bleauth.events.Frame;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements Transceiver by remembering the last outgoing data and deciding, on each received
 * frame, whether to replay it or finish. send only stores its argument. receive parses the
 * response, waits half a second, and either returns the stored data or ends the exchange by
 * putting the device on cooldown and posting COMPLETE.
 */
public final class BleTransceiver implements Transceiver {
    public static BleTransceiver instance = null;
    private static byte[] lastData;

    static {
        new BleTransceiver();
    }

    private BleTransceiver() {
        instance = this;
    }

    @Override
    @Nullable
    public byte[] send(@NotNull byte[] transactionData) {
        lastData = transactionData;
        return null;
    }

    @Override
    @Nullable
    public byte[] receive(@NotNull byte[] rspBytes) throws InterruptedException {
        Frame frame = Frame.PARSER.parse(rspBytes);
        Thread.sleep(500L);
        byte[] response = null;


        // Only a frame whose kind matches the type tag gets the stored data back; any other kind
        // returns null.
        if(frame.getKind() == CommandCodes.instance.getTypeTag()) {
            response = lastData;
        } else {
            BluetoothDevice device = BluetoothState.instance.getDevice();
            if (device == null) {
                // With no device set, a NullPointerException is raised before anything is recorded
                // or posted.
                Intrinsics.throwNpe();
            }
            DeviceCooldown.instance.recordDevice(device);
            EventBus.getDefault().post(new BtUserEvent(BtState.COMPLETE));

        }


        return response;
    }


}
