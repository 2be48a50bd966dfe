package com.alviren.symmetryblue2.bleauth.events;

import com.alviren.symmetryblue2.bleauth.BleUtils;

import java.util.List;

/**
 * Represents a discrete BLE command frame exchanged with a connected device.
 * @property kind       Byte indicating the command type
 * @property sequence   Byte sequence number
 * @property value      Payload bytes
 */
public final class Frame {
    public final static FrameParser PARSER = new FrameParser();

    private final byte kind;
    public final byte getKind() { return kind; }
    private byte sequence;
    private byte[] payload;
    private static final int headerSize = 2;

    /**
     * Parses a Frame object from an incoming byte array.
     */
    public final static class FrameParser {
            private FrameParser() { }

            /**
             * Parses a byte array into a Frame object.
             *
             * @param bytes Byte array to parse
             */
            public final Frame parse(byte[] bytes ) {

                    List<Byte> remaining = kotlin.collections.ArraysKt.toMutableList(bytes);
                    // The first two entries become kind and sequence, in that order, so input
                    // needs at least two bytes; the rest is the payload.
                    byte kind = remaining.remove(0);
                    byte seq = remaining.remove(0);
                    return new Frame(kind, seq, kotlin.collections.CollectionsKt.toByteArray(remaining));
            }
    }

    public Frame(byte kind, byte sequence, byte[] value) {
        this.kind = kind;
        this.sequence= sequence;
        this.payload = value;
    }


    /**
     * Generates an outgoing byte array from an outgoing Frame object.
     */
    public final byte[] toBytes() {
        byte[] headerArray = new byte[headerSize];
        headerArray[0] = kind;
        headerArray[1] = sequence;
        return kotlin.collections.ArraysKt.plus(headerArray, payload);
    }

    /**
     * Advances the sequence by two and appends a CRC16 checksum of the payload.
     */
    public final void advanceAndSign() {
        // Sequence is a byte, so the sum goes back through intToFirstByte.
        sequence = BleUtils.intToFirstByte((sequence + 2));
        // Each call extends the payload. A second call therefore checksums the earlier checksum
        // bytes too, and advances the sequence by four in total.
        byte[] crcBytes = BleUtils.intToShortBytes(Crc16.computeCrc(payload, 25443));
        payload = kotlin.collections.ArraysKt.plus(payload, kotlin.collections.CollectionsKt.toByteArray(kotlin.collections.ArraysKt.reversed(crcBytes)));
    }

}
