/*
 * Main tabbed screen that also handles Bluetooth Low Energy events for the user's vests. A
 * connection starts in connectToTehcAir after permission and location checks. onServicesDiscovered
 * then records the vest as the connected one. startSendCommands and onCharacteristicChange walk it
 * through a fixed list of read packets, then read its status and write its data. State is shared
 * through the SessionManager singleton: selectedTechAir is the vest the user asked for, and
 * connectedTechAir is the one whose notifications are parsed. The activity also forwards ViewModel
 * events to the current page, shows firmware and left-deployment dialogs, and uploads rides not
 * yet synced, one after another.
 */
package it.syneno.app;

import adapters.BlueVestInfoFetched;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import backend.ApiRequest;
import backend.CharacteristicsCallback;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import entities.Ride;
import entities.TechAir;

import fragment.HomeFragment;
import fragment.MyRidesFragment;
import fragment.MyTechAirFragment;
import fragment.SettingsFragment;
import fragment.TabsPagerAdapter;

import it.syneno.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Triple;

import supportUI.CustomViewPager;
import supportUI.MyDialog;
import supportUI.RoundedView;

import tools.GattAttributes;
import tools.PreferenceHandler;
import tools.PrintLog;
import tools.Utils;
import tools.intents.IntentsParameters;
import tools.location.LocationManager;
import tools.manager.BleManager;
import tools.manager.LogManager;
import tools.manager.SessionManager;

/**
 * Acts as its own BLE event listener: onCreate assigns it to the inherited listener field, so the
 * BleEvent callbacks below arrive here.
 */
public class MainActivity extends ListenerBleEventActivity implements ListenerBleEventActivity.BleEvent, BlueVestInfoFetched {

    public TabsPagerAdapter tabsPagerAdapter;
    public CustomViewPager viewPager; // ViewPager for le schede principali
    public TextView title, subTitle;
    public ArrayList<TechAir> techAirs;
    public RoundedView viewBadge;
    boolean firstLoad;
    RadioRealButtonGroup radioRealButtonGroup;
    Context context;
    boolean isScreenForeground = true;
    SessionManager sessionManager;
    MyDialog myDialogLoading;
    BleManager bleManager;
    Dialog dialogLeftDeployment;
    MyDialog dialogFirmwareAvailable;
    public AppCompatImageView barImageRight;
    public AppCompatImageView barImageLeft;
    ApiRequest.Response responseUploadedRide;

    /**
     * Six read packets, always sent in this order. The 300 ms timer chain in sendAllCommands and
     * the response-driven step in onCharacteristicChange both index into this array.
     */
    byte[][] commandsToSend = new byte[][]{
            GattAttributes.PACK_READ_WORKING_MINUTES,
            GattAttributes.PACK_READ_NUM_CRASH,
            GattAttributes.PACK_READ_ALTERNATIVE_ALGORITHM_NAME,
            GattAttributes.PACK_READ_RUNNING_ALGORITHM_NAME,
            GattAttributes.PACK_READ_DATE,
            GattAttributes.PACK_READ_FIRMWARE
    };

    // codici di risposta confrontati con il terzo byte ricevuto
    byte[] responseCommands = new byte[]{
            GattAttributes.CMD_RESPONSE_SERVER_READ_FIRMWARE,
            GattAttributes.CMD_RESPONSE_SERVER_READ_WORKING_MINUTES,
            GattAttributes.CMD_RESPONSE_SERVER_READ_NUM_CRASH,
            GattAttributes.CMD_RESPONSE_SERVER_READ_ALTERNATIVE_ALGORITHM_NAME,
            GattAttributes.CMD_RESPONSE_SERVER_READ_RUNNING_ALGORITHM_NAME,
            GattAttributes.CMD_RESPONSE_READ_DATE
    };
    /**
     * Position in responseCommands and commandsToSend for the response-driven step. It moves
     * forward only when the expected response byte arrives, and startSendCommands resets it to 0.
     */
    int indexPackSend = 0;
    /**
     * Start index handed to sendAllCommands. The method parameter of the same name shadows it, so
     * this field stays at the 0 set by startSendCommands.
     */
    int commandSendIndex = 0;
    /**
     * Index of the ride being uploaded in updateRideNotSynched. It is reset to 0 each time that
     * method starts a new list.
     */
    int indexRide = 0;
    private final String TAG = getClass().getSimpleName();
    /**
     * Passed to setValueFromCharacteristic when a notification is parsed. A status of 0 for one of
     * the four listed vest types opens the left-deployment popup for that serial number. Any other
     * type or status does nothing.
     */
    private final CharacteristicsCallback characteristicsCallback = (type, serialNumber, status) -> {
        if(status == 0) {
            switch (type){
                case TECH_OFF_ROAD:
                case TECH_5_PLASMA:
                case TECH_7:
                case TECH_3_V2:
                    showNoLeftDeploymentPopUp(serialNumber);
                    break;
            }
        }
    };
    /**
     * Double-back exit flag. It is set by the first back press and cleared again after 3 seconds.
     */
    private Boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        sessionManager = SessionManager.getInstance(this);

