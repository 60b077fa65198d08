/*
 * Pairs a new vest with the signed-in user: it reads the vest's serial number from a QR code or
 * from typed entry, connects to it over BLE and saves a TechAir record. A serial from onRetrieved
 * or from the editor action goes to connectToDevice, which shows the loading dialog and asks
 * BleManager to find and connect to that device. BleManager reports the outcome through local
 * broadcasts handled by receiver. When the connected device carries the serial, receiver builds
 * the entity and checkTechVestAlreadyExist asks the backend whether the serial is taken. Style and
 * name then come from the barcode model or from a selection dialog before addTechAirInFirebaseDb
 * stores the record and the activity finishes with RESULT_OK. The fields waitScan, currentSerial
 * and the barcode flags carry state between these steps, and resetState is the shared exit on
 * failure.
 */
package it.syneno.app;

import adapters.AlertListAdapter;
import adapters.LeDeviceListAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import backend.ApiRequest;

import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture;
import com.google.android.gms.samples.vision.barcodereader.BarcodeGraphic;
import com.google.android.gms.samples.vision.barcodereader.ui.camera.CameraSourcePreview;
import com.google.android.gms.vision.barcode.Barcode;

import entities.AlertChoiceItem;
import entities.MyBluetoothDevice;
import entities.TechAir;

import fragment.dialog.HelperAddNewTechAirDialogFragment;

import it.syneno.NewBaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Triple;

import supportUI.MyDialog;
import supportUI.TextField;

import tools.PrintLog;
import tools.Utils;
import tools.intents.IntentsParameters;
import tools.manager.BleManager;
import tools.manager.SessionManager;

import viewModel.BaseViewModel;

import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever;

public class ScanBleActivity extends NewBaseActivity<BaseViewModel> implements BarcodeRetriever {

    private final String TAG = ScanBleActivity.class.getSimpleName();
    /**
     * myDialogLoading is the spinner shown while a connection is pending; resetState dismisses it
     * and onPause dismisses it as well.
     */
    MyDialog myDialogLoading, dialog, dialoHelpScan;
    SessionManager sessionManager;
    RecyclerView recyclerView;
    LeDeviceListAdapter adapter;
    BleManager bleManager;
    BluetoothDevice deviceToConnect;
    TextField textFieldSerialNumber;
    BarcodeCapture barcodeCapture;
    /**
     * Re-entry guard for connectToDevice: it is true from the start of an attempt until resetState
     * clears it, so repeated barcode reads of the same code do not start parallel connections.
     */
    boolean waitScan = false;
    private View mConnectionAlertBox;
    Handler hanlderScan = new Handler();
    /**
     * Serial of the current attempt, set before the waitScan check so a late duplicate still
     * overwrites it; receiver reads it through getCurrentSerial when building the entity.
     */
    private String currentSerial = "";
    /**
     * True only between onResume and onPause; used to decide whether the view model scan should be
     * stopped after too many attempts.
     */
    private boolean isScanBleActivityOpened = false;
    /**
     * Model decoded from a scanned barcode; null after a typed serial or an older barcode format.
     * In the TECH_3_V2 case receiver may remap it to its V2 counterpart.
     */
    private Utils.TechVestBarCodeScanModel vestBarCodeScanModel = null;
    /**
     * True when the last barcode used the newer format that also encodes a model; together with
     * isBarCodeScanned it selects the branch in checkTechVestAlreadyExist.
     */
    private boolean isNewBarCodeUsed = false;
    TextView mTvConnectionAlert;
    /**
     * Set by onRetrieved and cleared by typed entry, so a typed serial for a Tech 3 vest always
     * ends in the selection dialog.
     */
    private boolean isBarCodeScanned = false;
    /**
     * Non-null while a vest selection dialog is on screen; both show methods return early while it
     * is set, and its dismiss listener clears it.
     */
    private Dialog selectTech3Dialog = null;

