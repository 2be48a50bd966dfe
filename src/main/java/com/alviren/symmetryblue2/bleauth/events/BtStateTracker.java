package com.alviren.symmetryblue2.bleauth.events;

/**
 * Pairs a total of 3 factors into a single readiness indicator.
 *
 * All three values (Bluetooth adapter, coarse location access and the
 * service) need to be set for the tracker to report readiness.
 */
public final class BtStateTracker {

    public static BtStateTracker instance = new BtStateTracker();

    private BtStateTracker() {}

    /**
     * All three start false, so isReady stays false until each one has been set true.
     */
    private static boolean adapterOn = false;
    private static boolean coarseLocationGranted = false;
    private static boolean serviceRunning = false;

    /**
     * Changes the specified readiness indicator to the specified value.
     *
     * @param type PermissionType indicator to change
     * @param value New value
     */
    public final void setReadiness(PermissionType type, boolean value) {
        // A null type throws NullPointerException here.
        switch (type) {
            case ADAPTER:
                adapterOn = value;
                break;
            case COARSE_LOCATION:
                coarseLocationGranted = value;
                break;
            case SERVICE:
                serviceRunning = value;
                break;
        }

        // A LatchEvent is built on every call, even when the value did not change, and it carries
        // the combined readiness rather than the single flag.
        org.greenrobot.eventbus.EventBus.getDefault().post(new LatchEvent(isReady()));
    }

    /**
     * Whether or not the current application is ready to perform BLE authentication.
     */
    public final boolean isReady() {
        return adapterOn && coarseLocationGranted && serviceRunning;
    }

}
