package com.alviren.symmetryblue2.bleauth.events;

/**
 * Readiness kinds tracked before Bluetooth work: adapter, coarse location, service.
 */
public enum PermissionType {
    ADAPTER,
    COARSE_LOCATION,
    SERVICE
}
