/*
 * Provides a four-byte device id, kept as hex text in preferences. getOrCreateDeviceId returns the
 * stored id or, when there is none, builds one and saves it. The new id comes either from a random
 * UUID hashed with SHA-256 or from the app's DEVICE_UUID file. The other getters read the cached
 * id, so getOrCreateDeviceId must run first or they throw NullPointerException.
 */
package com.alviren.symmetryblue2.bleauth.transaction;

import android.content.Context;

import com.alviren.symmetryblue2.bleauth.BleUtils;
import com.alviren.symmetryblue2.bleauth.PrefsStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DeviceIdProvider {
    private static String prefKey = "bledeviceid";
    private static String deviceId;
    private static long modulus = 1000000000L;
    public static DeviceIdProvider instance = null;

    static {
        new DeviceIdProvider();
    }

    private DeviceIdProvider() {
        instance = this;
    }

    private final void loadDeviceId(Context context) {
        try {
            File idFile = new File(context.getFilesDir(), "DEVICE_UUID");
            RandomAccessFile reader = new RandomAccessFile(idFile, "r");
            // Reads the whole file, which needs at least 15 bytes because the fold below reaches
            // index 14; a shorter file makes an ArrayIndexOutOfBoundsException escape.
            byte[] fileBytes = new byte[(int)reader.length()];
            reader.readFully(fileBytes);
            reader.close();
            byte[] idBytes = new byte[4];
            System.arraycopy(fileBytes, 0, idBytes, 0, idBytes.length);
            int index = 0;

            // Fold two later slices of the file into the first four bytes
            do {
                // Each of the four bytes is XORed with the byte four places later and the byte
                // eleven places later, covering file indexes 0-3, 4-7 and 11-14.
                idBytes[index] = (byte)(idBytes[index] ^ fileBytes[index + 4]);
                idBytes[index] = (byte)(idBytes[index] ^ fileBytes[index + 11]);
                if(index == 3) {
                    break;
                }

                ++index;
            } while(true);

            // The mask clears the top bit, so the value is non-negative and never larger than the
            // mask.
            int idValue = ByteBuffer.wrap(idBytes).getInt() & 0x3b9ac9ff;
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.putInt(idValue);
            byte[] result = buffer.array();
            deviceId = BleUtils.toHex(result);
        } catch (final FileNotFoundException e) {
            // Without the file, the id falls back to the random method; other read errors are
            // rethrown unchecked.
            generateDeviceId();
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    private final void generateDeviceId() {
        byte[] idBytes = null;
        try {
            idBytes = BleUtils.hexToBytes(StringsKt.replace(UUID.randomUUID().toString(), "-", "", false));
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();

            // The UUID bytes are hashed, and the first eight digest bytes are read as a long.
            idBytes = digest.digest(idBytes);
            long hashValue = ByteBuffer.wrap(idBytes).getLong();
            long absolute = hashValue;
            if(absolute < 0L) {
                absolute = hashValue * -1L;
            }

            // Reducing modulo one billion keeps the value below the int maximum, so the cast loses
            // nothing; for example, 1234567890123 becomes 567890123.
            long reduced = absolute % modulus;
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.putInt((int)reduced);
            idBytes = buffer.array();
            deviceId = BleUtils.toHex(idBytes);
        } catch (final NoSuchAlgorithmException e) {
            throw sneakyThrow(e);
        }
    }

    public final  byte[] getDeviceIdBytes() {
        String currentId = deviceId;
        if(currentId == null) {
            Intrinsics.throwNpe();
        }

        return BleUtils.hexToBytes(currentId);
    }

    @Nullable
    public final byte[] getOrCreateDeviceId(@NotNull Context context, boolean useLegacyMethod) {

        deviceId = PrefsStore.instance.getString(context, prefKey);
        if(deviceId == null) {
            // The flag picks the random method; otherwise the file-based one runs, which itself
            // falls back to random when the file is absent.
            if(useLegacyMethod) {
                generateDeviceId();
            } else {
                loadDeviceId(context);
            }

            if(deviceId == null) {
                Intrinsics.throwNpe();
            }

            PrefsStore.instance.putString(context, prefKey, deviceId);
        }

        String storedId = deviceId;
        if(storedId == null) {
            Intrinsics.throwNpe();
        }

        return BleUtils.hexToBytes(storedId);
    }

    public final long getDeviceIdLong() {
        byte[] padding = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0};
        String currentId = deviceId;
        if(currentId == null) {
            Intrinsics.throwNpe();
        }

        byte[] idBytes = BleUtils.hexToBytes(currentId);
        // Four leading zero bytes make the eight-byte read a non-negative, unsigned view of the
        // id, so bytes 00 00 01 00 give 256.
        byte[] padded = ArraysKt.plus(padding, idBytes);
        return ByteBuffer.wrap(padded).getLong();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased, so the throwable passes through unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

}
