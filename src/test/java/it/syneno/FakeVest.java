package it.syneno;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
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
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import tools.Utils;

/**
 * The vest's part in a test: an airbag vest as the app meets it over Bluetooth LE, on Robolectric's Bluetooth
 * shadows (the radio). The app's own BleManager scans, connects, discovers, subscribes, reads and writes; this
 * class answers as the vest would. Everything runs on the main looper: what the vest sends arrives when the test
 * idles it (e.g. {@code Fixtures.idleUntil(...)}), never inside the app's call, and nothing reaches a client the
 * app has closed.
 *
 * <pre>
 *   FakeVest.preparePhone();                        // Bluetooth and location on, the app's permissions granted
 *   FakeVest vest = new FakeVest("C1234567", Utils.TechVestType.TECH_5).battery(80).advertise();
 *   ... the app scans and connects (BleManager.connectToDeviceWithSerialNumber) ...
 *   vest.isConnected();                             // the app holds a GATT connection to it
 *   vest.armed(true).sendStatus();                  // the vest reports a new state on STATUS
 *   vest.received(GattAttributes.PACK_DISARM_TECHAIR); vest.written(FakeVest.COMMANDS);
 *   vest.switchOff();                               // stops advertising and drops the link
 * </pre>
 *
 * <b>Advertising</b>: manufacturer data under id 0x30 = the 8 serial characters, the type byte (bits 1-3 the vest
 * type code, bit 0 BLE 5) and one spare byte; TECH_5_PLASMA and TECH_3_V2 (type code 7) also carry the device name
 * the app tells them apart by. <b>GATT</b>: service b2a72b08 with {@link #COMMANDS} (write, notify); service 3c1689d3
 * with {@link #STATUS} (read, notify), {@link #INERTIAL} and {@link #FILES} (notify); service 6ba8cdc8 with
 * 6ba8cdcb; TECH_10 also service 0000fe40 with {@link #DISPLAY} (write, notify). Each notifying characteristic has
 * its configuration descriptor; a notification reaches the app only once it has enabled it there.
 * <b>Answers</b>: a packet the app writes is recorded; then, if its first byte is a command the vest knows, the
 * answer frame {0x00, length, command, 0x00, payload...} comes back as a notification on the same characteristic:
 * on COMMANDS 0x93 firmware, 0xAD working minutes, 0x98 crash count, 0xAF alternative and 0xB0 running algorithm
 * name, 0x8B clock; 0x24 arm and 0x25 disarm change the armed state and send the status; on DISPLAY 0x93 display
 * firmware and 0x87 belt battery. {@link #answer} replaces an answer; {@link #setWriteListener} lets a test play
 * more of the vest (e.g. file chunks on FILES with {@link #notify}).
 * <b>Status</b> (STATUS value, read or notified): [battery %, armed bit 5 | double inflation bit 4, left deployments
 * bits 4-6, 0, available deployments bits 4-6, 0, riding mode bits 0-1].
 * <b>Defaults</b>: battery 80 %, disarmed, 3 deployments left and available, firmware 01.02.00.0104.P.05.0, 600
 * working minutes, no crash, no algorithm names, clock now; display firmware 03.03.00.0001.D.01.0, belt battery 70 %.
 * Call {@link #preparePhone()} before {@link #advertise()}; the vest accepts a connection only while advertising.
 */
public final class FakeVest {
    public static final String COMMANDS = "b2a72b09-0481-47fc-8b99-6f8d4dd67c29";
    public static final String STATUS = "3c1689d4-2184-41e9-b9db-43efe45291e3";
    public static final String INERTIAL = "3c1689d5-2184-41e9-b9db-43efe45291e3";
    public static final String FILES = "3c1689d6-2184-41e9-b9db-43efe45291e3";
    public static final String DISPLAY = "0000fe41-8e22-4541-9d4c-21edae82ed19";

    private static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static int devices = 0;

    private final Handler radio = new Handler(Looper.getMainLooper());
    private final String serial;
    private final Utils.TechVestType type;
    private final BluetoothDevice device;
    private ScanResult advertisement;
    private final Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Set<String> subscribed = new HashSet<>();
    private final Map<String, byte[][]> answers = new HashMap<>();
    private final List<String[]> writes = new ArrayList<>();
    private BiConsumer<String, byte[]> writeListener;
    private BluetoothGatt gatt;
    private boolean advertising;

