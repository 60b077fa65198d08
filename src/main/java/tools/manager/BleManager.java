/*
 * Scans for Bluetooth LE advertisers carrying manufacturer data under id 0x30, caches every result
 * that reaches the cache, and connects to the one whose serial matches the current target.
 * connectToDeviceWithSerialNumber clears the cache, sets the scan state, drops any link and starts
 * scanning. onScanResult connects at once on a match; otherwise scanLeDeviceRunnable fires after
 * SCAN_PERIOD and picks the strongest cached match, or reports a miss and queues a retry that
 * alternates between the real serial and a default chassis number. Once connected, gattCallback
 * discovers services, may write the chassis number, then subscribes to notifications one
 * descriptor at a time until the state is ready. Results leave as app-wide broadcasts built by
 * broadcastUpdate and as BleManagerCallback calls, with the shared connectionState deciding what
 * each callback may do.
 */
package tools.manager;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.ArrayUtils;
import com.google.gson.Gson;

import entities.MyBluetoothDevice;

import it.syneno.MyApplication;
import it.syneno.app.DisplayWledFirmwareUpdateActivity;
import it.syneno.app.FirmwareUpdateActivity;
import it.syneno.app.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import supportUI.MyDialog;

import tools.ByteUtils;
import tools.PrintLog;
import tools.Utils;
import tools.intents.IntentsParameters;

import viewModel.BleManagerCallback;

public class BleManager {
    /**
     * These action strings name the intents that broadcastUpdate sends app-wide; receivers filter
     * on them and read the EXTRA_* keys below for the payloads.
     */
    public static final String ACTION_SCAN_ATTEMPTS_NUMBER = "com.example.bluetooth.le.ATTEMPTS_NUMBER";
    public static final String ACTION_TECH_10_VEST_RESET_CHASSIS_NUMBER = "ACTION_TECH_10_VEST_RESET_CHASSIS_NUMBER";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_CHANGE_NOTIFY_STATUS = "com.example.bluetooth.le.ACTION_GATT_CHANGE_NOTIFY_STATUS";
    public static final String ACTION_STOP_SCANNING = "com.example.bluetooth.le.STOP_SCANNING";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DEVICE_NOT_FOUND = "com.example.bluetooth.le.ACTION_DEVICE_NOT_FOUND";
    public static final String ACTION_GATT_CHARACTERISTIC_CHANGE = "com.example.bluetooth.le.ACTION_GATT_CHARACTERISTIC_CHANGE";
    public static final String ACTION_GATT_CHARACTERISTIC_WRITE = "com.example.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE";
    public static final String ACTION_GATT_CHARACTERISTIC_WRITE_FAILURE = "com.example.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE_FAILURE";

    /**
     * ACTION_GATT_CONNECTED is sent when the link comes up, and again from scanLeDeviceRunnable if
     * its timeout fires after the state has already reached ready.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";

    /**
     * EXTRA_DATA carries the searched serial for ACTION_DEVICE_NOT_FOUND and the raw
     * characteristic value for the read, change and write actions; the ADV and MAC keys hold the
     * cached advertising string and the device address.
     */
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    public static final String EXTRA_DATA_ADV = "com.example.bluetooth.le.EXTRA_DATA_ADV";
    public final static String EXTRA_DATA_MAC_ADDRESS = "com.example.bluetooth.le.EXTRA_DATA_MAC_ADDRESS";
    public static final String INTENT_SCAN_SERIAL_NUMBER = "com.example.bluetooth.le.SCAN_NUMBER";
    public static final String INTENT_SCAN_ATTEMPTS_NUMBER = "com.example.bluetooth.le.INTENT_SCAN_ATTEMPTS_NUMBER";
    public static final String EXTRA_DATA_UUID = "com.example.bluetooth.le.EXTRA_DATA_UUID";
    public static final String EXTRA_DATA_NOTIFICATION = "com.example.bluetooth.le.EXTRA_DATA_NOTIFICATION";
    /**
     * Placeholder chassis number that the search alternates to. When default chassis search is on
     * and a connected device's cached advertising string contains it, onServicesDiscovered writes
     * the remembered target serial to that device. Its eight characters match the eight serial
     * bytes that writeChassisNumber copies.
     */
    public static String DEFAULT_TECH_CHASSIS_NUMBER = "C8888888";
    private final static String TAG = "BleManager";
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Milliseconds from the latest startScanLeDevice call until scanLeDeviceRunnable fires. Each
     * call that passes the permission and adapter checks reposts it, so a second call 4 s into a
     * scan moves the deadline from 10 s to 14 s.
     */
    private static final long SCAN_PERIOD = 10000;//10 s
    /**
     * Lazily created singleton: whichever getter runs first picks the constructor, and later calls
     * return the same object.
     */
    private static BleManager mBleManager;
    @Deprecated
    private static Activity mActivity;
    /**
     * Read by the scan, GATT, timeout and retry code paths. It decides whether a scan result may
     * start a connection, what the scan timeout does, and whether a retry may restart the search.
     */
    private ConnectionState connectionState = ConnectionState.none;
    /**
     * Serial searched in the current round. startScanRetrySearch may swap it for
     * DEFAULT_TECH_CHASSIS_NUMBER, so code that needs the user's target reads
     * mLookingForVestSerialNumber first.
     */
    String serialNumberToConnect = null;
    /**
     * Holds the real target while the search runs on the default chassis number; callbacks and
     * writeChassisNumber prefer it whenever it is non-null and non-empty.
     */
    String mLookingForVestSerialNumber = null;
    /**
     * A single background thread, so queued retry attempts run one at a time, in submission order,
     * off the caller's thread.
     */
    private Executor mExecutorThread = Executors.newSingleThreadExecutor();
    /**
     * Alternation counter. The public connect overload resets it to 0 and the inner overload
     * raises it to 1, so the first timeout switches the target to the default chassis number. The
     * retry then raises it to 2, so the next timeout resets it to 0 and restores the real serial,
     * and the cycle repeats.
     */
    private int retrySearchChasisNumberCount = 0;
    private int retrySearchChassisNumberAttempts = 0;
    /**
     * Second serial that onScanResult and connectTechVestBasedRssi accept as a match alongside
     * serialNumberToConnect; the lookup getters ignore it.
     */
    String fakeSerial = null;
    /**
     * Vest type asked for by the public connect overload. The inner overload clears it when
     * default chassis search is off, so the CONNECTING type check cannot pass in that case.
     */
    private Utils.TechVestType mWantToConnectVestType = null;
    /**
     * Vest type of the cached entry a connection was started for, set just before connect(). For
     * CONNECTING procedures the chassis number is written only when this equals
     * mWantToConnectVestType.
     */
    private Utils.TechVestType mFoundToConnectVestType = null;

    /**
     * Controls the chassis write after discovery: null skips it, CONNECTING requires both vest
     * types to be set and equal, and any other value writes without the type check.
     */
    private Utils.ScanVestProcedureFor mScanVestProcedureFor = null;
    Runnable runnableScan;
    /**
     * Passed to startSearchingAgain. The public connect overload sets MANUAL_CONNECTION, and a
     * link drop outside the firmware screens sets BLE_DISCONNECT.
     */
    private Utils.BLE_CONNECTION_START_FROM ble_connection_start_from = Utils.BLE_CONNECTION_START_FROM.MANUAL_CONNECTION;
    /**
     * Last payload handed to a write method. It is stored before the service lookup, so it changes
     * even when the service or characteristic is absent and nothing is sent.
     */
    public byte[] dataLastToSend = new byte[]{0};
    /**
     * True while a changeStateNotify batch is being written, so the final onDescriptorWrite sends
     * ACTION_GATT_CHANGE_NOTIFY_STATUS instead of ACTION_GATT_SERVICES_DISCOVERED; it is reset
     * when the queue empties.
     */
    boolean changeNotifyStatus = false;

