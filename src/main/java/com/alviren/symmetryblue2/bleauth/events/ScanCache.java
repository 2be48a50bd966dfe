package com.alviren.symmetryblue2.bleauth.events;

import kotlin.Pair;

import android.bluetooth.le.ScanResult;

import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches recent BLE scan results by device address and periodically reports the closest one.
 */

public final class ScanCache {

    public static ScanCache instance = new ScanCache();

    private ScanCache() {}

    private static long scanPeriodMillis = 300;
    private static long entryTtlMillis = 1000;


    /**
     * Keyed by device address, so a newer result for the same device replaces the older one along
     * with its timestamp.
     */
    private static ConcurrentHashMap<String, Pair<ScanResult, Long>> results = new ConcurrentHashMap<>();
    /**
     * Returns the live map, so callers see and change the cache itself.
     */
    public final ConcurrentHashMap<String, Pair<ScanResult, Long>> getResults() { return results; }

    /**
     * Adds a ScanResult to the ScanCache singleton.
     *
     * @param result ScanResult to add
     */
    public final void addResult(ScanResult result) {
        String device = result.getDevice().getAddress();
        results.put(device, new Pair<>(result, System.currentTimeMillis()));
    }

    /**
     * Timer driving the periodic purge and report; null when stopped.
     */
    private static Timer timer;

    /**
     * Starts a timer that will periodically check the scan cache.
     */
    public final void startTimer() {
        Timer timer = new Timer(false);
        // The first tick runs at once, then one every 300 ms. Fixed-rate scheduling runs late
        // ticks back to back to catch up.
        timer.scheduleAtFixedRate(new ScanTickTask(), 0L, scanPeriodMillis);
        // Only the latest timer is kept, so call stopTimer before starting again or the
        // earlier timer can no longer be cancelled.
        ScanCache.timer = timer;
    }

    /**
     * Stops the running timer.
     */
    public final void stopTimer() {
        Timer current = timer;
        if (current != null) {
            current.cancel();
        }

        timer = null;
    }

    /**
     * Removes stale ScanResults.
     *
     * @param cache ScanCache to purge
     */
    public static final void runPurge(ScanCache cache) {
        cache.purgeExpired();
    }

    /**
     * Removes stale ScanResults that were last seen before a certain time trigger.
     */
    private final void purgeExpired() {
        long nowTimestamp = System.currentTimeMillis();
        // ConcurrentHashMap allows removal while iterating its keySet without
        // ConcurrentModificationException.
        for (String key : results.keySet()) {
            // An entry seen at 5000 ms survives a purge at 6000 and goes at the next tick, so
            // entries can linger up to about 1300 ms.
            if (results.get(key).getSecond() + entryTtlMillis < nowTimestamp) {
                results.remove(key);
            }
        }

    }

    /**
     * Evaluates the ScanResult with the highest RSSI signal strength and relays it to the appropriate EventBus channel.
     *
     * @param cache ScanCache to report from
     */
    public static final void runReport(ScanCache cache) {
        cache.reportClosest();
    }

    /**
     * Finds the ScanResult with the highest RSSI signal strength, as these are usually the
     * closest devices.
     */
    private final void reportClosest() {
        ScanResult closest = null;

        for (String key : results.keySet()) {
            ScanResult current = results.get(key).getFirst();
            // Higher RSSI wins, for example -40 over -70, and on a tie the entry found first
            // stays. An empty cache leaves closest null, and the event is still built on each
            // tick.
            if (closest == null || current.getRssi() > closest.getRssi()) {
                closest = current;
            }
        }

        org.greenrobot.eventbus.EventBus.getDefault().post(new ClosestResultEvent(closest));
    }
}
