package com.alviren.symmetryblue2.bleauth.events;

/**
 * Namespace for family of BLE indicators
 */
public enum GattEventType {
    /**
     * Declaration order fixes ordinals; reordering changes ordinal() values.
     */
    CONNECTED,
    DISCONNECTED,
    MTU,
    SVC_DISC,
    DESC_WRITE,
    CHAR_CHANGE,
    ERROR
}
