package com.alviren.symmetryblue2.bleauth.transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exchange contract: send passes outgoing data, receive handles a response; either may return
 * null.
 */
public interface Transceiver {
    @Nullable
    byte[] send(@NotNull byte[] data);

    @Nullable
    byte[] receive(@NotNull byte[] rspBytes) throws InterruptedException;
}
