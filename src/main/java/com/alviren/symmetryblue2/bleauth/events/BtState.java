package com.alviren.symmetryblue2.bleauth.events;

/**
 * Bluetooth progress states that a BtUserEvent reports to listeners.
 */
public enum BtState {
    RUNNING,
    STOPPED,
    IN_RANGE,
    CONNECTING,
    COMPLETE,
    ERROR,
    ENABLE_BT,
    OUTDATED_FIRMWARE
}
