package com.alviren.symmetryblue2.bleauth.transaction;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Keeps one lazily created instance that computes a single-byte Diffie-Hellman exchange from a
 * prime, a generator and the peer's public value.
 */
public class DiffieHellman {
    private static DiffieHellman instance;

    public byte prime;
    public byte generator;
    public byte privateValue;
    public byte publicValue;
    public byte sharedValue;

    private DiffieHellman() {
    }

    public static DiffieHellman getInstance() {
        if (instance == null) {
            instance = new DiffieHellman();
        }

        return instance;
    }

    public void setup(byte prime, byte generator, byte peerValue) {
        Random random = new SecureRandom();
        this.prime = prime;
        this.generator = generator;
        // The private value is uniform over 0 to 255.
        this.privateValue = (byte) (random.nextInt(256) & 0xFF);
        // Modular exponentiation on the unsigned byte values; Math.pow loses precision at these exponents.
        BigInteger exponent = BigInteger.valueOf(this.privateValue & 0xFF), modulus = BigInteger.valueOf(this.prime & 0xFF);
        this.publicValue = BigInteger.valueOf(this.generator & 0xFF).modPow(exponent, modulus).byteValue();

        // With prime 23, generator 5 and private value 6, the public value is 8, and a peer value
        // of 19 gives a shared value of 2. A prime byte of 0 makes modPow throw
        // ArithmeticException.
        this.sharedValue = BigInteger.valueOf(peerValue & 0xFF).modPow(exponent, modulus).byteValue();

    }

}
