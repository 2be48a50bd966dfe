/*
 * Checks the shared singletons the BLE jobs rely on, under Robolectric. A Listener registered on
 * the default EventBus records each ClosestResultEvent and LatchEvent in the order they are
 * posted, and tests read them back by index. Each test drives one singleton directly and then
 * inspects its state or the recorded events. The timed tests sleep in real time, so the cache age
 * and the cooldown are measured against elapsed time. Tests that change a shared singleton restore
 * it where later tests would notice.
 */
package com.alviren.symmetryblue2.bleauth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.alviren.symmetryblue2.bleauth.events.BleController;
import com.alviren.symmetryblue2.bleauth.events.BtStateTracker;
import com.alviren.symmetryblue2.bleauth.events.ClosestResultEvent;
import com.alviren.symmetryblue2.bleauth.events.LatchEvent;
import com.alviren.symmetryblue2.bleauth.events.PermissionType;
import com.alviren.symmetryblue2.bleauth.events.RssiThreshold;
import com.alviren.symmetryblue2.bleauth.events.ScanCache;
import com.alviren.symmetryblue2.bleauth.transaction.DeviceCooldown;
import com.alviren.symmetryblue2.bleauth.transaction.DeviceIdProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: the scan cache, range, cooldown, device ID, preferences and the latch. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** The events the rules post. */
    public static final class Listener {
        /**
         * Keeps the posts in arrival order, so index 0 is the first event a test caused.
         */
        public final List<Object> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onClosest(ClosestResultEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onLatch(LatchEvent event) {
            events.add(event);
        }
    }

    private final Listener listener = new Listener();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void register() {
        EventBus.getDefault().register(listener);
        // ScanCache.instance outlives each test, so leftover results would change the size checks
        // below.
        ScanCache.instance.getResults().clear();
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(listener);
    }

    /**
     * A bare result with no scan record and timestamp 0, for a device the default adapter creates
     * from the address.
     */
    private static ScanResult result(String address, int rssi) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return new ScanResult(device, null, rssi, 0);
    }

    @Test
    public void scanCacheKeepsNegativeRssiByAddressPurgesStaleAndReportsClosest() throws Exception {
        // An RSSI of 0 is dropped, because the cache keeps only negative values.
        BleController.INSTANCE.onScanResult(result("00:00:00:00:00:01", 0));
        assertTrue(ScanCache.instance.getResults().isEmpty());

        ScanResult near = result("00:00:00:00:00:02", -40);
        // The cache is keyed by address, so the two reports for ...:01 leave two entries, not
        // three.
        BleController.INSTANCE.onScanResult(result("00:00:00:00:00:01", -70));
        BleController.INSTANCE.onScanResult(near);
        BleController.INSTANCE.onScanResult(result("00:00:00:00:00:01", -80));
        assertEquals(2, ScanCache.instance.getResults().size());
        ScanCache.runReport(ScanCache.instance);
        // The closest result is the one with the highest RSSI: -40 beats -80.
        assertSame(near, ((ClosestResultEvent) listener.events.get(0)).getClosestResult());

        // After this sleep, the earlier entries are old enough for the purge to drop them, while
        // fresh is new and survives.
        Thread.sleep(1100);
        ScanResult fresh = result("00:00:00:00:00:03", -90);
        ScanCache.instance.addResult(fresh);
        ScanCache.runPurge(ScanCache.instance);
        assertEquals(1, ScanCache.instance.getResults().size());
        ScanCache.runReport(ScanCache.instance);
        assertSame(fresh, ((ClosestResultEvent) listener.events.get(1)).getClosestResult());

        // With nothing cached, the report still posts an event, but with a null closest result.
        ScanCache.instance.getResults().clear();
        ScanCache.runReport(ScanCache.instance);
        assertNull(((ClosestResultEvent) listener.events.get(2)).getClosestResult());
    }

    @Test
    public void thresholdHasAnEighteenMarginAndOnlyRises() {
        RssiThreshold threshold = RssiThreshold.instance;
        // The threshold is a shared instance, so the test starts from the default. Here -72 passes
        // and -73 fails.
        threshold.setThreshold(threshold.getDefaultThreshold());
        assertTrue(threshold.isAboveThreshold(-72));
        assertFalse(threshold.isAboveThreshold(-73));
        // Raising from -60 would give a cutoff of -78, which is below the current one, so nothing
        // changes and -72 still passes.
        threshold.raiseThreshold(-60);
        assertTrue(threshold.isAboveThreshold(-72));
        // From -45 the cutoff becomes -45 - 18 = -63. Values above it pass: -62 passes, and -63
        // itself fails.
        threshold.raiseThreshold(-45);
        assertFalse(threshold.isAboveThreshold(-63));
        assertTrue(threshold.isAboveThreshold(-62));
        threshold.setThreshold(threshold.getDefaultThreshold());
    }

    @Test
    public void cooldownLastsEightSeconds() throws Exception {
        BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:04");
        assertFalse(DeviceCooldown.instance.isCoolingDown(reader));
        DeviceCooldown.instance.recordDevice(reader);
        // At 7.5 s the device is still cooling down, and at 8.3 s it is not, so the cooldown ends
        // between the two.
        Thread.sleep(7500);
        assertTrue(DeviceCooldown.instance.isCoolingDown(reader));
        Thread.sleep(800);
        assertFalse(DeviceCooldown.instance.isCoolingDown(reader));
    }

    @Test
    public void deviceIdIsKeptAndBelowOneBillion() {
        byte[] id = DeviceIdProvider.instance.getOrCreateDeviceId(context, true);
        assertEquals(4, id.length);
        assertTrue(DeviceIdProvider.instance.getDeviceIdLong() < 1_000_000_000L);
        assertArrayEquals(id, DeviceIdProvider.instance.getOrCreateDeviceId(context, false));
        // The ID is stored as hex under the "bledeviceid" key.
        assertEquals(BleUtils.toHex(id), PrefsStore.instance.getString(context, "bledeviceid"));
    }

    @Test
    public void deviceIdFoldsTheIdFile() throws Exception {
        byte[] file = new byte[16];
        for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 37 + 200);
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "DEVICE_UUID"))) {
            out.write(file);
        }
        byte[] folded = new byte[4];
        // Folds the 16 bytes to 4: byte i XOR byte i+4 XOR byte i+11. The result is read
        // big-endian and masked.
        for (int i = 0; i < 4; i++) folded[i] = (byte) (file[i] ^ file[i + 4] ^ file[i + 11]);
        int expected = ByteBuffer.wrap(folded).getInt() & 0x3b9ac9ff;
        DeviceIdProvider.instance.getOrCreateDeviceId(context, false);
        assertEquals(expected, DeviceIdProvider.instance.getDeviceIdLong());
    }

    @Test
    public void preferencesTreatEmptyAsMissingAndFirstOpenIsOnce() {
        PrefsStore.instance.putString(context, "k", "");
        // An empty stored string reads back as null.
        assertNull(PrefsStore.instance.getString(context, "k"));
        // The first call reports a first open and marks it. Every later call returns false.
        assertTrue(FirstOpenChecker.instance.checkAndMarkFirstOpen(context));
        assertFalse(FirstOpenChecker.instance.checkAndMarkFirstOpen(context));
    }

    @Test
    public void latchNeedsAdapterLocationAndService() {
        BtStateTracker tracker = BtStateTracker.instance;
        // Clears every readiness flag so that earlier tests cannot leave the tracker ready.
        for (PermissionType type : PermissionType.values()) tracker.setReadiness(type, false);
        tracker.setReadiness(PermissionType.ADAPTER, true);
        tracker.setReadiness(PermissionType.SERVICE, true);
        assertFalse(tracker.isReady());
        tracker.setReadiness(PermissionType.COARSE_LOCATION, true);
        assertTrue(tracker.isReady());
        assertEquals(new LatchEvent(true), listener.events.get(listener.events.size() - 1));
        // The last two posts must be a false latch and then a true one, in that order.
        assertEquals(new LatchEvent(false), listener.events.get(listener.events.size() - 2));
        // Leaves the tracker not ready for other tests.
        tracker.setReadiness(PermissionType.SERVICE, false);
    }
}
