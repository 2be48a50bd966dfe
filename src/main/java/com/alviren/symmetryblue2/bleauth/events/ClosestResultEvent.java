/*
 * Carries the strongest ScanResult from ScanCache's periodic report as an EventBus message with
 * value equality. The result is null when nothing is cached.
 */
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
     * This event carries a null result.
     */
    public ClosestResultEvent() {
        // Equivalent to passing null; two such events compare equal and both hash to 0.
        this(null);
    }


    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ClosestResultEvent) {
                ClosestResultEvent otherEvent = (ClosestResultEvent) other;
                // Events are equal when both results are null or when closestResult.equals
                // matches; every other case falls through to false.
                if (closestResult != null ? closestResult.equals(otherEvent.closestResult) : otherEvent.closestResult == null) {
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
        return "ClosestResultEvent(closestResult=" + closestResult + ")";
    }
}
