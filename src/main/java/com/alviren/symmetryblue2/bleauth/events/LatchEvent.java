package com.alviren.symmetryblue2.bleauth.events;

public final class LatchEvent {
    private final boolean ready;

    public LatchEvent(boolean isReady) {
        super();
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
        int value = this.ready ? 1 : 0;
        if (value != 0) {
            value = 1;
        }

        return value;
    }

    @Override
    public String toString() {
        return "LatchEvent(isReady=" + this.ready + ")";
    }
}
