/*
 * Builds and parses a framed packet made of a type byte, a flags byte, a length byte and the
 * payload, followed by a CRC trailer. The CRC is computed with initial value 25443 over the three
 * header bytes and the payload. toBytes appends that trailer for sending. PARSER.parse splits
 * received bytes back into fields and keeps whatever follows the payload as the signature, which
 * verifySignature checks by recomputing the CRC.
 */
package com.alviren.symmetryblue2.bleauth.events;

import com.alviren.symmetryblue2.bleauth.BleUtils;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;

public final class BlePacket {
    private final byte messageType;
    private final byte flags;
    private final byte[] payload;
    private final byte[] signature;
    private final byte length;

    private static final int HEADER_SIZE = 5;

    public BlePacket(final byte messageType, final byte flags,
                     final byte[] payload,
                     byte[] signature) {
        this.messageType = messageType;
        this.flags = flags;
        this.payload = payload;
        this.signature = signature;
        // The length field is always derived from the payload, so a parsed packet carries a
        // recomputed length rather than the byte read from the wire.
        this.length = BleUtils.intToFirstByte(payload.length);
    }

    @NotNull
    public final byte[] toBytes() {
        List<Byte> transmissionData = new ArrayList<>();
        transmissionData.add(messageType);
        transmissionData.add(flags);
        transmissionData.add(length);
        for (byte by : payload) {
            transmissionData.add(by);
        }



        byte[] dataBytes = CollectionsKt.toByteArray(transmissionData);
        // The CRC input is exactly the header bytes plus payload, the same bytes verifySignature
        // rebuilds.
        byte[] crcBytes = BleUtils.intToShortBytes(Crc16.computeCrc(dataBytes, 25443));
        for (byte crcByte : crcBytes) {
            transmissionData.add(crcByte);
        }

        return CollectionsKt.toByteArray(transmissionData);
    }

    public final boolean verifySignature() {
        byte[] header = new byte[3];
        header[0] = messageType;
        header[1] = flags;
        header[2] = length;
        byte[] signedData = ArraysKt.plus(header, payload);
        byte[] expected = BleUtils.intToShortBytes(Crc16.computeCrc(signedData, 25443));
        // A missing signature raises a NullPointerException here instead of returning false.
        if(signature == null) {
            Intrinsics.throwNpe();
        }

        // Only the first two signature bytes are compared, so extra trailing bytes are ignored,
        // and a signature shorter than two bytes fails.
        return signature.length >= 2 && signature[0] == expected[0] && signature[1] == expected[1];
    }


    public final byte getMessageType() {
        return messageType;
    }

    public final byte getFlags() {
        return flags;
    }

    @NotNull
    public final byte[] getPayload() {
        return payload;
    }


    public static final class Parser {
       private Parser() {}

        @NotNull
        public final BlePacket parse(@NotNull byte[] bytes) {
            int index = 0;
            List<Byte> remaining = new ArrayList<>();

            for (byte value : bytes) {
                remaining.add(value);

            }

            byte messageType = remaining.remove(0);
            byte flags = remaining.remove(0);
            byte packetLength = remaining.remove(0);
            // The length byte is read unsigned, so 0xC8 gives a 200-byte payload rather than a
            // negative size.
            byte[] payload = new byte[packetLength & 255];

            // For length 0 the range is empty and nothing is copied. Input shorter than three
            // bytes plus the length makes remove(0) throw IndexOutOfBoundsException.
            for(IntRange range = RangesKt.until(0, packetLength & 255); range.getStart() <= range.getEndInclusive(); ++index) {
                payload[index] = remaining.remove(0);
                if (index == range.getEndInclusive()) {
                    break;
                }
            }

            // Whatever follows the payload is the signature
            byte[] signature = CollectionsKt.toByteArray(remaining);
            return new BlePacket(messageType, flags, payload, signature);
        }
    }

    /**
     * Shared parser; the private constructor makes this the only instance.
     */
    public static final BlePacket.Parser PARSER = new BlePacket.Parser();
}
