package com.alviren.symmetryblue2.bleauth.events;

/**
 * Namespace to hold various UUIDs required to establish BLE communications.
 */
public final class BleUuids {

    /**
     * This is the standard Client Characteristic Configuration descriptor, 0x2902 on the Bluetooth
     * base UUID; enableNotifications writes the notify flag to it.
     */
    private static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";
    private static String serviceUuid = "3420d81a-af2c-11e5-bf7f-feff819cdc9f";
    private static String writeCharUuid = "3420dc16-af2c-11e5-bf7f-feff819cdc9f";
    /**
     * UUID.fromString accepts upper or lower case, so the differing case here does not matter.
     */
    private static String notifyCharUuid = "EE8732B3-2D52-409B-9084-70AD31F6C790";

    /**
     * Gets the UUID of the client configuration descriptor.
     */
    public static final String getClientConfigUuid() { return clientConfigUuid; }

    /**
     * Gets the service UUID.
     */
    public static final String getServiceUuid() { return serviceUuid; }

    /**
     * Gets the write characteristic UUID.
     */
    public static final String getWriteCharUuid() { return writeCharUuid; }

    /**
     * Gets the notify characteristic UUID.
     */
    public static final String getNotifyCharUuid() { return notifyCharUuid; }
}