    private int battery = 80;
    private boolean armed;
    private boolean doubleInflation;
    private int leftDeployments = 3;
    private int availableDeployments = 3;
    private int ridingMode;
    private String firmware = "01.02.00.0104.P.05.0";
    private String displayFirmware = "03.03.00.0001.D.01.0";
    private int workingMinutes = 600;
    private int crashes;
    private String runningAlgorithm = "";
    private String alternativeAlgorithm = "";
    private long clock = System.currentTimeMillis() / 1000;
    private int beltBattery = 70;

    /** The phone's side: Bluetooth and location on, and the Bluetooth and location permissions the app asks for granted. */
    public static void preparePhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A vest with this serial (8 characters, e.g. "C1234567") and type, switched off (not advertising). */
    public FakeVest(String serial, Utils.TechVestType type) {
        this.serial = serial;
        this.type = type;
        devices++;
        device = ShadowBluetoothDevice.newInstance(String.format("F0:0D:00:00:%02X:%02X", devices / 256, devices % 256));
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(advertisingRecord()), -60, System.nanoTime());

        BluetoothGattService commands = service("b2a72b08-0481-47fc-8b99-6f8d4dd67c29");
        characteristic(commands, COMMANDS, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService system = service("3c1689d3-2184-41e9-b9db-43efe45291e3");
        characteristic(system, STATUS, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(system, INERTIAL, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(system, FILES, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(service("6ba8cdc8-6c8b-4249-92de-4bcab9c83736"), "6ba8cdcb-6c8b-4249-92de-4bcab9c83736",
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        if (type == Utils.TechVestType.TECH_10) {
            characteristic(service("0000fe40-cc7a-482a-984a-7f2ed5b3e58f"), DISPLAY, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        }
        characteristics.get(STATUS).setValue(statusBytes());
    }

    public String getSerial() {
        return serial;
    }

    public String getAddress() {
        return device.getAddress();
    }

    // ---- the vest's state: what it reports and answers (each returns this)

    public FakeVest battery(int percent) {
        battery = percent;
        return refreshStatus();
    }

    public FakeVest armed(boolean on) {
        armed = on;
        return refreshStatus();
    }

    public FakeVest doubleInflation(boolean on) {
        doubleInflation = on;
        return refreshStatus();
    }

    /** Airbag deployments left and available (0-7 each). */
    public FakeVest deployments(int left, int available) {
        leftDeployments = left;
        availableDeployments = available;
        return refreshStatus();
    }

    /** Riding mode bits (0-3) of the status. */
    public FakeVest ridingMode(int mode) {
        ridingMode = mode;
        return refreshStatus();
    }

    /** Firmware as the app shows it, "AA.BB.CC.DDDD.E.FF.n" (fields of 2, 2, 2, 4, 1, 2 characters and a number). */
    public FakeVest firmware(String version) {
        firmware = version;
        return this;
    }

    public FakeVest displayFirmware(String version) {
        displayFirmware = version;
        return this;
    }

    public FakeVest workingMinutes(int minutes) {
        workingMinutes = minutes;
        return this;
    }

    public FakeVest crashes(int count) {
        crashes = count;
        return this;
    }

    /** The running and the alternative riding algorithm names ("" = none). */
    public FakeVest algorithms(String running, String alternative) {
        runningAlgorithm = running;
        alternativeAlgorithm = alternative;
        return this;
    }

    /** The vest's clock, in seconds. */
    public FakeVest clock(long seconds) {
        clock = seconds;
        return this;
    }

    public FakeVest beltBattery(int percent) {
        beltBattery = percent;
        return this;
    }

    // ---- the radio

    /** The signal strength the phone hears (dBm, -60 unless set); set before {@link #advertise()}. */
    public FakeVest rssi(int dbm) {
        advertisement = new ScanResult(device, advertisement.getScanRecord(), dbm, System.nanoTime());
        return this;
    }

    /** Starts advertising: scans started later see the vest, scans running now get its advertisement. */
    public FakeVest advertise() {
        advertising = true;
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        shadowScanner.addScanResult(advertisement);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowScanner.getActiveScans()) {
            if (scan.scanCallback() != null && matches(scan.scanFilters())) {
                radio.post(() -> {
                    if (advertising && shadowScanner.getActiveScans().contains(scan)) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                    }
                });
            }
        }
        return this;
    }

    /** Stops advertising and drops the link, as a vest that is switched off or out of range. */
    public void switchOff() {
        advertising = false;
        Set<ScanResult> results = ReflectionHelpers.getField(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()), "scanResults");
        results.remove(advertisement);
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    /** True while the app holds an open GATT connection to this vest. */
    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** Sends a notification on the characteristic; false (nothing sent) unless connected and the app enabled it. */
    public boolean notify(String characteristic, byte... value) {
        if (!isConnected() || !subscribed.contains(characteristic)) return false;
        BluetoothGatt target = gatt;
        BluetoothGattCharacteristic c = characteristics.get(characteristic);
        byte[] copy = value.clone();
        deliver(target, callback -> {
            c.setValue(copy);
            callback.onCharacteristicChanged(target, c, copy);
        });
        return true;
    }

    /** Notifies the current status on STATUS (as the vest does when its state changes). */
    public boolean sendStatus() {
        return notify(STATUS, statusBytes());
    }

    /**
     * Replaces the vest's answer to a command: when the app writes a packet starting with command on that
     * characteristic, these packets are notified there, in order (none: no answer).
     */
    public FakeVest answer(String characteristic, byte command, byte[]... packets) {
        answers.put(characteristic + command, packets);
        return this;
    }

    /** Called on the main thread with (characteristic, bytes) for each packet the app writes, after it is recorded. */
    public FakeVest setWriteListener(BiConsumer<String, byte[]> listener) {
        writeListener = listener;
        return this;
    }

    /** The packets the app wrote on this characteristic, in order. */
    public List<byte[]> written(String characteristic) {
        List<byte[]> list = new ArrayList<>();
        for (String[] w : writes) {
            if (w[0].equals(characteristic)) list.add(w[1].getBytes(StandardCharsets.ISO_8859_1));
        }
        return list;
    }

    /** Whether the app wrote exactly this packet, on any characteristic. */
    public boolean received(byte[] packet) {
        String p = new String(packet, StandardCharsets.ISO_8859_1);
        for (String[] w : writes) {
            if (w[1].equals(p)) return true;
        }
        return false;
    }

    /** An answer frame as the vest sends it: {0x00, payload length + 2, command, 0x00, payload...}. */
    public static byte[] frame(byte command, byte... payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[1] = (byte) (payload.length + 2);
        frame[2] = command;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        return frame;
    }

    /** The status packet for the vest's current state. */
    public byte[] statusBytes() {
        return new byte[]{(byte) battery, (byte) ((armed ? 0x20 : 0) | (doubleInflation ? 0x10 : 0)),
                (byte) ((leftDeployments & 7) << 4), 0, (byte) ((availableDeployments & 7) << 4), 0, (byte) (ridingMode & 3)};
    }

    // ---- inside

    private FakeVest refreshStatus() {
        characteristics.get(STATUS).setValue(statusBytes());
        return this;
    }

    private byte[] advertisingRecord() {
        int code;
        switch (type) {
            case TECH_10: code = 2; break;
            case TECH_3: code = 3; break;
            case TECH_OFF_ROAD: code = 4; break;
            case TECH_AVERTUM: code = 5; break;
            case TECH_7: code = 6; break;
            case TECH_5_PLASMA:
            case TECH_3_V2: code = 7; break;
            default: code = 0;
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] data = (serial + (char) (code << 1 | 1) + '\0').getBytes(StandardCharsets.ISO_8859_1);
        record.write(data.length + 3);
        record.write(new byte[]{(byte) 0xFF, 0x30, 0x00}, 0, 3);
        record.write(data, 0, data.length);
        String name = type == Utils.TechVestType.TECH_5_PLASMA ? "6504925" : type == Utils.TechVestType.TECH_3_V2 ? "TA 3 V2" : null;
        if (name != null) {
            record.write(name.length() + 1);
            record.write(0x09);
            record.write(name.getBytes(StandardCharsets.US_ASCII), 0, name.length());
        }
        return record.toByteArray();
    }

    private boolean matches(List<ScanFilter> filters) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter filter : filters) {
            if (filter.matches(advertisement)) return true;
        }
        return false;
    }

    private BluetoothGattService service(String uuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private void characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CONFIG_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        characteristics.put(uuid, c);
    }

    /** The app called connectGatt on this vest's device: the vest accepts (when advertising) a moment later. */
    private void onConnect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.setGattCallback(new Radio(newGatt, shadow.getGattCallback()));
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) shadow.allowCharacteristicNotification(c);
        }
        radio.post(() -> {
            if (advertising && !shadow.isClosed()) {
                gatt = newGatt;
                subscribed.clear();
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    /** Runs a callback of the app's client later on the main looper, unless the app has closed that client by then. */
    private void deliver(BluetoothGatt client, java.util.function.Consumer<BluetoothGattCallback> call) {
        radio.post(() -> {
            Radio r = (Radio) shadowOf(client).getGattCallback();
            if (!shadowOf(client).isClosed()) call.accept(r.app);
        });
    }

    /** Records the packet at once; the vest acts on it a moment later. */
    private void onWrite(String characteristic, byte[] packet) {
        writes.add(new String[]{characteristic, new String(packet, StandardCharsets.ISO_8859_1)});
        radio.post(() -> {
            if (packet.length > 0) {
                byte command = packet[0];
                byte[][] reply = answers.containsKey(characteristic + command) ? answers.get(characteristic + command)
                        : builtInAnswer(characteristic, command);
                for (byte[] p : reply) notify(characteristic, p);
            }
            if (writeListener != null) writeListener.accept(characteristic, packet);
        });
    }

    private byte[][] builtInAnswer(String characteristic, byte command) {
        if (characteristic.equals(DISPLAY)) {
            if (command == (byte) 0x93) return new byte[][]{frame(command, version(displayFirmware))};
            if (command == (byte) 0x87) return new byte[][]{frame(command, (byte) beltBattery)};
            return new byte[0][];
        }
        if (!characteristic.equals(COMMANDS)) return new byte[0][];
        switch (command) {
            case (byte) 0x93:
                return new byte[][]{frame(command, version(firmware))};
            case (byte) 0xAD:
                return new byte[][]{frame(command, (byte) (workingMinutes >> 24), (byte) (workingMinutes >> 16),
                        (byte) (workingMinutes >> 8), (byte) workingMinutes)};
            case (byte) 0x98:
                return new byte[][]{frame(command, (byte) crashes)};
            case (byte) 0xAF:
                return new byte[][]{frame(command, name(alternativeAlgorithm))};
            case (byte) 0xB0:
                return new byte[][]{frame(command, name(runningAlgorithm))};
            case (byte) 0x8B:
                return new byte[][]{frame(command, (byte) (clock >> 24), (byte) (clock >> 16), (byte) (clock >> 8), (byte) clock)};
            case 0x24:
            case 0x25:
                armed(command == 0x24).sendStatus();
                return new byte[0][];
            default:
                return new byte[0][];
        }
    }

    private static byte[] version(String text) {
        String[] parts = text.split("\\.");
        byte[] fields = (parts[0] + parts[1] + parts[2] + parts[3] + parts[4] + parts[5]).getBytes(StandardCharsets.US_ASCII);
        byte[] payload = Arrays.copyOf(fields, fields.length + 1);
        payload[fields.length] = Byte.parseByte(parts[6]);
        return payload;
    }

    private static byte[] name(String algorithm) {
        byte[] text = algorithm.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(text, text.length + 1);
    }

    /** Stands between the shadow GATT client and the app's callback: what the radio reports reaches the app later. */
    private final class Radio extends BluetoothGattCallback {
        final BluetoothGatt client;
        final BluetoothGattCallback app;

        Radio(BluetoothGatt client, BluetoothGattCallback app) {
            this.client = client;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            deliver(client, a -> a.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(client, a -> a.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] copy = value.clone();
            deliver(client, a -> {
                c.setValue(copy);
                a.onCharacteristicRead(g, c, copy, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] packet = c.getValue().clone();
            deliver(client, a -> {
                c.setValue(packet);
                a.onCharacteristicWrite(g, c, status);
            });
            if (gatt == client) onWrite(c.getUuid().toString(), packet);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            String uuid = d.getCharacteristic().getUuid().toString();
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) subscribed.add(uuid);
            else subscribed.remove(uuid);
            deliver(client, a -> a.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            deliver(client, a -> a.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            deliver(client, a -> a.onReadRemoteRssi(g, rssi, status));
        }
    }
}
