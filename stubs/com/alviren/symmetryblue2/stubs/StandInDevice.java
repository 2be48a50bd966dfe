/*
 * Stand-in for the Bluetooth LE devices the app talks to (hardware, not the app's code): a reader
 * with the notify characteristic (answering ack, nack, or nothing), an older reader with only the
 * write characteristic, and an enroller. Built on Robolectric's Bluetooth shadows: it advertises to
 * the app's active scans, builds its GATT table when the app connects, and computes each answer
 * from what the app writes.
 */
package com.alviren.symmetryblue2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class StandInDevice {

    public enum Kind { READER, NACK_READER, SILENT_READER, OLD_READER, ENROLLER }

    private static final UUID SERVICE = UUID.fromString("3420d81a-af2c-11e5-bf7f-feff819cdc9f");
    private static final UUID WRITE_CHAR = UUID.fromString("3420dc16-af2c-11e5-bf7f-feff819cdc9f");
    private static final UUID NOTIFY_CHAR = UUID.fromString("EE8732B3-2D52-409B-9084-70AD31F6C790");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** How long the device takes to connect or answer. */
    private static final long LATENCY_MS = 150;
    private static final byte FRAME = 0x70, ACK = (byte) 0xF0, NACK = (byte) 0xF1;

    public final Kind kind;
    public final BluetoothDevice device;
    public int rssi;
    /** Whether the device advertises; the host brings the enroller in range with the enrollment screen. */
    public boolean inRange = true;
    /** The last device ID the app wrote, as the device read it; null until one arrives. */
    public byte[] receivedId;

    private final String name;
    private final PrintStream log;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public StandInDevice(Kind kind, String address, int rssi, PrintStream log) {
        this.kind = kind;
        this.rssi = rssi;
        this.log = log;
        this.name = kind == Kind.ENROLLER ? "AMAGE" : "ETHS";
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** One advertisement: a fresh result for each of the app's active scans whose filters match it. */
    public void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (!inRange || scanner == null) return;
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) matches |= filter.matches(result);
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Flags, the complete local name (AD type 0x09) and the 128-bit service UUID (AD type 0x07). */
    private byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(3 + 2 + nameBytes.length + 18).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06});
        record.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        record.put((byte) 17).put((byte) 0x07);
        record.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        return record.array();
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        boolean notifyReader = kind != Kind.OLD_READER && kind != Kind.ENROLLER;
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                notifyReader ? NOTIFY_CHAR : WRITE_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.setGattCallback(new Link());
        main.postDelayed(() -> shadow.notifyConnection(device.getAddress()), LATENCY_MS);
    }

    /** Hands the app's GATT callbacks on and lets the device see what the app writes. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
            // Notifications are on: the enroller opens its session with a frame.
            if (kind == Kind.ENROLLER) notifyLater(descriptor.getCharacteristic(), new byte[]{FRAME, 0x01});
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, status);
            byte[] answer = answer(characteristic.getValue());
            if (answer != null) notifyLater(characteristic, answer);
        }
    }

    /** The device's reply to a write, or null for none. */
    private byte[] answer(byte[] written) {
        if (kind == Kind.OLD_READER || kind == Kind.ENROLLER) {
            received(written);
            return new byte[]{ACK, written.length > 1 ? written[1] : 0};
        }
        // A reader's frame: kind, sequence, device ID, then the CRC of the ID, high byte first.
        byte[] id = Arrays.copyOfRange(written, 2, written.length - 2);
        int crc = crc16(id);
        boolean crcOk = (written[written.length - 2] & 0xFF) == crc >> 8
                && (written[written.length - 1] & 0xFF) == (crc & 0xFF);
        received(id);
        if (kind == Kind.SILENT_READER) return null;
        byte sequence = (byte) (written[1] + 1);
        return new byte[]{crcOk && kind == Kind.READER ? ACK : NACK, sequence};
    }

    /** CRC-16 with the reflected polynomial 0x8408 and initial value 0x6363. */
    private static int crc16(byte[] data) {
        int crc = 0x6363;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return crc;
    }

    private void received(byte[] id) {
        receivedId = id;
        if (log != null) {
            long value = 0;
            for (byte b : id) value = value << 8 | (b & 0xFF);
            log.println(name + " " + device.getAddress() + " received device ID " + value);
        }
    }

    /** A notification, sent after the write that caused it has returned, as a real device would. */
    public void notifyLater(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt target = gatt;
        main.postDelayed(() -> {
            characteristic.setValue(value);
            app.onCharacteristicChanged(target, characteristic, value);
        }, LATENCY_MS);
    }
}
