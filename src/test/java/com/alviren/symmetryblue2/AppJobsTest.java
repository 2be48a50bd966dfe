package com.alviren.symmetryblue2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.alviren.symmetryblue2.bleauth.events.BleUuids;
import com.alviren.symmetryblue2.bleauth.events.BluetoothState;
import com.alviren.symmetryblue2.bleauth.events.BtState;
import com.alviren.symmetryblue2.bleauth.events.BtStateTracker;
import com.alviren.symmetryblue2.bleauth.events.BtUserEvent;
import com.alviren.symmetryblue2.bleauth.events.PermissionType;
import com.alviren.symmetryblue2.bleauth.events.RssiThreshold;
import com.alviren.symmetryblue2.bleauth.transaction.DeviceCooldown;
import com.alviren.symmetryblue2.bleauth.transaction.DeviceIdProvider;
import com.alviren.symmetryblue2.service.AmagCredentialService;
import com.alviren.symmetryblue2.stubs.Host;
import com.alviren.symmetryblue2.stubs.StandInAdapterShadow;
import com.alviren.symmetryblue2.stubs.StandInDevice;
import com.alviren.symmetryblue2.ui.MainActivity;
import com.alviren.symmetryblue2.ui.view.CircleProgressBar;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job, run through the app as the host runs it, with the stand-in devices. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInAdapterShadow.class)
public class AppJobsTest {
    private static int nextAddress = 0x10;

    /** The states the app reports, in order. */
    public static final class Recorder {
        public final List<BtState> states = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onBtUserEvent(BtUserEvent event) {
            states.add(event.getState());
        }
    }

    private final Recorder recorder = new Recorder();
    private final Host host = new Host(null);
    private MainActivity activity;

    @Before
    public void register() {
        EventBus.getDefault().register(recorder);
    }

    /** Lets any exchange in flight finish, so that no timer of this test fires in the next. */
    @After
    public void close() throws InterruptedException {
        host.devices.clear();
        if (host.main != null) {
            host.run(400);
            host.close();
        }
        EventBus.getDefault().unregister(recorder);
    }

    /** A device at a fresh address, so no cooldown from another test applies. */
    private StandInDevice device(StandInDevice.Kind kind, int rssi) {
        StandInDevice device = new StandInDevice(kind, String.format("00:11:22:33:44:%02X", nextAddress++), rssi, null);
        host.devices.add(device);
        return device;
    }

