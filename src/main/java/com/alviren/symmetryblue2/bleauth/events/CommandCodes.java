package com.alviren.symmetryblue2.bleauth.events;

import com.alviren.symmetryblue2.bleauth.BleUtils;

/**
 * Namespace for custom GATT command codes.
 */
public final class CommandCodes {

    /**
     * Creating the instance here runs the constructor during class initialization. The code fields
     * below must therefore keep no initializers, since a later initializer would overwrite the
     * constructor's values.
     */
    public static CommandCodes instance = new CommandCodes();

    private static byte headerTag = 0x1c;
    private static byte typeTag = 0x70;

    /**
     * Gets the header tag.
     */
    public final byte getHeaderTag() { return headerTag; }

    /**
     * Gets the type tag.
     */
    public final byte getTypeTag() { return typeTag; }

    // Set by the constructor.
    private static byte ackCode;
    private static byte nackCode;
    private static byte resetCode;
    private static byte rebootCode;

    @SuppressWarnings("ConstantConditions")
    private CommandCodes() {
        // Every code goes through intToFirstByte, so changing intToBytes changes all four codes.
        ackCode = BleUtils.intToFirstByte(240);
        nackCode = BleUtils.intToFirstByte(241);
        resetCode = BleUtils.intToFirstByte(254);
        rebootCode = BleUtils.intToFirstByte(255);
    }

    /**
     * Gets the acknowledgement command code.
     */
    @SuppressWarnings("unused")
    public final byte getAckCode() {
        return ackCode;
    }

    /**
     * Gets the negative acknowledgement command code.
     */
    @SuppressWarnings("unused")
    public final byte getNackCode() {
        return nackCode;
    }

    /**
     * Gets the reset command code.
     */
    @SuppressWarnings("unused")
    public final byte getResetCode() {
        return resetCode;
    }

    /**
     * Gets the reboot command code.
     */
    @SuppressWarnings("unused")
    public final byte getRebootCode() {
        return rebootCode;
    }

}
