package com.alviren.symmetryblue2.bleauth.events;

/**
 * Computes a 16-bit CRC byte by byte, feeding each byte and the running value through crcStep and
 * masking the result to 16 bits.
 */
public final class Crc16 {

    private static int crcStep(int crc, byte value) {
        byte mixed = (byte)(crc & 255 ^ value);
        byte folded = (byte)(mixed ^ (mixed & 255) << 4 & 255);
        return ((folded & 255) << 3 ^ (folded & 255) >> 4) & 0xffff ^ ((folded & 255) << 8 | crc >> 8 & 255);
    }

    public final static int computeCrc(byte[] bytes, int initCrcValue) {
        int crc = initCrcValue;

        for (byte element : bytes) {
            crc = crcStep(crc, element);
        }

        // An empty array returns the initial value masked to 16 bits.
        return crc & 0xffff;
    }

}
