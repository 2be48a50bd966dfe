package com.alviren.symmetryblue2.bleauth.events;

/**
 * Immutable event carrying one BtState, with value equality: two events are equal when they hold
 * the same state.
 */
public final class BtUserEvent {
    private final BtState state;
    public BtUserEvent(BtState type) {
        state = type;
    }

    public final BtState getState() {
        return state;
    }

    @Override
    public boolean equals(Object other) {
        // The same instance is equal at once; otherwise only another BtUserEvent holding the
        // identical enum constant matches.
        if (this != other) {
            if (other instanceof BtUserEvent) {
                BtUserEvent otherEvent = (BtUserEvent)other;
                if (this.state == otherEvent.state) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // A null state hashes to 0, matching equals, which treats two null states as equal.
        return state != null ? state.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "BtUserEvent(type=" + state + ")";
    }
}
