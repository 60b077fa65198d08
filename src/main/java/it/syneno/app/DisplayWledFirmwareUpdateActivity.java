/*
 * Drives a firmware upgrade of a display over Bluetooth LE, from fetching the image to confirming
 * that the device accepted it. At start it makes sure a current firmware file is stored locally,
 * downloading it when online. On upgrade it reads the file into an upload model: a 10-byte start
 * packet carrying size and CRC, plus 18-byte rows. From then on the BLE callbacks run a state
 * machine kept in firmwareModel's current state. Device notifications and write confirmations take
 * turns sending rows. Every twelfth row waits for a parity acknowledgement, and every transition
 * ends in updateViewProgress, which redraws the screen for the current state.
 */
package it.syneno.app;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import backend.ApiRequest;

import com.airbnb.lottie.LottieAnimationView;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import entities.FirmwareUpgradeModel;
import entities.TechAir;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

import supportUI.MyDialog;
import supportUI.RoundedView;

import tools.Utils;
import tools.manager.BleManager;
import tools.manager.LogManager;
import tools.manager.SessionManager;
import tools.manager.StoreLocalManager;

/**
 * Receives BLE events through the BleEvent interface it implements. Most callbacks return early
 * while firmwareModel is null, which onDestroy sets, so late events after teardown do nothing.
 */
public class DisplayWledFirmwareUpdateActivity extends ListenerBleEventActivity implements ListenerBleEventActivity.BleEvent {

    final String TAG = this.getClass().getName();
    /**
     * Fixed value passed as the second serial argument to connectToDeviceWithSerialNumber when
     * reconnecting during startUpdate, and written to the log.
     */
    final String serialNumberFake = new String(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, StandardCharsets.UTF_8);
    Context context;
    BleManager bleManager;
    TextView txtState, txtFirmware, txtPercentage, txtTop, txtError;
    RoundedView btnUpdate;
    SessionManager sessionManager;
    LottieAnimationView animationView;

    public FirmwareUpgradeModel firmwareModel;
    File fileFw;
    /**
     * Set by onResume and onPause; updateViewProgress draws nothing while it is false.
     */
    boolean isForeground;
    boolean waitForWrite;
    /**
     * Created for each notification that advances the upload and set to null once a row is sent or
     * the upload ends. The row runnable checks it first, so nulling it stops a pending send.
     */
    Handler handlerSendChunks;
    /**
     * Delay, in milliseconds, between a device notification and sending the next row.
     */
    int timeWait = 50; //millisecond
    Runnable runnable;
    boolean writed;
    /**
     * Disconnects seen while in startUpdate, reset by onClickUpgrade. The second such disconnect
     * marks the upgrade as failed.
     */
    int numDisconnected = 0;
    /**
     * True from the moment a reconnect is scheduled until it fires. In that window onDisconnected
     * ignores further events.
     */
    boolean waitReconnect = false;
    MyDialog dialogLoading;
    MyDialog dialogNotFw;
    /**
     * Write retries used since the last notification on the upgrade characteristic. At most 3
     * retries are made before the upgrade fails.
     */
    int numRetry = 0;
    /**
     * The device's current display firmware name, or empty when the device reports null. It is
     * passed to waitToRetryConnect to choose the reconnect delay.
     */
    String currentFirmwareName = "";
    /**
     * Set by prepareChunks when reading the file throws; onClickUpgrade aborts when it is true.
     */
    boolean chunksFailed;

