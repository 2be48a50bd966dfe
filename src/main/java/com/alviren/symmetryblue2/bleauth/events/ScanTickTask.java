package com.alviren.symmetryblue2.bleauth.events;

import java.util.TimerTask;

/**
 * A TimerTask that removes stale ScanCache entries and reports the closest result when it is run.
 */
public final class ScanTickTask extends TimerTask {
    @Override
    public void run() {
        // Purging first keeps stale devices out of the report that follows.
        ScanCache.runPurge(ScanCache.instance);
        ScanCache.runReport(ScanCache.instance);
    }
}
