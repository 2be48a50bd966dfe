package com.alviren.symmetryblue2.bleauth.events;

/**
 * Immutable event carrying a single ready flag, with equality and hashing based only on that flag.
 */
public final class LatchEvent {
    private final boolean ready;

    public LatchEvent(boolean isReady) {
        ready = isReady;
    }

    public final boolean getReady() {
        return ready;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof LatchEvent) {
                LatchEvent otherEvent = (LatchEvent)other;
                if (!(this.ready == otherEvent.ready)) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Maps true to 1 and false to 0, so equal events always share a hash code.
        return this.ready ? 1 : 0;
    }

    @Override
    public String toString() {
        return "LatchEvent(isReady=" + this.ready + ")";
    }
}