    private void runUntil(BooleanSupplier done, long maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) host.run(50);
        assertTrue("timed out", done.getAsBoolean());
    }

    private List<ShadowBluetoothLeScanner.ScanParams> activeScans() {
        BluetoothLeScanner scanner = Host.adapter().getBluetoothLeScanner();
        return scanner == null ? Collections.emptyList() : shadowOf(scanner).getActiveScans();
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("persistsharedpreferences", Context.MODE_PRIVATE);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.step();
    }

    private String dialogText() {
        return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void launchShowsScreenInstructionsOnceAndStartsService() throws Exception {
        activity = host.launch(true);
        assertNotNull(activity.getSupportActionBar());
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.root)).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertEquals(4, menu.size());
        assertEquals("background gradient_background, progress ring hidden", host.screen());
        assertTrue(dialogText().contains("Instructions"));
        assertEquals("android.permission.ACCESS_COARSE_LOCATION", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(AmagCredentialService.running);
        String id = prefs().getString("bledeviceid", null);
        assertNotNull(id);

        host.close();
        ShadowDialog.reset();
        activity = host.launch(true);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(id, prefs().getString("bledeviceid", null));
    }

    @Test
    public void readyAppScansForReadersAndAsksToEnableBluetoothWhenOff() throws Exception {
        activity = host.launch(false);
        assertEquals(BtState.ENABLE_BT, recorder.states.get(0));
        runUntil(() -> !activeScans().isEmpty(), 2000);
        assertTrue(BtStateTracker.instance.isReady());
        List<ScanFilter> filters = activeScans().get(0).scanFilters();
        assertEquals("ETHS", filters.get(0).getDeviceName());
        assertEquals("AMAG", filters.get(1).getDeviceName());
        assertEquals(BleUuids.getServiceUuid(), filters.get(0).getServiceUuid().toString());
    }

    @Test
    public void deniedPermissionKeepsScanOff() throws Exception {
        BtStateTracker.instance.setReadiness(PermissionType.COARSE_LOCATION, false);
        host.grantPermission = false;
        activity = host.launch(true);
        host.run(400);
        assertFalse(BtStateTracker.instance.isReady());
        assertTrue(activeScans().isEmpty());
    }

    @Test
    public void closestReaderDecidesRange() throws Exception {
        StandInDevice reader = device(StandInDevice.Kind.READER, -80);
        activity = host.launch(true);
        runUntil(() -> recorder.states.contains(BtState.IN_RANGE), 2000);
        assertEquals("background gradient_in_range, progress ring hidden", host.screen());

        reader.inRange = false;
        host.run(1700);
        recorder.states.clear();
        host.run(400);
        assertTrue(recorder.states.contains(BtState.RUNNING));
        assertFalse(recorder.states.contains(BtState.IN_RANGE));

        DeviceCooldown.instance.recordDevice(reader.device);
        reader.rssi = -50;
        reader.inRange = true;
        host.run(700);
        assertFalse(recorder.states.contains(BtState.IN_RANGE));
        assertFalse(recorder.states.contains(BtState.CONNECTING));
    }

    @Test
    public void readerAuthenticationCompletesAndHoldsSuccess() throws Exception {
        StandInDevice reader = device(StandInDevice.Kind.READER, -50);
        activity = host.launch(true);
        runUntil(() -> recorder.states.contains(BtState.COMPLETE), 3000);
        assertEquals(BtState.CONNECTING, recorder.states.get(recorder.states.indexOf(BtState.COMPLETE) - 1));
        assertArrayEquals(DeviceIdProvider.instance.getDeviceIdBytes(), reader.receivedId);
        assertTrue(DeviceCooldown.instance.isCoolingDown(reader.device));
        assertFalse(RssiThreshold.instance.isAboveThreshold(-68));
        assertEquals("background gradient_success, progress ring hidden", host.screen());

        host.run(2000);
        assertTrue(recorder.states.contains(BtState.RUNNING));
        assertEquals("background gradient_success, progress ring hidden", host.screen());
        host.run(1500);
        assertEquals("background gradient_background, progress ring hidden", host.screen());
        assertFalse(activeScans().isEmpty());
    }

    @Test
    public void readerNackShowsOutdatedFirmware() throws Exception {
        device(StandInDevice.Kind.NACK_READER, -50);
        activity = host.launch(true);
        runUntil(() -> recorder.states.contains(BtState.OUTDATED_FIRMWARE), 3000);
        assertTrue(dialogText().contains(activity.getString(R.string.title_outdated_firmware)));
    }

    @Test
    public void readerFrameHandsOverToTransceiver() throws Exception {
        StandInDevice reader = device(StandInDevice.Kind.SILENT_READER, -50);
        activity = host.launch(true);
        runUntil(() -> reader.receivedId != null, 3000);
        BluetoothGatt gatt = BluetoothState.instance.getGatt();
        BluetoothGattCharacteristic notify = BluetoothState.instance.getCharacteristics().get(BleUuids.getNotifyCharUuid());
        reader.notifyLater(notify, new byte[]{0x70, 7});
        runUntil(() -> shadowOf(gatt).getLatestWrittenBytes().length == 4, 2000);
        assertArrayEquals(DeviceIdProvider.instance.getDeviceIdBytes(), shadowOf(gatt).getLatestWrittenBytes());
        assertFalse(recorder.states.contains(BtState.COMPLETE));
        reader.notifyLater(notify, new byte[]{0x71, 8});
        runUntil(() -> recorder.states.contains(BtState.COMPLETE), 2000);
        assertFalse(recorder.states.contains(BtState.ERROR));
        host.run(3100);
    }

    @Test
    public void olderReaderGetsRawDeviceId() throws Exception {
        StandInDevice reader = device(StandInDevice.Kind.OLD_READER, -50);
        activity = host.launch(true);
        runUntil(() -> recorder.states.contains(BtState.COMPLETE), 3000);
        assertArrayEquals(DeviceIdProvider.instance.getDeviceIdBytes(), reader.receivedId);
        host.run(3200);
    }

    @Test
    public void silentReaderTimesOutAndAdapterRecovers() throws Exception {
        device(StandInDevice.Kind.SILENT_READER, -50);
        activity = host.launch(true);
        runUntil(() -> recorder.states.contains(BtState.ERROR), 6000);
        assertEquals(activity.getString(R.string.an_error_occurred), ShadowToast.getTextOfLatestToast());
        assertEquals("background gradient_error, progress ring hidden", host.screen());
        host.devices.clear();
        runUntil(() -> Host.adapter().isEnabled() && !activeScans().isEmpty(), 2000);
        assertFalse(recorder.states.contains(BtState.STOPPED));

        BluetoothLeScanner scanner = Host.adapter().getBluetoothLeScanner();
        Host.adapter().disable();
        host.run(700);
        assertEquals(BtState.STOPPED, recorder.states.get(recorder.states.size() - 1));
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
    }

    @Test
    public void enrollmentCompletesOrIsCancelled() throws Exception {
        StandInDevice enroller = device(StandInDevice.Kind.ENROLLER, -50);
        activity = host.launch(true);
        menu(R.id.menu_enroll_device);
        assertNull(host.service);
        assertNotNull(host.enroll);
        runUntil(() -> host.enroll == null, 5000);
        assertArrayEquals(DeviceIdProvider.instance.getDeviceIdBytes(), enroller.receivedId);
        assertEquals(activity.getString(R.string.enrollment_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(RssiThreshold.instance.isAboveThreshold(-72));
        assertNotNull(host.service);

        host.devices.clear();
        menu(R.id.menu_enroll_device);
        host.enroll.get().onBackPressed();
        host.step();
        assertNull(host.enroll);
        assertEquals(activity.getString(R.string.enrollment_cancelled), ShadowToast.getTextOfLatestToast());
        assertNotNull(host.service);
    }

    @Test
    public void viewDeviceIdShowsDecimal() throws Exception {
        activity = host.launch(true);
        menu(R.id.menu_view_device_id);
        long id = Long.parseLong(prefs().getString("bledeviceid", null), 16);
        assertTrue(dialogText().contains("[" + id + "]"));
    }

    @Test
    public void resetRangeConfirmRestoresDefaultAndCancelKeeps() throws Exception {
        prefs().edit().putString("simplethreshold", "-45").commit();
        activity = host.launch(true);
        assertFalse(RssiThreshold.instance.isAboveThreshold(-63));

        menu(R.id.menu_reset_read_range);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
        assertFalse(RssiThreshold.instance.isAboveThreshold(-63));

        menu(R.id.menu_reset_read_range);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        assertTrue(RssiThreshold.instance.isAboveThreshold(-63));
        assertEquals("-55", prefs().getString("simplethreshold", null));

        RssiThreshold.instance.raiseThreshold(-40);
        host.close();
        assertEquals("-40", prefs().getString("simplethreshold", null));
    }

    @Test
    public void aboutShowsVersionName() throws Exception {
        activity = host.launch(true);
        menu(R.id.menu_about);
        assertTrue(dialogText().contains("Version 2.0"));
    }

    @Test
    public void screenOffStopsScanAndScreenOnResumes() throws Exception {
        activity = host.launch(true);
        // Lets the scan check that starts with the scan arrive before the screen goes off.
        host.run(100);
        assertFalse(activeScans().isEmpty());
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.step();
        assertTrue(activeScans().isEmpty());
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.step();
        assertFalse(activeScans().isEmpty());
    }

    @Test
    public void progressRingTakesLayoutAttributesAndAnimates() throws Exception {
        device(StandInDevice.Kind.SILENT_READER, -50);
        activity = host.launch(true);
        CircleProgressBar ring = activity.findViewById(R.id.progress);
        assertEquals(0, ring.getMin());
        assertEquals(100, ring.getMax());
        assertEquals(Color.WHITE, ring.getColor());
        assertEquals(8 * activity.getResources().getDisplayMetrics().density, ring.getStrokeWidth(), 0.01);

        runUntil(() -> recorder.states.contains(BtState.CONNECTING), 2000);
        host.run(2000);
        assertEquals(View.VISIBLE, ring.getVisibility());
        float halfway = ring.getProgress();
        assertTrue(halfway > 10 && halfway < 90);
        host.run(1000);
        assertTrue(ring.getProgress() > halfway);
        host.devices.clear();
        runUntil(() -> ring.getVisibility() == View.GONE, 2000);
        runUntil(() -> !activeScans().isEmpty(), 3000);
    }
}
