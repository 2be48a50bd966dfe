package com.alviren.symmetryblue2.bleauth.transaction;

import java.security.SecureRandom;
import java.util.Random;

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

    public void setup(byte prime, byte generator, byte retValue) {
        Random random = new SecureRandom();
        this.prime = prime;
        this.generator = generator;
        this.privateValue = (byte) (random.nextInt(10) & 0xFF);
        this.publicValue = (byte) ((int) (Math.pow(this.generator, this.privateValue) % this.prime));

       this.sharedValue = (byte) ((int) (Math.pow(retValue, this.privateValue) % this.prime));

    }

}
