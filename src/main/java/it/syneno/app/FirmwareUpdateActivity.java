/*
 * Drives an over-the-air firmware update of the selected vest through Bluetooth LE writes and
 * notifications, and shows its progress. On creation the firmware file is found either through the
 * view model (vest type 6) or by asking the server for the current file name, then reusing the
 * local copy or downloading it. Pressing upgrade splits the file into 18-byte rows, builds a start
 * packet holding the file length and a checksum, and sends either that packet or a vest-specific
 * unlock packet. From then on the state of FirmwareUpgradeModel, shared by every callback, decides
 * what each notification, write confirmation or disconnect means: unlock, reboot into the
 * bootloader and reconnect, send rows with a parity check every 12 rows, then confirm the new
 * version and restart. updateViewProgress redraws the screen from that state and draws only while
 * the activity is in the foreground.
 */
package it.syneno.app;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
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

import kotlin.Triple;

import supportUI.MyDialog;
import supportUI.RoundedView;

import tools.ByteUtils;
import tools.GattAttributes;
import tools.PrintLog;
import tools.Utils;
import tools.manager.BleManager;
import tools.manager.LogManager;
import tools.manager.SessionManager;
import tools.manager.StoreLocalManager;

public class FirmwareUpdateActivity extends ListenerBleEventActivity implements ListenerBleEventActivity.BleEvent {
	
	final String TAG = "FirmwareUpdateActivity";
	
	Context context;
	BleManager bleManager;
	TextView txtState, txtError, txtPercentage, txtTop, txtFirmware;
	RoundedView btnUpdate;
	/**
	 * Holds the upgrade state, the prepared rows, the start packet and the index of the current
	 * row; prepareChunks replaces it on each run and onDestroy sets it to null.
	 */
	public FirmwareUpgradeModel firmwareModel;
	
	MyDialog dialogNotFw, dialogLoading;

	
	SessionManager sessionManager;
	LottieAnimationView animationView;
	boolean isForeground;
	
	/**
	 * Firmware file to send; null until a local copy is found or downloaded, and onClickUpgrade
	 * refuses to start while it is null.
	 */
	File fileFw;
	
	/**
	 * An eight-character string built from the bytes 1 to 8; addresses containing it are accepted
	 * like the selected vest's serial number, and it is passed along when reconnecting.
	 */
	final String serialNumberFake = new String(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, StandardCharsets.UTF_8);
	
	/**
	 * Firmware version the vest reported, or empty; set only in checkVersionFw and used by
	 * onDisconnected to choose the reconnect delay.
	 */
	String currentFirmwareName = "";
	/**
	 * Set by prepareChunks when reading the file throws, so onClickUpgrade can stop before any
	 * packet is sent.
	 */
	boolean chunksFailed;
	
