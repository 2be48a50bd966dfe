package com.alviren.symmetryblue2.bleauth.transaction;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encrypts data with AES in CBC mode with PKCS5 padding, returning null if any step fails.
 */
public final class AesCipher {
    public static AesCipher instance = null;
    private static int blockSize;

    static {
        new AesCipher();
    }

    private AesCipher() {
        instance = this;
        blockSize = 16;
    }

    public final int getBlockSize() {
        return blockSize;
    }

    @Nullable
    public final byte[] encrypt(@NotNull byte[] data, @NotNull byte[] key, @NotNull byte[] ivs) {
        byte[] encrypted = null;

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            Key skey = new SecretKeySpec(key, "AES");
            byte[] iv = new byte[blockSize];
            // The IV is always 16 bytes: 8 given bytes are followed by 8 zeros, and 20 given bytes
            // are cut to their first 16.
            int len = ivs.length <= blockSize ? ivs.length : blockSize;
            System.arraycopy(ivs, 0, iv, 0, len);
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, skey, ivSpec);
            // Padding always adds at least one byte, so 16 bytes of input yield 32 bytes of
            // output.
            encrypted = cipher.doFinal(data);
        } catch (Exception e) {
            // Any failure, such as a key whose length is not a valid AES size, yields null.
            return encrypted;
        }

        return encrypted;
    }
}
