package com.alviren.symmetryblue2.bleauth.events;

/**
 * Holds fixed protocol byte values in static fields behind a singleton made when the class loads,
 * exposing the prefix and two mode bytes through getters.
 */
public final class ProtocolConstants {
    public static ProtocolConstants instance = null;

    private static final byte prefix = (byte) 0;

    private static byte modeOne = 1;
    private static byte modeTwo = 2;
    private static byte marker = 3;

    static {
        new ProtocolConstants();
    }

    private ProtocolConstants() {
        instance = this;
    }

    public final byte getPrefix() {
        return prefix;
    }

    public final byte getModeOne() {
        return modeOne;
    }

    public final byte getModeTwo() {
        return modeTwo;
    }
}
