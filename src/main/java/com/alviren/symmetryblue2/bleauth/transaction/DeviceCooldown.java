package com.alviren.symmetryblue2.bleauth.transaction;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Remembers when each device, keyed by address, last finished an exchange, and reports whether it
 * is still within an 8000 ms cooldown.
 */
public final class DeviceCooldown {
    public static DeviceCooldown instance = null;

    private static int timeoutMs;
    private static HashMap<String, Long> recentDevices;

    static {
        new DeviceCooldown();
    }

    private DeviceCooldown() {
        instance = this;
        timeoutMs = 8000;
        recentDevices = new HashMap<>();
    }

    private final void purgeExpired() {
        long now = System.currentTimeMillis();
        Iterator<String> iterator = recentDevices.keySet().iterator();

        while(iterator.hasNext()) {
            String key = iterator.next();
            Long item = recentDevices.get(key);
            if(item == null) {
                Intrinsics.throwNpe();
            }

            // An entry recorded at 0 survives a check at 8000 ms and is removed at 8001.
            // iterator.remove avoids ConcurrentModificationException while scanning.
            if(item + timeoutMs < now) {
                iterator.remove();
            }
        }

    }

    public final void recordDevice(@NotNull BluetoothDevice device) {
        // Recording again replaces the time and restarts the cooldown.
        recentDevices.put(device.getAddress(), System.currentTimeMillis());
    }

    public final boolean isCoolingDown(@NotNull BluetoothDevice device) {
        purgeExpired();
        return recentDevices.containsKey(device.getAddress());
    }
}
