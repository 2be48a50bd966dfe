package com.alviren.symmetryblue2.bleauth.events;

/**
 * EventBus message class to indicate Bluetooth adapter state on current device.
 * @property isAdapterOn Whether the Bluetooth adapter is turned on
 */
public final class BtAdapterEvent {

    private final boolean isAdapterOn;
    public final boolean isAdapterOn() { return isAdapterOn; }

    public BtAdapterEvent(boolean isAdapterOn) {
        this.isAdapterOn = isAdapterOn;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BtAdapterEvent)) return false;
        BtAdapterEvent otherEvent = (BtAdapterEvent) other;
        // Equality depends on isAdapterOn alone, so any two events with the same state are equal.
        if (isAdapterOn != otherEvent.isAdapterOn) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Gives 1 for on and 0 for off, matching equals.
        return isAdapterOn ? 1 : 0;
    }

    @Override
    public String toString() {
        return "BtAdapterEvent(isAdapterOn=" + isAdapterOn + ")";
    }
}
