package com.alviren.symmetryblue2.bleauth.transaction;

import org.jetbrains.annotations.NotNull;

public final class Ecdh {
    public static Ecdh instance = null;

    private static byte[] publicKey = new byte[33];
    private static byte[] privateKey = new byte[32];
    private static byte[] sharedSecret = new byte[32];
    private static byte[] sessionKey = new byte[16];

    static {
        new Ecdh();
    }

    /*
    This function accepts our recipient's public key and our private key, then computes our
    shared secret.  It will modify the byte array referenced by 'sharedSecret'.
     */
    public final native void ethosGenerateSecret(byte[] peerKey, byte[] ownPrivateKey, byte[] secretOut);

    /*
  This function accepts the shared secret and computes our session key. It modifies
  the byte array referred to by sessionKey.
   */
    public final native void ethosDeriveSessionKey(byte[] secret, byte[] keyOut);


    public final native void ethosGenerateKeyset(byte[] publicKeyOut, byte[] privateKeyOut);


    private Ecdh() {
        instance = this;
        System.loadLibrary("ethos-native");
    }

    public final void computeSharedSecret(@NotNull byte[] transmittedKey) {
        ethosGenerateSecret(transmittedKey, privateKey, sharedSecret);
    }

    @NotNull
    public final byte[] getPublicKey() {
        return publicKey;
    }

    @NotNull
    public final byte[] getSessionKey() {
        return sessionKey;
    }

    public final void generateKeyPair() {
        ethosGenerateKeyset(publicKey, privateKey);
    }

    public final void deriveKey() {
        ethosDeriveSessionKey(sharedSecret, sessionKey);
    }
}