    /**
     * Fires SCAN_PERIOD after the most recent startScanLeDevice call. In scan or disconnected
     * state it means no advertisement matched in time, so it falls back to picking from what was
     * cached. In any other state a connection has already started, so it stops the scan that is
     * still running and re-broadcasts only once the connection is ready.
     */
    private final Runnable scanLeDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // From Android 12 on, without BLUETOOTH_SCAN the runnable does nothing: the scan
                // is neither stopped nor followed by a fallback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                PrintLog.e(TAG, "APPLICATION_DUMP_LOG run: scanLeDeviceRunnable ========================== ? state is====> " + connectionState);
                if (connectionState == ConnectionState.scan || connectionState == ConnectionState.disconnected) {
                    // Cleared so the next startScanLeDevice call starts a fresh scan instead of
                    // returning early as though one were still running.
                    mScanning = false;
                    // With the adapter off it prompts and returns; no fallback pick and no retry
                    // is scheduled from here.
                    if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                        PrintLog.e(TAG, "run: i returned back my broker not found ");
                        isBluetoothAvailable();
                        return;
                    }
                    PrintLog.e(TAG, "run: device not found... but i have some devices " + new Gson().toJson(myBluetoothDevices));
                    // The target swap happens before the cached pick, so on an alternate round
                    // connectTechVestBasedRssi looks for the default chassis number rather than
                    // the real serial.
                    startScanRetrySearch();
                    connectTechVestBasedRssi();
                } else {
                    // Reached once a connection is under way or finished; the scanner is null
                    // while the adapter is off.
                    if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                        // If the link is already ready, both broadcasts are sent again for the
                        // current GATT device.
                        if (connectionState == ConnectionState.ready) {
                            broadcastUpdate(ACTION_GATT_CONNECTED, bluetoothGatt.getDevice());
                            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, bluetoothGatt.getDevice());
                        }
                        // Flushing hands batched results to scanCallback before the stop; in the
                        // connecting or serviceDiscover state it discards them at its first check.
                        mBluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);
                        mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                        PrintLog.e(TAG, "APPLICATION_DUMP_LOG run: it is not called after connection done forcefully stopped");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * True from startScanLeDevice until stopScanLeDevices or the timeout. While it is set,
     * startScanLeDevice only extends the timeout.
     */
    private boolean mScanning;
    /**
     * Created on the thread that builds the singleton, so the timeout runnable runs on that
     * thread's looper.
     */
    private Handler mHandlerScanLeDevice = new Handler();
    private BluetoothAdapter mBluetoothAdapter;
    private BleManagerCallback bleManagerCallback;
    /**
     * Cache of advertisers seen since the last connect request. LinkedHashSet keeps first-seen
     * order, which the RSSI tie rule and the first-match getters rely on. If an equal entry is
     * already present, add keeps the old one along with its first RSSI.
     */
    private Set<MyBluetoothDevice> myBluetoothDevices;
    /**
     * Set on each inner connect call; it gates the default chassis write in onServicesDiscovered.
     */
    private boolean isDefaultChassisSearchEnabled;
    /**
     * Runs for each advertisement that passes the manufacturer filter: it caches the device and,
     * in the scan state, connects at once on a serial match.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            PrintLog.i(TAG, "onScanResult: ================================================================================================== start >>> connectionState " + connectionState);
            final BluetoothDevice device = result.getDevice();
            // Results that arrive during connecting or service discovery are dropped without being
            // cached.
            if (connectionState == ConnectionState.connecting || connectionState == ConnectionState.serviceDiscover) {
                return;
            }

            // Manufacturer data under id 0x30, the same id as the scan filter. If it is absent,
            // the whole raw scan record stands in as the device data.
            byte[] mFactoryData = result.getScanRecord().getManufacturerSpecificData(0X30);
            if (mFactoryData == null) {
                mFactoryData = result.getScanRecord().getBytes();
            }

            // The raw record bytes decoded as text in the platform charset. The vest type
            // detection receives both this text and the data bytes.
            String macString = new String(result.getScanRecord().getBytes());
            PrintLog.i(TAG, "onScanResult: Manufactrure data " + macString);
            PrintLog.i(TAG, "onScanResult: Manufactrure data " + new String(mFactoryData));
            PrintLog.e(TAG, "onScanResult info scan ConnectionState====> " + connectionState + " searching serialNumber==> " + serialNumberToConnect);
            final MyBluetoothDevice bluetoothDevice = new MyBluetoothDevice(device, mFactoryData);
            bluetoothDevice.setDeviceRssi(result.getRssi());
            final Utils.TechVestType techVestType = Utils.getTechAirVestTypeFromAdvertisingScan(mFactoryData, macString);
            PrintLog.e(TAG, "onScanResult:" + "ConnectionState====> " + connectionState + " searching serialNumber==> " + serialNumberToConnect + " ==>=>=>=>=>=>=>=>=>=>=>=>=>===>>=>" + techVestType);
            bluetoothDevice.setTechVestType(techVestType);
            // Cached in every state that gets this far (none, scan, disconnected, ready), so the
            // timeout fallback can choose among them.
            myBluetoothDevices.add(bluetoothDevice);
            PrintLog.i(TAG, "onScanResult: ================================================================================================== closed");
            // Setting connecting before connect() makes later results return at the top, so only
            // one device is connected. The scan itself keeps running until onConnectionStateChange
            // stops it.
            if (connectionState == ConnectionState.scan && (bluetoothDevice.haveSerialNumber(serialNumberToConnect) || bluetoothDevice.haveSerialNumber(fakeSerial))) {
                mFoundToConnectVestType = bluetoothDevice.getTechVestType();
                PrintLog.e(TAG, "onScanResult connecting start================================> " + serialNumberToConnect);
                setConnectionState(ConnectionState.connecting);
                connect(bluetoothDevice.getBluetoothDevice(), false);
            }
        }
    };
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    PrintLog.e(TAG, "onConnectionStateChange: status[" + status + "] newState [" + newState + "]");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    // Link up: the manager notifies the callback, stops scanning, cancels a queued
                    // retry, resets per-link state and starts service discovery. The
                    // serviceDiscover state keeps scan results and retries from starting another
                    // connection.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (bleManagerCallback != null) {
                            BluetoothDevice bluetoothDevice = gatt.getDevice();
                            bluetoothDevice.getAddress();
                            getMyBluetoothDevice(bluetoothDevice);
                            bleManagerCallback.onConnectionStateChange(getDeviceConnectionStatePair(Utils.BLE_CONNECTION_STATUS.CONNECTED, bluetoothDevice));
                        }

                        stopScanLeDevices("onConnectionStateChange");
                        // Cancels a retry that has been posted to the handler but has not run yet.
                        removeScanReconnectionAttempts();
                        forceDisconnect = false;
                        lastCharacteristicState = new HashMap<>();
                        setConnectionState(ConnectionState.serviceDiscover);
                        broadcastUpdate(ACTION_GATT_CONNECTED, gatt.getDevice());
                        PrintLog.i(TAG, "Connected to GATT server." + gatt.getDevice().getAddress());
                        LogManager.getInstance(mContext).log("BleManager", "Connected to GATT server.");
                        // Reset so subscribeGattServices gets its full four rediscoveries on this
                        // link.
                        retryDiscovery = 0;
                        PrintLog.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
                        LogManager.getInstance(mContext).log("BleManager", "Attempting to start service discovery:");
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // The attempt counter restarts, so the first startSearchingAgain after
                        // this drop reports 1.
                        mSearchingVestAttemptsCounter = 0;
                        if (bleManagerCallback != null) {
                            BluetoothDevice bluetoothDevice = gatt.getDevice();
                            bleManagerCallback.onConnectionStateChange(getDeviceConnectionStatePair(Utils.BLE_CONNECTION_STATUS.DISCONNECTED, bluetoothDevice));
                        }
                        // From ready, setConnectionState ignores this call, so the state stays
                        // ready; from connecting or serviceDiscover it becomes disconnected.
                        setConnectionState(ConnectionState.disconnected);
                        PrintLog.i(TAG, "APPLICATION_DUMP_LOG Disconnected from GATT server.");
                        LogManager.getInstance(mContext).log("BleManager", "Disconnected from GATT server.");
                        // Outside the firmware update screens, a drop starts the retry chain
                        // marked BLE_DISCONNECT; on those screens nothing reconnects from here.
                        if (!isFirmwareUpdateScreen()) {
                            ble_connection_start_from = Utils.BLE_CONNECTION_START_FROM.BLE_DISCONNECT;
                            startRetryConnectionAttempt("Disconnected");
                        }
                        broadcastUpdate(ACTION_GATT_DISCONNECTED, gatt.getDevice());
                        if (forceDisconnect) {
                            forceDisconnect = false;
                        }
                    } else {
                        PrintLog.i(TAG, "APPLICATION_DUMP_LOG Disconnected from GATT server not manage.");
                    }
                }

                @Override
                public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
                    PrintLog.e(TAG, "onServicesDiscovered: " + serialNumberToConnect + " ===> looking for " + getLookingForSerialNumber());
                    // The chassis write requires four things: no firmware screen, default search
                    // on, the device present in the cache, and its cached advertising string
                    // containing the default chassis number. mScanVestProcedureFor then decides as
                    // its field comment describes.
                    if (!isFirmwareUpdateScreen() && isDefaultChassisSearchEnabled) {
                        MyBluetoothDevice bluetoothDevice = getMyBluetoothDevice(gatt.getDevice());
                        if (bluetoothDevice != null) {
                            if (bluetoothDevice.getAdvString().contains(DEFAULT_TECH_CHASSIS_NUMBER)) {
                                PrintLog.e(TAG, "onServicesDiscovered: " + bluetoothDevice.getBluetoothDevice().getAddress());
                                if (mScanVestProcedureFor != null) {
                                    if (mScanVestProcedureFor.equals(Utils.ScanVestProcedureFor.CONNECTING)) {
                                        if (mWantToConnectVestType != null && mFoundToConnectVestType != null) {
                                            if (mWantToConnectVestType.equals(mFoundToConnectVestType)) {
                                                writeChassisNumber();
                                            }
                                        }
                                    } else {
                                        writeChassisNumber();
                                    }
                                }
                            }
                        }
                    }
                    if (bleManagerCallback != null) {
                        // The callback receives the remembered real target if one is set,
                        // otherwise the serial of the current round.
                        bleManagerCallback.onServicesDiscovered(getLookingForSerialNumber() != null && !getLookingForSerialNumber().isEmpty() ? getLookingForSerialNumber() : serialNumberToConnect);
                    }
                    // Subscribing starts here and SERVICES_DISCOVERED is broadcast at once, before
                    // any descriptor write finishes. A second broadcast follows from
                    // onDescriptorWrite when the queue empties, and each rediscovery retry
                    // re-enters this method, repeating both the callback and the broadcast.
                    applyGattServices(gatt, status);
                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice());
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        PrintLog.i(TAG, "onCharacteristicRead: " + ByteUtils.ByteArrayToString(characteristic.getValue()));
                        LogManager.getInstance(mContext).log("BleManager", "onCharacteristicRead: " + ByteUtils.ByteArrayToString(characteristic.getValue()));
                        broadcastUpdate(ACTION_GATT_CHARACTERISTIC_CHANGE, characteristic);
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                    // Success and failure get separate actions; both carry the characteristic's
                    // UUID and its current value.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        PrintLog.i(TAG, "onCharacteristicWrite: success " + characteristic.getUuid().toString());
                        LogManager.getInstance(mContext).log("BleManager", "onCharacteristicWrite callback success : " + status);
                        broadcastUpdate(ACTION_GATT_CHARACTERISTIC_WRITE, characteristic);
                    } else {
                        PrintLog.i(TAG, "onCharacteristicWrite failure: " + characteristic.getUuid().toString());
                        LogManager.getInstance(mContext).log("BleManager", "onCharacteristicWrite callback failure: " + status);
                        broadcastUpdate(ACTION_GATT_CHARACTERISTIC_WRITE_FAILURE, characteristic);
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    // On the firmware update screens, notifications skip the callback and reach
                    // receivers through the broadcast alone.
                    if (!isFirmwareUpdateScreen()) {
                        onCharacterStaticsChanged(gatt, characteristic);
                    }
                    broadcastUpdate(ACTION_GATT_CHARACTERISTIC_CHANGE, characteristic);
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, final int rssiFinal, int status) {
                    super.onReadRemoteRssi(gatt, rssiFinal, status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        PrintLog.d(TAG, String.format("BluetoothGatt ReadRssi[%d]", rssiFinal));
                        // Toasts are shown on the UI thread; cancelling the previous one keeps
                        // repeated RSSI reads from stacking toasts.
                        MyApplication.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mToast != null) {
                                    mToast.cancel();
                                }
                                mToast = Toast.makeText(MyApplication.getContext(), String.format("BluetoothGatt ReadRssi[%d]", rssiFinal), Toast.LENGTH_SHORT);
                                mToast.show();
                            }
                        });
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    PrintLog.e(TAG, "onDescriptorWrite: " + descriptors.size());
                    // Removes the finished head; if any remain, the next one is written, because
                    // the GATT client handles one request at a time. Three queued descriptors take
                    // three callbacks before ready. The status is not checked, so a failed write
                    // still advances the queue.
                    descriptors.remove(descriptor);
                    if (descriptors.size() > 0) {
                        gatt.writeDescriptor(descriptors.get(0));
                    } else {
                        // Queue empty: the link is ready, and changeNotifyStatus picks which
                        // completion action is broadcast.
                        setConnectionState(ConnectionState.ready);
                        if (changeNotifyStatus) {
                            broadcastUpdate(ACTION_GATT_CHANGE_NOTIFY_STATUS, gatt.getDevice());
                        } else {
                            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice());
                        }
                        changeNotifyStatus = false;
                    }
                }
            };
    /**
     * Pending descriptor writes, with index 0 the one in flight. subscribeGattServices clears the
     * list before refilling it; changeStateNotify appends to it.
     */
    ArrayList<BluetoothGattDescriptor> descriptors = new ArrayList<>();
    HashMap<String, String> lastCharacteristicState;
    private boolean servicesFound = false;
    /**
     * Rediscoveries already run on this link because no notifiable descriptor was found. It is
     * capped at four and reset on each connect.
     */
    int retryDiscovery = 0;
    /**
     * Current GATT client: set by connect(), null after close(). Most methods treat null as not
     * connected.
     */
    public BluetoothGatt bluetoothGatt;
    private Context mContext;
    /**
     * Receives the retry runnable from the executor thread; it is bound to the thread that built
     * the singleton.
     */
    private final Handler mHandlerRetryConnectionAttempts = new Handler();
    private final Handler mHandlerForRetrySearchDialog = new Handler();
    /**
     * Attempt number passed to startSearchingAgain. It is reset by the public connect overload and
     * on each disconnect event.
     */
    private long mSearchingVestAttemptsCounter = 0;
    /**
     * Restarts the search with the current target, fakeSerial and settings unless a connection is
     * being made. It calls the inner overload, so the alternation count carries over from round to
     * round.
     */
    private final Runnable mRunnableConnectionRetryAttempt = new Runnable() {
        @Override
        public void run() {
            if (connectionState != ConnectionState.connecting && connectionState != ConnectionState.serviceDiscover) {
                connectToDeviceWithSerialNumber(serialNumberToConnect, fakeSerial, "mRunnableConnectionRetryAttempt", isDefaultChassisSearchEnabled, mScanVestProcedureFor);
            }
        }
    };
    private boolean forceDisconnect = false;
    /**
     * Kept so that a new location prompt dismisses the previous one and so the dialog buttons can
     * close it.
     */
    MyDialog dialogPrivacy;
    @Deprecated
    private Handler mHandler;
    Toast mToast;

    /**
     * Constructor for the deprecated path. It stores the context as given, creates mHandler and
     * asks for Bluetooth at once; getInstace has already set mActivity, so prompts can appear.
     */
    private BleManager(Context context) {
        mContext = context;
        mHandler = new Handler();
        lastCharacteristicState = new HashMap<>();
        myBluetoothDevices = new LinkedHashSet<>();
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        isBluetoothAvailable();

    }

    /**
     * Constructor for the callback path. It uses the application context and leaves mHandler null;
     * mActivity keeps whatever getInstace last set.
     */
    private BleManager(BleManagerCallback bleCallback) {
        bleManagerCallback = bleCallback;
        mContext = MyApplication.getContext();
        lastCharacteristicState = new HashMap<>();
        myBluetoothDevices = new LinkedHashSet<>();
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        isBluetoothAvailable();

    }

    /**
     * Turns notifications off for the two listed characteristics. ACTION_GATT_CHANGE_NOTIFY_STATUS
     * follows when the descriptor writes finish, or at once if none match.
     */
    public void disableTildingCharacterstic() {
        changeStateNotify(new String[]{"3c1689d5-2184-41e9-b9db-43efe45291e3", "3c1689d4-2184-41e9-b9db-43efe45291e3"}, false);
    }

    /**
     * Same two characteristics, with notifications turned on.
     */
    public void enableTildingCharacterstic() {
        changeStateNotify(new String[]{"3c1689d5-2184-41e9-b9db-43efe45291e3", "3c1689d4-2184-41e9-b9db-43efe45291e3"}, true);
    }

    @Deprecated
    public static BleManager getInstace(Context context) {
        PrintLog.e(TAG, "getInstace: " + mBleManager);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        } else {
            mActivity = null;
        }
        if (mBleManager == null) {
            mBleManager = new BleManager(context);
        }
        return mBleManager;
    }

    /**
     * The callback is used only when this call creates the instance; otherwise the existing object
     * and its callback are returned unchanged.
     */
    public static BleManager getInstance(BleManagerCallback bleCallback) {
        PrintLog.e(TAG, "getInstace: callback " + mBleManager);
        if (mBleManager == null) {
            mBleManager = new BleManager(bleCallback);
        }
        return mBleManager;
    }

    @Deprecated
    public void setCallback(BleManagerCallback bleCallback) {
        this.bleManagerCallback = bleCallback;
    }

    private void setContext(Context context) {
        mContext = context;
    }

    /**
     * Returns true only when fine location is granted and the adapter is on. Along the way it may
     * ask, through mActivity, to enable Bluetooth or to grant permissions.
     */
    public boolean isBluetoothAvailable() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // Above API 30 (Android 12+), the enable request is sent only when the scan, advertise
            // and connect permissions are all granted; otherwise those three are requested with
            // code 10231.
            if (Build.VERSION.SDK_INT > 30) {//needs to be ask if not granted else OK request to enable
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    if (mActivity != null) {
                        mActivity.startActivityForResult(enableBtIntent, IntentsParameters.Request.REQUEST_ENABLE_BT);
                    }
                } else if (mActivity != null) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT}, 10231);
                }
            } else {//always request to enable
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (mActivity != null) {
                    mActivity.startActivityForResult(enableBtIntent, IntentsParameters.Request.REQUEST_ENABLE_BT);
                }
            }

        }
        // Without location permission, a two-button dialog is shown and confirming requests
        // ACCESS_FINE_LOCATION. The result is false whatever the adapter state.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (mActivity != null) {
                if (dialogPrivacy != null) {
                    dialogPrivacy.dismiss();
                }
                MyDialog.MyDialogOption dialogOptions = new MyDialog.MyDialogOption();
                dialogOptions.setTitle(mActivity.getResources().getString(R.string.My_Rides));
                dialogOptions.setMessage(mActivity.getResources().getString(R.string.text_policies));
                dialogOptions.setButtonTitleCancel(mActivity.getResources().getString(R.string.Cancel));
                dialogOptions.setButtonTitleConfirm(mActivity.getResources().getString(R.string.Confirm));
                dialogOptions.setResTitle(R.id.dialogTitle);
                dialogOptions.setResMessage(R.id.dialogMessage);
                dialogOptions.setResButtonConfirm(R.id.dialogBtnConfirm);
                dialogOptions.setResButtonCancel(R.id.dialogBtnCancel);
                dialogOptions.setOnClickListenerCancel(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogPrivacy.dismiss();
                    }
                });
                dialogOptions.setOnClickListenerConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogPrivacy.dismiss();
                        ActivityCompat.requestPermissions(mActivity,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                IntentsParameters.Request.REQUEST_COARSE_LOCATION);
                    }
                });
                dialogPrivacy = new MyDialog(mActivity, R.layout.dialog_2_buttons, dialogOptions);
                dialogPrivacy.show();
            }
            return false;
        } else {
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                return false;
            } else {
                return true;
            }
        }
    }

    public String getLookingForSerialNumber() {
        return mLookingForVestSerialNumber;
    }

    public String getToConnectSerialNumber() {
        return serialNumberToConnect;
    }

    /**
     * Chooses the next round's target when a scan round ends without a direct match, and does
     * nothing on firmware screens. It expects serialNumberToConnect to be set.
     */
    private void startScanRetrySearch() {
        if (isFirmwareUpdateScreen()) {
            return;
        }
        // Stores the real target unless the current one is already the placeholder, so the swap
        // never overwrites it with the default chassis number.
        if (!serialNumberToConnect.equalsIgnoreCase(DEFAULT_TECH_CHASSIS_NUMBER)) {
            mLookingForVestSerialNumber = serialNumberToConnect;
        }
        // When the count is 1, the next round searches the default chassis number. Any other count
        // is reset to 0 and the remembered real serial is restored.
        if (retrySearchChasisNumberCount == 1) {
            serialNumberToConnect = DEFAULT_TECH_CHASSIS_NUMBER;
        } else {
            retrySearchChasisNumberCount = 0;
            serialNumberToConnect = mLookingForVestSerialNumber == null ? serialNumberToConnect : mLookingForVestSerialNumber;
        }

    }

    /**
     * Returns the first cached entry, in first-seen order, whose serial matches; with the adapter
     * off it prompts and returns null.
     */
    public MyBluetoothDevice findDeviceBySerial(String serialToLookFor) {
        PrintLog.e(TAG, "findDeviceBySerial: " + serialToLookFor);
        MyBluetoothDevice myBluetoothDevice = null;
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            for (MyBluetoothDevice item : new ArrayList<>(myBluetoothDevices)) {//action on a safe snapshot
                if (item.haveSerialNumber(serialToLookFor)) {
                    myBluetoothDevice = item;
                    break;
                }
            }
        } else {
            isBluetoothAvailable();
        }
        return myBluetoothDevice;
    }

    /**
     * Picks among cached entries matching the current target or fakeSerial. The entry with the
     * highest RSSI (the nearest vest) wins, and on equal values the one seen first is kept. For
     * example, -40 and -70 give the -40 entry. With no match it falls through to onDeviceNotFound,
     * which schedules another attempt.
     */
    private void connectTechVestBasedRssi() {
        MyBluetoothDevice myBluetoothDevice = null;
        PrintLog.e(TAG, "lets try to connectTechVestBasedRssi: " + serialNumberToConnect + " fake " + fakeSerial);
        ArrayList<MyBluetoothDevice> filteredList = new ArrayList<>();
        for (MyBluetoothDevice item : new ArrayList<>(myBluetoothDevices)) {//action on a safe snapshot
            if (item.haveSerialNumber(serialNumberToConnect) || item.haveSerialNumber(fakeSerial)) {
                filteredList.add(item);
            }
        }
        for (MyBluetoothDevice some : filteredList) {
            PrintLog.e(TAG, "connectTechVestBasedRssi: " + new Gson().toJson(some));
            if (myBluetoothDevice == null) {
                myBluetoothDevice = some;
            } else if (some.getDeviceRssi() > myBluetoothDevice.getDeviceRssi()) {
                myBluetoothDevice = some;
            }
        }
        //----------------------------------- scanned is completed
        if (myBluetoothDevice != null) {
            BluetoothDevice bluetoothDevice = myBluetoothDevice.getBluetoothDevice();
            PrintLog.e(TAG, "connectTechVestBasedRssi: " + new Gson().toJson(bluetoothDevice) + " Rssi " + myBluetoothDevice.getDeviceRssi());
            mFoundToConnectVestType = myBluetoothDevice.getTechVestType();
            PrintLog.e(TAG, "connectTechVestBasedRssi: connecting================================> " + serialNumberToConnect);
            // Marks connecting before connect() so late scan results cannot start a second
            // connection.
            setConnectionState(ConnectionState.connecting);
            connect(myBluetoothDevice.getBluetoothDevice(), false);
        } else {
            onDeviceNotFound();
        }
    }

    /**
     * Called by the fallback when no cached entry matches. It announces the miss, settles the
     * target, resets a non-ready state and schedules a retry.
     */
    private void onDeviceNotFound() {
        PrintLog.e(TAG, "onDeviceNotFound: Device Not Found " + serialNumberToConnect);
        // The broadcast names the serial searched this round, which can be the default chassis
        // number.
        broadcastUpdate(ACTION_DEVICE_NOT_FOUND, serialNumberToConnect);
        // The count has not changed since the timeout's own call, so this keeps the target that
        // call chose.
        startScanRetrySearch();
        if (connectionState != ConnectionState.ready) {
            if (bluetoothGatt != null) {
                refreshDeviceCache(bluetoothGatt);
            }
            // Assigned directly, bypassing setConnectionState; the retry runnable then sees none
            // and restarts the search.
            connectionState = ConnectionState.none;
            forceDisconnect = false;
        }
        startRetryConnectionAttempt("SearchTimeOut");
    }

    /**
     * True when at least one cached advertiser was typed TECH_10.
     */
    private boolean isVestTech10AvailableInSearchedList() {
        return getFilteredVestsList(Utils.TechVestType.TECH_10).size() > 0;
    }

    /**
     * Copies matching entries in first-seen order; each cached entry needs a non-null vest type
     * for the equals call.
     */
    private ArrayList<MyBluetoothDevice> getFilteredVestsList(Utils.TechVestType techVestType) {
        ArrayList<MyBluetoothDevice> filteredList = new ArrayList<>();
        for (MyBluetoothDevice item : new ArrayList<>(myBluetoothDevices)) {//action on a safe snapshot
            if (item.getTechVestType().equals(techVestType)) {
                filteredList.add(item);
            }
        }
        return filteredList;
    }

    /**
     * Starts a filtered low-latency scan and rearms the SCAN_PERIOD timeout. A call made while a
     * scan is running only pushes the deadline out.
     */
    public void startScanLeDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mHandlerScanLeDevice.removeCallbacks(scanLeDeviceRunnable);
            mHandlerScanLeDevice.postDelayed(scanLeDeviceRunnable, SCAN_PERIOD);
            if (isStillScanning()) {
                return;
            }
        } else {
            isBluetoothAvailable();
            return;
        }
        mScanning = true;
        Log.d(TAG, "###############################>>>>> startScanLeDevice");
        LogManager.getInstance(mContext).log("BleManager", "startScan");
        // CALLBACK_TYPE_ALL_MATCHES delivers every matching advertisement, so one device can reach
        // onScanResult many times.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();

        // Set up parcel UUIDs
        ParcelUuid uuidMaskParcel = ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF");

        // Filter by Manufacturer Data (0x30)
        ScanFilter filter1 = new ScanFilter.Builder()
                .setManufacturerData(0x30, new byte[0]) // no payload filtering set payload for exact match
                .build();

        // Service UUID filter, built but not applied to the scan
        new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("6ba8cdc8-6c8b-4249-92de-4bcab9c83736"), uuidMaskParcel)
                .build();

        // The single filter is manufacturer id 0x30 with an empty data array, so any advertiser
        // with data under that id passes whatever its payload.
        List<ScanFilter> filters = Arrays.asList(filter1);

        mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, scanCallback);

    }

    private boolean isStillScanning() {
        return mScanning;
    }

    /**
     * Notifies the callback before the adapter check, so it hears of the stop even without an
     * adapter. Clearing mScanning and the timeout means no fallback pick runs for this scan.
     */
    public void stopScanLeDevices(String whoCalledMe) {
        PrintLog.e(TAG, "stopScanLeDevices why stopScan called by you ===> " + whoCalledMe);
        LogManager.getInstance(mContext).log("BleManager", "stop");

        if (bleManagerCallback != null) {
            bleManagerCallback.stopScanDevices(getLookingForSerialNumber() != null && !getLookingForSerialNumber().isEmpty() ? getLookingForSerialNumber() : serialNumberToConnect);
        }
        if (mBluetoothAdapter == null) {
            return;
        }
        mScanning = false;
        mHandlerScanLeDevice.removeCallbacks(scanLeDeviceRunnable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (mBluetoothAdapter.getBluetoothLeScanner() == null) {
            return;
        }
        mBluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);
        mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    /**
     * Looks up the connected device in the cache by MyBluetoothDevice equality, then confirms the
     * address. It returns (false, null) when the adapter is off, nothing is connected or the
     * device is not cached.
     */
    public Pair<Boolean, BluetoothDevice> connectedDeviceHaveSerial() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            isBluetoothAvailable();
            return new Pair<>(Boolean.FALSE, null);
        }
        if (bluetoothGatt == null) {
            return new Pair<>(Boolean.FALSE, null);
        }
        BluetoothDevice bluetoothDevice = bluetoothGatt.getDevice();
        if (bluetoothDevice == null) {
            return new Pair<>(Boolean.FALSE, null);
        }
        MyBluetoothDevice myBluetoothDevice = new MyBluetoothDevice(bluetoothDevice, null);
        if (myBluetoothDevices.contains(myBluetoothDevice)) {
            for (MyBluetoothDevice deviceItem : new ArrayList<>(myBluetoothDevices)) {
                if (deviceItem.equals(myBluetoothDevice)) {
                    return new Pair<>(deviceItem.getBluetoothDevice().getAddress().equalsIgnoreCase(bluetoothDevice.getAddress()), deviceItem.getBluetoothDevice());
                }
            }
        }
        return new Pair<>(Boolean.FALSE, null);
    }

    /**
     * Matches against the current round's serial, which may be the default chassis number during
     * an alternate round.
     */
    public BluetoothDevice findDeviceBySerial() {
        PrintLog.e(TAG, "findDeviceBySerial: " + serialNumberToConnect);
        BluetoothDevice myBluetoothDevice = null;
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            for (MyBluetoothDevice item : new ArrayList<>(myBluetoothDevices)) {//action on a safe snapshot
                if (item.haveSerialNumber(serialNumberToConnect)) {
                    myBluetoothDevice = item.getBluetoothDevice();
                    break;
                }
            }
        } else {
            isBluetoothAvailable();
            return null;
        }
        return myBluetoothDevice;
    }

    /**
     * Raw advertising bytes of the first cached entry matching the current serial; null when there
     * is none or the adapter is off.
     */
    public byte[] getAdvBySerial() {
        byte[] adv = null;
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            isBluetoothAvailable();
            return null;
        }
        for (MyBluetoothDevice item : new ArrayList<>(myBluetoothDevices)) {//action on a safe snapshot
            if (item.haveSerialNumber(serialNumberToConnect)) {
                adv = item.getAdv();
                break;
            }
        }
        return adv;
    }

    /**
     * Found by the current serial, not by the GATT device, so it is the first cached match and may
     * be null.
     */
    public MyBluetoothDevice getConnectedBluDevice() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            isBluetoothAvailable();
            return null;
        }
        for (MyBluetoothDevice item : new ArrayList<>(myBluetoothDevices)) {//action on a safe snapshot
            if (item.haveSerialNumber(serialNumberToConnect)) {
                return item;
            }
        }
        return null;
    }

    /**
     * autoconnect false asks for a direct connection, and TRANSPORT_LE requests an LE link. The
     * new client replaces bluetoothGatt and reports through gattCallback.
     */
    private void connect(final BluetoothDevice device, boolean autoconnect) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        bluetoothGatt = device.connectGatt(mContext, autoconnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public BluetoothGatt getBlueToothGatt() {
        return bluetoothGatt;
    }

    /**
     * Entry point for a user-started search. It resets the alternation and attempt counts, so the
     * inner call makes the count 1 and the first timeout switches to the default chassis number.
     */
    public void connectToDeviceWithSerialNumber(String serialNumber, final String fakeSerial, final String whoCalledMe, boolean isDefaultChassisSearchEnabled, Utils.TechVestType wantTechAirVestConnection, final Utils.ScanVestProcedureFor scanVestProcedureFor) {
        ble_connection_start_from = Utils.BLE_CONNECTION_START_FROM.MANUAL_CONNECTION;
        mWantToConnectVestType = wantTechAirVestConnection;
        mSearchingVestAttemptsCounter = 0;
        retrySearchChasisNumberCount = 0;
        connectToDeviceWithSerialNumber(serialNumber, fakeSerial, whoCalledMe, isDefaultChassisSearchEnabled, scanVestProcedureFor);
    }

    /**
     * Shared by user starts and retries: it clears the cache, sets scan, drops any current link
     * and starts scanning. With the adapter off or an empty serial it returns after the cache is
     * already cleared.
     */
    public void connectToDeviceWithSerialNumber(String serialNumber, final String fakeSerial, final String whoCalledMe, boolean isDefaultChassisSearchEnabled, final Utils.ScanVestProcedureFor scanVestProcedureFor) {
        PrintLog.d(TAG, "APPLICATION_DUMP_LOG connectToDeviceWithSerialNumber: " + serialNumber + " fake ==> " + fakeSerial + " who call you ? " + whoCalledMe);
        mScanVestProcedureFor = scanVestProcedureFor;
        this.isDefaultChassisSearchEnabled = isDefaultChassisSearchEnabled;
        if (!isDefaultChassisSearchEnabled) {
            mWantToConnectVestType = null;
        }
        if (myBluetoothDevices != null) {
            myBluetoothDevices.clear();
        }
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            isBluetoothAvailable();
            return;
        }
        if (serialNumber.isEmpty()) {
            return;
        }
        retrySearchChasisNumberCount++;
        serialNumberToConnect = serialNumber;
        this.fakeSerial = fakeSerial;
        // Scan is set before disconnect(false), so setConnectionState ignores the disconnected
        // state that disconnect sets and the search stays in scan.
        setConnectionState(ConnectionState.scan);
        disconnect(false);
        startScanLeDevice();
    }

    /**
     * Writes to a fixed characteristic. True means only that the request was accepted; the outcome
     * arrives later as a write or write-failure broadcast. writeType is a
     * BluetoothGattCharacteristic WRITE_TYPE_* value.
     */
    public boolean write(byte[] data, final int writeType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        if (bluetoothGatt == null) {
            PrintLog.e(TAG, "not connected");
            LogManager.getInstance(mContext).log("BleManager", "not connected");
            return false;
        }
        dataLastToSend = data;
        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString("b2a72b08-0481-47fc-8b99-6f8d4dd67c29"));
        if (gattService == null) {
            LogManager.getInstance(mContext).log("BleManager", "not found service");
        } else {
            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString("b2a72b09-0481-47fc-8b99-6f8d4dd67c29"));
            if (gattCharacteristic != null) {
                gattCharacteristic.setWriteType(writeType);
                gattCharacteristic.setValue(data);
                boolean isSuccess = bluetoothGatt.writeCharacteristic(gattCharacteristic);
                LogManager.getInstance(mContext).log("BleManager", "writeCharacteristic isSuccess => " + isSuccess);
                LogManager.getInstance(mContext).log("BleManager", "writeCharacteristic data values => " + ByteUtils.ByteArrayToString(gattCharacteristic.getValue()));
                PrintLog.e(TAG, "WRITE_VALUE: Status ======================================================>   " + isSuccess + " " + ByteUtils.ByteArrayToString(gattCharacteristic.getValue()));
                return isSuccess;
            }
            LogManager.getInstance(mContext).log("BleManager", "not found service");
        }
        return false;
    }

    /**
     * Same flow on the service and characteristic that also make up
     * getDisplayLedFirmwareUpdateServices; the result is logged but not written to LogManager.
     */
    public boolean writeTech10WLedDisplay(byte[] data, final int writeType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        if (bluetoothGatt == null) {
            PrintLog.e(TAG, "not connected");
            LogManager.getInstance(mContext).log("BleManager", "not connected");
            return false;
        }
        dataLastToSend = data;
        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString("0000fe40-cc7a-482a-984a-7f2ed5b3e58f"));
        if (gattService == null) {
            PrintLog.e("write", "not found service");
            LogManager.getInstance(mContext).log("BleManager", "not found service");
        } else {
            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString("0000fe41-8e22-4541-9d4c-21edae82ed19"));
            if (gattCharacteristic != null) {
                gattCharacteristic.setWriteType(writeType);
                gattCharacteristic.setValue(data);
                boolean isSuccess = bluetoothGatt.writeCharacteristic(gattCharacteristic);
                PrintLog.d(TAG, "WRITE_VALUE writeCharacteristic tech 10 " + isSuccess);
                Log.e(TAG, "WRITE_VALUE writeTech10WLedDisplay: Status ===========>   " + isSuccess + " ====> " + ByteUtils.ByteArrayToString(gattCharacteristic.getValue()));
                return isSuccess;
            }
            PrintLog.e("write", "not found service");
            LogManager.getInstance(mContext).log("BleManager", "not found service");
        }
        return false;
    }

    /**
     * Same service and characteristic as write. writeChassisNumber sends its frame through here.
     */
    public boolean writeTechOriginalChassisNumber(byte[] data, final int writeType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        if (bluetoothGatt == null) {
            PrintLog.e(TAG, "not connected");
            LogManager.getInstance(mContext).log("BleManager", "not connected");
            return false;
        }
        dataLastToSend = data;
        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString("b2a72b08-0481-47fc-8b99-6f8d4dd67c29"));
        if (gattService == null) {
            PrintLog.e("write", "not found service");
            LogManager.getInstance(mContext).log("BleManager", "not found service");
        } else {
            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString("b2a72b09-0481-47fc-8b99-6f8d4dd67c29"));
            if (gattCharacteristic != null) {
                gattCharacteristic.setWriteType(writeType);
                gattCharacteristic.setValue(data);
                boolean isSuccess = bluetoothGatt.writeCharacteristic(gattCharacteristic);
                PrintLog.d(TAG, "WRITE_VALUE writeCharacteristic writeTechOriginalChassisNumber " + isSuccess);
                return isSuccess;
            }
            PrintLog.e("write", "not found service");
            LogManager.getInstance(mContext).log("BleManager", "not found service");
        }
        return false;
    }


    /**
     * Queues a read by UUID strings. It returns false when not connected or when either UUID is
     * absent; the value arrives through onCharacteristicRead.
     */
    public boolean read(String SERVICE_UUID, String CHARACTERSTIC_UUID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        if (bluetoothGatt == null) {
            PrintLog.e(TAG, "not connected");
            return false;
        }
        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(SERVICE_UUID));
        if (gattService == null) {
            return false;
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(CHARACTERSTIC_UUID));
        if (gattCharacteristic == null) {
            return false;
        }
        boolean isSuccess = bluetoothGatt.readCharacteristic(gattCharacteristic);

        PrintLog.i(TAG, "readCharacteristic " + isSuccess);
        LogManager.getInstance(mContext).log("BleManager", "readCharacteristic " + isSuccess);
        return isSuccess;
    }

    /**
     * Turns notification on or off for listed characteristics in any discovered service. Every
     * non-null descriptor of a match gets the enable or disable value and is queued.
     */
    public void changeStateNotify(String[] characterstics, boolean state) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (bluetoothGatt == null) {
            PrintLog.e(TAG, "not connected");
            return;
        }
        // Set first so the last onDescriptorWrite sends the notify-status action.
        changeNotifyStatus = true;
        List<BluetoothGattService> gattServices = bluetoothGatt.getServices();
        for (BluetoothGattService service : gattServices) {
            if (service == null) {
                continue;
            }
            List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                // UUID.toString() gives lowercase text, so the listed UUIDs must be lowercase to
                // match.
                if (ArrayUtils.contains(characterstics, characteristic.getUuid().toString())) {
                    if (state) {
                        List<BluetoothGattDescriptor> bluetoothGattDescriptors = characteristic.getDescriptors();
                        for (BluetoothGattDescriptor descriptor : bluetoothGattDescriptors) {
                            if (descriptor == null) {
                                continue;
                            }
                            bluetoothGatt.setCharacteristicNotification(characteristic, state);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            descriptors.add(descriptor);
                        }
                    } else {
                        List<BluetoothGattDescriptor> bluetoothGattDescriptors = characteristic.getDescriptors();
                        for (BluetoothGattDescriptor descriptor : bluetoothGattDescriptors) {
                            if (descriptor == null) {
                                continue;
                            }
                            bluetoothGatt.setCharacteristicNotification(characteristic, false);
                            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            descriptors.add(descriptor);
                        }
                    }
                }
            }
        }
        // With nothing to write, the state becomes ready and the completion broadcast goes out at
        // once.
        if (descriptors.size() > 0) {
            BluetoothGattDescriptor descriptor = descriptors.get(0);
            bluetoothGatt.writeDescriptor(descriptor);
        } else {
            changeNotifyStatus = false;
            setConnectionState(ConnectionState.ready);
            broadcastUpdate(ACTION_GATT_CHANGE_NOTIFY_STATUS, bluetoothGatt.getDevice());
        }
    }


    /**
     * Builds ((time in ms, address), (status, vest type)). The device must be in the cache,
     * because the cached entry's type is read directly.
     */
    private Pair<Pair<Long, String>, Pair<Utils.BLE_CONNECTION_STATUS, Utils.TechVestType>> getDeviceConnectionStatePair(Utils.BLE_CONNECTION_STATUS connectionStatus, BluetoothDevice bluetoothDevice) {
        String deviceAddress = bluetoothDevice.getAddress();
        MyBluetoothDevice myBluetoothDevice = getMyBluetoothDevice(bluetoothDevice);
        return new Pair<>(new Pair<>(System.currentTimeMillis(), deviceAddress), new Pair<>(connectionStatus, myBluetoothDevice.getTechVestType()));
    }

    /**
     * Frames the chassis number as 0x2c, 0x08, then the first eight bytes of the serial in the
     * platform charset, written with type 2 (WRITE_TYPE_DEFAULT). An eight-character ASCII serial
     * gives a ten-byte frame; the serial needs at least eight bytes, and any beyond eight are left
     * out.
     */
    private void writeChassisNumber() {
        final String chassisNumber = getLookingForSerialNumber() != null && !getLookingForSerialNumber().isEmpty() ? getLookingForSerialNumber() : serialNumberToConnect;
        byte[] data = chassisNumber.getBytes();
        PrintLog.e(TAG, "onServicesDiscovered: writeChassisNumber" + ByteUtils.ByteArrayToString(data));
        PrintLog.e(TAG, "onServicesDiscovered: writeChassisNumber" + chassisNumber);
        writeTechOriginalChassisNumber(new byte[]{(byte) 0x2c, (byte) 0x08, data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7]}, 2);
    }

    /**
     * Forwards notification data to the callback with the current serial and its cached vest type,
     * or TECH_5 when that serial is not cached.
     */
    private void onCharacterStaticsChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (bleManagerCallback != null) {
            PrintLog.e(TAG, "onCharacterStaticsChanged: " + characteristic.getUuid().toString());
            byte[] data = characteristic.getValue();
            MyBluetoothDevice myBluetoothDevice = getConnectedBluDevice();
            Utils.TechVestType techVestType = Utils.TechVestType.TECH_5;
            if (myBluetoothDevice != null) {
                techVestType = myBluetoothDevice.getTechVestType();
            }
            bleManagerCallback.onCharacteristicChange(getToConnectSerialNumber(), techVestType, data, characteristic.getUuid().toString());
        }
    }

    /**
     * Picks the subscription list from the foreground activity: the display-LED firmware screen,
     * the vest firmware screen, or the default list for anything else.
     */
    public void applyGattServices(BluetoothGatt gatt, int status) {
        if (gatt == null) {
            PrintLog.e(TAG, "onServicesDiscovered not connected");
            return;
        }
        Pair<String[], String[]> gattServicesAndCharacteristics = null;
        //check for firmware update screen is open
        if (MyApplication.currentActivity instanceof DisplayWledFirmwareUpdateActivity) {
            gattServicesAndCharacteristics = getDisplayLedFirmwareUpdateServices();
            PrintLog.e(TAG, "onServicesDiscovered: getDisplayLedFirmwareUpdateServices");
            subscribeGattServices(gatt, status, gattServicesAndCharacteristics);
        } else if (MyApplication.currentActivity instanceof FirmwareUpdateActivity) {
            gattServicesAndCharacteristics = getVestFirmwareUpdateSubscribeServices();
            PrintLog.e(TAG, "onServicesDiscovered: getVestFirmwareUpdateSubscribeServices");
            subscribeGattServices(gatt, status, gattServicesAndCharacteristics);
        } else {//if not found only then works below
            gattServicesAndCharacteristics = getAllSubscribeServices();
            PrintLog.e(TAG, "onServicesDiscovered: getAllSubscribeServices");
            subscribeGattServices(gatt, status, gattServicesAndCharacteristics);
        }
    }

    /**
     * True only while one of the two firmware update activities is current. It suppresses retries,
     * target swaps, the chassis write and callback forwarding.
     */
    private boolean isFirmwareUpdateScreen() {
        return MyApplication.currentActivity != null && (MyApplication.currentActivity instanceof FirmwareUpdateActivity || MyApplication.currentActivity instanceof DisplayWledFirmwareUpdateActivity);
    }

    /**
     * Does nothing without a target. On the executor, outside firmware screens, it clears the GATT
     * cache, drops the link and reports the attempt, then posts the retry runnable to the handler.
     */
    private void startRetryConnectionAttempt(final String callFrom) {
        PrintLog.e(TAG, "APPLICATION_DUMP_LOG  Hi,startRetryConnectionAttempt ===> callFrom " + callFrom);
        if (serialNumberToConnect == null) {
            return;
        }
        mExecutorThread.execute(new Runnable() {
            @Override
            public void run() {
                if (!isFirmwareUpdateScreen()) {
                    // With bluetoothGatt null, the reflective refresh fails inside its try and
                    // returns false.
                    refreshDeviceCache(bluetoothGatt);//to clean cache device
                    disconnect(false);
                    LogManager.getInstance(mContext).log("BleManager", "startRetryConnectionAttempt " + serialNumberToConnect);
                    if (bleManagerCallback != null) {
                        mSearchingVestAttemptsCounter += 1;
                        bleManagerCallback.startSearchingAgain(serialNumberToConnect, mSearchingVestAttemptsCounter, ble_connection_start_from);
                    }
                }
                // Posted even on firmware screens; the runnable's state check decides whether the
                // search restarts.
                mHandlerRetryConnectionAttempts.postDelayed(mRunnableConnectionRetryAttempt, 0);
            }
        });
    }

    /**
     * Removes only a retry already posted to the handler; one still waiting on the executor posts
     * afterwards.
     */
    public void removeScanReconnectionAttempts() {
        PrintLog.e(TAG, "removeReconnectionAttempts:APPLICATION_DUMP_LOG someone should stop me after done connection");
        mHandlerRetryConnectionAttempts.removeCallbacks(mRunnableConnectionRetryAttempt);
    }

    /**
     * For example, disconnected is dropped when the state is ready or scan but applies during
     * connecting; any other new state is applied as given.
     */
    private void setConnectionState(ConnectionState state) {
        // a disconnect only replaces the state while connecting or discovering services
        if (state == ConnectionState.disconnected && connectionState != ConnectionState.connecting && connectionState != ConnectionState.serviceDiscover) {
            return;
        }
        connectionState = state;
        PrintLog.d(TAG, "APPLICATION_DUMP_LOG setConnectionState ===> " + state);
    }

    /**
     * Clears the queue, then for each listed service that is present, enables notification on its
     * listed characteristics and queues their descriptors. The first is written, and
     * onDescriptorWrite drives the rest.
     */
    private void subscribeGattServices(BluetoothGatt gatt, int status, Pair<String[], String[]> gattServicesAndCharacteristics) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // A failed discovery returns here with no retry, leaving the state at serviceDiscover.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "APPLICATION_DUMP_LOG onServicesDiscovered received: " + status);
            LogManager.getInstance(mContext).log("BleManager", "onServicesDiscovered received: " + status);
            return;
        }
        descriptors.clear();
        String[] gattServicesToSubscribe = gattServicesAndCharacteristics.first;
        String[] gattCharacteristicsToSubscribe = gattServicesAndCharacteristics.second;
        for (String gattServiceToSubscribe : gattServicesToSubscribe) {
            BluetoothGattService service = gatt.getService(UUID.fromString(gattServiceToSubscribe));
            if (service == null) {
                continue;
            }
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                // Characteristic lists are not paired with services: any listed characteristic
                // under any listed service qualifies.
                if (!ArrayUtils.contains(gattCharacteristicsToSubscribe, characteristic.getUuid().toString())) {
                    continue;
                }
                List<BluetoothGattDescriptor> bluetoothGattDescriptors = characteristic.getDescriptors();
                for (BluetoothGattDescriptor descriptor : bluetoothGattDescriptors) {
                    if (descriptor == null) {
                        continue;
                    }
                    gatt.setCharacteristicNotification(characteristic, true);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    descriptors.add(descriptor);
                }
            }
        }
        PrintLog.e(TAG, "APPLICATION_DUMP_LOG FirmwareUpdateActivity     retryDiscovery ===> " + retryDiscovery + " descriptors size>>> " + descriptors.size());
        if (descriptors.size() > 0) {
            gatt.writeDescriptor(descriptors.get(0));
        } else {
            PrintLog.e(TAG, "APPLICATION_DUMP_LOG onServicesDiscovered: retry " + retryDiscovery);
            // With nothing to subscribe, discovery reruns up to four times (retryDiscovery 0 to
            // 3), and the fifth empty result sets ready and broadcasts.
            if (retryDiscovery < 4) {
                retryDiscovery++;
                Log.i("retry discovery", "****");
                LogManager.getInstance(mContext).log("BleManager", "retry discovery");
                gatt.discoverServices();
            } else {
                PrintLog.e(TAG, "APPLICATION_DUMP_LOG onServicesDiscovered: ========> Now Ready state ?");
                setConnectionState(ConnectionState.ready);
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice());
            }
        }
    }

    /**
     * Builds an intent whose extras depend on the action and sends it app-wide through the
     * application context.
     */
    private void broadcastUpdate(final String action, final Object object) {
        final Intent intent = new Intent(action);
        if (action.equals(ACTION_DEVICE_NOT_FOUND)) {
            // The not-found payload is cast to String, with a null payload sent as an empty
            // string.
            intent.putExtra(EXTRA_DATA, object != null ? (String) object : "");
        } else if (action.equals(ACTION_GATT_CONNECTED) || action.equals(ACTION_GATT_DISCONNECTED) || action.equals(ACTION_GATT_SERVICES_DISCOVERED) || action.equals(ACTION_GATT_CHANGE_NOTIFY_STATUS)) {
            String address = "";
            String data = "";
            if (object != null) {
                BluetoothDevice bluetoothDevice = (BluetoothDevice) object;
                address = bluetoothDevice.getAddress();
                MyBluetoothDevice bluetoothDevice2 = getMyBluetoothDevice(bluetoothDevice);
                if (bluetoothDevice2 != null) {
                    data = bluetoothDevice2.getAdvString();
                }
            }
            intent.putExtra(EXTRA_DATA_ADV, data);
            intent.putExtra(EXTRA_DATA_MAC_ADDRESS, address);
        } else if (action.equals(ACTION_GATT_CHARACTERISTIC_CHANGE) || action.equals(ACTION_GATT_CHARACTERISTIC_WRITE) || action.equals(ACTION_GATT_CHARACTERISTIC_WRITE_FAILURE)) {
            // The characteristic actions take the address from bluetoothGatt, not from the gatt
            // passed to the callback.
            if (bluetoothGatt.getDevice() == null) {
                return;
            }
            if (object instanceof BluetoothGattCharacteristic) {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;
                intent.putExtra(EXTRA_DATA, characteristic.getValue());
                intent.putExtra(EXTRA_DATA_MAC_ADDRESS, bluetoothGatt.getDevice().getAddress());
                MyBluetoothDevice bluetoothDevice2 = getMyBluetoothDevice(bluetoothGatt.getDevice());
                if (bluetoothDevice2 != null) {
                    intent.putExtra(EXTRA_DATA_ADV, bluetoothDevice2.getAdvString());
                }
                intent.putExtra(EXTRA_DATA_UUID, characteristic.getUuid().toString());
            }
        } else if (object != null && object instanceof BluetoothGattCharacteristic) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;
            // This is special handling for the Heart Rate Measurement profile. Data
            // parsing is carried out as per profile specifications.
            if ("UDDID".equals(characteristic.getUuid())) {
                int flag = characteristic.getProperties();
                int format = -1;
                if ((flag & 0x01) != 0) {
                    format = BluetoothGattCharacteristic.FORMAT_UINT16;
                    PrintLog.d(TAG, "Heart rate format UINT16.");
                } else {
                    format = BluetoothGattCharacteristic.FORMAT_UINT8;
                    PrintLog.d(TAG, "Heart rate format UINT8.");
                }
                int heartRate = characteristic.getIntValue(format, 1);
                PrintLog.d(TAG, String.format("Received heart rate: %d", heartRate));
                intent.putExtra(EXTRA_DATA, String.valueOf(heartRate));
            } else {
                // For all other profiles, passes the raw value.
                intent.putExtra(EXTRA_DATA, characteristic.getValue());
            }
        }
        MyApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Ends the current link: sets disconnected where setConnectionState allows it, optionally
     * broadcasts, then disconnects and closes, which nulls bluetoothGatt.
     */
    public void disconnect(boolean isNeedNotify) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (bluetoothGatt == null) {
            return;
        }
        setConnectionState(ConnectionState.disconnected);
        if (isNeedNotify) {
            broadcastUpdate(ACTION_GATT_DISCONNECTED, bluetoothGatt.getDevice());
        }
        forceDisconnect = true;
        bluetoothGatt.disconnect();
        close();
    }

    /**
     * Stopping the scan and setting none come first, so the disconnected state from disconnect is
     * ignored and the manager rests in none.
     */
    public void stopConnecting() {
        stopScanLeDevices("stopConnecting");
        setConnectionState(ConnectionState.none);
        disconnect(false);
    }

    /**
     * Releases the GATT client; later read, write and notify calls then report not connected.
     */
    public void close() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Calls the non-public BluetoothGatt refresh method by reflection to drop the platform's
     * cached services. It returns that call's result, or false on any failure.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method localMethod = gatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                boolean bool = ((Boolean) localMethod.invoke(gatt, new Object[0])).booleanValue();
                PrintLog.e(TAG, "refreshing device " + bool);
                return bool;
            }
        } catch (Exception localException) {
            // hidden API; failures are ignored
        }
        return false;
    }

    /**
     * Case-insensitive address match; returns the first cached entry, or null when the device is
     * not cached.
     */
    private MyBluetoothDevice getMyBluetoothDevice(BluetoothDevice defaultDevice) {
        MyBluetoothDevice myBluetoothDevice = null;
        for (MyBluetoothDevice item : new ArrayList<>(myBluetoothDevices)) {//action on a safe snapshot
            if (item.getBluetoothDevice().getAddress().equalsIgnoreCase(defaultDevice.getAddress())) {
                myBluetoothDevice = item;
                break;
            }
        }
        return myBluetoothDevice;
    }

    /**
     * Services first, characteristics second; on the display-LED firmware screen a single
     * characteristic is subscribed.
     */
    private Pair<String[], String[]> getDisplayLedFirmwareUpdateServices() {
        String[] services = {"0000fe40-cc7a-482a-984a-7f2ed5b3e58f"};
        String[] characteristics = {"0000fe41-8e22-4541-9d4c-21edae82ed19"};
        return new Pair<>(services, characteristics);
    }

    /**
     * List used while the vest firmware update screen is current.
     */
    private Pair<String[], String[]> getVestFirmwareUpdateSubscribeServices() {
        String[] services = {"6ba8cdc8-6c8b-4249-92de-4bcab9c83736", "3c1689d3-2184-41e9-b9db-43efe45291e3", "b2a72b08-0481-47fc-8b99-6f8d4dd67c29", "0000fe40-cc7a-482a-984a-7f2ed5b3e58f"};
        String[] characteristics = {"b2a72b09-0481-47fc-8b99-6f8d4dd67c29", "3c1689d6-2184-41e9-b9db-43efe45291e3", "3c1689d4-2184-41e9-b9db-43efe45291e3", "0000fe41-8e22-4541-9d4c-21edae82ed19"};
        return new Pair<>(services, characteristics);
    }

    /**
     * List used on every other screen.
     */
    private Pair<String[], String[]> getAllSubscribeServices() {
        String[] services = {"6ba8cdc8-6c8b-4249-92de-4bcab9c83736", "3c1689d3-2184-41e9-b9db-43efe45291e3", "b2a72b08-0481-47fc-8b99-6f8d4dd67c29", "0000fe40-cc7a-482a-984a-7f2ed5b3e58f"};
        String[] characteristics = {"b2a72b09-0481-47fc-8b99-6f8d4dd67c29", "3c1689d6-2184-41e9-b9db-43efe45291e3", "3c1689d4-2184-41e9-b9db-43efe45291e3", "0000fe41-8e22-4541-9d4c-21edae82ed19"};
        return new Pair<>(services, characteristics);
    }

    /**
     * A connect moves none or disconnected to scan, connecting, serviceDiscover and then ready;
     * setConnectionState limits when disconnected may replace the current state.
     */
    private enum ConnectionState {
        none,
        scan,
        connecting,
        disconnected,
        serviceDiscover,  //Discovering Services
        ready
    }

}