    @Override
    public BaseViewModel getViewModel() {
        // ViewModelProvider scopes the instance to this activity, so every call returns the same
        // view model and the observers registered in onCreate see the same LiveData that onDestroy
        // stops.
        return new ViewModelProvider(this).get(BaseViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr_techair);
        waitScan = false;


        // Search-attempt updates drive the sticky alert box, and a stopped-search signal hides it
        // again.
        getViewModel().onTechAirVestStartSearchingAgain().observe(this, this::onTechAirVestStartSearchingAgain);
        getViewModel().onSearchingScanStopped().observe(this, this::onSearchingScanStopped);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DEVICE_NOT_FOUND");
        intentFilter.addAction("com.example.bluetooth.le.ATTEMPTS_NUMBER");
        intentFilter.addAction("com.example.bluetooth.le.STOP_SCANNING");

        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // from inside the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
        // All five actions above are handled in receiver: connected, disconnected, and three that
        // fall into its final else and reset the state.
        bleManager = BleManager.getInstace(this);
        sessionManager = SessionManager.getInstance(this);

        myDialogLoading = new MyDialog(this, R.layout.dialog_loading, null);
        recyclerView = findViewById(R.id.my_recycler_view);
        textFieldSerialNumber = findViewById(R.id.txtFieldSerial);
        mConnectionAlertBox = findViewById(R.id.view_pairing_alert_box);
        mTvConnectionAlert = findViewById(R.id.tv_connection_alert);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new LeDeviceListAdapter(this);
        recyclerView.setAdapter(adapter);

        dialog = new MyDialog(ScanBleActivity.this, R.layout.dialog_loading, null);

        // The result is not used here; the same check is repeated in onActivityResult when the
        // enable-Bluetooth request returns.
        bleManager.isBluetoothAvailable();

        barcodeCapture = (BarcodeCapture) getSupportFragmentManager().findFragmentById(R.id.barcode);

        // Registers this activity as the BarcodeRetriever, so scans arrive in onRetrieved and
        // camera permission refusal arrives in onPermissionRequestDenied.
        barcodeCapture.setRetrieval(this);


        HelperAddNewTechAirDialogFragment helperAddNewTechAirDialogFragment = new HelperAddNewTechAirDialogFragment();
        // The helper dialog is shown on every creation of the activity, including recreation after
        // a configuration change.
        helperAddNewTechAirDialogFragment.show(getSupportFragmentManager(), helperAddNewTechAirDialogFragment.getClass().getName());

        //Edit text search
        textFieldSerialNumber.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Returns false in every case, so the editor's default handling of the done action
                // still runs after a connection attempt starts.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    // The input is uppercased before validation, so a lowercase entry of a valid
                    // serial is accepted.
                    String s = textFieldSerialNumber.editText.getText().toString().toUpperCase();
                    if (!Utils.serialNumberIsValid(s)) {
                        Toast.makeText(ScanBleActivity.this, R.string.not_a_techAir_code, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    // waitScan is cleared so a typed serial can start a new attempt even while an
                    // earlier one is still pending. isBarCodeScanned is cleared so the Tech 3
                    // branches later ask the user to choose a model.
                    waitScan = false;
                    isBarCodeScanned = false;
                    connectToDevice(s);

                }
                return false;
            }
        });
    }


    private void onSearchingScanStopped(Pair<String, String> stringStringPair) {
        // LiveData can still deliver while the activity is being torn down, so views are not
        // touched once it is destroyed.
        if (isDestroyed()) {
            return;
        }


        mConnectionAlertBox.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isScanBleActivityOpened = false;
        if (myDialogLoading != null && myDialogLoading.isDialogShowing()) {
            myDialogLoading.dismiss();
        }
    }

    /**
     * The pair carries where the connection started and an inner pair of serial and attempt count.
     * Only manual connections are handled. For example, attempt 1 shows the box with the first
     * message and the loading dialog. Attempts 3 to 5 switch to the second message. Attempt 6 sets
     * the second message, stops the scan if the activity is resumed, shows a toast and hides the
     * box again.
     */
    private void onTechAirVestStartSearchingAgain(Pair<Utils.BLE_CONNECTION_START_FROM, Pair<String, Long>> vestSerialNumberSearchingAttempts) {

        PrintLog.e(TAG, "onTechAirVestStartSearchingAgain: " + vestSerialNumberSearchingAttempts.second);

        if (isDestroyed()) {
            return;
        }

        if (vestSerialNumberSearchingAttempts.first.equals(Utils.BLE_CONNECTION_START_FROM.MANUAL_CONNECTION)) {
            if (vestSerialNumberSearchingAttempts.second.second == 1) {
                mConnectionAlertBox.setVisibility(View.VISIBLE);
                showStickyMessageAlert(getString(R.string.First_pairing_popup));
            } else if (vestSerialNumberSearchingAttempts.second.second >= 3) {
                showStickyMessageAlert(getString(R.string.Second_pairing_popup));
            }

            if (vestSerialNumberSearchingAttempts.second.second > 5) {

                if (isScanBleActivityOpened) {
                    getViewModel().stopScanningTechVest();
                }
                Toast.makeText(this, R.string.not_a_techAir_whit_this_code, Toast.LENGTH_LONG).show();
                mConnectionAlertBox.setVisibility(View.INVISIBLE);
            }

            // The loading dialog is reopened only on the first attempt, and only while Bluetooth
            // is available.
            if (bleManager.isBluetoothAvailable() && vestSerialNumberSearchingAttempts.second.second < 2) {
                myDialogLoading.dialog.show();
            }
        }
    }

    private void showStickyMessageAlert(String alertMassage) {
        if (isDestroyed()) {
            return;
        }

        mTvConnectionAlert.setText(alertMassage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IntentsParameters.Request.REQUEST_ENABLE_BT) {
            bleManager.isBluetoothAvailable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isScanBleActivityOpened = true;
        // The scanner is limited to one QR code at a time with auto focus, and no flash or text
        // overlay.
        barcodeCapture.setShowDrawRect(true)
                .setSupportMultipleScan(false)
                .setTouchAsCallback(false)
                .shouldAutoFocus(true)
                .setShowFlash(false)
                .setBarcodeFormat(Barcode.QR_CODE)
                .setShouldShowText(false);

        // The preview view is looked up once so the posted runnable below can re-layout it.
        final CameraSourcePreview barcodePreview = barcodeCapture.getView().findViewById(R.id.preview);

        // lay out the preview again before resuming the camera
        barcodeCapture.getView().post(new Runnable() {
            @Override
            public void run() {
                barcodePreview.requestLayout();
                barcodeCapture.resume();
            }
        });
    }

    /**
     * Starts one pairing attempt. Any previously selected vest is marked disconnected first,
     * because pairing replaces the active BLE connection. The result arrives asynchronously in
     * receiver.
     */
    public void connectToDevice(String serialNumber) {
        currentSerial = serialNumber;
        Log.e(TAG, "connectToDevice: ==============>=>=>=>=>=>=>>" + currentSerial);
        if (waitScan)
            return;
        waitScan = true;
        if (sessionManager.selectedTechAir != null) {
            sessionManager.selectedTechAir.setState(TechAir.StateTechAir.disconnected);
        }
        myDialogLoading.dialog.show();
        hanlderScan.removeCallbacks(null);

        bleManager.connectToDeviceWithSerialNumber(serialNumber, null, TAG, true, null, Utils.ScanVestProcedureFor.PAIRING);
    }

    /**
     * Receives the BleManager broadcasts registered in onCreate. Every path that gives up calls
     * resetState, which closes the dialog and clears waitScan for the next attempt.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            PrintLog.e(TAG, "onReceive: " + intent.getAction());
            if (intent.getAction().equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED")) {
                // The pair's first value tells whether the connected device matches the serial
                // being searched, and its second value is that device. A null device means there
                // is nothing to pair.
                Pair<Boolean, BluetoothDevice> pair = bleManager.connectedDeviceHaveSerial();
                deviceToConnect = pair.second;
                PrintLog.e(TAG, "onReceive: ACTION_GATT_CONNECTED " + deviceToConnect);
                if (deviceToConnect == null) {
                    resetState();
                    return;
                }
                if (sessionManager.selectedTechAir != null) {
                    sessionManager.selectedTechAir.setState(TechAir.StateTechAir.disconnected);
                }

                if (!pair.first) {
                    resetState();
                    Toast.makeText(context, R.string.not_a_techAir_whit_this_code, Toast.LENGTH_SHORT).show();
                    deviceToConnect = null;
                    return;
                } else {
                    // A local database hit means this serial is already stored for the app, so the
                    // remote check is skipped.
                    TechAir techAirExist = sessionManager.db.techAirDao().getTechAirBySerialNumber(getCurrentSerial());

                    if (techAirExist != null) {
                        resetState();
                        Toast.makeText(context, R.string.device_already_added, Toast.LENGTH_SHORT).show();
                    } else {
                        // The receiver returns before any entity is built when no serial is
                        // pending.
                        if (getCurrentSerial().isEmpty()) {
                            PrintLog.e(TAG, "onReceive: why serial number empty ===> ");
                            return;
                        }

                        TechAir techAir = new TechAir();

                        // The advertising bytes and the vest type are taken from the device
                        // BleManager is connected to. The type defaults to TECH_5 when no device
                        // wrapper is available.
                        byte[] dataAdvertising = bleManager.getAdvBySerial();

                        MyBluetoothDevice myBluetoothDevice = bleManager.getConnectedBluDevice();
                        Utils.TechVestType techVestType = Utils.TechVestType.TECH_5;
                        if (myBluetoothDevice != null)
                            techVestType = myBluetoothDevice.getTechVestType();

                        techAir.setTAD(dataAdvertising);
                        // The id joins the user uid and a random UUID, for example "u1_" followed
                        // by a 36-character UUID, so two records for the same serial still get
                        // distinct ids.
                        techAir.setId(sessionManager.currentUser.getUid() + "_" + UUID.randomUUID().toString());
                        techAir.setCreateTime(System.currentTimeMillis());
                        techAir.setSerialNumber(getCurrentSerial());
                        String nameTech = Utils.getTechNameOfficial(techVestType);

                        // For a Tech 3 V2 device, a model scanned from a Tech 3 barcode is
                        // remapped to its V2 counterpart, so the V2 switch in
                        // checkTechVestAlreadyExist can match it. Models without a mapping here
                        // keep their value.
                        if (vestBarCodeScanModel != null) {
                            switch (techVestType) {
                                case TECH_3_V2: {
                                    switch (vestBarCodeScanModel) {
                                        case TECH_3_LEATHER: {
                                            vestBarCodeScanModel = Utils.TechVestBarCodeScanModel.TECH_3_LEATHER_V2;
                                            break;
                                        }
                                        case TECH_3_STELLA: {
                                            vestBarCodeScanModel = Utils.TechVestBarCodeScanModel.TECH_3_STELLA_V2;
                                            break;
                                        }
                                        case TECH_3_CANVAS_BLACK: {
                                            vestBarCodeScanModel = Utils.TechVestBarCodeScanModel.TECH_3_CANVAS_BLACK_V2;
                                            break;
                                        }
                                        case TECH_3_CANVAS_TAN: {
                                            vestBarCodeScanModel = Utils.TechVestBarCodeScanModel.TECH_3_CANVAS_TAN_V2;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case TECH_3: {
                                    break;
                                }
                            }
                        }

                        techAir.setName(nameTech);
                        techAir.setMacAddress(deviceToConnect.getAddress());
                        techAir.setUid(sessionManager.currentUser.getUid());
                        techAir.setState(TechAir.StateTechAir.disarmed);

                        // Without network the remote existence check cannot run, so the attempt
                        // ends here with a toast.
                        if (!Utils.isNetworkAvailable()) {
                            resetState();
                            Toast.makeText(getApplicationContext(), R.string.Error_message_no_netowrk, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        PrintLog.e(TAG, "onReceive: check techAirExist " + techAir.getSerialNumber());
                        // The entity already holds the MAC address, so clearing deviceToConnect at
                        // the end of onReceive does not affect the asynchronous check.
                        checkTechVestAlreadyExist(techAir, techVestType);
                    }

                }

            } else if (intent.getAction().equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                // On disconnect, the device found for the searched serial is compared with the MAC
                // address in the broadcast. If they match, the device that was searched for
                // dropped the connection and the attempt is abandoned. A different MAC keeps the
                // attempt pending.
                deviceToConnect = bleManager.findDeviceBySerial();
                if (deviceToConnect == null) {
                    resetState();
                    return;
                }
                if (sessionManager.selectedTechAir != null) {
                    sessionManager.selectedTechAir.setState(TechAir.StateTechAir.disconnected);
                }
                String macAddress = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_MAC_ADDRESS");
                if (deviceToConnect.getAddress().equals(macAddress)) {
                    resetState();
                    Toast.makeText(context, R.string.not_a_techAir_whit_this_code, Toast.LENGTH_LONG).show();
                    deviceToConnect = null;
                    return;
                }
            } else {
                // DEVICE_NOT_FOUND, ATTEMPTS_NUMBER and STOP_SCANNING all end the attempt in the
                // same way.
                resetState();
            }
            deviceToConnect = null;
        }
    };

    @Override
    protected void onDestroy() {
        try {
            isScanBleActivityOpened = false;
            // receiver is nulled after unregistering so a second pass through onDestroy does not
            // unregister it again.
            if (receiver != null) {
                unregisterReceiver(receiver);
                receiver = null;
            }
            // Stops any vest scan still running in the view model, so results do not arrive after
            // the screen is gone.
            getViewModel().stopScanningTechVest();
            hanlderScan.removeCallbacks(null);
            hanlderScan = null;
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private String getCurrentSerial() {
        return currentSerial;
    }

    /**
     * Shared failure exit: it hides the loading dialog and clears waitScan so the next scan or
     * typed serial can start a connection.
     */
    private void resetState() {
        Log.e(TAG, "resetState: ");
        myDialogLoading.dialog.dismiss();
        waitScan = false;
    }

    /**
     * Asks the backend whether the serial already exists, and on a negative answer fills style,
     * colour and name by vest type before saving. For Tech 3 and Tech 3 V2, a new-format barcode
     * with a model sets all three from the model, and an old-format barcode sets the default
     * style. Any other case, such as a typed serial, opens a selection dialog and returns; the
     * save then happens from that dialog.
     */
    private void checkTechVestAlreadyExist(TechAir techAir, Utils.TechVestType techVestType) {
        ApiRequest.techAirExist(this, techAir.getSerialNumber(), false, new ApiRequest.Response() {
            @Override
            public void onComplete(Object documentReference) {
                // The response object is cast directly to boolean, so this callback expects the
                // backend to report existence as a Boolean.
                boolean isExist = (boolean) documentReference;
                PrintLog.e(TAG, "onComplete: check techAirExist " + isExist);

                if (isExist) {

                    resetState();

                    Toast.makeText(ScanBleActivity.this, R.string.device_already_added, Toast.LENGTH_SHORT).show();
                } else {
                    //add tech air
                    switch (techVestType) {
                        case TECH_3: {

                            if (isBarCodeScanned && isNewBarCodeUsed && vestBarCodeScanModel != null) {
                                techAir.setTechStyle(vestBarCodeScanModel._style);
                                techAir.setTechColor(vestBarCodeScanModel._color);
                                switch (vestBarCodeScanModel) {
                                    case TECH_3_LEATHER: {
                                        techAir.setName(Utils.Tech3TypeVestName.TECH_3_LEATHER.value);
                                        break;
                                    }
                                    // Canvas tan falls through to canvas black, so both canvas
                                    // models get the same display name while their colours come
                                    // from the model.
                                    case TECH_3_CANVAS_TAN: {
                                    }
                                    case TECH_3_CANVAS_BLACK: {
                                        techAir.setName(Utils.Tech3TypeVestName.TECH_3_CANVAS_TAN.value);
                                        break;
                                    }
                                    case TECH_3_DEFAULT: {
                                        techAir.setName(Utils.Tech3TypeVestName.TECH_3_DEFAULT.value);
                                        break;
                                    }
                                }
                            } else if (isBarCodeScanned && !isNewBarCodeUsed && vestBarCodeScanModel == null) {
                                techAir.setTechStyle(Utils.TechVestBarCodeScanModel.TECH_3_DEFAULT._style);
                            } else {
                                showAlertSelectVest(techAir);
                                return;
                            }
                            break;
                        }

                        case TECH_3_V2: {

                            if (isBarCodeScanned && isNewBarCodeUsed && vestBarCodeScanModel != null) {
                                techAir.setTechStyle(vestBarCodeScanModel._style);
                                techAir.setTechColor(vestBarCodeScanModel._color);
                                switch (vestBarCodeScanModel) {
                                    case TECH_3_LEATHER_V2: {
                                        techAir.setName(Utils.Tech3TypeVestName.TECH_3_V2_LEATHER.value);
                                        break;
                                    }
                                    case TECH_3_CANVAS_TAN_V2: {
                                    }
                                    case TECH_3_CANVAS_BLACK_V2: {
                                        techAir.setName(Utils.Tech3TypeVestName.TECH_3_V2_CANVAS_TAN.value);
                                        break;
                                    }
                                    case TECH_3_V2_DEFAULT: {
                                        techAir.setName(Utils.Tech3TypeVestName.TECH_3_V2_DEFAULT.value);
                                        break;
                                    }
                                }
                            } else if (isBarCodeScanned && !isNewBarCodeUsed && vestBarCodeScanModel == null) {
                                techAir.setTechStyle(Utils.TechVestBarCodeScanModel.TECH_3_V2_DEFAULT._style);
                            } else {
                                showAlertSelectVestTech3_V2(techAir);
                                return;
                            }
                            break;
                        }

                        // TECH_AVERTUM uses style 1, and the four types below share style 0
                        // through fall-through. Other types are saved without setting a style.
                        case TECH_AVERTUM: {
                            techAir.setTechStyle(1);
                            break;
                        }

                        case TECH_5: {
                        }

                        case TECH_10: {
                        }

                        case TECH_OFF_ROAD: {
                        }

                        case TECH_5_PLASMA: {
                            techAir.setTechStyle(0);
                            break;
                        }
                    }

                    addTechAirInFirebaseDb(techAir);
                }
            }

            @Override
            public void onError(Object object) {
                PrintLog.e(TAG, "onError: check techAirExist " + object);
                resetState();

                // Exceptions show their localized message; any other error object shows the
                // generic error text.
                if (object instanceof Exception)
                    Toast.makeText(ScanBleActivity.this, ((Exception) object).getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(ScanBleActivity.this, R.string.error_generic, Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Saves the entity remotely. On success the loading dialog closes and a completion animation
     * plays. Only after the animation ends is the vest stored as selected and connected in the
     * session and the activity finished with RESULT_OK. waitScan is left set on this path because
     * the screen is closing.
     */
    private void addTechAirInFirebaseDb(TechAir techAir) {
        ApiRequest.addTechAir(this, techAir, false, new ApiRequest.Response() {
            @Override
            public void onComplete(Object documentReference) {
                PrintLog.e(TAG, "onComplete: check addTechAir " + documentReference.toString());
                myDialogLoading.dialog.dismiss();

                MyDialog myDialog1 = new MyDialog(ScanBleActivity.this);
                myDialog1.option.setOnCompleteAnimation(new MyDialog.MyDialogOption.OnAnimationComplete() {
                    @Override
                    public void onComplete() {
                        Intent intent = new Intent();
                        sessionManager.selectedTechAir = techAir;
                        sessionManager.connectedTechAir = techAir;
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                myDialog1.show();

            }

            @Override
            public void onError(Object object) {
                PrintLog.e(TAG, "onError: check addTechAir " + object.toString());
                resetState();

                // Only Exception errors show a toast here; other error objects just reset the
                // state.
                if (object instanceof Exception)
                    Toast.makeText(ScanBleActivity.this, ((Exception) object).getLocalizedMessage(), Toast.LENGTH_SHORT).show();

            }
        });
    }


    @Override
    public void onRetrieved(final Barcode barcode) {
        // Results are moved to the UI thread because connectToDevice shows dialogs and the flags
        // are also read from UI callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                // The triple holds the serial, whether the barcode used the new format, and the
                // decoded model. A null result means the code is ignored.
                Triple<String, Boolean, Utils.TechVestBarCodeScanModel> serialFromBarCode = Utils.getSerialFromBarCode(barcode);

                if (serialFromBarCode != null) {
                    // The flags are set before connectToDevice because checkTechVestAlreadyExist
                    // reads them once the connection succeeds.
                    isBarCodeScanned = true;
                    isNewBarCodeUsed = serialFromBarCode.getSecond();
                    vestBarCodeScanModel = serialFromBarCode.getThird();
                    connectToDevice(serialFromBarCode.getFirst());
                }


            }
        });
    }

    /**
     * Lets the user choose the Tech 3 model when the barcode did not supply one. The dialog cannot
     * be cancelled, so closing it requires a choice, and the list order must match the index
     * switch below.
     */
    private void showAlertSelectVest(TechAir techAir) {
        if (selectTech3Dialog != null)
            return;
        selectTech3Dialog = new Dialog(this, R.style.DialogTheme);
        selectTech3Dialog.setCancelable(false);

        View view = getLayoutInflater().inflate(R.layout.alert_list_radio_vest, null);

        ((TextView) view.findViewById(R.id.tech_3_popup_title)).setText(getString(R.string.Popup_title));

        ListView listView = view.findViewById(R.id.alert_custom_list);
        listView.setItemsCanFocus(false);

        ArrayList<AlertChoiceItem> tech3ItemList = new ArrayList<AlertChoiceItem>();

        tech3ItemList.add(new AlertChoiceItem(false, Utils.Tech3TypePopUpName.TECH_3_DEFAULT.value, Utils.TechVestBarCodeScanModel.TECH_3_DEFAULT));
        tech3ItemList.add(new AlertChoiceItem(false, Utils.Tech3TypePopUpName.TECH_3_LEATHER.value, Utils.TechVestBarCodeScanModel.TECH_3_LEATHER));
        tech3ItemList.add(new AlertChoiceItem(false, Utils.Tech3TypePopUpName.TECH_3_CANVAS_TAN.value, Utils.TechVestBarCodeScanModel.TECH_3_CANVAS_TAN));
        tech3ItemList.add(new AlertChoiceItem(false, Utils.Tech3TypePopUpName.TECH_3_CANVAS_BLACK.value, Utils.TechVestBarCodeScanModel.TECH_3_CANVAS_BLACK));

        listView.setAdapter(new AlertListAdapter(tech3ItemList, this));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                AlertChoiceItem tech3Item = tech3ItemList.get(i);
                tech3Item.setChecked(true);

                // Positions 2 and 3 share the canvas display name, while style and colour come
                // from the chosen item's own model.
                switch (i) {
                    case 0: {
                        techAir.setName(Utils.Tech3TypeVestName.TECH_3_DEFAULT.value);
                        break;
                    }

                    case 1: {
                        techAir.setName(Utils.Tech3TypeVestName.TECH_3_LEATHER.value);
                        break;
                    }
                    case 2: {
                    }
                    case 3: {
                        techAir.setName(Utils.Tech3TypeVestName.TECH_3_CANVAS_TAN.value);
                        break;
                    }
                }
                techAir.setTechStyle(tech3Item.getTechVestType()._style);
                techAir.setTechColor(tech3Item.getTechVestType()._color);

                // The save starts before the dialog is dismissed. Dismissing then clears
                // selectTech3Dialog through the listener, so a later attempt can open a new
                // dialog.
                addTechAirInFirebaseDb(techAir);
                selectTech3Dialog.dismiss();
            }
        });
        selectTech3Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                selectTech3Dialog = null;
            }
        });
        selectTech3Dialog.setContentView(view);
        selectTech3Dialog.show();
    }
    /**
     * Same flow as showAlertSelectVest, but with Tech 3 V2 models and title; its list order must
     * likewise match its index switch.
     */
    private void showAlertSelectVestTech3_V2(TechAir techAir) {
        if (selectTech3Dialog != null)
            return;
        selectTech3Dialog = new Dialog(this, R.style.DialogTheme);
        selectTech3Dialog.setCancelable(false);

        View view = getLayoutInflater().inflate(R.layout.alert_list_radio_vest, null);

        ((TextView) view.findViewById(R.id.tech_3_popup_title)).setText(getString(R.string.Popup_title_tech_3_v2));

        ListView listView = view.findViewById(R.id.alert_custom_list);
        listView.setItemsCanFocus(false);

        ArrayList<AlertChoiceItem> tech3ItemList = new ArrayList<AlertChoiceItem>();

        tech3ItemList.add(new AlertChoiceItem(false, Utils.Tech3TypePopUpName.TECH_3_V2_DEFAULT.value, Utils.TechVestBarCodeScanModel.TECH_3_V2_DEFAULT));
        tech3ItemList.add(new AlertChoiceItem(false, Utils.Tech3TypePopUpName.TECH_3_V2_LEATHER.value, Utils.TechVestBarCodeScanModel.TECH_3_LEATHER_V2));
        tech3ItemList.add(new AlertChoiceItem(false, Utils.Tech3TypePopUpName.TECH_3_V2_CANVAS_TAN.value, Utils.TechVestBarCodeScanModel.TECH_3_CANVAS_TAN_V2));
        tech3ItemList.add(new AlertChoiceItem(false, Utils.Tech3TypePopUpName.TECH_3_CANVAS_V2_BLACK.value, Utils.TechVestBarCodeScanModel.TECH_3_CANVAS_BLACK_V2));

        listView.setAdapter(new AlertListAdapter(tech3ItemList, this));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                AlertChoiceItem tech3Item = tech3ItemList.get(i);
                tech3Item.setChecked(true);

                switch (i) {
                    case 0: {
                        techAir.setName(Utils.Tech3TypeVestName.TECH_3_V2_DEFAULT.value);
                        break;
                    }

                    case 1: {
                        techAir.setName(Utils.Tech3TypeVestName.TECH_3_V2_LEATHER.value);
                        break;
                    }
                    case 2: {
                    }
                    case 3: {
                        techAir.setName(Utils.Tech3TypeVestName.TECH_3_V2_CANVAS_TAN.value);
                        break;
                    }
                }
                techAir.setTechStyle(tech3Item.getTechVestType()._style);
                techAir.setTechColor(tech3Item.getTechVestType()._color);

                addTechAirInFirebaseDb(techAir);
                selectTech3Dialog.dismiss();
            }
        });
        selectTech3Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                selectTech3Dialog = null;
            }
        });
        selectTech3Dialog.setContentView(view);
        selectTech3Dialog.show();
    }

    @Override
    public void onRetrievedFailed(String reason) {
    }

    @Override
    public void onRetrievedMultiple(Barcode closetToClick, List<BarcodeGraphic> barcode) {
        Log.d(TAG, "Barcode read: ");
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {
        // Only logs each decoded value; bitmap scans do not start a connection.
        for (int i = 0; i < sparseArray.size(); i++) {
            Log.e(TAG, "value " + sparseArray.valueAt(i).displayValue);
        }
    }

    @Override
    public void onPermissionRequestDenied() {
        Log.e(TAG, "onPermissionRequestDenied: ");
        showPermissionDeniedDialog();
    }

    /**
     * Offers to open this app's system settings page so the camera permission can be granted
     * there, or to close the dialog and stay without scanning.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.camera_permission_denied_dialog_title));
        builder.setMessage(getString(R.string.camera_permission_denied_dialog_message));
        builder.setPositiveButton(getString(R.string.camera_permission_denied_dialog_btn_enable), (di, i) -> {
            di.cancel();
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
        builder.setNegativeButton(getString(R.string.camera_permission_denied_dialog_btn_cancel), (di, i) -> {
            di.cancel();
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Leaves the screen through normal back navigation, without a pairing result.
     */
    public void onClickSkip(View view) {
        onBackPressed();
    }
}
