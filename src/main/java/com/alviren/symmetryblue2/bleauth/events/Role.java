package com.alviren.symmetryblue2.bleauth.events;

/**
 * Role of the BLE peer: reader or enroller.
 */
public enum Role {
    /**
     * Declaration order fixes ordinals: READER is 0, ENROLLER is 1.
     */
    READER,
    ENROLLER
}
