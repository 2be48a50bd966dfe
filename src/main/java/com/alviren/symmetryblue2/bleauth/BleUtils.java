/*
 * Converts between ints, bytes and hex text for BLE messages, and writes debug logs. Ints become
 * little-endian byte arrays by reversing a big-endian ByteBuffer. The one-byte and two-byte
 * helpers take the low-order end of that array.
 */
package com.alviren.symmetryblue2.bleauth;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Provides utility methods for commonly needed BLE-related tasks.
 */
public final class BleUtils {



    private static final int byteBits = 8;
    private static int intByteLength = 4;

    public static final void logDebug(String message) {
        Log.d("::::CONSOLE::::", message);
    }



    private final static char[] hexDigits = "0123456789ABCDEF".toCharArray();
    public static final String toHex(byte[] bytes) {

        char[] result = new char[bytes.length * 2];
        for (int pos=0; pos<bytes.length; pos++) {
            // Masking turns negative bytes into 0..255, so the shift yields the high nibble; for
            // example 0xAB gives 'A' then 'B'.
            int hex = bytes[pos] & 0xFF;
            result[2 * pos] = hexDigits[hex >>> 4];
            result[2 * pos + 1] = hexDigits[hex & 0x0F];
        }
        return new String(result);
    }
    public static final byte intToFirstByte(int value) {
        return intToBytes(value)[0];
    }
    public static final byte[] intToBytes(int value) {
        ByteBuffer buffer = ByteBuffer.allocate(intByteLength);
        buffer.putInt(value);
        // ByteBuffer writes big-endian, so reversing makes the result little-endian: 240 becomes
        // [F0,00,00,00], and intToFirstByte then returns F0.
        return kotlin.collections.ArraysKt.reversedArray(buffer.array());
    }
    public static final byte[] intToShortBytes(int value) {
        byte[] bytes = intToBytes(value);
        byte[] shortBytes = new byte[2];
        System.arraycopy(bytes, 0, shortBytes, 0, 2);
        return shortBytes;
    }


    public static final byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] result = new byte[len / 2];
        // Two hex characters are read per byte, so the string is expected to have an even length.
        for (int i = 0; i < len; i += 2) {
            result[i/2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                                 + Character.digit(hex.charAt(i+1), 16));
        }
        return result;
    }


}
