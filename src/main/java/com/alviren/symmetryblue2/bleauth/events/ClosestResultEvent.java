package com.alviren.symmetryblue2.bleauth.events;

import android.bluetooth.le.ScanResult;

/**
 * Contains information about the closest BLE device returned from a scan.
 */
public final class ClosestResultEvent {

    private final ScanResult closestResult;
    public final ScanResult getClosestResult() { return closestResult; }

    public ClosestResultEvent(ScanResult closestResult) {
        this.closestResult = closestResult;
    }

    /**
     * Bit 1 of mask forces a null result; marker is ignored.
     */
    public ClosestResultEvent(ScanResult result, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? (ScanResult) null : result);
    }


    /**
     * Passes mask 1, so this event always carries a null result.
     */
    public ClosestResultEvent() {
        this(null, 1, null);
    }


    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ClosestResultEvent) {
                ClosestResultEvent otherBtS = (ClosestResultEvent) other;
                // Two events with null results compare as equal.
                if (closestResult != null ? closestResult.equals(otherBtS.closestResult) : otherBtS.closestResult == null) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return closestResult != null ? closestResult.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "BtScanTrackerEvent(closestResult=" + closestResult + ")";
    }
}