	/**
	 * Delay in milliseconds between an accepted device notification and the row write it schedules
	 * in onInUpdateFirmware.
	 */
	int timeWait = 50;
	boolean waitForWrite = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_firmware);
		context = FirmwareUpdateActivity.this;
		bleManager = BleManager.getInstace(this);
		sessionManager = SessionManager.getInstance(this);
		if (sessionManager.selectedTechAir != null) {
			((TextView) findViewById(R.id.subTitle)).setText(SessionManager.getInstance(this).selectedTechAir.getName());
		}
		
		bleManager.stopScanLeDevices(TAG);
		txtState = findViewById(R.id.txtState);
		txtFirmware = findViewById(R.id.lblFirmware);
		txtPercentage = findViewById(R.id.txtPercentage);
		txtTop = findViewById(R.id.lblTop);
		txtError = findViewById(R.id.txtError);
		btnUpdate = findViewById(R.id.btnSave);
		animationView = findViewById(R.id.lottieAnimation);
		// Progress widgets stay hidden until an upgrade state shows them in updateViewProgress.
		txtError.setVisibility(View.INVISIBLE);
		txtPercentage.setVisibility(View.INVISIBLE);
		txtState.setVisibility(View.INVISIBLE);
		animationView.setVisibility(View.INVISIBLE);
		firmwareModel = new FirmwareUpgradeModel();
		listener = this;
		// The button stays disabled until a firmware file is known and compared with the vest's
		// version in updateViewProgress.
		applyBtnEnableDisable(false);
		if (sessionManager.selectedTechAir != null) {
			if (sessionManager.selectedTechAir.getTechAirType() == 6) {
				// Type 6 vests get their file through the view model; this observer receives the
				// result of the version request made below.
				getViewModel().onFirmwareUpdateAvailable().observe(this, this::onFirmwareUpdateAvailable);
				boolean getisDoubleInflation = sessionManager.selectedTechAir.getisDoubleInflation();

				String runningAlgorithm = sessionManager.selectedTechAir.getRunningAlgorithm();
				String alternativeAlgorithm = sessionManager.selectedTechAir.getAlternativeAlgorithm();
				boolean isRaceStreetEnabled = false;
				boolean isStreetOffRoadEnabled = false;
				boolean isRaceOffRoadEnabled = false;
				// Each flag is set when both the running and the alternative algorithm names
				// contain a word of one pair; a name holding either word of the pair satisfies its
				// side, so running RACE with alternative RACE also sets the race/street flag.
				if ((runningAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.RACE.value)
						|| runningAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.STREET.value))
						&& (alternativeAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.RACE.value)
						|| alternativeAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.STREET.value))) {
					isRaceStreetEnabled = true;
				}

				if ((runningAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.STREET.value)
						|| runningAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value))
						&& (alternativeAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value)
						|| alternativeAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.STREET.value))) {
					isStreetOffRoadEnabled = true;
				}

				if ((runningAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.RACE.value)
						|| runningAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value))
						&& (alternativeAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.RACE.value)
						|| alternativeAlgorithm.contains(Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value))) {
					isRaceOffRoadEnabled = true;
				}

				// Double inflation picks the "int" request, otherwise "jp"; the first flag that is
				// set picks v1, v2 or v3. Example: running STREET with alternative OFF_ROAD fails
				// the first test, since the alternative lacks RACE and STREET, and passes the
				// second, giving v2. With no flag set no request is made and the button stays
				// disabled.
				if (getisDoubleInflation) {
					if (isRaceStreetEnabled) {
						getViewModel().callCheckTech7FirmwareVersion("int", "v1");
					} else if (isStreetOffRoadEnabled) {
						getViewModel().callCheckTech7FirmwareVersion("int", "v2");
					} else if (isRaceOffRoadEnabled) {
						getViewModel().callCheckTech7FirmwareVersion("int","v3");
					}
				} else {
					if (isRaceStreetEnabled) {
						getViewModel().callCheckTech7FirmwareVersion("jp", "v1");
					} else if (isStreetOffRoadEnabled) {
						getViewModel().callCheckTech7FirmwareVersion("jp", "v2");
					} else if (isRaceOffRoadEnabled) {
						getViewModel().callCheckTech7FirmwareVersion("jp","v3");
					}
				}
			} else {
				// Other vest types look the file up locally and on the server.
				checkVersionFw();
			}
		}


	}

	/**
	 * The third element carries whether an update is needed and the firmware file. The file name
	 * is shown either way without its extension and with underscores turned into dots, so
	 * fw_1_2.bin becomes fw.1.2.
	 */
	private void onFirmwareUpdateAvailable(Triple<Utils.TechVestType, Pair<Long, String>, Pair<Boolean, File>> techVestTypeStringFileTriple) {
		PrintLog.e(TAG, "onFirmwareUpdateAvailable: "+ techVestTypeStringFileTriple.toString());
		fileFw = techVestTypeStringFileTriple.getThird().second;
		if (techVestTypeStringFileTriple.getThird().first) {
			updateViewProgress();
		} else {
			txtTop.setText(R.string.System_already_updated);
			applyBtnEnableDisable(false);
		}
		String nameFileFw = com.google.common.io.Files.getNameWithoutExtension(fileFw.getName()).replace("_", ".");
		txtFirmware.setText(nameFileFw);
	}

	/**
	 * Finds the firmware to offer: reads the local copy first so it can serve offline, then, with
	 * a network, asks the server for the current file name and either reuses a local file of that
	 * name or downloads it. Both server failure paths show a message and close the activity.
	 */
	private void checkVersionFw() {
	    if ( sessionManager.selectedTechAir == null ) return;
        
        fileFw = StoreLocalManager.getFileFirmware(sessionManager.selectedTechAir, StoreLocalManager.FOLDER_FW);
        PrintLog.d(TAG, "checkVersionFw: "+fileFw);
        // A missing version becomes an empty string so the reconnect check in onDisconnected gets
        // a non-null name.
        currentFirmwareName = sessionManager.selectedTechAir.getFirmware() != null ? sessionManager.selectedTechAir.getFirmware() : "";
        Log.e(TAG, "checkVersionFw: "+currentFirmwareName);
        
        if (Utils.isNetworkAvailable()) {
            //get name file firmware usefull for download or compare with file local saved
            
            dialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
            dialogLoading.show();
            
            ApiRequest.getCurrentFileFirmware(context, sessionManager.selectedTechAir, false, ApiRequest.rootDocumentsFirmware, new ApiRequest.Response() {
                @Override
                public void onComplete(Object data) {
                    String nameFwVersion = (String) data;
                    // A cached file with the server's name is used as it is; loadFileFirmware
                    // re-reads it from the folder.
                    if ( StoreLocalManager.existFirwmare(sessionManager.selectedTechAir, nameFwVersion, StoreLocalManager.FOLDER_FW) ) {
                        dialogLoading.dismiss();
                        loadFileFirmware();
                    } else {
                        // The vest's cached firmware is removed before the new name is downloaded
                        // into the same folder.
                        StoreLocalManager.deleteAllFirmware(sessionManager.selectedTechAir, StoreLocalManager.FOLDER_FW);
                        ApiRequest.downloadFileFirmware(context, sessionManager.selectedTechAir, nameFwVersion, ApiRequest.rootDocumentsFirmware, StoreLocalManager.FOLDER_FW, false, new ApiRequest.Response() {
                            @Override
                            public void onComplete(Object data) {
                                dialogLoading.dismiss();
                                loadFileFirmware();
                            }
    
                            @Override
                            public void onError(Object error) {
                                dialogLoading.dismiss();
                                String msgError = (String) error;
                                Toast.makeText(FirmwareUpdateActivity.this, msgError,  Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                }

                @Override
                public void onError(Object error) {
                    dialogLoading.dismiss();
                    Toast.makeText(FirmwareUpdateActivity.this, R.string.error_generic,  Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        } else {
            //there isn't connection
            if ( fileFw == null ) {
                checkInternetConnection();
            } else {
                loadFileFirmware();
            }
        }
	}
	
	/**
	 * Shows a two-button dialog saying no local firmware exists; Try again calls checkVersionFw
	 * again, which can bring this dialog back while still offline, and Cancel finishes the
	 * activity.
	 */
	private void checkInternetConnection() {
		
		MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
		option.setTitle(getResources().getString(R.string.Firmware));
		option.setMessage(getResources().getString(R.string.Not_firmware_local));
		option.setButtonTitleCancel(getResources().getString(R.string.Cancel));
		option.setButtonTitleConfirm(getResources().getString(R.string.Try_again));
		option.setResTitle(R.id.dialogTitle);
		option.setResMessage(R.id.dialogMessage);
		option.setResButtonConfirm(R.id.dialogBtnConfirm);
		option.setResButtonCancel(R.id.dialogBtnCancel);
		option.setOnClickListenerCancel(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogNotFw.dismiss();
				finish();
			}
		});
		option.setOnClickListenerConfirm(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogNotFw.dismiss();
				checkVersionFw();
			}
		});
		dialogNotFw = new MyDialog(this, R.layout.dialog_2_buttons, option);
		dialogNotFw.show();
	}
	
	/**
	 * Refreshes fileFw from the firmware folder after a download or a cache hit; while the
	 * activity is in the background the view is redrawn later in onResume instead.
	 */
	private void loadFileFirmware() {
		fileFw = StoreLocalManager.getFileFirmware(sessionManager.selectedTechAir, StoreLocalManager.FOLDER_FW);
		if(isForeground)
		updateViewProgress();
	}
	
	/**
	 * Reads the whole file once to build the start packet, then again in 18-byte rows stored in a
	 * fresh model. On an IOException the model is replaced with an empty one and chunksFailed is
	 * set; a null file leaves an empty model with chunksFailed false.
	 */
	public void prepareChunks() {
		firmwareModel = new FirmwareUpgradeModel();
		chunksFailed = false;
		if(fileFw == null)
			return;
		try{
			
			FileInputStream in = new FileInputStream(fileFw);
			byte[] dataBytes = ByteStreams.toByteArray(new BufferedInputStream(in));
			in.close();
			CRC32 crc = new CRC32();
			long fileLen = dataBytes.length;
			// getUnsigned(0xFFFFFFFF) is 4294967295, which cast back to int is -1, so the checksum
			// register starts with all 32 bits set.
			int target_U = (int) getUnsigned(0xFFFFFFFF);
			for (int i = 0; i < dataBytes.length; i +=4) {
				
				// The file is consumed in 4-byte words: each word, read little-endian, is folded
				// into target_U by crc32_U.
				crc.update(Arrays.copyOfRange(dataBytes, i, i+4));
				int buffer_U = unsignedBytesToInt(dataBytes[i], dataBytes[i+1], dataBytes[i+2],dataBytes[i+3]);
				target_U = crc32_U(target_U,buffer_U);
				
			}

			// Widens the register to its unsigned 32-bit value for the byte split below.
			long dataLen_U = target_U & 0x00000000FFFFFFFFL;
			// Start packet: two fixed bytes, the file length as 4 bytes big-endian, then the
			// checksum as 4 bytes big-endian. Example: a 1000-byte file gives length bytes 00 00
			// 03 E8.
			byte dataCRC[] = {(byte)0x05,(byte)0x08,(byte)(fileLen>>24),(byte)(fileLen>>16),(byte)(fileLen>>8),(byte)(fileLen),(byte)(dataLen_U>>24),(byte)(dataLen_U>>16),(byte)(dataLen_U>>8),(byte)(dataLen_U)};
			firmwareModel.setStartUploadFirmware(dataCRC);


			// A second pass splits the file into rows; each row copies only the bytes one read
			// returned, so rows hold at most 18 bytes and a 40-byte file read in full blocks
			// yields rows of 18, 18 and 4.
			BufferedInputStream bufMove = new BufferedInputStream(new FileInputStream(fileFw));
			BufferedInputStream bis = new BufferedInputStream(bufMove);

			int row = 0;
			int indexRow = 0;
			byte[] buf = new byte[18];
			while ((row = bis.read(buf))!=-1){
				byte[] out = Arrays.copyOf(buf, row);


				// Rows are stored under consecutive indexes from 0; the sending code fetches them
				// by the same index as getIndexCurrentRow advances.
				firmwareModel.setPayloadsRows(indexRow, out);


				indexRow++;
			}
			bis.close();
			Log.i(TAG, "chunks: Size ==>>=>=>=>=>=>=>=>=>=>>=>=> " +firmwareModel.getNumRows());
			
		}catch(IOException x)
		{
			Log.e(TAG, "prepareChunks: ", x);
			firmwareModel = new FirmwareUpgradeModel();
			chunksFailed = true;
		}
		
	}
	
	public void onClickLeftButton(View view) {
		finish();
	}
	
	/**
	 * Starts an upgrade: needs a selected, connected vest and a local file, prepares fresh rows,
	 * opens the update log, then sends the first packet for the vest's family. A false return from
	 * the write shows a not-connected message and leaves the model in the state just set.
	 */
	public void onClickUpgrade(View view) {
		if ( sessionManager.selectedTechAir == null ) {
			Toast.makeText(this, R.string.no_vest_selected_message, Toast.LENGTH_SHORT).show();
			return;
		} else if ( sessionManager.selectedTechAir != null && sessionManager.selectedTechAir.getState() == TechAir.StateTechAir.disconnected ) {
			Toast.makeText(this, R.string.no_vest_connected, Toast.LENGTH_SHORT).show();
			return;
		}
		if( fileFw == null)
		{
			Toast.makeText(this,"No file firmware present in local",Toast.LENGTH_SHORT).show();
			return;
		}
		
		prepareChunks();
		if (chunksFailed) {
			Toast.makeText(this, R.string.error_generic, Toast.LENGTH_SHORT).show();
			return;
		}
		
		LogManager.getInstance(this).init(LogManager.LogType.updateFirmware);
		LogManager.getInstance(this).log("start *****","");

		// Counts disconnects during this run; onDisconnected accepts the first one in startUpdate
		// and fails on later ones.
		numDisconnected = 0;
		Utils.TechVestType curVest = Utils.getTechVestType(sessionManager.selectedTechAir);
		Log.e(TAG, "onClickUpgrade:=====================> " + curVest + " ==================> " +sessionManager.selectedTechAir.getTechAirType());
		
		// These families skip the unlock step: the start-upload packet goes out directly and the
		// device's reply is handled in the bootloader state. TECH_5, TECH_7 and TECH_AVERTUM first
		// send an unlock packet and wait in unnlockBootlader. A vest type without a case sends
		// nothing.
		switch (curVest){
			
			case TECH_3_V2:
			case TECH_3:
			case TECH_10:
			case TECH_5_PLASMA:
			case TECH_OFF_ROAD:
				firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.bootloader);
				if(bleManager.write(firmwareModel.getStartUploadFirmware(),  BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
					updateViewProgress();
				}else
					Toast.makeText(this, R.string.no_vest_connected, Toast.LENGTH_SHORT).show();
				break;
				
			case TECH_5:
				
				firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.unnlockBootlader);
				if(writePackage("onClickUpgrade TECH_5", firmwareModel.getUnlockBootloaderPacket(sessionManager.selectedTechAir), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
					updateViewProgress();
				}else
					Toast.makeText(this, R.string.no_vest_connected, Toast.LENGTH_SHORT).show();
				break;
			
			case TECH_7:
				
				firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.unnlockBootlader);
				if(writePackage("onClickUpgrade TECH_7", firmwareModel.getUnlockBootloaderPacketTech7(sessionManager.selectedTechAir), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
					updateViewProgress();
				}else
					Toast.makeText(this, R.string.no_vest_connected, Toast.LENGTH_SHORT).show();
				break;
			
			case TECH_AVERTUM:
				
				firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.unnlockBootlader);
				if(writePackage("onClickUpgrade TECH_AVERTUM", firmwareModel.getUnlockBootloaderPacketAvertum(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
					updateViewProgress();
				}else
					Toast.makeText(this, R.string.no_vest_connected, Toast.LENGTH_SHORT).show();
				break;
		}
	}
	
	public void onClickExitFromBootlader(View view) {
		exitFromBootlader();
	}
	
	/**
	 * Ends the upgrade: dropping handlerSendChunks makes a pending row runnable return at its null
	 * check, the state becomes updateFailure and the restart packet is sent. Callers set the error
	 * state first, and the failure view shows firmwareModel.getErrorMessage().
	 */
	private void exitFromBootlader() {
		
		Log.e(TAG, TAG+" ===> exitFromBootlader: ");
		if (handlerSendChunks != null) {
			handlerSendChunks.removeCallbacks(null);
			handlerSendChunks = null;
		}
		firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.updateFailure);
		writePackage("exitFromBootlader ",firmwareModel.getRestartPacket(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		updateViewProgress();
	}
	
	/**
	 * Nulling firmwareModel makes the BLE callbacks and delayed runnables that check it return
	 * early; the log opened in onClickUpgrade is closed here.
	 */
	@Override
	protected void onDestroy() {
		
		if (handlerSendChunks != null) {
			handlerSendChunks.removeCallbacks(null);
			handlerSendChunks = null;
		}
		firmwareModel = null;
		LogManager.getInstance(context).finish();
		super.onDestroy();
	}
	
	/**
	 * Combines four bytes little-endian: bytes 01 02 03 04 give 0x04030201.
	 */
	private static int unsignedBytesToInt(final byte b0, final byte b1, final byte b2, final byte b3)
	{
		return unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8) + (unsignedByteToInt(b2) << 16) + (unsignedByteToInt(b3) << 24);
	}
	
	/**
	 * Masks off sign extension so byte -1 yields 255.
	 */
	private static int unsignedByteToInt(final byte b)
	{
		return b & 0xFF;
	}

    /**
     * Redraws labels, percentage, animation frame and button from the model's state, returning at
     * once while the activity is not in the foreground. The button is enabled only in none (file
     * present, vest connected, versions differ), updateComplete and updateFailure.
     */
    private void updateViewProgress() {
	    PrintLog.e(TAG, "updateViewProgress: isForeground "+isForeground);
	    PrintLog.e(TAG, "updateViewProgress: firmwareModel.getCurrentState "+firmwareModel.getCurrentState());
	    
		if (!isForeground) return;
		
		switch (firmwareModel.getCurrentState()) { 
			case none:
			{
				txtError.setVisibility(View.INVISIBLE);
				txtPercentage.setVisibility(View.INVISIBLE);
				txtState.setVisibility(View.INVISIBLE);
				animationView.setVisibility(View.INVISIBLE);
				txtTop.setText(R.string.Firmware_avaible);
				animationView.setFrame(0);
				PrintLog.e(TAG, "updateViewProgress: "+fileFw);
				if ( fileFw != null ) {
					String nameFileFw = com.google.common.io.Files.getNameWithoutExtension(fileFw.getName()).replace("_", ".");
					txtFirmware.setText(nameFileFw);
	
					if ( sessionManager.selectedTechAir != null &&  sessionManager.selectedTechAir.getState() != TechAir.StateTechAir.disconnected ) {
						PrintLog.e(TAG, "updateViewProgress: sessionManager.selectedTechAir.getFirmware() "+sessionManager.selectedTechAir.getFirmware());
				        PrintLog.e(TAG, "updateViewProgress: txtFirmware "+txtFirmware.getText().toString());
						
						// Compares the vest's reported version with the displayed name, which is
						// the file name with underscores as dots, ignoring case; a match means
						// there is nothing to install.
						if ( ( sessionManager.selectedTechAir.getFirmware() != null && sessionManager.selectedTechAir.getFirmware().equalsIgnoreCase( txtFirmware.getText().toString() ) ) ) {
							txtTop.setText(R.string.System_already_updated);
							applyBtnEnableDisable(false);
						} else {
							applyBtnEnableDisable(true);
						}
					} else {
						applyBtnEnableDisable(false);
					}
				} else {
					applyBtnEnableDisable(false);
				}
	
			}
				break;
			
			case unnlockBootlader:
			case startUpdate:
			{
				txtFirmware.setTextColor(getResources().getColor(R.color.colorTextDisable));
				txtTop.setTextColor(getResources().getColor(R.color.colorTextDisable));
				txtTop.setText(R.string.Firmware_avaible);
				txtState.setText(R.string.Fw_step_1);
				txtPercentage.setText("1%");
				// Frame at 1% of the animation to match the 1% label; the bootloader case uses 2%.
				animationView.setFrame((int) (animationView.getMaxFrame() / 100.0f));
				txtError.setVisibility(View.INVISIBLE);
				txtState.setVisibility(View.VISIBLE);
				txtPercentage.setVisibility(View.VISIBLE);
				animationView.setVisibility(View.VISIBLE);
				applyBtnEnableDisable(false);
	
			}
				break;
			
			case bootloader:
			{
				txtFirmware.setTextColor(getResources().getColor(R.color.colorTextDisable));
				txtTop.setTextColor(getResources().getColor(R.color.colorTextDisable));
				txtTop.setText(R.string.Firmware_avaible);
				txtState.setText(R.string.Fw_step_2);
				txtPercentage.setText("2%");
				animationView.setFrame((int) ((animationView.getMaxFrame() * 2.0f) / 100.0f));
				txtError.setVisibility(View.INVISIBLE);
				txtState.setVisibility(View.VISIBLE);
				txtPercentage.setVisibility(View.VISIBLE);
				animationView.setVisibility(View.VISIBLE);
				applyBtnEnableDisable(false);
			}
				break;
			
			case inUpdateFirmware:
			{
				txtFirmware.setTextColor(getResources().getColor(R.color.colorTextDisable));
				txtTop.setTextColor(getResources().getColor(R.color.colorTextDisable));
				
				txtTop.setText(R.string.Firmware_avaible);
				txtState.setText(R.string.Fw_step_2);
				// Progress starts at 2% and counts five extra rows so sending alone stays below
				// 100. Example: 50 of 100 rows gives 5000 / 105 = 47, plus 2 = 49%; all 100 rows
				// give 97%. The cap at 99 leaves 100% to updateSuccess.
				int perc = firmwareModel.getIndexCurrentRow() * 100 / (firmwareModel.getNumRows() + 5) + 2;
				if(perc >= 100)
					perc = 99;
				txtPercentage.setText(perc +"%");
				float frame = animationView.getMaxFrame();
				animationView.setFrame((int) ((perc * frame) / 100.0f));
				txtError.setVisibility(View.INVISIBLE);
				txtState.setVisibility(View.VISIBLE);
				txtPercentage.setVisibility(View.VISIBLE);
				animationView.setVisibility(View.VISIBLE);
				applyBtnEnableDisable(false);
			}
				break;
			
			case updateComplete:
			{
				txtFirmware.setTextColor(getResources().getColor(R.color.colorTextWhite));
				txtTop.setTextColor(getResources().getColor(R.color.colorTextWhite));
				
				txtTop.setText(R.string.Firmware_updated);
				txtState.setText(R.string.Fw_step_3);
				txtPercentage.setText("99%");
				animationView.setFrame((int)animationView.getMaxFrame());
				txtError.setVisibility(View.INVISIBLE);
				txtState.setVisibility(View.INVISIBLE);
				txtPercentage.setVisibility(View.VISIBLE);
				animationView.setVisibility(View.VISIBLE);
				// updateComplete shows 99% and enables the button; only updateSuccess, reached
				// from onUpdateCompleted, shows 100%.
				applyBtnEnableDisable(true);
	
			}
				break;
			
			case updateSuccess:
			{   
				txtFirmware.setTextColor(getResources().getColor(R.color.colorTextWhite));
				txtTop.setTextColor(getResources().getColor(R.color.colorTextWhite));
			    
				txtTop.setText(R.string.Firmware_updated);
				txtState.setText(R.string.Fw_step_3);
				txtPercentage.setText("100%");
				animationView.setFrame((int)animationView.getMaxFrame());
				txtError.setVisibility(View.INVISIBLE);
				txtState.setVisibility(View.INVISIBLE);
				txtPercentage.setVisibility(View.VISIBLE);
				animationView.setVisibility(View.VISIBLE);
				applyBtnEnableDisable(false);
	
			}
				break;
			
			case updateFailure:
			{
			    PrintLog.e(TAG, "updateViewProgress: updateFailure ***** =====> "+firmwareModel.getErrorMessage());
				txtFirmware.setTextColor(getResources().getColor(R.color.colorTextWhite));
				txtTop.setTextColor(getResources().getColor(R.color.colorTextWhite));
				txtTop.setText(R.string.Firmware_avaible);
				txtPercentage.setText("");
				txtError.setText(firmwareModel.getErrorMessage());
				txtError.setVisibility(View.VISIBLE);
				txtState.setVisibility(View.INVISIBLE);
				txtPercentage.setVisibility(View.INVISIBLE);
				animationView.setVisibility(View.INVISIBLE);
				applyBtnEnableDisable(true);
				LogManager.getInstance(this).log("updateFailure *****",firmwareModel.getErrorMessage());
			}
				break;
				
				
        }
	}

	private void applyBtnEnableDisable(boolean enable) {
        PrintLog.e(TAG, "applyBtnEnableDisable: "+enable);
        btnUpdate.setEnable(enable);
    }
	
	/**
	 * Bluetooth turned off during startUpdate, bootloader or inUpdateFirmware ends the upgrade as
	 * a disconnection failure; in other states, or with no connected vest, nothing happens.
	 */
	@Override
	public void onTurnedOffBluetooth() {
		if (firmwareModel == null)
			return;
		if (sessionManager.connectedTechAir == null)
			return;
		if (firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.inUpdateFirmware ||
				firmwareModel.getCurrentState()== FirmwareUpgradeModel.StateUpgrade.startUpdate ||
				firmwareModel.getCurrentState()==FirmwareUpgradeModel.StateUpgrade.bootloader) {
			firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.updateFailure);
			firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.bluetoothDisconnected);
			exitFromBootlader();
			updateViewProgress();
			
		}
	}
	
	@Override
	public void onConnected(String serialNumber) {
		if (firmwareModel == null)
			return;
		
		TechAir tech = sessionManager.connectedTechAir;
	}
	/**
	 * Disconnects counted since the upgrade started; reset in onClickUpgrade and increased only in
	 * the startUpdate branch below.
	 */
	int numDisconnected = 0;
	@Override
	public void onDisconnected(String serialNumber) {
		
		Log.e(TAG, "onDisconnected: "+TAG+" ============> adv >>> " + serialNumber + "   " + firmwareModel.getCurrentState() +" numDisconnected " + numDisconnected);
		
		if (firmwareModel==null)
			return;

		if(sessionManager.selectedTechAir == null){
			Log.e(TAG, "onDisconnected: sessionManager.selectedTechAir =====> " + sessionManager.selectedTechAir);
		return;
		}
		
		// In updateSuccess, while the counter is 1 or 2, a disconnect triggers an immediate
		// reconnect; this is checked before the serial-number filter below.
		if(numDisconnected >=1 && numDisconnected < 3 ) {
			if(firmwareModel.getCurrentState().equals(FirmwareUpgradeModel.StateUpgrade.updateSuccess)) {
				bleManager.connectToDeviceWithSerialNumber(sessionManager.selectedTechAir.getSerialNumber(), serialNumberFake, TAG, false, Utils.ScanVestProcedureFor.CONNECTING); //try to reconnect
			}
		}
		
		// Disconnects of other devices are ignored, and so are repeated ones while a reconnect is
		// scheduled.
		if(!serialNumber.contains(sessionManager.selectedTechAir.getSerialNumber()))
			return;

		PrintLog.e(TAG, "onDisconnected: "+TAG+" ==================> waitReconnect >>> " + waitReconnect);
		if(waitReconnect)
			return;
		PrintLog.e(TAG, "onDisconnected: "+TAG+" ==================> currentState >>>>" + firmwareModel.getCurrentState());
		
		// Losing the link while rows are being sent ends this run as a failure.
		if (firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.inUpdateFirmware) {
			sessionManager.connectedTechAir = null;
			firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.bluetoothDisconnected);
			exitFromBootlader();
			updateViewProgress();
		}
		else if(firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.startUpdate){
			// The first disconnect in startUpdate is accepted and followed by a reconnect; any
			// later one reports a disconnection failure, and the counter and scheduled reconnect
			// below still run.
			if(numDisconnected > 0) {
				firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.bluetoothDisconnected);
				exitFromBootlader();
				updateViewProgress();
			}
			numDisconnected++;
			//run disconnect ... wait reconnection
			
			waitReconnect = true;
			long timeWaitReconnect = 3000;

			// The reconnect waits 3000 ms, or 22000 ms when waitToRetryConnect returns true for
			// the version the vest reported and Android is older than API level 29 (Q).
			if( sessionManager.selectedTechAir.waitToRetryConnect( currentFirmwareName ) ) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					timeWaitReconnect = 22000;
				}
			}
			PrintLog.d("timeWaitReconnect", ""+timeWaitReconnect);
			LogManager.getInstance(FirmwareUpdateActivity.this).log("timeWaitReconnect", ""+timeWaitReconnect);

			// The delayed reconnect passes both the vest's serial and serialNumberFake, and clears
			// waitReconnect only when it runs, so disconnects in the meantime return early.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					PrintLog.i(TAG, " reconnect "+serialNumberFake);
					LogManager.getInstance(FirmwareUpdateActivity.this).log("reconnect", serialNumberFake);
					bleManager.connectToDeviceWithSerialNumber(sessionManager.selectedTechAir.getSerialNumber(), serialNumberFake, TAG, false, Utils.ScanVestProcedureFor.CONNECTING);
					waitReconnect = false;
				}
			}, timeWaitReconnect);
		}
	}
	
	boolean waitReconnect = false;

	
	
	@Override
	public void onServicesDiscovered(String serialNumber) {
		PrintLog.e(TAG, TAG + " onServicesDiscovered: "+serialNumber);
		if (firmwareModel == null)
			return;
		
		if (sessionManager.selectedTechAir == null)
			return;
		
		PrintLog.e(TAG, TAG + " firmwareModel currentState: "+firmwareModel.getCurrentState());
		
		if (serialNumber.contains(sessionManager.selectedTechAir.getSerialNumber()) || serialNumber.contains(serialNumberFake)) {
			
			updateViewProgress();
			if (firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.startUpdate){
				onServiceDiscoveredStartUpdate();
			}
		}
	}
	boolean writed;
	/**
	 * Retry counter shared by onServiceDiscoveredStartUpdate and onCharacteristicWriteFailure;
	 * each notification on the firmware characteristic resets it.
	 */
	int numRetry;
	Runnable runnable;
	/**
	 * Set once the start-upload write has been accepted; while it is true the retry runnable
	 * writes nothing.
	 */
	boolean isServiceDiscoveredStartUpdateWrite = false;
	/**
	 * Sends the start-upload packet 300 ms after discovery, switching to bootloader first. A
	 * refused write is retried every 300 ms, and after three refusals the next run reports
	 * errorResponseStartUpdate and leaves the bootloader. Example: writes fail at 300, 600 and 900
	 * ms, and the run at 1200 ms sees numRetry 3. Reuses the runnable field, which
	 * onInUpdateFirmware also assigns.
	 */
	private void onServiceDiscoveredStartUpdate(){
		writed = false;
		final Handler handler= new Handler();
		
		numRetry = 0;
		
		runnable = new Runnable() {
			
			@Override
			public void run() {

			if (firmwareModel == null)
				return;
			if(numRetry==3) {
				firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.errorResponseStartUpdate);
				exitFromBootlader();
				updateViewProgress();
			}else {
				if(!isServiceDiscoveredStartUpdateWrite) {
					firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.bootloader);
					isServiceDiscoveredStartUpdateWrite = writePackage("onServiceDiscoveredStartUpdate ", firmwareModel.getStartUploadFirmware(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					if(!isServiceDiscoveredStartUpdateWrite)
						handler.postDelayed(runnable, 300); //try again after 300 ms
					numRetry++;
				}
			}
			}
		};
		
		handler.postDelayed(runnable, 300); //execute after 300 ms
	}
	
	/**
	 * Accepts an unlock reply when byte 0 is 0, byte 2 is CMD_UNLOCK_BOOTLOADER and byte 3 is 1,
	 * or byte 3 is 0 followed by a byte 4 of 0 or 1; it then moves to startUpdate and sends the
	 * bootloader packet. Example: a 4-byte reply 00, x, CMD, 00 is rejected. Any other reply ends
	 * the run with errorResponseUnlockBootlader.
	 */
	private void onUnlockBootloader(byte[] data) {
		if(data.length>=4 &&data[0]==0x00 && data[2]==GattAttributes.CMD_UNLOCK_BOOTLOADER) {
			if( (data[3] ==0x00 && data.length > 4 && (data[4]==0x00 || data[4] == 0x01)) || (data[3]==0x01) ) {
				firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.startUpdate);
				writePackage("onUnlockBootloader ",firmwareModel.getBootloaderPacket(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				return;
			}

		}
		//we have an error
		firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.errorResponseUnlockBootlader);
		exitFromBootlader();
		updateViewProgress();
		
	}
	/**
	 * Posts the row-sending runnable; set to null once that row is written or on exit, which makes
	 * a still-pending runnable return.
	 */
	Handler handlerSendChunks;
	
	/**
	 * Handles notifications in bootloader and inUpdateFirmware. In bootloader only a reply
	 * starting 00 02 05 00 is accepted and starts the transfer; any other ends the run. Each
	 * accepted notification schedules one runnable, timeWait ms later, that checks that same
	 * notification and either sends the row at the current index or, once every row has been
	 * confirmed, reads the final result.
	 */
	private void onInUpdateFirmware(final byte[] data) {
 		
		boolean isBootloader= firmwareModel.getCurrentState()==FirmwareUpgradeModel.StateUpgrade.bootloader;
		boolean isLengthMoreThan4 = data.length>=4;

		boolean condizione = isBootloader && (!isLengthMoreThan4 || (data[0] != 0x00 || data[1] != 0x02 || data[2] != 0x05 || data[3] != 0x00));

		PrintLog.e(TAG, "onInUpdateFirmware: "+ condizione);
		PrintLog.e(TAG, "onInUpdateFirmware: "+ ByteUtils.ByteArrayToString(data));
		PrintLog.e(TAG, "onInUpdateFirmware: isLengthMoreThan4 "+ data.length);
		if( condizione ) { //controllo lo stato
			firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.errorResponseStartUpdate);
			exitFromBootlader();
			updateViewProgress();
			return;
		}
		


		if( firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.inUpdateFirmware) {

			// A notification starting 00 00 during the transfer is ignored and schedules nothing.
			if(data.length >=2 && data[0] == 0x00 && data[1] == 0x00){
				Log.i(TAG, "return **********");
				return; //return if we are in update mode .. already send chunks
			}

		}

		firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.inUpdateFirmware);
		
		updateViewProgress();

			runnable = new Runnable() {
				@Override
				public void run() {
					if (handlerSendChunks == null)
						return;
					if (firmwareModel.getIndexCurrentRow() < firmwareModel.getNumRows()) { //Se l'indice corrente è minore della lunghezza totale allora continuo ad incrementare
						byte[] row = firmwareModel.getRow(firmwareModel.getIndexCurrentRow()); //Recupero il payload
						int currentIndex = firmwareModel.getIndexCurrentRow();
						int lastImdex = firmwareModel.getIndexCurrentRow() - 1;
						// Row 0 is sent without a check. At every later multiple of 12 the device
						// must have replied 00 03 05 00 followed by the parity of the previous
						// row; for row 12, byte 4 must equal getParity(11).
						if (currentIndex % 12 == 0 && currentIndex > 0) {

							if (data.length < 5 || data[0] != 0x00 || data[1] != 0x03 || data[2] != 0x05 || data[3] != 0x00) { //controllo lo stato
								firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.errorResponseTwelfthPackage);
								exitFromBootlader();
								return;
							} else {
								if (data[4] != firmwareModel.getParity(lastImdex)) { //controllo informazioni parity
									firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.errorResponseTwelfthPackage);
									exitFromBootlader();
									return;
								}
							}

						}

						//Invio il payload
						writePackage("onInUpdateFirmware open ", row, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
						// The rows after this one, up to the next multiple of 12, are sent from
						// onCharacteristicWrite, so this handler is released after one row.
						handlerSendChunks.removeCallbacks(null);
						handlerSendChunks = null;
					} else {
						if (handlerSendChunks != null) { //Ho completato l'aggiornamento dei chunks
							handlerSendChunks.removeCallbacks(null);
							handlerSendChunks = null;
						}

						// After the last row the device must reply 00 04 05 00, then the parity of
						// the last row, then a result byte.
						if (data.length < 6 || data[0] != 0x00 || data[1] != 0x04 || data[2] != 0x05 || data[3] != 0x00) { //controllo stato
							firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.errorResponseTwelfthPackage);
							exitFromBootlader();
							return;
						}
						byte parity = data[4];
						byte state = data[5];

						if (parity != firmwareModel.getParity(firmwareModel.getIndexCurrentRow() - 1)) {
							firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.errorResponseTwelfthPackage);
							exitFromBootlader();
							return;
						}
						// trasferimento riuscito (i chunks coincidono)
						if (state == (byte) 0xAA) {
							Utils.TechVestType curVest;
							// Without a vest state the type falls back to TECH_5.
							if (sessionManager.selectedTechAir.getState() != null)
								curVest = Utils.getTechVestType(sessionManager.selectedTechAir);
							else
								curVest = Utils.TechVestType.TECH_5;
							PrintLog.e(TAG, "run: onInUpdateFirmware  "+curVest+"" +
									"   dfdfdf " +sessionManager.selectedTechAir.getTechAirType());
							// This local timeWait shadows the field: 2000 ms, or 2000 × 2.5 = 5000
							// ms for TECH_AVERTUM, TECH_5 and TECH_7, before moving to
							// updateComplete and sending the set-firmware packet.
							int timeWait = 2000;
							switch (curVest) {
								case TECH_AVERTUM:
								case TECH_5:
								case TECH_7:
										timeWait *= 2.5;
										break;
								}

							new Handler().postDelayed(() -> {
								if (firmwareModel == null) return;
								firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.updateComplete);
								updateViewProgress();
								switch (curVest) {
									case TECH_AVERTUM:
									case TECH_5:
									case TECH_7:
										// The set-firmware packet carries the file name without
										// extension, with a final byte that differs between the
										// two vest families; the device's next notification,
										// arriving in updateComplete, leads to onUpdateCompleted.
										writePackage("onInUpdateFirmware TECH_5 TECH_AVERTUM ", firmwareModel.getSetFirmwarePacket(Files.getNameWithoutExtension(fileFw.getName()), (byte) 10), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
										break;
									case TECH_3:
									case TECH_3_V2:
									case TECH_OFF_ROAD:
									case TECH_5_PLASMA:
									case TECH_10:
										writePackage("onInUpdateFirmware TECH_10 TECH_3 ", firmwareModel.getSetFirmwarePacket(Files.getNameWithoutExtension(fileFw.getName()), (byte) 53), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
										break;
								}
							},timeWait);
						} else // Errore durante la copia dei Chunks
						{
							firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.checkAllPacketsFailed);
							exitFromBootlader();
						}
					}
				}
			};
			waitForWrite = true;
			handlerSendChunks = new Handler();

			// The first run follows timeWait, 50 ms by default, after the accepted notification.
			handlerSendChunks.postDelayed(runnable, timeWait); //first CHUNK
	}
	
	/**
	 * One second after a notification arrives in updateComplete, marks the update successful and,
	 * for TECH_AVERTUM, TECH_5 and TECH_7, sends the restart packet; the other families get no
	 * packet here.
	 */
	private void onUpdateCompleted() {
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (firmwareModel == null) return;
				firmwareModel.setCurrentState(FirmwareUpgradeModel.StateUpgrade.updateSuccess);
				updateViewProgress();

				Utils.TechVestType curVest;
				if (sessionManager.selectedTechAir.getState() != null)
					curVest = Utils.getTechVestType(sessionManager.selectedTechAir);
				else
					curVest = Utils.TechVestType.TECH_5;
				switch (curVest) {
					case TECH_AVERTUM:
					case TECH_5:
					case TECH_7:
						writePackage("onUpdateCompleted", firmwareModel.getRestartPacket(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
						break;
					case TECH_3:
					case TECH_OFF_ROAD:
					case TECH_5_PLASMA:
					case TECH_3_V2:
					case TECH_10:
						break;
				}


			}
		}, 1000);
		
	}
	
	@Override
	public void onCharacteristicChange(String address, final byte[] data, String UUID) {
		
		PrintLog.d(TAG,  "FirmwareUpdateActivity onCharacteristicChange: "+ address + "   Fake Serial " + serialNumberFake);
		if (firmwareModel == null)
			return;
		if (sessionManager.selectedTechAir == null)
			return;
		
		if ( !UUID.equals("b2a72b09-0481-47fc-8b99-6f8d4dd67c29") ) return; //is different from FWU_DATA_Characteristic
		
		numRetry = 0;
		PrintLog.e(TAG, TAG + " onCharacteristicChange: is contains adv " + (address.contains(sessionManager.selectedTechAir.getSerialNumber()) || address.contains(serialNumberFake) ));
		PrintLog.e(TAG, TAG + " onCharacteristicChange: state----> "+firmwareModel.getCurrentState());
		if ( ! ( address.contains(sessionManager.selectedTechAir.getSerialNumber()) || address.contains(serialNumberFake) ) ) return;
		
		if (firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.unnlockBootlader) {
			
			onUnlockBootloader(data);
		
		} else if (firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.bootloader ||
				firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.inUpdateFirmware) {
			onInUpdateFirmware(data);
		} else if (firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.updateComplete) {
			onUpdateCompleted();
		}
		
	}
	
	
	@Override
	public void onCharacteristicWrite(String address, byte[] data, String UUID) {
		
		PrintLog.d(TAG,  "FirmwareUpdateActivity onCharacteristicWrite: "+ address + "   Fake Serial " + serialNumberFake);
		PrintLog.d(TAG,  "FirmwareUpdateActivity onCharacteristicWrite: "+ Arrays.toString(data));
		if (firmwareModel == null)
			return;
		if (sessionManager.selectedTechAir == null)
			return;
		
		if ( ! ( address.contains(sessionManager.selectedTechAir.getSerialNumber()) || address.contains(serialNumberFake) ) ) return;
		
		if(firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.startUpdate) {
			Log.i(TAG, "force disconnect");
			LogManager.getInstance(this).log("force disconnect","");
		}else if(firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.inUpdateFirmware) {
			firmwareModel.setIndexCurrentRow(firmwareModel.getIndexCurrentRow() + 1); //Incremento il numero di "chunks" aggiornati
			updateViewProgress();
			if (firmwareModel.getIndexCurrentRow() < firmwareModel.getNumRows()) {
				byte[] row = firmwareModel.getRow(firmwareModel.getIndexCurrentRow());
				int index = firmwareModel.getIndexCurrentRow();
				if (index % 12 == 0) {
					Log.i(TAG, "wrtite pack 12 Packet ==>=>=>=>=>>= :) "+index);
				}else {
					Log.i(TAG, "wrtite pack "+index);
					LogManager.getInstance(this).log("wrtite pack", "" + index);
					writePackage("onCharacteristicWrite", row, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				}
			}
		}
	}
	
	@Override
	public void onCharacteristicWriteFailure(String serialNumber, byte[] data, String UUID) {
	    
	    Log.d(TAG,  "FirmwareUpdateActivity onCharacteristicWriteFailure: "+ serialNumber + " =====> numRetry "+numRetry);
	    
	    if(numRetry < 3) {
	        numRetry++;
	        writePackage("onCharacteristicWriteFailure", bleManager.dataLastToSend, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
	    } else {
	        firmwareModel.setErrorState(FirmwareUpgradeModel.ErrorState.errorResponseStartUpdate);
	        exitFromBootlader();
	        updateViewProgress();
	    }
	}
	
	/**
	 * Returns true when no upgrade is running: no model, or state none, updateSuccess or
	 * updateFailure; every in-progress state returns false.
	 */
	public boolean canWriteOnMainTrhead() {
		
		if (firmwareModel == null)
			return true;
		
		boolean none = firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.none;
		boolean success = firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.updateSuccess;
		boolean failure = firmwareModel.getCurrentState() == FirmwareUpgradeModel.StateUpgrade.updateFailure;
		if (none || success || failure)
			return true;
		return false;
		
	}
	
	@Override
	public void onNotifyChanged(String address) {
	
	}
	
	@Override
	public void deviceNotFounded(String serialNumber) {
	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// updateViewProgress draws nothing while paused; onResume refreshes the view, except for
		// type 6 vests, whose view follows the server's version check.
		isForeground = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
		bleManager.disableTildingCharacterstic();
		if (sessionManager.selectedTechAir == null || sessionManager.selectedTechAir.getTechAirType() != 6)
			updateViewProgress();
	}
	
	/**
	 * Logs the caller's label and bytes, then writes through BleManager; the returned success flag
	 * drives the retries and messages in callers.
	 */
	private boolean writePackage(String method, byte[] data, int writeType) {
	    Log.e(TAG, "writePackage: " + method);
	    Log.e(TAG, "writePackage: data " + ByteUtils.ByteArrayToString(data));
		return bleManager.write(data, writeType );
	}
	
	/**
	 * Folds one 32-bit word into the register: XOR it in, then for each of 32 bits shift left,
	 * XORing in the constant when the top bit was set. Java int shifts discard overflow, so the
	 * register stays 32 bits without masking.
	 */
	public static int crc32_U(int crc_U, int s) {
		crc_U = crc_U ^ s;
		for (int i = 0; i < 32; i++) {
			if ((crc_U & 0x80000000) != 0) {
				crc_U = (crc_U << 1) ^ 79764919;
			} else {
				crc_U = crc_U << 1;
			}
		}
		return crc_U;
	}
	
	/**
	 * Maps a negative int to its unsigned value by adding 2^32, written as MAX + MAX + 2 so the
	 * sum is computed in long: -1 gives 4294967295.
	 */
	long getUnsigned(int signed)
	{
		return signed >= 0 ? signed : (long) Integer.MAX_VALUE + (long) Integer.MAX_VALUE + 2 + signed;
	}
}
