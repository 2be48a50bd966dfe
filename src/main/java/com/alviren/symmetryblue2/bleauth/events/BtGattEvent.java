package com.alviren.symmetryblue2.bleauth.events;

/**
 * EventBus message used to indicate a Bluetooth GATT event has occurred.
 * @property type Indicates the type of event that occurred
 * @property errors Whether the callback reported a non-success status
 * @property data Optional data passed along with the event
 */
public final class BtGattEvent {

    private final GattEventType type;
    public final GattEventType getType() { return type; }
    private final boolean errors;
    public final boolean hasErrors() { return errors; }
    private final Object data;
    public final Object getData() { return data; }

    public BtGattEvent(GattEventType type, boolean errors, Object data) {
        this.type = type;
        this.errors = errors;
        this.data = data;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BtGattEvent)) return false;
        BtGattEvent otherEvent = (BtGattEvent) other;
        if (type != otherEvent.type) return false;
        if (errors != otherEvent.errors) return false;
        // data is compared with equals, so two MTU events carrying equal Integer values are equal.
        if (data != null ? !data.equals(otherEvent.data) : otherEvent.data != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, so equal events hash alike.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (errors ? 1 : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BtGattEvent(type=" + type + ", errors=" + errors + ", data=" + data + ")";
    }
}