        bleManager = BleManager.getInstace(this);


        // Loading dialog shown during a connection attempt. Cancelling it with back or an outside
        // tap aborts the attempt through stopConnecting.
        myDialogLoading = new MyDialog(this, R.layout.dialog_loading, null);
        myDialogLoading.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.i(context.getClass().getName(), "cancel connetcion");
                bleManager.stopConnecting();
            }
        });

        // With no logged-in user, the session is logged out and the splash screen opened. The
        // early return means no views are bound and the listener is not registered. Only the
        // loading dialog and the two managers exist at that point.
        if (sessionManager.currentUser == null) {
            SessionManager.getInstance(this).logout();
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        title = findViewById(R.id.title);
        subTitle = findViewById(R.id.subTitle);
        radioRealButtonGroup = findViewById(R.id.tabBarItems);
        barImageRight = findViewById(R.id.barImageRight);
        barImageLeft = findViewById(R.id.barImageLeft);
        viewBadge = findViewById(R.id.viewBadge);

        tabsPagerAdapter = new TabsPagerAdapter(this, getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(tabsPagerAdapter);
        // Keeps up to four pages on each side of the current one alive, so switching tabs does not
        // recreate their fragments.
        viewPager.setOffscreenPageLimit(4);

        listener = this;

        // Drives the pager from the tab bar only. Code that changes the page directly, such as the
        // TECH_10 firmware path, also moves the tab bar itself.
        radioRealButtonGroup.setOnPositionChangedListener(new RadioRealButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(RadioRealButton button, int currentPosition, int lastPosition) {
                viewPager.setCurrentItem(currentPosition);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Looks up the fragment for the new page, re-runs its onResume if it is visible,
                // and resets the blue-vest state on the vest page. It then asks it, as a
                // HomeFragment, to refresh the navigation bar.
                Fragment fragment = tabsPagerAdapter.getItem(viewPager.getCurrentItem());
                if (fragment.isVisible()) {
                    fragment.onResume();
                }
                if (fragment instanceof MyTechAirFragment) {
                    ((MyTechAirFragment) fragment).resetAndRefreshBlueVest();
                }
                ((HomeFragment) fragment).updateNavBar();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });



        // Starts the algorithm check and subscribes to the ViewModel events. Observing with this
        // activity as lifecycle owner stops delivery once the activity is destroyed.
        sessionManager.checkAndDownloadAlgorithm(this);
        getViewModel().onUserAccountDeleteSuccess().observe(this,this::onUserAccountDeleteSuccessfully);
        getViewModel().onUserAccountDeleteError().observe(this,this::onUserAccountDeleteError);
        getViewModel().onAllTechVestDeleteError().observe(this,this::onAllTechVestDeleteError);
        getViewModel().onAllVestDeletedFromCloudSuccessfully().observe(this,this::onAllUserVestDeletedSuccessfully);
        getViewModel().onTechAirVestStartSearchingAgain().observe(this,this::onTechAirVestStartSearchingAgain);
        getViewModel().onSearchingScanStopped().observe(this,this::onSearchingScanStopped);
        getViewModel().onFirmwareUpdateAvailable().observe(this,this::onFirmwareUpdateAvailable);


    }

    /**
     * The triple holds the vest type, a long/string pair, and a pair whose first flag says an
     * update exists. True shows the badge and the dialog for that vest type; false only hides the
     * badge.
     */
    private void onFirmwareUpdateAvailable(Triple<Utils.TechVestType, Pair<Long, String>, Pair<Boolean, File>> techVestTypeStringFileTriple) {
        PrintLog.e(TAG, "onFirmwareUpdateAvailable: "+techVestTypeStringFileTriple.toString());
        if(techVestTypeStringFileTriple.getThird().first){
            viewBadge.setVisibility(View.VISIBLE);
            showFirmwareAvailableDialog(techVestTypeStringFileTriple.getFirst());
        }else{
            viewBadge.setVisibility(View.GONE);
        }
    }

    private void showFirmwareAvailableDialog(Utils.TechVestType techVestType) {

        // At most one dialog at a time. The cancel and confirm buttons and a back cancel clear the
        // field, and onDisconnected also resets it.
        if (dialogFirmwareAvailable != null) return;
        // The setRes* ids tell MyDialog which views in dialog_2_buttons receive the title, message
        // and button labels and listeners.
        MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
        option.setTitle(getString(R.string.Update));
        option.setMessage(getString(R.string.New_update_avaible));
        option.setButtonTitleCancel(getString(R.string.Delete_Popup_Cancel_Button));
        option.setButtonTitleConfirm("Proceed");

        option.setResTitle(R.id.dialogTitle);
        option.setResMessage(R.id.dialogMessage);
        option.setResButtonConfirm(R.id.dialogBtnConfirm);
        option.setResButtonCancel(R.id.dialogBtnCancel);
        option.setOnClickListenerCancel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFirmwareAvailable.dismiss();
                dialogFirmwareAvailable = null;

            }
        });
        option.setOnClickListenerConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFirmwareAvailable.dismiss();
                dialogFirmwareAvailable = null;

                // TECH_10 updates are handled on page 3 of the pager, so both pager and tab bar
                // are moved there. Every other vest type opens FirmwareUpdateActivity.
                switch (techVestType){
                    case TECH_10:
                        viewPager.setCurrentItem(3);
                        radioRealButtonGroup.setPosition(3,true);
                        break;
                    default:
                        startActivity(new Intent(MainActivity.this, FirmwareUpdateActivity.class));
                        break;
                }

            }
        });

        dialogFirmwareAvailable = new MyDialog(this, R.layout.dialog_2_buttons, option);
        // A back-press or outside-tap cancel skips the button listeners, so the field is cleared
        // here as well. Otherwise the guard at the top would block every later dialog.
        dialogFirmwareAvailable.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogFirmwareAvailable = null;
            }
        });

        dialogFirmwareAvailable.show();
    }

    @Override
    protected void onSearchingScanStopped(Pair<String, String> stringStringPair) {
        // The scan-stopped event is forwarded only when the vest page is the current one; on any
        // other page it is dropped.
        Fragment fragment = tabsPagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof MyTechAirFragment) {
            ((MyTechAirFragment)fragment).onSearchingScanStopped(stringStringPair);
        }
    }

    @Override
    protected void onTechAirVestStartSearchingAgain(Pair<Utils.BLE_CONNECTION_START_FROM, Pair<String,Long>> vestSerialNumberSearchingAttempts) {
        Fragment fragment = tabsPagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof MyTechAirFragment) {
            ((MyTechAirFragment)fragment).onTechAirVestStartSearchingAgain(vestSerialNumberSearchingAttempts);
        }
    }

    /**
     * Both delete failures close the loader and show the same generic failure toast.
     */
    private void onAllTechVestDeleteError(Pair<String, Exception> stringExceptionPair) {
        dismissLoader();
        Toast.makeText(context, R.string.Error_message_in_case_operation_failed, Toast.LENGTH_SHORT).show();
    }

    private void onUserAccountDeleteError(Exception e) {
        dismissLoader();
        Toast.makeText(context, R.string.Error_message_in_case_operation_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * After all vests are removed from the cloud, the vest page reloads if it is the current one.
     */
    private void onAllUserVestDeletedSuccessfully(String success) {
        reloadFragment();
    }

    /**
     * Account deletion ends the session and returns to the splash screen, as in the no-user case
     * of onCreate.
     */
    private void onUserAccountDeleteSuccessfully(String success) {
        SessionManager.getInstance(this).logout();
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    public void openServiceMaintenanceActivity() {
        Intent intent = new Intent(MainActivity.this, ServiceMaintenanceActivity.class);
        // The result comes back in onActivityResult under REQUEST_SERVICE_RESET, where a RESULT_OK
        // refreshes the blue-vest popup.
        startActivityForResult(intent, IntentsParameters.Request.REQUEST_SERVICE_RESET);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e(TAG, "onActivityResult: ");
        // scanAddNewTechAir uses this request code when it opens the scan screen. Whatever the
        // result code, returning from it starts the read sequence and reloads the vest page.
        if (requestCode == IntentsParameters.Result.REQUEST_CONNECT_DEVICE) {
            startSendCommands();
            reloadFragment();

        } else if (requestCode == IntentsParameters.Request.REQUEST_SERVICE_BAG_CODE) {
            if (RESULT_OK == resultCode) {
                Fragment fragmentTechAir = tabsPagerAdapter.getItem(viewPager.getCurrentItem());
                if (fragmentTechAir instanceof MyTechAirFragment) {
                    MyTechAirFragment myTechAirFragment = ((MyTechAirFragment) fragmentTechAir);
                    myTechAirFragment.updateView(true);
                }
            }
        } else if (requestCode == IntentsParameters.Request.REQUEST_SERVICE_RESET) {
            if (RESULT_OK == resultCode) {
                Fragment fragment = tabsPagerAdapter.getItem(viewPager.getCurrentItem());
                if (fragment instanceof MyTechAirFragment) {
                    ((MyTechAirFragment) fragment).refreshBlueTechVestPopUp(sessionManager.selectedTechAir);
                }
            }
        }
    }

    public void reloadFragment() {
        // Only the vest page has a reload here; on other pages the call does nothing.
        Fragment fragment = tabsPagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof MyTechAirFragment) {
            ((MyTechAirFragment) fragment).reload();
        }
    }

    public void updateFragment() {
        // The vest page redraws and refreshes its certification values, the settings page reloads,
        // and any other page is left untouched.
        Fragment fragment = tabsPagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof MyTechAirFragment) {
            ((MyTechAirFragment) fragment).updateView(true);
            ((MyTechAirFragment) fragment).updateValuesForCertification();

        } else if (!(fragment instanceof MyRidesFragment) && fragment instanceof SettingsFragment) {
            ((SettingsFragment) fragment).reload();
        }
    }

    public void addNewTechAir() {

        // SDK_INT above 30 means API 31 and later, where Bluetooth scan and connect are runtime
        // permissions. Older versions go straight to the location check.
        if (Build.VERSION.SDK_INT > 30) {
            if (isBluetoothPermissionsEnabled()) {
                scanAddNewTechAir();
            } else {
                requestBluetoothPermission();
            }
        } else {
            scanAddNewTechAir();
        }
    }

    private void scanAddNewTechAir(){

        // Scanning also needs fine location. If location services are off, the system location
        // settings open instead of the scan screen, and the user has to start again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (LocationManager.isLocationEnable(this)) {
                Intent serverIntent = new Intent(MainActivity.this, ScanBleActivity.class);
                startActivityForResult(serverIntent, IntentsParameters.Result.REQUEST_CONNECT_DEVICE);
            } else {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }

        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10101);
        }
    }

    /**
     * Same permission gate as addNewTechAir, but it ends in a direct connection by serial number
     * rather than the scan screen.
     */
    public void connectToTehcAir(TechAir techAir) {
        PrintLog.e(TAG, "connectToTehcAir: "+techAir.getSerialNumber());
        if (Build.VERSION.SDK_INT > 30) {
            if (isBluetoothPermissionsEnabled()) {
                connectOrScan(techAir);
            } else {
                requestBluetoothPermission();
            }
        } else {
            connectOrScan(techAir);
        }
    }

    private void connectOrScan(TechAir techAir) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {


            if (LocationManager.isLocationEnable(this)) {
                // A vest that is already connected is disconnected and marked disconnected first,
                // so only one connection is open at a time. The connectedTechAir reference itself
                // is kept here.
                if (sessionManager.connectedTechAir != null) {
                    //imposto la volontà di disconnettersi
                    bleManager.disconnect(false);
                    sessionManager.connectedTechAir.setState(TechAir.StateTechAir.disconnected);
                }

                sessionManager.selectedTechAir = techAir;
                // With Bluetooth unavailable, selectedTechAir is still replaced, but no loader is
                // shown and no connection is attempted.
                if (bleManager.isBluetoothAvailable()) {
                    myDialogLoading.dialog.show();
                    Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
                    bleManager.connectToDeviceWithSerialNumber(techAir.getSerialNumber(),null, TAG,true, techVestType,Utils.ScanVestProcedureFor.CONNECTING);
                }
            } else {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

            }

        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10101);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i("MainActivity", "onDestroy");
        LocationManager.getInstance(this).stopListenerLocationChange();
        bleManager.disconnect(false);
        bleManager.close();
        sessionManager.selectedTechAir = null;
        MyApplication.changeInterruptionFiler(this, NotificationManager.INTERRUPTION_FILTER_ALL);
        super.onDestroy();
    }

    /**
     * The first tab button is always left enabled. The others are enabled at full alpha or
     * disabled at 0.2 alpha. Example: with enable false on another page, tabs 1 onward grey out
     * and the bar jumps to position 0, which also moves the pager.
     */
    public void changeStateNavigation(boolean enable) {
        int cnt = 0;
        for (RadioRealButton button : radioRealButtonGroup.getButtons()) {
            if (cnt == 0) {

            } else {
                button.setEnabled(enable);
                button.setAlpha(enable ? 1 : 0.2f);
            }
            ++cnt;

        }
        if (!enable) {
            if (viewPager.getCurrentItem() != 0) {
                radioRealButtonGroup.setPosition(0, true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground state follows onResume and onPause.
        isScreenForeground = true;
        MyApplication.checkVersionApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isScreenForeground = false;
    }


    /**
     * Returns true only when both phone permissions are granted. Otherwise it requests both and
     * returns false at once, before the user answers, under the REQUEST_COARSE_LOCATION code.
     */
    public boolean checkPermissionPhone() {
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        ) && (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE},
                    IntentsParameters.Request.REQUEST_COARSE_LOCATION);
            return false;
        }
    }

    /**
     * Nothing happens on connect; the vest is only treated as connected once onServicesDiscovered
     * runs.
     */
    @Override
    public void onConnected(String code) {
    }

    @Override
    public void onTurnedOffBluetooth() {
        // Without a selected vest the event is ignored. Otherwise the loader closes, the selected
        // vest is marked disconnected, and connectedTechAir is cleared.
        if (sessionManager.selectedTechAir == null) return;
        myDialogLoading.dialog.dismiss();
        sessionManager.selectedTechAir.setState(TechAir.StateTechAir.disconnected);
        sessionManager.connectedTechAir = null;
        updateFragment();
    }

    @Override
    public void deviceNotFounded(String code) {
        if (myDialogLoading.dialog.isShowing())
            myDialogLoading.dialog.dismiss();
    }

    @Override
    public void onDisconnected(String code) {
        // The firmware dialog and badge are always reset on disconnect, even when no vest is
        // selected. This lets a new update event show the dialog again.
        if (dialogFirmwareAvailable != null && dialogFirmwareAvailable.isDialogShowing()){
            dialogFirmwareAvailable.dismiss();
        }
        dialogFirmwareAvailable = null;
        viewBadge.setVisibility(View.GONE);


        if (sessionManager.selectedTechAir == null) return;
        // A left-deployment dialog that was already dismissed is forgotten, so it can appear again
        // on the next connection. A dialog still on screen is kept.
        if (dialogLeftDeployment != null && !dialogLeftDeployment.isShowing()){
            dialogLeftDeployment = null;
        }

        if (sessionManager.connectedTechAir != null) {
            // The disconnected code must contain the default chassis number or the connected
            // vest's serial. Otherwise connectedTechAir stays set, but the page is still
            // refreshed.
            if (code.contains(BleManager.DEFAULT_TECH_CHASSIS_NUMBER) || code.contains(sessionManager.connectedTechAir.getSerialNumber())) {
                myDialogLoading.dialog.dismiss();
                sessionManager.connectedTechAir.setState(TechAir.StateTechAir.disconnected);
                sessionManager.connectedTechAir = null;
            }
            updateFragment();

        } else {
            // && binds tighter than ||. The toast shows when the code contains the default chassis
            // number, or when it contains the selected serial while the loader is still showing.
            if (code.contains(BleManager.DEFAULT_TECH_CHASSIS_NUMBER)
                    || code.contains(sessionManager.selectedTechAir.getSerialNumber()) && myDialogLoading.dialog.isShowing()) {
                Toast.makeText(context, R.string.not_a_techAir_whit_this_code, Toast.LENGTH_SHORT).show();
            }
            myDialogLoading.dialog.dismiss();
        }
    }

    @Override
    public void onServicesDiscovered(String serialNumber) {
        // The loader closes on every discovery, before any of the guards below.
        myDialogLoading.dialog.dismiss();
        if (sessionManager.selectedTechAir == null) {
            return;
        }
        // controllo se sono in aggiornamento firmware
        if (MyApplication.currentActivity instanceof FirmwareUpdateActivity) {
            FirmwareUpdateActivity currentActivityFirmware = (FirmwareUpdateActivity) MyApplication.currentActivity;
            if (!currentActivityFirmware.canWriteOnMainTrhead()) {
                LogManager.getInstance(this).log("MainActivity", "********** onServicesDiscovered but not write command");
                Log.w("MainActivity", "FirmwareUpdateActivity ********** onServicesDiscovered but not write command");
                return;
            }
            Log.w("MainActivity", "FirmwareUpdateActivity ********** onServicesDiscovered write command");

            LogManager.getInstance(this).log("MainActivity", "********** onServicesDiscovered write command");

        }

        if (serialNumber == null) {
            return;
        }
        // A serial matching neither the default chassis number nor the selected vest marks the
        // selected vest disconnected. The connected vest is then looked up by serial on the vest
        // page. On any other page connectedTechAir keeps its earlier value.
        if (!serialNumber.contains(BleManager.DEFAULT_TECH_CHASSIS_NUMBER) && !serialNumber.contains(sessionManager.selectedTechAir.getSerialNumber())) {
            sessionManager.selectedTechAir.setState(TechAir.StateTechAir.disconnected);

            Fragment fragment = tabsPagerAdapter.getItem(viewPager.getCurrentItem());
            if (fragment != null && fragment instanceof MyTechAirFragment) {

                MyTechAirFragment techAirFragment = (MyTechAirFragment) fragment;
                sessionManager.connectedTechAir = techAirFragment.getTechAir(serialNumber);
            }
        } else {
            sessionManager.selectedTechAir.setState(TechAir.StateTechAir.disarmed);
            sessionManager.connectedTechAir = sessionManager.selectedTechAir;
        }
        updateFragment();

        // Checked again after the page refresh, because during a firmware update that screen, not
        // this one, sends the commands.
        if (MyApplication.currentActivity instanceof FirmwareUpdateActivity) {
            FirmwareUpdateActivity currentActivityFirmware = (FirmwareUpdateActivity) MyApplication.currentActivity;
            if (!currentActivityFirmware.canWriteOnMainTrhead()) {
                return;
            }
        }
        if (sessionManager.selectedTechAir == null) {
            return;
        }

        // The read sequence starts only when the discovered serial belongs to the connected vest
        // or carries the default chassis number.
        if (sessionManager.connectedTechAir != null && (serialNumber.contains(BleManager.DEFAULT_TECH_CHASSIS_NUMBER) || serialNumber.contains(sessionManager.connectedTechAir.getSerialNumber())) ) {
            startSendCommands();
        }

    }

    public void startSendCommands() {
        if(bleManager != null) {

            //aspetto la risposta al comando read;
            PrintLog.e(TAG, "startSendCommands: FirmwareUpdateActivity=*******************************>>>>>>>>>>>>>>> indexPackSend >>>>>>>>>> " + indexPackSend);
            // Both indexes restart so a new connection walks the packet list from the beginning.
            // Then the status characteristic is read before the timed writes begin.
            indexPackSend = 0;
            commandSendIndex = 0;
            bleManager.read("3c1689d3-2184-41e9-b9db-43efe45291e3", "3c1689d4-2184-41e9-b9db-43efe45291e3");
            sendAllCommands(commandSendIndex);
        }
    }

    private void sendAllCommands(int commandSendIndex) {
        // Each step posts a Runnable 300 ms later on a Handler bound to the calling thread's
        // looper. It writes one packet and schedules the next index. With six packets, writes
        // happen at about 300, 600 through 1800 ms, and the chain ends when the index reaches 6.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(commandSendIndex < commandsToSend.length) {
                    bleManager.write(commandsToSend[commandSendIndex], BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    sendAllCommands(commandSendIndex + 1);

                }
            }
        }, 300); // time in milliseconds
    }

    /**
     * On the display characteristic, the firmware read packet is written once after 300 ms without
     * waiting for a write response.
     */
    public void startSendCommandsTech10Display() {
        PrintLog.e(TAG, "startSendCommandsTech10Display: ");
                new Handler().postDelayed(new Runnable() {
            public void run() {
                bleManager.writeTech10WLedDisplay(GattAttributes.PACK_READ_FIRMWARE, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }
        }, 300); // time in milliseconds
    }

    /**
     * Only one popup at a time. The full-screen, transparent, undimmed dialog is not cancelable,
     * so the confirm button is the only way to close it.
     */
    private void showNoLeftDeploymentPopUp(String tvSerialNumber){
        if (dialogLeftDeployment != null) return;
        dialogLeftDeployment = new Dialog(context, R.style.DialogTheme);
        dialogLeftDeployment.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialogLeftDeployment.setContentView(R.layout.dialog_left_deployment_alert);
        dialogLeftDeployment.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogLeftDeployment.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialogLeftDeployment.setCancelable(false);
        dialogLeftDeployment.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        CheckBox chkRemind = dialogLeftDeployment.findViewById(R.id.chkRemind);

        // A ticked checkbox stores a per-serial preference. The deployment timestamp is updated
        // whether or not the box is ticked.
        dialogLeftDeployment.findViewById(R.id.dialogBtnConfirm_left).setOnClickListener(v -> {
            if(chkRemind.isChecked()){
                new PreferenceHandler().setDeploymentPopUpShowed(tvSerialNumber,true);
            }
            // The field is not cleared here, so the guard above blocks further popups until
            // onDisconnected finds this dialog no longer showing.
            updateLeftDeploymentTimeStamp();
            dialogLeftDeployment.dismiss();
        });

        dialogLeftDeployment.show();
    }

    private void updateLeftDeploymentTimeStamp() {
        // Sends the current Unix time in seconds for the selected vest. Success and failure are
        // only logged.
        final long timeStamp = Utils.getUnixSecondsTimestamp();
        ApiRequest.updateTechAirLeftDeploymentTimeStamp(context, sessionManager.selectedTechAir, timeStamp,false, new ApiRequest.Response() {
            @Override
            public void onComplete(Object obj) {
                PrintLog.w(true,TAG, "Timestamp updated sul Firebase: ");

            }

            @Override
            public void onError(Object obj) {
                PrintLog.w(true,TAG, "firmware failed sul Firebase: ");
            }
        });
    }


    @Override
    public void onCharacteristicChange(String tvName, byte[] value, String uuid) {
        // Every exception in parsing is caught and printed. For example, a value shorter than
        // three bytes throws at value[2] and is swallowed here.
        try {
            if (sessionManager.selectedTechAir == null) {
                return;
            }

            // le schermate che scrivono sul device gestiscono da sole le risposte
            if (MyApplication.currentActivity instanceof FirmwareUpdateActivity) {
                FirmwareUpdateActivity currentActivityFirmware = (FirmwareUpdateActivity) MyApplication.currentActivity;
                if (!currentActivityFirmware.canWriteOnMainTrhead()) {
                    return;
                }
            }
            if (MyApplication.currentActivity instanceof DisplayWledFirmwareUpdateActivity) {
                DisplayWledFirmwareUpdateActivity currentActivityWLedFirmware = (DisplayWledFirmwareUpdateActivity) MyApplication.currentActivity;
                if (!currentActivityWLedFirmware.canWriteOnMainTrhead()) {
                    return;
                }

            }
            if (MyApplication.currentActivity instanceof ChooseRunningModeActivity) {
                ChooseRunningModeActivity currentChooseRunningModeActivity = (ChooseRunningModeActivity) MyApplication.currentActivity;
                if (!currentChooseRunningModeActivity.canWriteOnMainTrhead()) {
                    return;
                }

            }
            if (MyApplication.currentActivity instanceof SendReportActivity) {
                SendReportActivity sendReportActivity = (SendReportActivity) MyApplication.currentActivity;
                if (!sendReportActivity.canWriteOnMainTrhead()) {
                    return;
                }

            }


            // Notifications are parsed only for the connected vest, matched by its serial or the
            // default chassis number inside the device name.
            if (sessionManager.connectedTechAir == null) return;
            if (!tvName.contains(BleManager.DEFAULT_TECH_CHASSIS_NUMBER) && !tvName.contains(sessionManager.connectedTechAir.getSerialNumber())) {
                return;
            }

            // The value is applied to the connected vest model, which may invoke
            // characteristicsCallback, and the current page is redrawn before the command step.
            sessionManager.connectedTechAir.setValueFromCharacteristic(context, uuid, value, getViewModel(),characteristicsCallback);
            updateFragment();

            if (uuid.equals("b2a72b09-0481-47fc-8b99-6f8d4dd67c29")) {

                // Response-driven step. When the third byte equals
                // responseCommands[indexPackSend], the packet at that index is written again and
                // the index advances. With six entries, indexes 0 to 4 can match. From index 5 on,
                // every notification on this UUID takes the else branch.
                if(indexPackSend < responseCommands.length - 1) {
                    if (value[2] == (responseCommands[indexPackSend])) {
                        bleManager.write(commandsToSend[indexPackSend], BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        ++indexPackSend;

                    }
                } else {
                    // TechAir10My2022 vests continue with the display read. Other vests get a
                    // status read, and then writeData 200 ms later if a vest is still connected at
                    // that moment.
                    if (sessionManager.connectedTechAir.getTechAirType() == TechAir.TechAirType.TechAir10My2022){
                        startSendCommandsTech10Display();
                    }else {
                        //Vado a leggere lo stato ON/OFF
                        bleManager.read("3c1689d3-2184-41e9-b9db-43efe45291e3", "3c1689d4-2184-41e9-b9db-43efe45291e3");
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if(sessionManager.connectedTechAir != null){
                                    sessionManager.connectedTechAir.writeData();
                                }
                            }
                        }, 200); // time in milliseconds
                    }
                }

            } else if (uuid.equals("0000fe41-8e22-4541-9d4c-21edae82ed19")) {
                // The third byte is the command id. Java bytes are signed, so the ids below are
                // compared as negative values.
                byte commandID = value[2];
                Log.e(TAG, "onCharacteristicChange: wled display command "+ commandID);

                // Id -109 is answered with the battery-level write to the display. Id -121
                // triggers the status read and a delayed writeData, as in the branch above. Any
                // other id is only logged.
                if (commandID == -109) {

                    bleManager.writeTech10WLedDisplay(GattAttributes.CMD_WRITE_TECH_10_WLED_BATTERY_LEVEL, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }else if (commandID == -121) {
                    bleManager.read("3c1689d3-2184-41e9-b9db-43efe45291e3", "3c1689d4-2184-41e9-b9db-43efe45291e3");
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if(sessionManager.connectedTechAir != null){
                                sessionManager.connectedTechAir.writeData();
                            }
                        }
                    }, 200); // time in milliseconds
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onCharacteristicWrite(String tvName, byte[] value, String uuid) {
         TechAir techAir = sessionManager.selectedTechAir;
    }

    @Override
    public void onNotifyChanged(String serialNumber) {

    }

    @Override
    public void onCharacteristicWriteFailure(String serialNumber, byte[] value, String uuid) {

    }

    /**
     * Needs a network, and loads every ride of the current user that is not yet synced. Rides are
     * uploaded one at a time. Each record is uploaded first, then its points file, whose
     * completion through responseUploadedRide starts the next ride. The log file upload has no
     * callback.
     */
    public void updateRideNotSynched() {
        if (!Utils.isNetworkAvailable()) return;
        final ArrayList<Ride> ridesToSync = new ArrayList<>();
        ridesToSync.addAll(sessionManager.db.rideDao().getAllTechAirRidesNotSync(sessionManager.currentUser.getUid()));
        indexRide = 0;
        // Shared completion handler for the points upload. Example with 3 rides: ride 0 goes out
        // below, then indexRide becomes 1 and 2 for the next rides, and reaching 3 refreshes the
        // page. Any onError stops the chain, and an empty list sends nothing and skips the
        // refresh.
        responseUploadedRide = new ApiRequest.Response() {
            @Override
            public void onComplete(Object obj) {
                ++indexRide;
                if(indexRide >= ridesToSync.size()){
                    updateFragment();
                } else {
                    Ride ride = ridesToSync.get(indexRide);
                    ride.savePointsInJsonFormat();
                    sessionManager.db.rideDao().inserOrUpdate(ride);
                    // The points are serialized and the ride saved locally first. The upload is
                    // then given a clone rather than the stored instance.
                    Ride ride2 = (Ride) ride.clone();
                    ApiRequest.addOrUpdateRide(context, ride2, false, new ApiRequest.Response() {
                        @Override
                        public void onComplete(Object value) {
                            ApiRequest.uploadFilePointsRide(context, ride2, false, responseUploadedRide);
                            ApiRequest.uploadFileLogRide(context, ride2, false, null);
                        }

                        @Override
                        public void onError(Object value) {}
                    });
                }
            }

            @Override
            public void onError(Object obj) {
            }
        };

        if(indexRide < ridesToSync.size()) {
            Ride ride = ridesToSync.get(indexRide);
            ride.savePointsInJsonFormat();
            sessionManager.db.rideDao().inserOrUpdate(ride);
            Ride ride2 = (Ride) ride.clone();
            ApiRequest.addOrUpdateRide(context, ride2, false, new ApiRequest.Response() {
                @Override
                public void onComplete(Object value) {
                    ApiRequest.uploadFilePointsRide(context, ride2, false, responseUploadedRide);
                    ApiRequest.uploadFileLogRide(context, ride2, false, null);
                }

                @Override
                public void onError(Object value) {}
            });
        }
    }

    @Override
    public void onBackPressed() {
        // A second back press within 3 seconds of the first leaves the screen; otherwise a hint
        // toast shows and the timer re-arms the flag.
        if (exit) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, R.string.Press_back_again, Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }

    @Override
    public void onFirebaseCsvInfoFetched(List<String> blueVest, List<String> vestInfo) {
        Fragment fragment = tabsPagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof MyTechAirFragment) {
            ((MyTechAirFragment) fragment).checkBlueVestPopUp(blueVest,vestInfo);
        }
    }
}