    /**
     * Binds the views, hides the progress widgets, and starts with an empty model in state none.
     * The button stays disabled until checkVersionFw and the view refresh decide whether an
     * upgrade is possible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_firmware);
        context = this;

        bleManager = BleManager.getInstace(this);
        sessionManager = SessionManager.getInstance(this);

        if (sessionManager.selectedTechAir != null) {
            TextView txtTitile = findViewById(R.id.subTitle);
            txtTitile.setText(SessionManager.getInstance(this).selectedTechAir.getName());
        }

        bleManager.stopScanLeDevices(TAG);
        txtState = findViewById(R.id.txtState);
        txtFirmware = findViewById(R.id.lblFirmware);
        txtPercentage = findViewById(R.id.txtPercentage);
        txtTop = findViewById(R.id.lblTop);
        txtError = findViewById(R.id.txtError);
        btnUpdate = findViewById(R.id.btnSave);
        animationView = findViewById(R.id.lottieAnimation);

        txtError.setVisibility(View.INVISIBLE);
        txtPercentage.setVisibility(View.INVISIBLE);
        txtState.setVisibility(View.INVISIBLE);
        animationView.setVisibility(View.INVISIBLE);

        firmwareModel = new FirmwareUpgradeModel();
        // Assigns this activity to the inherited listener field, whose type is the BleEvent
        // interface implemented here.
        listener = this;
        applyBtnEnableDisable(false);
        checkVersionFw();
    }


    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    /**
     * Refreshes the view on return, because updates that arrived while paused were dropped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        bleManager.disableTildingCharacterstic();
        updateViewProgress();
    }

    /**
     * Makes sure fileFw points to the firmware the server reports as current. Online, it asks for
     * the current file name, reuses a matching local file or replaces the local files with a
     * download, and closes the screen on any error. Offline, it uses any local file, or shows a
     * dialog offering to retry or leave.
     */
    private void checkVersionFw() {
        fileFw = StoreLocalManager.getFileFirmware(sessionManager.selectedTechAir, StoreLocalManager.FOLDER_FW_DISPLAY_LED);
        Log.d(TAG, "checkVersionFw: " + fileFw);
        currentFirmwareName = sessionManager.selectedTechAir.getFirmware_tech10_display() != null ? sessionManager.selectedTechAir.getFirmware_tech10_display() : "";
        Log.e(TAG, "checkVersionFw: currentFirmwareName " + currentFirmwareName);
        if (Utils.isNetworkAvailable()) {
            dialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
            dialogLoading.show();
            ApiRequest.getCurrentFileFirmware(context, sessionManager.selectedTechAir, false, ApiRequest.rootDocumentsDisplayFirmware, new ApiRequest.Response() {
                @Override
                public void onComplete(Object response) {
                    String firmwareName = (String) response;
                    // The name returned by the server decides whether the stored file is still
                    // current.
                    if (StoreLocalManager.existFirwmare(sessionManager.selectedTechAir, (String) response, StoreLocalManager.FOLDER_FW_DISPLAY_LED)) {
                        dialogLoading.dismiss();
                        loadFileFirmware();
                    } else {
                        // Local firmware files are deleted before the download, so only the file
                        // fetched next remains in the folder.
                        StoreLocalManager.deleteAllFirmware(sessionManager.selectedTechAir, StoreLocalManager.FOLDER_FW_DISPLAY_LED);
                        ApiRequest.downloadFileFirmware(context, sessionManager.selectedTechAir, firmwareName, ApiRequest.rootDocumentsDisplayFirmware, StoreLocalManager.FOLDER_FW_DISPLAY_LED, false, new ApiRequest.Response() {
                            @Override
                            public void onComplete(Object response) {
                                dialogLoading.dismiss();
                                loadFileFirmware();
                            }
                            @Override
                            public void onError(Object response) {
                                dialogLoading.dismiss();
                                Toast.makeText(DisplayWledFirmwareUpdateActivity.this, (String) response, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                }

                @Override
                public void onError(Object response) {
                    dialogLoading.dismiss();
                    Toast.makeText(DisplayWledFirmwareUpdateActivity.this, R.string.error_generic, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        } else {
            // Offline with no stored file: Try again calls this method again, so it re-checks the
            // network; Cancel closes the activity.
            if (fileFw == null) {
                MyDialog.MyDialogOption options = new MyDialog.MyDialogOption();
                options.setTitle(getResources().getString(R.string.Firmware));
                options.setMessage(getResources().getString(R.string.Not_firmware_local));
                options.setButtonTitleCancel(getResources().getString(R.string.Cancel));
                options.setButtonTitleConfirm(getResources().getString(R.string.Try_again));
                options.setResTitle(R.id.dialogTitle);
                options.setResMessage(R.id.dialogMessage);
                options.setResButtonConfirm(R.id.dialogBtnConfirm);
                options.setResButtonCancel(R.id.dialogBtnCancel);
                options.setOnClickListenerCancel(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogNotFw.dismiss();
                        finish();
                    }
                });

                options.setOnClickListenerConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogNotFw.dismiss();
                        checkVersionFw();
                    }
                });

                dialogNotFw = new MyDialog(this, R.layout.dialog_2_buttons, options);
                dialogNotFw.show();
            } else loadFileFirmware();
        }
    }

    /**
     * Re-reads the stored file, so a download just completed is picked up, and then redraws the
     * screen for the current state.
     */
    private void loadFileFirmware() {
        fileFw = StoreLocalManager.getFileFirmware(sessionManager.selectedTechAir, StoreLocalManager.FOLDER_FW_DISPLAY_LED);
        updateViewProgress();
    }

    /**
     * Rebuilds firmwareModel from fileFw, so every upgrade starts with fresh rows and a row index
     * taken from the new model. The whole file is read once to compute size and CRC. It is then
     * read again in 18-byte rows stored by index from 0.
     */
    public void prepareChunks() {
        firmwareModel = new FirmwareUpgradeModel();
        chunksFailed = false;
        // With no file the model stays empty and chunksFailed stays false; onClickUpgrade checks
        // fileFw for null before calling.
        if (fileFw == null) return;
        try {
            // Copy from InputStream to byteBuffer
            FileInputStream in = new FileInputStream(fileFw);
            byte[] bytesRead = ByteStreams.toByteArray(new BufferedInputStream(in));
            in.close();
            CRC32 crcAll = new CRC32();
            int crc = 0xFFFFFFFF;
            long sizeInBytes = bytesRead.length;

            // Takes the file four bytes at a time as a little-endian word and feeds each word to
            // crc32_U, starting from an all-ones register.
            for (int i = 0; i < bytesRead.length; ) {
                crcAll.update(Arrays.copyOfRange(bytesRead, i, i + 4));
                int s = unsignedBytesToInt(bytesRead[i], bytesRead[i + 1], bytesRead[i + 2], bytesRead[i + 3]);
                crc = crc32_U(crc, s);
                i = i + 4;
            }

            // Start packet layout: bytes 0x05 and 0x08, then the file size as 4 bytes big-endian,
            // then the CRC as 4 bytes big-endian. For a 1000-byte file the size bytes are 00 00 03
            // E8.
            byte[] startUpdare = new byte[10];
            startUpdare[0] = 0x05;
            startUpdare[1] = 0x08;
            startUpdare[2] = (byte) (sizeInBytes >> 24);
            startUpdare[3] = (byte) (sizeInBytes >> 16);
            startUpdare[4] = (byte) (sizeInBytes >> 8);
            startUpdare[5] = (byte) sizeInBytes;
            startUpdare[6] = (byte) (getUnsigned(crc) >> 24);
            startUpdare[7] = (byte) (getUnsigned(crc) >> 16);
            startUpdare[8] = (byte) (getUnsigned(crc) >> 8);
            startUpdare[9] = (byte) getUnsigned(crc);
            firmwareModel.setStartUploadFirmware(startUpdare);


            //poi mando i dati
            // a capo ogni 18 caratteri
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(fileFw));
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            // Each read fills up to 18 bytes, and the last row is trimmed to what was read. A
            // 1000-byte file gives 55 full rows and a 56th row of 10 bytes, indexed 0 to 55.
            byte[] byteRead = new byte[18];
            int numReadBytes;
            int indexRow = 0;

            while ((numReadBytes = bis.read(byteRead)) != -1) {
                byte[] payload = Arrays.copyOf(byteRead, numReadBytes);
                firmwareModel.setPayloadsRows(indexRow++, payload);
            }
            bis.close();

            Log.i(TAG, "chunks: " + firmwareModel.getNumRows());
        } catch (IOException e) {
            Log.e(TAG, "prepareChunks: ", e);
            // A failed read leaves an empty model rather than one half filled with rows.
            firmwareModel = new FirmwareUpgradeModel();
            chunksFailed = true;
        }
    }

    public void onClickLeftButton(View v) {
        finish();
    }

    /**
     * Starts an upgrade only when a device is selected and connected and a local file exists. It
     * builds the packets, opens the upgrade log, and for TECH_10 devices sends the start packet.
     * Everything after that is driven by the BLE callbacks.
     */
    public void onClickUpgrade(View view) {
        if (sessionManager.selectedTechAir == null) {
            Toast.makeText(this, R.string.no_vest_selected_message, Toast.LENGTH_SHORT).show();
            return;
        }
        if (sessionManager.selectedTechAir.getState() == TechAir.StateTechAir.disconnected) {
            Toast.makeText(this, R.string.no_vest_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        if (fileFw == null) {
            Toast.makeText(this, "No file firmware present in local", Toast.LENGTH_SHORT).show();
            return;
        }
        // Runs on every press, so a retry after a failure resends from row 0 with a fresh CRC and
        // size.
        prepareChunks();
        if (chunksFailed) {
            Toast.makeText(this, R.string.error_generic, Toast.LENGTH_SHORT).show();
            return;
        }
        // Opens the upgrade log here; onDestroy closes it with finish.
        LogManager.getInstance(context).init(LogManager.LogType.updateFirmware);
        LogManager.getInstance(context).log("start *****", "");

        numDisconnected = 0;
        // A device with a null state is treated as TECH_5, and TECH_5 does nothing below.
        Utils.TechVestType type;
        if (sessionManager.selectedTechAir.getState() != null)
            type = Utils.getTechVestType(sessionManager.selectedTechAir);
        else type = Utils.TechVestType.TECH_5;

        switch (type) {
            case TECH_10:
                // The state is set before writing, so the device's reply to the start packet is
                // checked as a bootloader response in onCharacteristicChange. If the write call
                // returns false, the state stays bootloader while only a toast is shown.
                firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.bootloader);
                if (bleManager.writeTech10WLedDisplay(firmwareModel.getStartUploadFirmware(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE))
                    updateViewProgress();
                else Toast.makeText(this, R.string.no_vest_connected, Toast.LENGTH_SHORT).show();
                break;
            case TECH_5:
                break;
        }
    }

    public void onClickExitFromBootlader(View v) {
        exitFromBootlader();
    }

    /**
     * Stops any pending row send, puts the model in updateFailure, and writes the model's restart
     * packet to the device. Every error path in the upload ends here after setting an error state,
     * which updateViewProgress then shows as text.
     */
    private void exitFromBootlader() {
        if (handlerSendChunks != null) {
            handlerSendChunks.removeCallbacks(null);
            handlerSendChunks = null;
        }
        FirmwareUpgradeModel firmwareModel = this.firmwareModel;
        firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.updateFailure);
        // The restart packet is written whether or not the device is still connected; the write
        // result is not checked.
        bleManager.writeTech10WLedDisplay(this.firmwareModel.getRestartPacket(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        updateViewProgress();
    }

    /**
     * Cancels the row sender and nulls the model. Delayed runnables and BLE callbacks that test
     * for a null model then stop, and the log opened in onClickUpgrade is closed.
     */
    @Override
    protected void onDestroy() {
        if (handlerSendChunks != null) {
            handlerSendChunks.removeCallbacks(null);
            handlerSendChunks = null;
        }
        firmwareModel = null;
        TechAir techAir = sessionManager.selectedTechAir;
        LogManager.getInstance(context).finish();
        super.onDestroy();
    }

    /**
     * Joins four bytes little-endian, with b0 as the lowest byte. Bytes 01 02 03 04 give
     * 0x04030201.
     */
    private static int unsignedBytesToInt(byte b0, byte b1, byte b2, byte b3) {
        return unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8)
                + (unsignedByteToInt(b2) << 16) + (unsignedByteToInt(b3) << 24);
    }

    private static int unsignedByteToInt(byte b) {
        return (int) b & 0xFF;
    }

    /**
     * Maps each upgrade state to the visibility, colours, texts, progress percentage, animation
     * frame and button state. The button is enabled only when idle with a newer file, after
     * updateComplete, or after a failure.
     */
    private void updateViewProgress() {
        // Updates while the activity is paused are dropped; onResume refreshes the view.
        if (!isForeground) return;
        switch (firmwareModel.getCurrentState()) {
            case none:
                txtError.setVisibility(View.INVISIBLE);
                txtPercentage.setVisibility(View.INVISIBLE);
                txtState.setVisibility(View.INVISIBLE);
                animationView.setVisibility(View.INVISIBLE);
                txtTop.setText(R.string.Firmware_avaible);
                animationView.setFrame(0);

                if (fileFw != null) {
                    // The file name without its extension, with underscores turned into dots,
                    // becomes the displayed version. For example, 1_2_3.bin becomes 1.2.3.
                    txtFirmware.setText(Files.getNameWithoutExtension(fileFw.getName()).replace("_", "."));


                    if (sessionManager.selectedTechAir == null || sessionManager.selectedTechAir.getState() == TechAir.StateTechAir.disconnected) {
                        applyBtnEnableDisable(false);
                    } else {
                        // The comparison ignores case. When the device already reports the
                        // displayed version, upgrading is blocked.
                        if (sessionManager.selectedTechAir.getFirmware_tech10_display() != null && sessionManager.selectedTechAir.getFirmware_tech10_display().equalsIgnoreCase(txtFirmware.getText().toString())) {
                            txtTop.setText(R.string.System_already_updated);

                            applyBtnEnableDisable(false);
                        } else applyBtnEnableDisable(true);
                    }
                } else applyBtnEnableDisable(false);
                break;
            case unnlockBootlader:
            case startUpdate:
                txtFirmware.setTextColor(getResources().getColor(R.color.colorTextDisable));
                txtTop.setTextColor(getResources().getColor(R.color.colorTextDisable));
                txtTop.setText(R.string.Firmware_avaible);
                txtState.setText(R.string.Fw_step_1);

                txtPercentage.setText("1%");
                animationView.setFrame((int) (animationView.getMaxFrame() / 100));
                txtError.setVisibility(View.INVISIBLE);
                txtState.setVisibility(View.VISIBLE);
                txtPercentage.setVisibility(View.VISIBLE);
                animationView.setVisibility(View.VISIBLE);
                applyBtnEnableDisable(false);
                break;

            case bootloader:
                txtFirmware.setTextColor(getResources().getColor(R.color.colorTextDisable));
                txtTop.setTextColor(getResources().getColor(R.color.colorTextDisable));
                txtTop.setText(R.string.Firmware_avaible);
                txtState.setText(R.string.Fw_step_2);
                txtPercentage.setText("2%");
                animationView.setFrame((int) (2 * (animationView.getMaxFrame()) / 100));
                txtError.setVisibility(View.INVISIBLE);
                txtState.setVisibility(View.VISIBLE);
                txtPercentage.setVisibility(View.VISIBLE);
                animationView.setVisibility(View.VISIBLE);
                applyBtnEnableDisable(false);
                break;
            case inUpdateFirmware:
                txtFirmware.setTextColor(getResources().getColor(R.color.colorTextDisable));

                txtTop.setTextColor(getResources().getColor(R.color.colorTextDisable));

                txtTop.setText(R.string.Firmware_avaible);
                txtState.setText(R.string.Fw_step_2);
                // Progress reserves 2% for the earlier steps and divides by rows plus 5, so the
                // upload alone stays below 100. With 95 rows and row index 50: 2 + 5000 / 100 =
                // 52%. The result is capped at 99%.
                int p = 2 + (firmwareModel.getIndexCurrentRow() * 100) / (firmwareModel.getNumRows() + 5);
                if (p >= 100) p = 99;
                txtPercentage.setText(p + "%");
                animationView.setFrame((int) ((p * animationView.getMaxFrame()) / 100));
                txtError.setVisibility(View.INVISIBLE);
                txtState.setVisibility(View.VISIBLE);
                txtPercentage.setVisibility(View.VISIBLE);
                animationView.setVisibility(View.VISIBLE);
                applyBtnEnableDisable(false);
                break;
            // Shows 99% with the animation at its last frame and enables the button; the next
            // notification moves the state to updateSuccess.
            case updateComplete:
                txtFirmware.setTextColor(getResources().getColor(R.color.colorTextWhite));
                txtTop.setTextColor(getResources().getColor(R.color.colorTextWhite));

                txtTop.setText(R.string.Firmware_updated);
                txtState.setText(R.string.Fw_step_3);
                txtPercentage.setText("99%");
                animationView.setFrame((int) animationView.getMaxFrame());
                txtError.setVisibility(View.INVISIBLE);
                txtState.setVisibility(View.INVISIBLE);
                txtPercentage.setVisibility(View.VISIBLE);
                animationView.setVisibility(View.VISIBLE);
                applyBtnEnableDisable(true);
                break;
            case updateSuccess:

                txtFirmware.setTextColor(getResources().getColor(R.color.colorTextWhite));
                txtTop.setTextColor(getResources().getColor(R.color.colorTextWhite));

                txtTop.setText(R.string.Firmware_updated);
                txtState.setText(R.string.Fw_step_3);
                txtPercentage.setText("100%");
                animationView.setFrame((int) animationView.getMaxFrame());
                txtError.setVisibility(View.INVISIBLE);
                txtState.setVisibility(View.INVISIBLE);
                txtPercentage.setVisibility(View.VISIBLE);
                animationView.setVisibility(View.VISIBLE);
                applyBtnEnableDisable(false);
                break;
            // Shows the model's error message and re-enables the button so the user can start
            // again; the message is also written to the upgrade log.
            case updateFailure:

                txtFirmware.setTextColor(getResources().getColor(R.color.colorTextWhite));
                txtTop.setTextColor(getResources().getColor(R.color.colorTextWhite));

                txtTop.setText(R.string.Firmware_avaible);
                txtPercentage.setText("");
                txtError.setText(firmwareModel.getErrorMessage());
                txtError.setVisibility(View.VISIBLE);
                txtState.setVisibility(View.INVISIBLE);
                txtPercentage.setVisibility(View.INVISIBLE);
                animationView.setVisibility(View.INVISIBLE);
                btnUpdate.setEnable(true);
                applyBtnEnableDisable(true);
                LogManager.getInstance(this).log("updateFailure *****", firmwareModel.getErrorMessage());
                break;
        }
    }

    private void applyBtnEnableDisable(boolean cond) {
        btnUpdate.setEnable(cond);
    }

    @Override
    public void deviceNotFounded(String adv) {

    }

    /**
     * Acts only when a device is recorded as connected and an upload phase (bootloader,
     * startUpdate or inUpdateFirmware) is under way. It then marks a Bluetooth disconnection error
     * and tries to restart the device.
     */
    @Override
    public void onTurnedOffBluetooth() {
        if (firmwareModel == null) return;
        if (sessionManager.connectedTechAir == null) return;

        if (firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.inUpdateFirmware || firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.startUpdate || firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.bootloader){
            firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.updateFailure);
            firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.bluetoothDisconnected);
            exitFromBootlader();
            updateViewProgress();
        }
    }

    @Override
    public void onConnected(String serialnumber) {
        if (firmwareModel == null) return;
        TechAir vest = sessionManager.connectedTechAir;
    }


    @Override
    public void onDisconnected(String serialnumber) {
        Log.e(TAG, "onDisconnected: ");

        if (firmwareModel == null) return;
        if (sessionManager.selectedTechAir == null) return;
        // Matches by substring, so an event serial that contains the selected device's serial
        // counts as that device.
        if (!serialnumber.contains(sessionManager.selectedTechAir.getSerialNumber())) return;
        // While a reconnect is pending, further disconnects neither count nor fail the upgrade.
        if (waitReconnect) return;

        // Losing the link mid-upload fails at once and clears the recorded connected device.
        if (firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.inUpdateFirmware) {
            sessionManager.connectedTechAir = null;
            firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.bluetoothDisconnected);
            exitFromBootlader();
            updateViewProgress();
        } else if (firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.startUpdate) {
            // In startUpdate the first disconnect is tolerated. From the second one on, the
            // upgrade fails, but the counter is still increased and a reconnect is still scheduled
            // below.
            if (numDisconnected > 0) {
                firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.bluetoothDisconnected);
                exitFromBootlader();
                updateViewProgress();
            }
            numDisconnected++;
            waitReconnect = true;
            long timeWaitReconnect;
            // Waits 22000 ms when the device's waitToRetryConnect accepts the current firmware
            // name and Android is below API level 29 (Q); otherwise it waits 3000 ms.
            if(sessionManager.selectedTechAir.waitToRetryConnect(currentFirmwareName) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                timeWaitReconnect = 22000;
            else timeWaitReconnect = 3000;
            Log.d("timeWaitReconnect", "" + timeWaitReconnect);
            LogManager.getInstance(this).log("timeWaitReconnect", "" + timeWaitReconnect);
            // After the delay it reconnects by the selected device's serial, then clears
            // waitReconnect so later disconnects are handled again.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Log.i(TAG, " reconnect " + serialNumberFake);
                    LogManager.getInstance(context).log("reconnect", serialNumberFake);
                    bleManager.connectToDeviceWithSerialNumber(sessionManager.selectedTechAir.getSerialNumber(), serialNumberFake, TAG, false, Utils.ScanVestProcedureFor.CONNECTING);
                    waitReconnect = false;
                }
            }, timeWaitReconnect);
        }
    }

    @Override
    public void onServicesDiscovered(String serialnumber) {
        Log.e(TAG, "onServicesDiscovered: ");
    }

    @Override
    public void onNotifyChanged(String serialnumber) {

    }

    /**
     * Advances the upgrade state machine on each notification from the upgrade characteristic.
     * Each accepted reply schedules, after timeWait ms, a runnable that checks the reply and sends
     * the next row. Once every row is sent, the same runnable checks the final report. A
     * notification in updateComplete moves to updateSuccess after one second.
     */
    @Override
    public void onCharacteristicChange(String serialnumber, final byte[] data, String cuid) {
        if (firmwareModel == null) return;
        if (sessionManager.selectedTechAir == null) return;

        // Notifications from any other characteristic are ignored and do not reset the retry
        // counter.
        if (!cuid.equals("0000fe41-8e22-4541-9d4c-21edae82ed19")) return;

        // A notification from the device resets the write-failure retry budget.
        numRetry = 0;
        Log.e(TAG, "onCharacteristicChange: current state =====> " + firmwareModel.getCurrentState());

        if (firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.unnlockBootlader) {
            byte fromTemplate[] = {0x00, 0x01, 0x33, 0x06};
            byte fromWled[] = {0x00, 0x01, 0x33, 0x00};
            // Accepts a reply with a first byte of 0x00 and a third byte of 0x33; the second byte
            // is not checked. Either a fourth byte of 0x00 followed by a fifth byte of 0x00 or
            // 0x01, or a fourth byte of 0x01, moves to startUpdate and sends the bootloader
            // packet.
            if (data.length >= 4 && data[0] == fromTemplate[0] && data[2] == fromTemplate[2]) {
                if (data[3] == fromWled[3] && data.length > 4 && (data[4] == 0x00 || data[4] == 0x01)) {
                    firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.startUpdate);
                    bleManager.writeTech10WLedDisplay(firmwareModel.getBootloaderPacket(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    return;
                }
                if (data[3] == 0x01) {
                    firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.startUpdate);
                    bleManager.writeTech10WLedDisplay(firmwareModel.getBootloaderPacket(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    return;
                }
            }
            // Any other reply to the unlock step, including one shorter than 4 bytes, fails the
            // upgrade.
            firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.errorResponseUnlockBootlader);
            exitFromBootlader();
            updateViewProgress();

        } else if (firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.bootloader || firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.inUpdateFirmware) { // start update
            byte[] successUpdateString = {0x00, 0x02, 0x05, 0x00};
            // In bootloader state, only a reply beginning 00 02 05 00 starts the upload; anything
            // else fails with errorResponseStartUpdate.
            if (firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.bootloader && (data.length < 4 || (!(data[0] == successUpdateString[0] && data[1] == successUpdateString[1] && data[2] == successUpdateString[2] && data[3] == successUpdateString[3])))) {
                firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.errorResponseStartUpdate);
                exitFromBootlader();
                updateViewProgress();
                return;
            } else if (firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.inUpdateFirmware &&
                    data.length >= 2 && data[0] == 0x00 && data[1] == 0x00) {
                // During the upload, replies beginning 00 00 are dropped without touching the row
                // index or scheduling a send.
                Log.i(TAG, "return **********");
                return;
            }

            // The first accepted bootloader reply switches to inUpdateFirmware, so later
            // notifications are checked as row acknowledgements.
            firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.inUpdateFirmware);
            updateViewProgress();
            handlerSendChunks = new Handler();

            // Captures this notification's data. At row 0 it sends at once. At a nonzero multiple
            // of 12 it first requires a reply beginning 00 03 05 00 whose fifth byte equals the
            // previous row's parity. Past the last row it checks the final report instead. With 56
            // rows, the checks come before rows 12, 24, 36 and 48.
            runnable = new Runnable() {

                @Override
                public void run() {
                    // A null handler means exitFromBootlader, onDestroy or a previous send has
                    // already cancelled this step.
                    if (handlerSendChunks == null) return;


                    if (firmwareModel.getIndexCurrentRow() < firmwareModel.getNumRows()) {
                        byte[] row = firmwareModel.getRow(firmwareModel.getIndexCurrentRow());
                        int i = firmwareModel.getIndexCurrentRow();

                        int previousRowIndex = firmwareModel.getIndexCurrentRow() - 1;


                        // every 12th packet the device acknowledges with the parity of the previous one
                        if (((i % 12) == 0) && i > 0) {
                            if (data.length < 5 || data[0] != 0x00 || data[1] != 0x03 || data[2] != 0x05 || data[3] != 0x00) {
                                firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.errorResponseTwelfthPackage);
                                exitFromBootlader();
                                return;
                            }
                            if (data[4] != firmwareModel.getParity(previousRowIndex)) {
                                firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.errorResponseTwelfthPackage);
                                exitFromBootlader();
                                return;
                            }

                        }

                        // Only this one row is sent here. onCharacteristicWrite then advances the
                        // index and sends the following rows up to the next multiple of 12, which
                        // waits for the next notification.
                        bleManager.writeTech10WLedDisplay(row, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                        handlerSendChunks.removeCallbacks(null);
                        handlerSendChunks = null;
                    } else {
                        if (handlerSendChunks != null) {
                            handlerSendChunks.removeCallbacks(null);
                            handlerSendChunks = null;
                        }
                        // Final report: a reply beginning 00 04 05 00, with the last row's parity
                        // in byte 4 and a status in byte 5. A status of 0xAA means success, and
                        // any other status fails with checkAllPacketsFailed without sending a
                        // restart packet.
                        byte lastSuccessUpdateString[] = new byte[6];
                        lastSuccessUpdateString[0] = 0x00;
                        lastSuccessUpdateString[1] = 0x04;
                        lastSuccessUpdateString[2] = 0x05;
                        lastSuccessUpdateString[3] = 0x00;
                        if ((data.length >= 6 && (data[0] == lastSuccessUpdateString[0] && data[1] == lastSuccessUpdateString[1] && data[2] == lastSuccessUpdateString[2] && data[3] == lastSuccessUpdateString[3]))) {
                            byte crcCalculc = data[4];
                            byte state = data[5];
                            // Every row has been confirmed written at this point, so the index
                            // equals the number of rows and index minus 1 is the last row.
                            if (crcCalculc != firmwareModel.getParity(firmwareModel.getIndexCurrentRow() - 1)) {
                                firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.errorResponseTwelfthPackage);
                                exitFromBootlader();
                                return;
                            }

                            if (state == (byte) 0xAA) {
                                int type = sessionManager.selectedTechAir.getTechAirType();
                                int time;
                                // Devices whose getTechAirType is above 1 wait 2000 ms before
                                // updateComplete; others wait 5000 ms. Type 2 also sends a
                                // set-firmware packet built from the file's base name and the byte
                                // 0x35.
                                if(type > 1) time = 2000; else time = 5000;
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (firmwareModel == null) return;
                                        firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.updateComplete);
                                        updateViewProgress();
                                        if(type == 2) {
                                            bleManager.writeTech10WLedDisplay(firmwareModel.getSetFirmwarePacket(Files.getNameWithoutExtension(fileFw.getName()), (byte) 0x35), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                        }
                                    }
                                }, time);
                            } else {
                                firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.checkAllPacketsFailed);
                                firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.updateFailure);
                                updateViewProgress();
                                return;
                            }
                        } else {
                            firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.errorResponseTwelfthPackage);
                            exitFromBootlader();
                        }
                    }
                }
            };
            waitForWrite = true;
            // waitForWrite is set before the runnable is posted.
            handlerSendChunks.postDelayed(runnable, timeWait);
        } else if (firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.updateComplete) {
            // Any notification in updateComplete leads, one second later, to updateSuccess, which
            // disables the button.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (firmwareModel == null) return;
                    firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.updateSuccess);
                    updateViewProgress();
                }
            }, 1000);


        }
    }


    /**
     * Write confirmations move the upload forward. Each confirmed row increments the index and
     * refreshes progress. The next row is sent at once unless its index is a multiple of 12, in
     * which case sending resumes from onCharacteristicChange after the device acknowledges. In
     * startUpdate the only action is a delayed log entry.
     */
    @Override
    public void onCharacteristicWrite(final String serialnumber, byte[] data, String cuid) {
        Log.e(TAG, "onCharacteristicWrite: " + cuid);
        if (firmwareModel == null) return;
        if (sessionManager.selectedTechAir == null) return;

        if (firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.startUpdate) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Log.i(TAG, "force disconnect");
                    LogManager.getInstance(context).log("force disconnect", "");
                }
            }, 200);
        } else if (firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.inUpdateFirmware) {
            // With 56 rows, confirming row 10 sends row 11, and confirming row 11 moves the index
            // to 12 without sending. After row 55 the index becomes 56, and nothing is sent until
            // the final report arrives.
            firmwareModel.setIndexCurrentRow(firmwareModel.getIndexCurrentRow() + 1);
            updateViewProgress();
            if (firmwareModel.getIndexCurrentRow() < firmwareModel.getNumRows()) {
                byte[] row = firmwareModel.getRow(firmwareModel.getIndexCurrentRow());
                int i = firmwareModel.getIndexCurrentRow();
                // every 12th packet is sent only after the device acknowledgement
                if ((i % 12) != 0) {
                    Log.i(TAG, "wrtite pack " + i);
                    LogManager.getInstance(context).log("wrtite pack", i + "");
                    bleManager.writeTech10WLedDisplay(row, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }
            }
        }

    }


    /**
     * Resends bleManager's last outgoing data up to 3 times. numRetry is reset only by a
     * notification on the upgrade characteristic, so failures that follow one another share the
     * budget. After that, the upgrade fails with errorResponseStartUpdate and a restart packet is
     * written.
     */
    @Override
    public void onCharacteristicWriteFailure(String serialnumber, byte[] data, String cuid) {
        if (numRetry < 3) {
            numRetry++;
            bleManager.writeTech10WLedDisplay(bleManager.dataLastToSend, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.errorResponseStartUpdate);
            exitFromBootlader();
            updateViewProgress();
        }
    }

    /**
     * True when no model exists or the model is idle, succeeded or failed, that is whenever no
     * upload step is in progress.
     */
    public boolean canWriteOnMainTrhead() {
        if (firmwareModel == null) return true;
        return firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.none || firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.updateSuccess || firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.updateFailure;
    }

    // CRC-32 step (polynomial 0x04C11DB7, MSB first) over one 32-bit word
    public static int crc32_U(int crc_U, int data_U) {
        // The register is XORed with the whole data word, then shifted left 32 times, with the
        // polynomial applied whenever the top bit falls out. No final XOR is applied, and
        // prepareChunks starts the register at 0xFFFFFFFF.
        int crc = crc_U ^ data_U;
        for (int i = 0; i < 32; i++) {
            if ((crc & 0x80000000) != 0) {
                crc = (crc << 1) ^ 0x04C11DB7;
            } else crc <<= 1;
        }
        return crc;
    }

    /**
     * Reads an int as unsigned by adding 2^32 to negative values. For example, -1 becomes
     * 4294967295 and 0x80000000 becomes 2147483648, and non-negative values are returned
     * unchanged.
     */
    long getUnsigned(int value) {
        return value >= 0 ? value : 2L * Integer.MAX_VALUE + 2 + value;
    }
}
