package com.alviren.symmetryblue2.bleauth.events;

import kotlin.jvm.internal.Intrinsics;

public final class BtUserEvent {
    private final BtState state;
    public BtUserEvent(BtState type) {
        super();
        state = type;
    }

    public final BtState getState() {
        return state;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof BtUserEvent) {
                BtUserEvent otherEvent = (BtUserEvent)other;
                if (Intrinsics.areEqual(this.state, otherEvent.state)) {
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
        BtState current = state;
        return current != null ? current.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "BtUserEvent(type=" + state + ")";
    }
}
