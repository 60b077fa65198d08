/*
 * Runs the home screen for a user's vests. A DiscreteScrollView carousel over techAirs sits with a
 * header and footer that show the selected vest's connection, battery, algorithm and arm state,
 * plus a menu to uncouple or rename it. reload rebuilds techAirs from the local database, or for
 * dealers from the session's selected vest; updateView then redraws every widget from
 * sessionManager.selectedTechAir and adapter.selectedItems, which every path shares. View-model
 * LiveData, a local location broadcast and carousel scroll callbacks all feed updateView, while
 * arming and disarming pass through a slider with an OTP dialog or a biometric prompt before
 * changeState writes a BLE command. A warning popup keyed by mSerialNumberPopUp appears at most
 * once per serial until that field is cleared, and dealers see a child list fragment and
 * level-based service-button rules.
 */
package fragment;

import adapters.BlueVestInfoFetched;
import adapters.TechAirAdapter;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.biometric.BiometricPrompt;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import backend.ApiRequest;

import com.google.gson.Gson;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;

import entities.TechAir;
import entities.TechAir.StateTechAir;
import entities.TechAirBlue;
import entities.User;

import it.syneno.MyApplication;
import it.syneno.TechAirInfo;
import it.syneno.app.MainActivity;
import it.syneno.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import supportUI.MyDialog;
import supportUI.RoundedView;
import supportUI.SliderButton;

import tools.GattAttributes;
import tools.MainThreadExecutor;
import tools.PrintLog;
import tools.Utils;
import tools.location.LocationManager;
import tools.manager.BleManager;
import tools.manager.LocalNotificationManager;
import tools.manager.SessionManager;

import yarolegovich.discretescrollview.DiscreteScrollView;
import yarolegovich.discretescrollview.transform.Pivot;
import yarolegovich.discretescrollview.transform.ScaleTransformer;

/**
 * Acts as its own carousel scroll listener and as the click listener for the connect, add,
 * manual-ride, reset and dealer-list views; onCreateView wires all of these to this instance.
 */
public class MyTechAirFragment extends HomeFragment
        implements DiscreteScrollView.ScrollStateChangeListener<TechAirAdapter.MyViewHolder>,
        DiscreteScrollView.OnItemChangedListener<TechAirAdapter.MyViewHolder>, View.OnClickListener {
    /**
     * Request code passed with the POST_NOTIFICATIONS runtime request in
     * askNotificationPermission, so the host activity can match the permission result to this
     * request.
     */
    public static final int NOTIFICATION_REQUEST_CODE = 10005;
    private final String TAG = MyTechAirFragment.class.getSimpleName();
    /**
     * Runs when the slider reaches its end: it builds a fresh OTP dialog, and only a confirmed
     * code toggles the selected vest between armed and disarmed.
     */
    private final SliderButton.OnSlideCompleteListener slideListenerCallback = new SliderButton.OnSlideCompleteListener() {
        @Override
        public void onSlideComplete() {
            //show popUp
            MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
            option.setResButtonCancel(R.id.dialogViewActionCancel);
            option.setResCodeOtp(R.id.dialoCodeOtp);
            option.setResOtpTextView(R.id.dialogPinView);
            option.setOnClickListenerCancel(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dialogLocalOtp is assigned at the end of onSlideComplete before the dialog
                    // is shown, so by the time a button can be tapped this field points at the
                    // dialog that owns the button.
                    dialogLocalOtp.dialog.dismiss();


                }
            });

            option.setOtpEnter(new MyDialog.OtpEnter() {
                @Override
                public void onOtpEnter(boolean confirm) {
                    if(confirm){
                        PrintLog.e(TAG,"APPLICATION_DUMP_LOG onOtpEnter ==> "+sessionManager.selectedTechAir.getState());
                        dialogLocalOtp.dialog.dismiss();
                        // Toggle rule: armed sends disarmed and disarmed sends armed; for any
                        // other state (fired, disconnected, recording) the dialog closes and no
                        // command is written.
                        if(sessionManager.selectedTechAir.getState()== TechAir.StateTechAir.armed){
                            changeState(TechAir.StateTechAir.disarmed);
                        }else if(sessionManager.selectedTechAir.getState() == TechAir.StateTechAir.disarmed){
                            changeState(TechAir.StateTechAir.armed);
                        }
                    }else{
                        // A rejected code keeps the dialog open and calls updateContentView on it,
                        // so the user can retry without sliding again.
                        dialogLocalOtp.updateContentView();
                    }
                }
            });

           // A new dialog is created on every completed slide and replaces the previous reference
           // held in dialogLocalOtp.
           dialogLocalOtp = new MyDialog(getContext(), R.layout.dialog_local_otp,option);
           dialogLocalOtp.dialog.show();
        }
    };
    /**
     * Stays null until onCreateView builds it. The callback below dereferences it on error, so
     * authentication must never start before the view has been created.
     */
    private BiometricPrompt biometricPrompt = null;
    // region Biometric components
    private final Executor executor = new MainThreadExecutor();
    /**
     * Callback for the biometric path. An error cancels the prompt; a success applies the same
     * armed/disarmed toggle as the OTP dialog, and other states are left alone.
     */
    private final BiometricPrompt.AuthenticationCallback biometricAuthenticationCallback = new BiometricPrompt.AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            PrintLog.e(TAG,"APPLICATION_DUMP_LOG BiometricPrompt onAuthenticationError==> "+errString);
            biometricPrompt.cancelAuthentication();
        }

        @Override
        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            PrintLog.e(TAG,"APPLICATION_DUMP_LOG BiometricPrompt onAuthenticationSucceeded==> "+sessionManager.selectedTechAir.getState());
            if(sessionManager.selectedTechAir.getState()== TechAir.StateTechAir.armed){
                changeState(TechAir.StateTechAir.disarmed);
            }else if(sessionManager.selectedTechAir.getState() == TechAir.StateTechAir.disarmed){
                changeState(TechAir.StateTechAir.armed);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
        }
    };
    //endregion
    ArrayList<TechAir> techAirs = new ArrayList<>();
    TechAirAdapter adapter;
    DiscreteScrollView recyclerView;
    View root;
    TextView
            textStateTechAir, textNameTechAir, textSNTechAir,
            textLabelBattery, textLedLabelBattery,
            textBatteryTechAir, textTimerRec,
            textModeAlgorithmLabel, textAlgorithm, textFired, textStateEcall, textStateAlarm,
            textInfoArmedDisarmed, textArmedDisarmedTechAir;
    /**
     * Shown only through the click handler that opens the dealer vest list.
     */
    CardView btnDealerList;
    SliderButton sliderButton;
    View viewContentModeAlertBag, viewAlertBag, viewContentHeader, viewContentFooter, viewFakeTouch, viewContentManualStartRide;
    AppCompatImageView imageBatteryTechAir, iconAlarm, iconEcall, imageLedBatteryTechAir;
    RoundedView viewConnectDevice, viewAddNewDevice, viewInflate1, viewInflate2, viewServiceSystemResetDevice;
    View viewContentWidgetArmDisarm;
    /**
     * Dialog references kept as fields so their own button listeners can dismiss them; each is
     * reassigned when its dialog is rebuilt.
     */
    MyDialog dialogConfirmDeleteTechAir, dialogLocalOtp, dialogChangeNameTechAir, dialogRecordRideManual;
    public MyDialog dialogCertification;
    LocationManager locationManager;
    //region Arm Disarm vars
    PowerMenu powerMenu;
    /**
     * Last location received from the local broadcast; null until the first fix arrives, which
     * makes updateView treat the speed as 0.
     */
    Location mLocationFound = null;
    double mLocationSpeed = 0;
    /**
     * Compared against Location.getSpeed, which is in metres per second, so the lock threshold is
     * about 19.8 km/h. For example, 7 m/s locks navigation and 3 m/s unlocks it.
     */
    double locationSpeedLimit = 5.5;
    BleManager bleManager;
    /**
     * Set to true when updateView sees speed at or above the limit with a connected vest selected,
     * and back to false below it.
     */
    boolean TechAirWasArmed = false;
    View mConnectionAlertBox;
    private TextView mTvConnectionAlert;
    private TextView mTvTech10LedBatteryLevel;
    private View mTech10LedBatteryLevelView;
    /**
     * Handles taps in the bar's power menu. Position 0 is always Uncouple; position 1 is Rename,
     * which createPowerMenu adds only for types other than TECH_3_V2 and TECH_5_PLASMA. The menu
     * is dismissed after either action.
     */
    private final OnMenuItemClickListener<PowerMenuItem> onMenuItemClickListener = new OnMenuItemClickListener<PowerMenuItem>() {
        @Override
        public void onItemClick(int position, PowerMenuItem item) {
            if (position == 0) {

                MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
                option.setTitle(getContext().getResources().getString(R.string.Disconnect_device));
                option.setMessage(getContext().getResources().getString(R.string.Are_you_sure_disconnect_device));
                option.setButtonTitleCancel(getContext().getResources().getString(R.string.Cancel));
                option.setButtonTitleConfirm(getContext().getResources().getString(R.string.Yes));
                option.setResTitle(R.id.dialogTitle);
                option.setResMessage(R.id.dialogMessage);
                option.setResButtonConfirm(R.id.dialogBtnConfirm);
                option.setResButtonCancel(R.id.dialogBtnCancel);
                option.setOnClickListenerCancel(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogConfirmDeleteTechAir.dismiss();
                    }
                });

                option.setOnClickListenerConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The network check comes before the dismiss, so without a connection the
                        // confirmation stays open with a toast and the user can retry.
                        if (!Utils.isNetworkAvailable()) {
                            Toast.makeText(getContext(), R.string.Error_message_no_netowrk, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        dialogConfirmDeleteTechAir.dismiss();
                        // The vest is captured here, before the asynchronous delete, so later page
                        // changes cannot change which record the callback removes.
                        final TechAir techAir = techAirs.get(adapter.selectedItems);
                        // Reference comparison: the BLE link is dropped only when the carousel's
                        // vest is the very object stored as connectedTechAir, which reload keeps
                        // aligned when serials match.
                        if(sessionManager.connectedTechAir != null && techAir == sessionManager.connectedTechAir) {      // disconnect bluetooth after pressing on the "uncouple device" button if BT connected.
                            bleManager.disconnect(false);

                        }
                        // Removal is server-first. Local cleanup happens only in onComplete, and
                        // onError does nothing, so a failed request leaves the vest in the
                        // database and in the carousel.
                        ApiRequest.deleteTechAir(getContext(), techAir, true, new ApiRequest.Response() {
                            @Override
                            public void onComplete(Object value) {
                                // Clearing the popup serial lets the blue-vest warning show again
                                // for whichever vest becomes selected next.
                                mSerialNumberPopUp = "";
                                MyDialog dialogMessage = new MyDialog(getContext());
                                dialogMessage.show();
                                // BLE is closed and scanning stopped only when the deleted vest
                                // was in some connected state; a disconnected vest has no link to
                                // tear down.
                                if (techAir.getState() != TechAir.StateTechAir.disconnected) {
                                    bleManager.close();
                                    getViewModel().stopScanningTechVest();
                                }
                                // The local row is deleted before reload, because reload re-reads
                                // the database and this is what makes the vest disappear from
                                // techAirs.
                                sessionManager.db.techAirDao().delete(techAir);
                                if (!sessionManager.currentUser.isDealer()) {
                                    // Moves back to the previous vest. For example, index 3
                                    // moves to page 2; index 0 keeps its page and reload selects
                                    // the vest that takes it, or none.
                                    if (adapter.selectedItems > 0) {
                                        adapter.setCurrentPage(adapter.selectedItems - 1);
                                        // techAirs still holds the deleted vest at this point, but
                                        // after moving back one page the index points at a vest
                                        // before it. For example, with [A,B,C] and C deleted, page
                                        // 1 selects B, and reload then re-points the selection to
                                        // B's fresh instance by id.
                                        sessionManager.selectedTechAir = techAirs.get(adapter.selectedItems);
                                        // Posted 100 ms later so it runs after the reload call
                                        // below has refreshed the adapter in this same callback.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                recyclerView.scrollToPosition(adapter.selectedItems);
                                            }
                                        }, 100);
                                    } else {
                                        sessionManager.selectedTechAir = null;
                                    }
                                }else{
                                    // Dealers have no carousel history to fall back on, so the
                                    // selection is cleared and the dealer list is reopened for a
                                    // new choice.
                                    sessionManager.selectedTechAir = null;
                                    showDealerListTechAir();
                                }
                                reload();
                            }
                            @Override
                            public void onError(Object value) { }
                        });
                    }
                });
                dialogConfirmDeleteTechAir = new MyDialog(getContext(), R.layout.dialog_2_buttons, option);
                dialogConfirmDeleteTechAir.show();

            }else if(position == 1){

                MyDialog.MyDialogOption option = new MyDialog.MyDialogOption ();
                option.setTitle(getContext().getResources().getString(R.string.Rename_device));
                option.setMessage(getContext().getResources().getString(R.string.Enter_name_tehc_air));
                option.setButtonTitleCancel(getContext().getResources().getString(R.string.Cancel));
                option.setButtonTitleConfirm(getContext().getResources().getString(R.string.Save));
                // The current name is passed as the input hint, not as prefilled text.
                option.setHintEditText(sessionManager.selectedTechAir.getName());
                option.setResTitle(R.id.dialogTitle);
                option.setResMessage(R.id.dialogMessage);
                option.setResButtonConfirm(R.id.dialogBtnConfirm);
                option.setResButtonCancel(R.id.dialogBtnCancel);
                option.setResEditText(R.id.editText);
                option.setOnClickListenerCancel(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogChangeNameTechAir.dismiss();
                    }
                });
                option.setOnClickListenerConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        dialogChangeNameTechAir.dismiss();
                        // Reads the typed text from the dialog's EditText, using the resource id
                        // stored in its option, after the dialog has been dismissed.
                        String name = ((EditText)dialogChangeNameTechAir.dialog.findViewById(dialogChangeNameTechAir.option.getResEditText())).getText().toString();
                        sessionManager.selectedTechAir.setName(name);
                        // The rename is saved to the local database first, so it persists offline;
                        // without network the method returns before the server call and before
                        // updateView.
                        sessionManager.db.techAirDao().inser(sessionManager.selectedTechAir);

                        if (!Utils.isNetworkAvailable()) {
                            return;
                        }

                        // Sends the renamed vest to the server without a response callback, then
                        // refreshes the screen with an adapter notify so the new name appears on
                        // the card and in the bar.
                        ApiRequest.addTechAir(getContext(), sessionManager.selectedTechAir, false, null);
                        updateView(true);
                    }
                });
                dialogChangeNameTechAir = new MyDialog(getContext(), R.layout.dialog_2_buttons_input_text, option);
                dialogChangeNameTechAir.show();

            }
            powerMenu.dismiss();
        }
    };
    /**
     * Last scan-attempt report. It is stored even while the fragment is paused, so updateView can
     * replay it once resumed; connect and disconnect events clear it so a stale alert is not
     * replayed.
     */
    private Pair<Utils.BLE_CONNECTION_START_FROM, Pair<String, Long>> mNumberOfScanAttemptPair;
    /**
     * Receives locations sent through LocalBroadcastManager. A matching action with a non-null
     * location updates mLocationFound and triggers updateView without an adapter notify; any
     * exception, such as a null action, is caught and only printed.
     */
    private final BroadcastReceiver locationBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("alpinstar.broadcast")) {
                    Location location = intent.getParcelableExtra("alpinstar.location");
                    if (location != null) {
                        mLocationFound = location;
                        updateView(false);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * True from onStop until the next onResume or refreshBlueTechVestPopUp. While it is set,
     * showAlertBlueChassisPopUp and onTechVestStateConnected will not open the warning.
     */
    boolean isFragmentStopped = false;
    private Dialog dialogBlueSystemPopUp;
    /**
     * -1 marks the footer position as not yet captured; onScroll records it once on the first
     * scroll.
     */
    float originYFooter = -1;
    /**
     * Tracks whether a location recording session is running, so startOrStopRideSession does not
     * start a second listener or stop one that was never started.
     */
    boolean start = false;

    public MyTechAirFragment() {
        // Required empty public constructor
    }

    /**
     * Ignores the device info it receives and only hides the connection alert box, which itself
     * does nothing unless the fragment is resumed.
     */
    public void onSearchingScanStopped(Pair<String, String> devicedInfo) {
        hideConnectionAlertPopUpBox();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, including techAirs and the state fields, across configuration
        // changes; the views are still rebuilt in onCreateView.
        this.setRetainInstance(true);
        Log.i("MtTechAirFragment", "create ******");
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e(TAG, "onViewCreated: "+getViewModel());
        // Each observer is bound to the view lifecycle, so it stops when the view is destroyed and
        // is registered once more for each new view rather than stacking up.
        getViewModel().onTech10LedBatteryLevelChanged().observe(getViewLifecycleOwner(), this::onTech10BatteryLevelChanged);
        getViewModel().onTechVestConnectionStateChanged().observe(getViewLifecycleOwner(), this::onTechVestConnectionStateChanged);
        getViewModel().onAttentionMessageTimerChange().observe(getViewLifecycleOwner(), this::onAttentionMessageTimerChange);
        getViewModel().onTechSystemStatusChanged().observe(getViewLifecycleOwner(), this::onTechInflatorDeploymentChanged);
    }

    /**
     * Dealers get the level-based service button from the reported left and available deployments.
     * Standard users get it only when available deployments reach 0, and nothing here hides it
     * again; updateView resets it to invisible on its next pass.
     */
    private void onTechInflatorDeploymentChanged(TechAirInfo.TechAirSystemStatus inflatorDeploymentInfos) {
        PrintLog.e(TAG, "onTechInflatorDeploymentChanged: "+new Gson().toJson(inflatorDeploymentInfos));
        inflatorDeploymentInfos.getState();
        if (sessionManager.currentUser.isDealer()) {
            showDealerSystemServiceButton(inflatorDeploymentInfos.getLeftDeployments(), inflatorDeploymentInfos.getAvailableDeployments());
        } else {
            if(inflatorDeploymentInfos.getAvailableDeployments() == 0) {
                showSystemServiceResetTechButtonForStandardUser(inflatorDeploymentInfos.getVestType(), inflatorDeploymentInfos.getTechStyle());
            }
        }
    }

    /**
     * Formats the LED battery level as a percentage, for example 80 becomes "80%", and picks the
     * icon and tint for that level from TechAir.
     */
    private void onTech10BatteryLevelChanged(Integer batteryLevel) {
        PrintLog.e(TAG, "onTech10BatteryLevelChanged: "+batteryLevel);
        mTvTech10LedBatteryLevel.setText(batteryLevel + "%");
        imageLedBatteryTechAir.setVisibility(View.VISIBLE);
        imageLedBatteryTechAir.setImageResource(TechAir.getImageBattery(batteryLevel));
        imageLedBatteryTechAir.setColorFilter(TechAir.getColorBattery(batteryLevel));
    }

    /**
     * Only CONNECTED and DISCONNECTED are acted on; other statuses are ignored. Both clear the
     * stored scan attempts so updateView stops replaying the search alert.
     */
    private void onTechVestConnectionStateChanged(Pair<Pair<Long, String>, Pair<Utils.BLE_CONNECTION_STATUS, Utils.TechVestType>> techVestConnectionState) {
        switch (techVestConnectionState.second.first) {
            case CONNECTED:
                mNumberOfScanAttemptPair = null;
                onTechVestConnected(techVestConnectionState.second.second);

                break;
            case DISCONNECTED:
                mNumberOfScanAttemptPair = null;
                Toast.makeText(requireActivity(), getString(R.string.Disconneted), Toast.LENGTH_SHORT).show();
                break;
            default:
        }
    }

    /**
     * Only TECH_10 vests show the separate LED battery block; every other type hides it with GONE,
     * which also frees its layout space.
     */
    private void onTechVestConnected(Utils.TechVestType techVestType) {
        hideConnectionAlertPopUpBox();
        switch (techVestType) {
            case TECH_10:
                mTech10LedBatteryLevelView.setVisibility(View.VISIBLE);
                break;
            default:
                mTech10LedBatteryLevelView.setVisibility(View.GONE);
        }
    }

    /**
     * The LED-version alert tints the marker with the red battery colour and every other alert
     * type uses the default tint; the text always comes from the pair's second value.
     */
    private void onAttentionMessageTimerChange(Pair<Utils.TechVestAlertType, String> attentionMessage) {
        Log.e(TAG, "onAttentionMessageTimerChange: "+ attentionMessage.toString());
        TextView txtInfoView = viewAlertBag.findViewById(R.id.txtInfo);
        ImageView alertColorView = viewAlertBag.findViewById(R.id.alert_message_color);
        switch (attentionMessage.first) {
            case ALERT_TECH_10_LED_VERSION:
                alertColorView.setColorFilter(requireActivity().getResources().getColor(R.color.colorBatteryRed), PorterDuff.Mode.SRC_IN);
                break;
            default:
                alertColorView.setColorFilter(requireActivity().getResources().getColor(R.color.colorPrimaryDarkLight), PorterDuff.Mode.SRC_IN);
        }
        txtInfoView.setText(attentionMessage.second);
    }

    @Override
    public void onClick(View v) {
        if (v == viewConnectDevice) {
            PrintLog.e(TAG, "onClick: connect click "+adapter.selectedItems+"    tech air size "+techAirs.size());
            // selectedItems can equal techAirs.size() when the carousel rests on the add-new page,
            // so connect runs only for a real vest index.
            if(adapter.selectedItems < techAirs.size()) {
                connectToTechAir(adapter.selectedItems);
            }
        } else if (v == viewAddNewDevice) {
            addNewTechAir();
        } else if (v == viewContentManualStartRide) {
            Intent intent = new Intent();
            String packageName = getContext().getPackageName();
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

            // Without a battery optimisation exemption the system request screen opens and the
            // ride does not start; the user has to tap again after granting it.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
                return;
            }

            // The flag is set before the call because startOrStopRideSession reads it to choose
            // between starting and stopping.
            sessionManager.selectedTechAir.setInRecordingRideManual(true);
            startOrStopRideSession(TechAir.StateTechAir.inRecordingRideManual);
        } else if (v == btnDealerList) {
            showDealerListTechAir();
        } else if (v == viewServiceSystemResetDevice) {
            User currentUser = SessionManager.getInstance(getContext()).currentUser;
            if(currentUser.isDealer()) {
                // Dealer level 0 first gets a confirmation dialog, levels 1 and 2 open maintenance
                // directly, and any other level does nothing. Non-dealers always open maintenance.
                Utils.TECH_AIR_USER_TYPE techAirDealerLevel = Utils.getTechAirDealerLevel(currentUser.getDealerLevel());
                switch (techAirDealerLevel) {
                    case DEALER_LEVEL_0:
                        showAlertWarningResetDeviceForDealer();
                        break;
                    case DEALER_LEVEL_1:
                    case DEALER_LEVEL_2:
                        ((MainActivity) getActivity()).openServiceMaintenanceActivity();
                        break;
                }
            } else {
                ((MainActivity) getActivity()).openServiceMaintenanceActivity();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters in this method: the managers, views and the ride dialog are all bound
        // before reload, because reload calls updateView, which touches every one of them.
        View view = inflater.inflate(R.layout.fragment_my_techair, container, false);
        Log.e(TAG, "onCreateView: ");

        ((MainActivity) getActivity()).techAirs = techAirs;
        sessionManager = SessionManager.getInstance(getContext());
        bleManager = BleManager.getInstace(getContext());
        locationManager = LocationManager.getInstance(getContext());


        recyclerView = view.findViewById(R.id.carouselTechAir);
        textStateTechAir = view.findViewById(R.id.textStateTechAir);
        // The name and serial labels belong to the activity's toolbar, not to this fragment's
        // layout, so refreshNavBar and onScroll change activity views.
        textNameTechAir = ((MainActivity) getActivity()).title;
        textSNTechAir = ((MainActivity) getActivity()).subTitle;
        textBatteryTechAir = view.findViewById(R.id.textBatteryTechAir);
        textLabelBattery = view.findViewById(R.id.textLabelBattery);
        textLedLabelBattery = view.findViewById(R.id.textLabel_ledBattery);
        textFired = view.findViewById(R.id.textFired);
        textTimerRec = view.findViewById(R.id.textTimer);
        textStateEcall = view.findViewById(R.id.textStateEcall);
        textStateAlarm = view.findViewById(R.id.textStateAlarm);
        textModeAlgorithmLabel = view.findViewById(R.id.textMode);
        textAlgorithm = view.findViewById(R.id.textAlgorithm);
        iconAlarm = view.findViewById(R.id.iconAlarm);
        iconEcall = view.findViewById(R.id.iconEcall);
        mTvTech10LedBatteryLevel = view.findViewById(R.id.text_led_BatteryTechAir);
        mTech10LedBatteryLevelView = view.findViewById(R.id.view_tech_10_led_battery);
        imageBatteryTechAir = view.findViewById(R.id.iconBatteryTechAir);
        imageLedBatteryTechAir = view.findViewById(R.id.iconled_BatteryTechAir);
        textArmedDisarmedTechAir = view.findViewById(R.id.textArmedDisarmedTechAir);
        textInfoArmedDisarmed = view.findViewById(R.id.textInfoArmedDisarmed);
        sliderButton = view.findViewById(R.id.sliderButton);
        viewConnectDevice = view.findViewById(R.id.viewConnectDevice);
        viewAddNewDevice = view.findViewById(R.id.viewAddNewDevice);
        viewServiceSystemResetDevice = view.findViewById(R.id.viewResetDevice);
        viewAlertBag = view.findViewById(R.id.viewAlertBag);
        viewInflate1 = view.findViewById(R.id.viewInflate1);
        viewInflate2 = view.findViewById(R.id.viewInflate2);
        viewContentHeader = view.findViewById(R.id.viewContentHeader);
        viewContentFooter = view.findViewById(R.id.viewContentFooter);
        viewContentWidgetArmDisarm = view.findViewById(R.id.widgetArmDisarm);
        viewContentManualStartRide = view.findViewById(R.id.viewContentManualStartRide);
        viewContentModeAlertBag = view.findViewById(R.id.viewModeAlertBag);
        mConnectionAlertBox = view.findViewById(R.id.view_connection_alert_box);
        mTvConnectionAlert = view.findViewById(R.id.tv_connection_alert);
        btnDealerList = view.findViewById(R.id.btnDealerList);
        viewFakeTouch = view.findViewById(R.id.viewFakeTouch);

        // Created before reload because updateView and the connected/disconnected handlers
        // dereference dialogRecordRideManual.dialog unconditionally.
        dialogRecordRideManual = new MyDialog(getContext(), R.layout.dialog_recording_ride_manual, null);
        dialogRecordRideManual.dialog.setCancelable(false);
        // Replaces the timer found in the fragment layout with the one inside the ride dialog;
        // this view is what startOrStopRideSession passes to the location manager.
        textTimerRec = dialogRecordRideManual.dialog.findViewById(R.id.textTimer);
        dialogRecordRideManual.dialog.findViewById(R.id.viewContentStopRide).setOnClickListener(v -> {
            // Stopping clears the recording flag first, so startOrStopRideSession takes its stop
            // branch.
            sessionManager.selectedTechAir.setInRecordingRideManual(false);
            startOrStopRideSession(TechAir.StateTechAir.inRecordingRideManual);
        });
        adapter = new TechAirAdapter(this, getContext(), techAirs);

        // The centred card is drawn at 1.25 times its size and its neighbours at 0.9.
        recyclerView.setItemTransformer(new ScaleTransformer.Builder()
                .setMaxScale(1.25f)
                .setMinScale(0.9f)
                .setPivotX(Pivot.X.CENTER) // CENTER is a default one
                .setPivotY(Pivot.Y.CENTER) // CENTER is a default one
                .build());
        recyclerView.setAdapter(adapter);
        recyclerView.setSlideOnFling(false);
        recyclerView.addScrollStateChangeListener(this);
        // Runs after the adapter is attached, because updateView returns early while adapter is
        // null and reload ends with an adapter notify.
        reload();

        viewConnectDevice.setOnClickListener(this);
        viewAddNewDevice.setOnClickListener(this);
        viewContentManualStartRide.setOnClickListener(this);
        viewServiceSystemResetDevice.setOnClickListener(this);
        btnDealerList.setOnClickListener(this);

        // region Biometric setup
        biometricPrompt = new BiometricPrompt(this,
                executor, biometricAuthenticationCallback);
        //endregion
        // Attach the listener to the slide button:
        sliderButton.setOnSlideCompleteListener(slideListenerCallback);
        // Builds the menu only when a vest is already selected. refreshNavBar's click handler
        // rebuilds it on each tap, so the item set always matches the vest selected at that
        // moment.
        createPowerMenu();
        User currentUser = sessionManager.currentUser;
        // Dealers start on the child list fragment, and the bar's left button reopens it after
        // clearing the popup serial so the warning can show for the next chosen vest.
        if (currentUser.isDealer()) {
            ((MainActivity) getActivity()).barImageLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 1. Reset the serial number pop up.
                    // 2. Show the dealer list techair fragment.
                    resetBluePopUpSerial();
                    showDealerListTechAir();
                }
            });
            showDealerListTechAir();
        }
        if ((!techAirs.isEmpty()) && // This condition checks if a tech vest is available for the current logged in user
                (!currentUser.isDealer())) { // This condition checks that the current logged in user is not a dealer
            // Checks the first vest in the list, which is not necessarily the one reload selected.
            refreshBlueTechVestPopUp(techAirs.get(0));
        }

        return view;
    }

    /**
     * Does nothing without a selection. Otherwise the menu is built with Uncouple at position 0
     * and Rename appended at position 1 for most types, so positions match
     * onMenuItemClickListener. The menu background comes from the colorTextDisable resource, and
     * its text colour from the theme's colorAccent.
     */
    private void createPowerMenu() {
        if (sessionManager.selectedTechAir != null) {
            Utils.TechVestType techVestType = Utils.getTechVestType(sessionManager.selectedTechAir);
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getContext().getTheme();
            theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
            int colorAccent = typedValue.data;
            theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
            int colorPrimary = getResources().getColor(R.color.colorTextDisable);
            powerMenu = new PowerMenu.Builder(getContext())
                    .addItem(new PowerMenuItem(getResources().getString(R.string.Uncople_device), false))
                    .setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT)
                    .setMenuRadius(10f)
                    .setMenuShadow(0f)
                    .setTextColor(colorAccent)
                    .setTextGravity(Gravity.CENTER)
                    .setTextTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/industry_demi.ttf"))
                    .setSelectedTextColor(colorAccent)
                    .setMenuColor(colorPrimary)
                    .setSelectedMenuColor(Color.TRANSPARENT)
                    .setHeight(500)
                    .setOnMenuItemClickListener(onMenuItemClickListener)
                    .build();
            if (!techVestType.equals(Utils.TechVestType.TECH_3_V2)
                    && !techVestType.equals(Utils.TechVestType.TECH_5_PLASMA)) {
                powerMenu.addItem(new PowerMenuItem(getResources().getString(R.string.Rename_device), false));

            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.e(TAG, "onCreateOptionsMenu: ");
    }

    /**
     * Handles a report that scanning restarted. Only MANUAL_CONNECTION is handled: attempts 1 to 5
     * show the first-connection alert, and above 5 scanning stops with a toast. For example,
     * attempt 3 shows the box and attempt 6 stops. Other start sources are ignored.
     */
    public void onTechAirVestStartSearchingAgain(Pair<Utils.BLE_CONNECTION_START_FROM, Pair<String, Long>> techAirVestWithNumberOfScanningAttempts) {
        PrintLog.e(TAG, "onTechAirVestStartSearchingAgain: " + techAirVestWithNumberOfScanningAttempts.second);
        // Stored before the resumed check, so a report that arrives while paused is replayed by
        // updateView later.
        mNumberOfScanAttemptPair = techAirVestWithNumberOfScanningAttempts;
        long numberOfAttempts = techAirVestWithNumberOfScanningAttempts.second.second;
        if (!isResumed()) {
            return;
        }
        switch (techAirVestWithNumberOfScanningAttempts.first) {
            case MANUAL_CONNECTION:
                if (numberOfAttempts >= 1 && numberOfAttempts < 6) {
                    mConnectionAlertBox.setVisibility(View.VISIBLE);
                    showStickyMessageAlert(getString(R.string.First_connection_popup));
                }
                if (numberOfAttempts > 5) {
                    getViewModel().stopScanningTechVest();
                    Toast.makeText(requireActivity(), R.string.not_a_techAir_whit_this_code, Toast.LENGTH_LONG).show();
                    hideConnectionAlertPopUpBox();
                }
                break;
        }

    }

    /**
     * Uses INVISIBLE, so the box keeps its layout space. It is a no-op unless resumed, because the
     * views may not be attached then.
     */
    private void hideConnectionAlertPopUpBox() {
        if (!isResumed()) {
            return;
        }
        mConnectionAlertBox.setVisibility(View.INVISIBLE);
    }

    private void showStickyMessageAlert(String message) {
        if (!isResumed()) {
            return;
        }
        mTvConnectionAlert.setText(message);
    }


    /**
     * A negative button text is set here, which a PromptInfo without device-credential fallback
     * requires.
     */
    private BiometricPrompt.PromptInfo buildBiometricPrompt() {
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Authenticaion")
                .setSubtitle("Login into your account for Armed/Disarmed")
                .setDescription("Touch your finger on the finger print sensor to authorise action.")
                .setNegativeButtonText("Cancel")
                .build();
    }

    /**
     * Called after a dealer picks a vest. Clearing the popup serial lets the blue-vest check run
     * again for the new selection before reload redraws.
     */
    public void onDealerListTechAirSelected() {
        mSerialNumberPopUp = "";
        refreshBlueTechVestPopUp(sessionManager.selectedTechAir);
        reload();
    }

    /**
     * Returns early while the session or user is missing. Non-dealers rebuild the list from the
     * database; dealers show at most one vest. Either way the screen is refreshed through
     * updateView.
     */
    public void reload() {
        Log.i("MtTechAirFragment", "reload ******");

        if(sessionManager == null){
            return;
        }
        if (sessionManager.currentUser == null) return;

        if (!sessionManager.currentUser.isDealer()) {
            techAirs.clear();
            techAirs.addAll(sessionManager.db.techAirDao().getAllUserTechAir(sessionManager.currentUser.getUid()));

            if (sessionManager.selectedTechAir != null) {
                for (TechAir t : techAirs) {
                    if (t.getId().equals(sessionManager.selectedTechAir.getId())) {
                        // The database instance lacks the live BLE state held by the old selected
                        // object, so that state is copied across before the fresh instance
                        // replaces it as the selection.
                        t.setBleCharacteristicInfoFromOtherTechAir(sessionManager.selectedTechAir);
                        sessionManager.selectedTechAir = t;

                        // connectedTechAir is re-pointed only when its serial matches the reloaded
                        // vest, so the identity check used in the uncouple flow keeps working.
                        if (sessionManager.connectedTechAir != null) {
                            if (sessionManager.connectedTechAir.getSerialNumber().equals(sessionManager.selectedTechAir.getSerialNumber())) {
                                sessionManager.connectedTechAir = t;
                            }
                        }

                        break;
                    }
                }
            }
            // With no selection the first vest is chosen, and an empty list clears the selection.
            // A selection whose id is missing from a non-empty list is kept as it was.
            if ((sessionManager.selectedTechAir == null) && (!techAirs.isEmpty())) {
                sessionManager.selectedTechAir = techAirs.get(0);
            } else if (techAirs.isEmpty()) {
                sessionManager.selectedTechAir = null;
            }
        } else {
            // Dealer path: the list holds only the session's vest. When connected and selected
            // share an id the connected instance is shown; that path returns after updateView and
            // a list refresh, and updateView's adapter notify stands in for the one at the end.
            techAirs.clear();

            if(sessionManager.connectedTechAir != null && sessionManager.selectedTechAir != null){
                if(sessionManager.connectedTechAir.getId().equals(sessionManager.selectedTechAir.getId())){
                    techAirs.add(sessionManager.connectedTechAir);

                    updateView(true);
                    updateDealerListTechAir();
                    return;


                }
            }
            if(sessionManager.selectedTechAir != null) {
                techAirs.add(sessionManager.selectedTechAir);
            }
            refreshNavBar();
            updateDealerListTechAir();

        }
        adapter.notifyDataSetChanged();
        updateView(true);
    }

    /**
     * Registered in onResume and removed in onPause, so location updates reach updateView only
     * while the fragment is in the foreground.
     */
    private void appliedLocationBroadCastListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("alpinstar.broadcast");

        LocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(locationBroadCastReceiver, filter);

    }

    private void unRegisterLocationBroadCastReceiver() {
        LocalBroadcastManager.getInstance(MyApplication.getContext())
                .unregisterReceiver(locationBroadCastReceiver);
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause: ");
        unRegisterLocationBroadCastReceiver();
    }

    /**
     * Redraws the screen from the current selection and location. It does nothing before the
     * adapter exists; changeAdapter decides whether the carousel is also notified at the end.
     */
    public void updateView(boolean changeAdapter) {
        if (adapter == null) return;


        // Location.getSpeed is in metres per second; without a fix the speed counts as 0, which
        // never reaches the limit.
        mLocationSpeed = mLocationFound != null ? (double) mLocationFound.getSpeed() : 0;
        refreshNavBar();
        TechAir.StateTechAir stateTechAirSelected = StateTechAir.disconnected;
        if (sessionManager.selectedTechAir != null) {
            stateTechAirSelected = sessionManager.selectedTechAir.getState() != null ? sessionManager.selectedTechAir.getState() : StateTechAir.disconnected;
        }
        // The speed lock applies only when a selected vest is in a connected state. At or above
        // the limit the carousel is held on its page, navigation is disabled and the
        // touch-blocking overlay is shown; below it they are released.
        if ((sessionManager.selectedTechAir != null) && (!stateTechAirSelected.equals(StateTechAir.disconnected))) {
            /*  ARM STATE  */
            if (mLocationSpeed >= locationSpeedLimit) {
                TechAirWasArmed = true;
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(adapter.selectedItems);
                        adapter.notifyDataSetChanged();
                        ((MainActivity) requireActivity()).changeStateNavigation(false);
                        viewFakeTouch.setVisibility(View.VISIBLE);
                    }
                });

            } else if (mLocationSpeed < locationSpeedLimit) {
                TechAirWasArmed = false;
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        ((MainActivity) requireActivity()).changeStateNavigation(true);
                        viewFakeTouch.setVisibility(View.GONE);
                    }
                });
            }

        }
        // Hidden first on every pass; onTechVestStateConnected may show it again for a connected
        // vest.
        viewServiceSystemResetDevice.setVisibility(View.INVISIBLE);
        // True for a real vest page; the page at index techAirs.size() is the add-new page, which
        // the else branch draws.
        if (adapter.selectedItems < techAirs.size()) {

            viewContentHeader.setVisibility(View.VISIBLE);
            viewAddNewDevice.setVisibility(View.INVISIBLE);
            if (sessionManager.selectedTechAir != null) {
                // A vest with no state yet counts as TECH_5, which hides the LED block.
                Utils.TechVestType techVestType = sessionManager.selectedTechAir.getState() != null ? Utils.getTechVestType(sessionManager.selectedTechAir) : Utils.TechVestType.TECH_5;
                if(techVestType.equals(Utils.TechVestType.TECH_10)) {
                    mTech10LedBatteryLevelView.setVisibility(View.VISIBLE);
                } else {
                    mTech10LedBatteryLevelView.setVisibility(View.GONE);
                }
            }
            viewContentModeAlertBag.setVisibility(View.VISIBLE);
            viewContentManualStartRide.setVisibility(View.VISIBLE);

            // Uses the carousel's vest at selectedItems; reload normally makes this the same vest
            // as sessionManager.selectedTechAir.
            TechAir techAir = techAirs.get(adapter.selectedItems);
            LocalNotificationManager.getInstance(getContext()).checkStatus(techAir);
            sessionManager.checkAndDownloadNewFirmwareAvaible(getActivity(), techAir);

            // The inflator indicators are drawn on both the main screen and the ride dialog, so
            // the dialog stays current during a recording.
            techAir.setStateViewInflate(viewInflate1, viewInflate2);
            techAir.setStateViewWarningBag(viewAlertBag, getViewModel());
            if (dialogRecordRideManual.dialog != null) {
                techAir.setStateViewInflate(dialogRecordRideManual.dialog.findViewById(R.id.viewInflate1), dialogRecordRideManual.dialog.findViewById(R.id.viewInflate2));
            }


            if (techAir.getState() != StateTechAir.disconnected) {
                onTechVestStateConnected(techAir);
            } else if (techAir.getState() == StateTechAir.disconnected) {
                onTechVestStateDisconnected(techAir);

            }
            // Replays the last scan-attempt report so the connection alert survives a pause and
            // resume.
            if (mNumberOfScanAttemptPair != null)
                onTechAirVestStartSearchingAgain(mNumberOfScanAttemptPair);


        } else {
            hideConnectionAlertPopUpBox();
            viewContentModeAlertBag.setVisibility(View.INVISIBLE);
            viewContentWidgetArmDisarm.setVisibility(View.INVISIBLE);
            viewConnectDevice.setVisibility(View.INVISIBLE);
            viewAddNewDevice.setVisibility(View.VISIBLE);
            viewContentHeader.setVisibility(View.INVISIBLE);
            viewServiceSystemResetDevice.setVisibility(View.INVISIBLE);
            imageBatteryTechAir.setVisibility(View.GONE);
            mTech10LedBatteryLevelView.setVisibility(View.GONE);
            textFired.setVisibility(View.INVISIBLE);
            textModeAlgorithmLabel.setVisibility(View.INVISIBLE);
            textAlgorithm.setVisibility(View.INVISIBLE);
            viewContentManualStartRide.setVisibility(View.GONE);


        }

        if (changeAdapter) {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * This method sets the views to their specific way in the case when the tech vest is disconnected.
     *
     * @param techVest The selected tech vest which is in disconnected state.
     */
    private void onTechVestStateDisconnected(TechAir techVest) {
        // Stops any running attention message, blanks the battery text and dims the battery labels
        // to 40% opacity, so the screen reads as offline.
        getViewModel().stopAttentionMessage();
        viewConnectDevice.setVisibility(View.VISIBLE);
        viewContentWidgetArmDisarm.setVisibility(View.INVISIBLE);
        imageBatteryTechAir.setVisibility(View.GONE);
        imageLedBatteryTechAir.setVisibility(View.GONE);
        textFired.setVisibility(View.INVISIBLE);
        viewServiceSystemResetDevice.setVisibility(View.INVISIBLE);
        viewContentModeAlertBag.setVisibility(View.INVISIBLE);
        textLabelBattery.setAlpha(0.4f);
        textLedLabelBattery.setAlpha(0.4f);
        textStateTechAir.setText(techVest.getConnectionStateLabel());
        textBatteryTechAir.setText("");
        mTvTech10LedBatteryLevel.setVisibility(View.INVISIBLE);
        textModeAlgorithmLabel.setVisibility(View.INVISIBLE);
        textAlgorithm.setVisibility(View.INVISIBLE);
        if (dialogRecordRideManual.dialog != null) {
            ((TextView) dialogRecordRideManual.dialog.findViewById(R.id.textStateTechAir)).setText(techVest.getConnectionStateLabel());
            ((TextView) dialogRecordRideManual.dialog.findViewById(R.id.textBatteryTechAir)).setText("");
            (dialogRecordRideManual.dialog.findViewById(R.id.iconBatteryTechAir)).setVisibility(View.GONE);
            ((dialogRecordRideManual.dialog.findViewById(R.id.textMode))).setVisibility(View.INVISIBLE);
            ((dialogRecordRideManual.dialog.findViewById(R.id.textAlgorithm))).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This method sets the views to their specific way in the case when the tech vest is connected.
     *
     * @param techVest The selected tech vest which is in a connected state.
     */

    private void onTechVestStateConnected(TechAir techVest) {
        // Skips the popup refresh when it was already handled for this serial or while the
        // fragment is stopped; otherwise the check runs for the newly connected vest.
        if (!mSerialNumberPopUp.equalsIgnoreCase(techVest.getSerialNumber()) && !isFragmentStopped) { // This checks if the pop up is already shown for the appropriate tech vest or not
            refreshBlueTechVestPopUp(techVest); // Else it shows the pop up for the new tech vest
        }
        refreshResetButtonVisibility(techVest);
        viewContentWidgetArmDisarm.setVisibility(View.VISIBLE);
        viewConnectDevice.setVisibility(View.INVISIBLE);
        imageBatteryTechAir.setVisibility(View.VISIBLE);
        // textFired starts hidden here; only the fired branch below can make it visible.
        textFired.setVisibility(View.INVISIBLE);
        textLabelBattery.setAlpha(1.0f);
        textLedLabelBattery.setAlpha(1.0f);

        Utils.TechVestType techVestType = sessionManager.selectedTechAir.getState() != null ? Utils.getTechVestType(sessionManager.selectedTechAir) : Utils.TechVestType.TECH_5;
        if (techVestType.equals(Utils.TechVestType.TECH_10)) {
            mTech10LedBatteryLevelView.setVisibility(View.VISIBLE);
            mTvTech10LedBatteryLevel.setVisibility(View.VISIBLE);
            imageLedBatteryTechAir.setVisibility(View.VISIBLE);
        }

        textStateTechAir.setText(techVest.getConnectionStateLabel());
        // A negative charge is treated as unknown and shown as blank text, while the icon and tint
        // still come from TechAir's helpers for that value.
        if(techVest.getBatteryCharge() >= 0){
            textBatteryTechAir.setText(techVest.getBatteryCharge() + "%");
        }else{
            textBatteryTechAir.setText("");
        }
        imageBatteryTechAir.setImageResource(TechAir.getImageBattery(techVest.getBatteryCharge()));
        imageBatteryTechAir.setColorFilter(TechAir.getColorBattery(techVest.getBatteryCharge()));
        if (techVest.choiceAlgorithmAvailbe()) {
            textModeAlgorithmLabel.setVisibility(View.VISIBLE);
            textAlgorithm.setVisibility(View.VISIBLE);
            textAlgorithm.setText(techVest.getRunningAlgorithm());
        } else {
            textModeAlgorithmLabel.setVisibility(View.INVISIBLE);
            textAlgorithm.setVisibility(View.INVISIBLE);
        }

        if (dialogRecordRideManual.dialog != null) {
            ((TextView) dialogRecordRideManual.dialog.findViewById(R.id.textStateTechAir)).setText(techVest.getConnectionStateLabel());
            ((TextView) dialogRecordRideManual.dialog.findViewById(R.id.textBatteryTechAir)).setText(techVest.getBatteryCharge() >= 0 ? techVest.getBatteryCharge() + "%" : "");
            ((AppCompatImageView) dialogRecordRideManual.dialog.findViewById(R.id.iconBatteryTechAir)).setImageResource(TechAir.getImageBattery(techVest.getBatteryCharge()));
            ((AppCompatImageView) dialogRecordRideManual.dialog.findViewById(R.id.iconBatteryTechAir)).setColorFilter(TechAir.getColorBattery(techVest.getBatteryCharge()));
            (dialogRecordRideManual.dialog.findViewById(R.id.iconBatteryTechAir)).setVisibility(View.VISIBLE);

            if (techVest.choiceAlgorithmAvailbe()) {
                ((dialogRecordRideManual.dialog.findViewById(R.id.textMode))).setVisibility(View.VISIBLE);
                ((dialogRecordRideManual.dialog.findViewById(R.id.textAlgorithm))).setVisibility(View.VISIBLE);

                ((TextView) dialogRecordRideManual.dialog.findViewById(R.id.textAlgorithm)).setText(techVest.getRunningAlgorithm());
            } else {
                ((dialogRecordRideManual.dialog.findViewById(R.id.textMode))).setVisibility(View.INVISIBLE);
                ((dialogRecordRideManual.dialog.findViewById(R.id.textAlgorithm))).setVisibility(View.INVISIBLE);
            }
        }

        // Armed OFF_ROAD, PLASMA and TECH_7 vests hide the whole arm/disarm widget, so they cannot
        // be disarmed from the slider. Other types show a top-down slider for disarming.
        if (techVest.getState() == StateTechAir.armed) {
            Utils.TechVestType techVestTypeSelected = Utils.getTechVestType(sessionManager.selectedTechAir);
            switch (techVestTypeSelected) {
                case TECH_OFF_ROAD:
                case TECH_5_PLASMA:
                case TECH_7:
                    textArmedDisarmedTechAir.setVisibility(View.INVISIBLE);
                    sliderButton.setVisibility(View.INVISIBLE);
                    textInfoArmedDisarmed.setVisibility(View.INVISIBLE);
                    viewContentWidgetArmDisarm.setVisibility(View.INVISIBLE);
                    break;
                default:
                    textArmedDisarmedTechAir.setText(R.string.Airbag_on);
                    textInfoArmedDisarmed.setText(R.string.Slide_down_to_disable_airbag);
                    this.sliderButton.setSliderDirection(SliderButton.SliderDirection.topDown);
                    textArmedDisarmedTechAir.setVisibility(View.VISIBLE);
                    sliderButton.setVisibility(View.VISIBLE);
                    textInfoArmedDisarmed.setVisibility(View.VISIBLE);
                    viewContentWidgetArmDisarm.setVisibility(View.VISIBLE);
                    break;

            }
        } else if (techVest.getState() == StateTechAir.disarmed) {
            textArmedDisarmedTechAir.setText(R.string.Airbag_off);
            textArmedDisarmedTechAir.setVisibility(View.INVISIBLE);
            sliderButton.setVisibility(View.INVISIBLE);
            textInfoArmedDisarmed.setVisibility(View.INVISIBLE);
        } else if (techVest.getState() == StateTechAir.fired) {
            Utils.TechVestType techVestTypeSelected = Utils.getTechVestType(sessionManager.selectedTechAir);
            switch (techVestTypeSelected) {
                case TECH_OFF_ROAD:
                case TECH_5_PLASMA:
                case TECH_3_V2:
                    textFired.setVisibility(View.INVISIBLE);
                    break;
                case TECH_7:
                    // requireNonNull throws if no barcode model matches the type, style and
                    // colour.
                    if (Objects.requireNonNull(Utils.TechVestBarCodeScanModel.getTechModel(techVest.getTechAirType(), techVest.getTechStyle(), techVest.getTechColor())) == Utils.TechVestBarCodeScanModel.TECH_7_INTERNATIONAL) {
                        textFired.setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    textFired.setVisibility(View.VISIBLE);
            }

            viewContentWidgetArmDisarm.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Dealers get the level rules from the vest's deployment counts. Standard users get the type
     * rules only when available deployments are 0.
     */
    private void refreshResetButtonVisibility(TechAir techVest) {
        if (sessionManager.currentUser.isDealer()) {
            showDealerSystemServiceButton(techVest.getLeftDeployments(), techVest.getAvailableDeployments());
        } else {
            Utils.TechVestType techVestType = Utils.getTechVestType(techVest);
            if(techVest.getAvailableDeployments() == 0) {
                showSystemServiceResetTechButtonForStandardUser(techVestType, techVest.getTechStyle());
            }
        }
    }

    /**
     * Starts hidden with GONE. Levels 0 and 2 show the button when either count is 0, and level 1
     * only when available deployments are 0. For example, left 0 and available 2 shows it for
     * level 0 but not for level 1.
     */
    private void showDealerSystemServiceButton(int techVestLeftInflator, int availableLeftDeployments) {
        User currentUser = SessionManager.getInstance(getContext()).currentUser;
        if(!currentUser.isDealer()) return;
        Utils.TECH_AIR_USER_TYPE techAirDealerLevel = Utils.getTechAirDealerLevel(currentUser.getDealerLevel());
        viewServiceSystemResetDevice.setVisibility(View.GONE);
        switch (techAirDealerLevel) {
            case DEALER_LEVEL_0:
                if (techVestLeftInflator == 0 || availableLeftDeployments == 0) {
                    viewServiceSystemResetDevice.setVisibility(View.VISIBLE);
                }
                break;
            case DEALER_LEVEL_1:
                if (availableLeftDeployments == 0) {
                    viewServiceSystemResetDevice.setVisibility(View.VISIBLE);
                }
                break;
            case DEALER_LEVEL_2:
                if (techVestLeftInflator == 0 || availableLeftDeployments == 0) {
                    viewServiceSystemResetDevice.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private void showSystemServiceResetTechButtonForStandardUser(Utils.TechVestType techVestType, int techStyle) {
        // On the add-new page a standard user never sees the reset button, whatever type is
        // passed.
        if(adapter != null && adapter.selectedItems==techAirs.size() && !sessionManager.currentUser.isDealer()) {
            viewServiceSystemResetDevice.setVisibility(View.INVISIBLE);
            return;
        }
        // OFF_ROAD and PLASMA always show the button, TECH_7 shows it unless its style is 1, and
        // every other type hides it.
        switch (techVestType) {
            case TECH_OFF_ROAD:
            case TECH_5_PLASMA:
                viewServiceSystemResetDevice.setVisibility(View.VISIBLE);
                break;
            case TECH_7:
                if(techStyle==1) {
                    viewServiceSystemResetDevice.setVisibility(View.INVISIBLE);
                } else {
                    viewServiceSystemResetDevice.setVisibility(View.VISIBLE);
                }
                break;
            default:
                viewServiceSystemResetDevice.setVisibility(View.INVISIBLE);
        }
    }

    public void addNewTechAir() {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).addNewTechAir();
        }
    }

    /**
     * position must be a valid index into techAirs; onClick checks that before calling this.
     */
    public void connectToTechAir(final int position) {
        PrintLog.e(TAG, "connectToTechAir: "+position);
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).connectToTehcAir(techAirs.get(position));
        }
    }

    /**
     * Matches a BLE address string to a vest. If it contains the default chassis number the first
     * vest is returned whatever its serial; otherwise the first vest whose serial is a substring
     * of it. An empty list or no match gives null.
     */
    public TechAir getTechAir(String add) {
        for (TechAir t : techAirs) {
            if (add.contains(BleManager.DEFAULT_TECH_CHASSIS_NUMBER) ||
                    add.contains(t.getSerialNumber())) {
                return t;
            }
        }
        return null;
    }

    // region DiscreteScrollView scroll Listener implementation
    @Override
    public void onCurrentItemChanged(@Nullable TechAirAdapter.MyViewHolder viewHolder, int adapterPosition) {
    }

    @Override
    public void onScrollStart(@NonNull TechAirAdapter.MyViewHolder currentItemHolder, int adapterPosition) {
    }

    /**
     * Fades the header, footer and labels while swiping. It is locked out while an OFF_ROAD,
     * PLASMA or TECH_7 vest is armed.
     */
    @Override
    public void onScroll(float scrollPosition, int currentPosition, int newPosition, @Nullable TechAirAdapter.MyViewHolder currentHolder, @Nullable TechAirAdapter.MyViewHolder newCurrent) {
        try {
            TechAir armedTechAir = adapter.getArmedTechAir();
            if (armedTechAir != null) {
                Utils.TechVestType techVestType = Utils.getTechVestType(armedTechAir);
                switch (techVestType) {
                    case TECH_OFF_ROAD:
                    case TECH_5_PLASMA:
                    case TECH_7:
                        return;
                }
            }
            // Opacity dips to zero at the swipe midpoint. result works out to 2 × ||p| − 0.5|, so
            // p = 0 gives 1, p = 0.25 gives 0.5, p = 0.5 gives 0 and p = 1 gives 1 again.
            float alpha = Math.abs(Math.abs(scrollPosition) - 0.5f);
            float ty = viewContentHeader.getHeight() * alpha / 0.5f;
            float result = ty * 1 / viewContentHeader.getHeight();
            viewContentHeader.setAlpha(result);
            textNameTechAir.setAlpha(result);
            textSNTechAir.setAlpha(result);
            viewContentWidgetArmDisarm.setAlpha(result);
            viewContentManualStartRide.setAlpha(result);
            viewContentModeAlertBag.setAlpha(result);
            textFired.setAlpha(result);

            float ty1 = viewContentFooter.getHeight() * alpha / 0.5f;
            // The page switches only inside this band just past the midpoint, while the header
            // content is near fully transparent.
            if (Math.abs(scrollPosition) >= 0.5 && Math.abs(scrollPosition) <= 0.59) {
                adapter.setCurrentPage(newPosition);
            }

            if (originYFooter == -1) {
                originYFooter = viewContentFooter.getY();
            }
            viewContentFooter.setAlpha(ty1 * 1 / viewContentFooter.getHeight());
            // The outgoing card fades only once result is at or below 0.4, so it stays solid for
            // most of the swipe.
            if (result <= 0.4) {
                currentHolder.view.setAlpha(result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onScrollEnd(@NonNull TechAirAdapter.MyViewHolder currentItemHolder, int adapterPosition) {
        onTechVestListAdapterScrollStoped(currentItemHolder, adapterPosition);

    }

    /**
     * Shared end-of-scroll logic, locked out by the same armed-type rule as onScroll. Landing on
     * the add-new page marks the pairing screen and clears the popup serial; landing on a vest
     * re-runs the popup check for non-dealers when its serial differs.
     */
    private void onTechVestListAdapterScrollStoped(@Nullable TechAirAdapter.MyViewHolder currentItemHolder, int adapterPosition) {
        try {
            TechAir armedTechAir = adapter.getArmedTechAir();
            if (armedTechAir != null) {
                Utils.TechVestType techVestType = Utils.getTechVestType(armedTechAir);
                switch (techVestType) {
                    case TECH_OFF_ROAD:
                    case TECH_5_PLASMA:
                    case TECH_7:
                        return;
                }
            }
            PrintLog.e(TAG, "onTechVestListAdapterScrollStoped: position selected ===>" + adapterPosition);
            if (adapterPosition == techAirs.size()) {
                isPairingScreenShowing = true;
                mSerialNumberPopUp = ""; // The reason behind this is we are reopening the pop up when the user scrolls back to the same techvest
            }
            if (adapterPosition < techAirs.size()) {
                if (!sessionManager.currentUser.isDealer()) {
                    if (!mSerialNumberPopUp.equalsIgnoreCase(sessionManager.selectedTechAir.getSerialNumber())) {
                        mSerialNumberPopUp = ""; // The reason behind this is we are reopening the pop up when the user scrolls back to the same techvest
                        isPairingScreenShowing = false;
                        refreshBlueTechVestPopUp(sessionManager.selectedTechAir);
                    }
                }
            }
            // Restores the card's opacity after a fade, stores the page and redraws without an
            // adapter notify.
            if (currentItemHolder != null) {
                currentItemHolder.view.setAlpha(1f);
                adapter.setCurrentPage(adapterPosition);
                updateView(false);
            }
        } catch (Exception e) {
            // Errors here open an alert dialog with the exception instead of only being logged.
            PrintLog.showAlertDialogMessage(requireActivity(), "onScroll", e);
        }
    }

    // endregion

    public void resetAndRefreshBlueVest() {
        // Skipped while the add-new page is showing. Otherwise the popup serial is cleared so the
        // warning check runs fresh for the selected vest.
        if (!isPairingScreenShowing) {
            if ((sessionManager != null) && (sessionManager.selectedTechAir != null)) {
                mSerialNumberPopUp = "";
                refreshBlueTechVestPopUp(sessionManager.selectedTechAir);
            }
        }
    }

    /**
     * Clears the stopped flag, then for OFF_ROAD, PLASMA and TECH_7 international vests asks the
     * application to fetch its CSV files, with the activity as the BlueVestInfoFetched receiver.
     * Other types and TECH_7 models do nothing.
     */
    public void refreshBlueTechVestPopUp(TechAir techVest) {
        PrintLog.e(TAG, "refreshBlueTechVestPopUp: " + techVest.getSerialNumber());

        isFragmentStopped = false;
        int techAirType = techVest.getTechAirType();
        Utils.TechVestType techVestType = Utils.getTechVestType(techVest);
        switch (techVestType) {
            case TECH_OFF_ROAD:
            case TECH_5_PLASMA:
                MyApplication.getInstance().fetchCsvFiles((BlueVestInfoFetched) requireActivity());
                break;
            case TECH_7:
                Utils.TechVestBarCodeScanModel techVestBarCodeScanModel = Utils.TechVestBarCodeScanModel
                        .getTechModel(techAirType,
                                techVest.getTechStyle(),
                                techVest.getTechColor());
                // requireNonNull throws if the type, style and colour map to no barcode model.
                switch (Objects.requireNonNull(techVestBarCodeScanModel)) {
                    case TECH_7_INTERNATIONAL:
                        MyApplication.getInstance().fetchCsvFiles((BlueVestInfoFetched) requireActivity());
                        break;
                }
                break;
        }
    }

    private void showAlertWarningResetDeviceForDealer() {
        MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
        // The dialog is built with the option object before the option is filled in, so
        // updateContentView is called below to apply the title, buttons and listeners before
        // showing.
        final MyDialog dialogConfirmReplaceBag = new MyDialog(getContext(), R.layout.dialog_2_buttons, option);
        option.setTitle(getResources().getString(R.string.Attention));
        option.setMessage(getResources().getString(R.string.Are_you_soure_replacing_bag));
        option.setButtonTitleCancel(getResources().getString(R.string.Cancel));
        option.setButtonTitleConfirm(getResources().getString(R.string.Proceed));
        option.setResTitle(R.id.dialogTitle);
        option.setResMessage(R.id.dialogMessage);
        option.setResButtonConfirm(R.id.dialogBtnConfirm);
        option.setResButtonCancel(R.id.dialogBtnCancel);
        option.setCancelable(false);
        option.setOnClickListenerCancel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogConfirmReplaceBag.dismiss();
            }
        });
        option.setOnClickListenerConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogConfirmReplaceBag.dismiss();
                ((MainActivity) getActivity()).openServiceMaintenanceActivity();
            }
        });
        dialogConfirmReplaceBag.updateContentView();
        dialogConfirmReplaceBag.show();
    }

    /**
     * Registers the location receiver and redraws when visible. It then sets the eCall label from
     * whether any enabled messages exist, and the alarm label from do-not-disturb, which shows
     * ALARM_OFF when it is on.
     */
    @Override
    public void onResume() {
        super.onResume();
        isFragmentStopped = false;
        appliedLocationBroadCastListener();
        Log.i("onResume", "MyTechAir");
        if (isVisible()) {
            updateView(true);
        }

        if (sessionManager != null) {

            // Requires currentUser to be set whenever sessionManager exists, because getUid and
            // doNotDisturb are read without a null check.
            if (sessionManager.db.eMessageDao().getEnableMessages(sessionManager.currentUser.getUid()).size() > 0) {
                textStateEcall.setText(R.string.eCALL_ON);
                textStateEcall.setTextColor(getResources().getColor(R.color.colorAccent));
                iconEcall.setColorFilter(getResources().getColor(R.color.colorAccent));
            } else {
                textStateEcall.setText(R.string.eCALL_OFF);
                textStateEcall.setTextColor(getResources().getColor(R.color.colorTextDisable));
                iconEcall.setColorFilter(getResources().getColor(R.color.colorTextDisable));
            }
            if (sessionManager.currentUser.doNotDisturb()) {
                textStateAlarm.setText(R.string.ALARM_OFF);
                textStateAlarm.setTextColor(getResources().getColor(R.color.colorAccent));
                iconAlarm.setColorFilter(getResources().getColor(R.color.colorAccent));
                iconAlarm.setImageResource(R.drawable.ic_notification_off);
            } else {
                textStateAlarm.setText(R.string.ALARM_ON);
                textStateAlarm.setTextColor(getResources().getColor(R.color.colorTextDisable));
                iconAlarm.setColorFilter(getResources().getColor(R.color.colorTextDisable));
                iconAlarm.setImageResource(R.drawable.ic_notification_on);
            }
        }

        if (sessionManager != null) {
            // A connected TECH_10 vest is asked for its LED battery level over BLE without a write
            // response; no reply is handled in this method.
            if (sessionManager.selectedTechAir != null && sessionManager.connectedTechAir != null) {
                Utils.TechVestType techVest = Utils.getTechVestType(sessionManager.connectedTechAir);
                if (techVest.equals(Utils.TechVestType.TECH_10)) {
                    PrintLog.e(TAG, "onResume: ask for led battery status ");
                    bleManager.writeTech10WLedDisplay(GattAttributes.CMD_WRITE_TECH_10_WLED_BATTERY_LEVEL, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }
            }
        }

    }

    /**
     * Decides whether the blue-vest warning applies, for OFF_ROAD vests and TECH_7 vests of style
     * 0 whose serial is in the list. A missing blue record, or an empty inflator, shows the
     * warning. If both stored inflators are absent from inflatorList the warning closes; if either
     * appears it shows.
     */
    public void checkBlueVestPopUp(List<String> techVestSerialNumbers, List<String> inflatorList) {
        if (sessionManager != null) {
            if (sessionManager.selectedTechAir != null) {
                Utils.TechVestType techVestType = Utils.getTechVestType(sessionManager.selectedTechAir);
                switch (techVestType) {
                    case TECH_OFF_ROAD:
                        if (techVestSerialNumbers.contains(sessionManager.selectedTechAir.getSerialNumber())) {
                            TechAirBlue techAirBlue = SessionManager.getInstance(MyApplication.getContext()).db.blueTechAirDao().getTechAirBlueBySerialNumber(sessionManager.selectedTechAir.getSerialNumber());
                            if (techAirBlue == null) {
                                showAlertBlueChassisPopUp(sessionManager.selectedTechAir.getSerialNumber());
                            } else {
                                String inflator1 = techAirBlue.getInflator_1();
                                String inflator2 = techAirBlue.getInflator_2();
                                if (inflator1 == null || inflator2 == null || inflator1.isEmpty() || inflator2.isEmpty()) {
                                    showAlertBlueChassisPopUp(sessionManager.selectedTechAir.getSerialNumber());
                                } else {
                                    if (!inflatorList.contains(inflator1) && !inflatorList.contains(inflator2)) {
                                        stopShowingBlueVestPopUp();
                                    } else {
                                        showAlertBlueChassisPopUp(sessionManager.selectedTechAir.getSerialNumber());
                                    }
                                }
                            }
                        }
                        break;
                    case TECH_7:
                        if (sessionManager.selectedTechAir.getTechStyle() == 0) {
                            if (techVestSerialNumbers.contains(sessionManager.selectedTechAir.getSerialNumber())) {
                                TechAirBlue techAirBlue = SessionManager.getInstance(MyApplication.getContext()).db.blueTechAirDao().getTechAirBlueBySerialNumber(sessionManager.selectedTechAir.getSerialNumber());
                                if (techAirBlue == null) {
                                    showAlertBlueChassisPopUp(sessionManager.selectedTechAir.getSerialNumber());
                                } else {
                                    String inflator1 = techAirBlue.getInflator_1();
                                    String inflator2 = techAirBlue.getInflator_2();
                                    if (inflator1 == null || inflator2 == null || inflator1.isEmpty() || inflator2.isEmpty()) {
                                        showAlertBlueChassisPopUp(sessionManager.selectedTechAir.getSerialNumber());
                                    } else {
                                        if (!inflatorList.contains(inflator1) && !inflatorList.contains(inflator2)) {
                                            stopShowingBlueVestPopUp();
                                        } else {
                                            showAlertBlueChassisPopUp(sessionManager.selectedTechAir.getSerialNumber());
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Dismisses the warning only if it exists and is showing; mSerialNumberPopUp keeps its value,
     * so the same serial will not reopen it.
     */
    private void stopShowingBlueVestPopUp() {
        if ((dialogBlueSystemPopUp != null) && (dialogBlueSystemPopUp.isShowing())) {
            dialogBlueSystemPopUp.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop: ");
        // Setting the stopped flag before dismissing keeps a late check from reopening the warning
        // while the fragment is in the background.
        isFragmentStopped = true;
        stopShowingBlueVestPopUp();
    }

    private void showAlertBlueChassisPopUp(String serialNumber) {
        // Shows the warning at most once per serial, case-insensitive, and never while stopped. A
        // warning already on screen is dismissed before the new one replaces it.
        if (!mSerialNumberPopUp.equalsIgnoreCase(serialNumber) && !isFragmentStopped) {
            mSerialNumberPopUp = serialNumber;
            if ((dialogBlueSystemPopUp != null) && (dialogBlueSystemPopUp.isShowing())) {
                dialogBlueSystemPopUp.dismiss();
            }
            dialogBlueSystemPopUp = new Dialog(requireActivity(), R.style.DialogTheme);
            dialogBlueSystemPopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogBlueSystemPopUp.setContentView(R.layout.dialog_blue_vest_warning);
            dialogBlueSystemPopUp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogBlueSystemPopUp.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Not cancelable and not dimmed, so the user must pick one of its two buttons.
            dialogBlueSystemPopUp.setCancelable(false);
            dialogBlueSystemPopUp.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            TextView tvTitle = dialogBlueSystemPopUp.findViewById(R.id.dialogTitle);
            TextView tvMessage = dialogBlueSystemPopUp.findViewById(R.id.dialogMessage);
            View btnRemindLater = dialogBlueSystemPopUp.findViewById(R.id.dialog_btn_remind_later);
            View btnProceedCalibration = dialogBlueSystemPopUp.findViewById(R.id.btn_proceed);
            btnRemindLater.setOnClickListener(v -> {
                // Remind later only dismisses. The serial stays recorded, so the warning is not
                // shown again for this vest until something clears mSerialNumberPopUp.
                dialogBlueSystemPopUp.dismiss();
            });
            btnProceedCalibration.setOnClickListener(v -> {
                dialogBlueSystemPopUp.dismiss();
                // Proceeding clears the popup serial before opening maintenance, so the check can
                // run again afterwards.
                resetBluePopUpSerial();
                ((MainActivity) requireActivity()).openServiceMaintenanceActivity();
            });
            dialogBlueSystemPopUp.show();
        }
    }

    /**
     * Updates the activity's bar only when the activity is present, its pager is on page 0 and the
     * dealer list is not showing, so other pages keep their own bar.
     */
    public void refreshNavBar() {
        if (getActivity() == null) return;
        if (((MainActivity) getActivity()).viewPager == null) return;
        if (((MainActivity) getActivity()).viewPager.getCurrentItem() != 0) return;
        if (inDelaerListTechAir()) return;


        if (sessionManager.currentUser.isDealer()) {
            ((MainActivity) getActivity()).barImageLeft.setVisibility(View.VISIBLE);

        }
        if (sessionManager.selectedTechAir != null) {

            if (adapter.selectedItems < techAirs.size()) {
                textNameTechAir.setText(sessionManager.selectedTechAir.getName());
                textSNTechAir.setText(sessionManager.selectedTechAir.getSerialNumber());
                textSNTechAir.setVisibility(View.VISIBLE);
                TechAir t = techAirs.get(adapter.selectedItems);
                // The right bar button, which opens the uncouple and rename menu, is hidden while
                // the carousel's vest is armed.
                if (t.getState() == TechAir.StateTechAir.armed) {
                    ((MainActivity) getActivity()).barImageRight.setVisibility(View.INVISIBLE);
                } else {
                    ((MainActivity) getActivity()).barImageRight.setVisibility(View.VISIBLE);

                }


            } else {
                textNameTechAir.setText(R.string.Add_new_techair);
                textSNTechAir.setVisibility(View.GONE);
                ((MainActivity) getActivity()).barImageRight.setVisibility(View.INVISIBLE);
                ((MainActivity) getActivity()).barImageRight.setVisibility(View.INVISIBLE);
            }
        } else {
            textNameTechAir.setText(R.string.Add_new_techair);
            textSNTechAir.setVisibility(View.GONE);
            ((MainActivity) getActivity()).barImageRight.setVisibility(View.INVISIBLE);

        }

        ((MainActivity) getActivity()).barImageRight.setOnClickListener(v -> {
            createPowerMenu();
            powerMenu.showAsAnchorLeftBottom(((MainActivity) getActivity()).barImageRight);
        });
    }

    //region Arm Disarm
    private void changeState(TechAir.StateTechAir state) {
        Log.e(TAG, "APPLICATION_DUMP_LOG changeState changeState==> "+state);
        adapter.notifyDataSetChanged();
        updateView(false);

        byte[]command =  new byte[0];
        if(state == TechAir.StateTechAir.armed){
            command = GattAttributes.PACK_ARM_TECHAIR;
        }else if(state == TechAir.StateTechAir.disarmed){
            command = GattAttributes.PACK_DISARM_TECHAIR;
        }else if(state == TechAir.StateTechAir.fired){
            command = GattAttributes.PACK_FIRE_TECHAIR;
        }

        bleManager.write( command,BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }
    //endregion

    public void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Requests POST_NOTIFICATIONS only on API 33 and above when it is not yet granted; the
            // result arrives at the host activity with NOTIFICATION_REQUEST_CODE.
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(requireActivity(),
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_REQUEST_CODE
                );
            }
        }
    }

    public boolean isNotificationPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        // Below API 33 notifications need no runtime grant, so the check always passes there.
        return true;
    }

    //region Record Ride
    public void startOrStopRideSession(TechAir.StateTechAir stateTechAir) {
        // Both preconditions return early after opening a request or the settings screen, so the
        // user has to start the action again once it is granted.
        if (!isNotificationPermissionGranted()) {
            askNotificationPermission();
            return;
        }
        if (!LocationManager.isLocationEnable(requireContext())) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return;
        }


        PrintLog.e(TAG, "APPLICATION_DUMP_LOG startOrStopRideSession stateTechAir==> "+stateTechAir);
        // Manual recording starts when the vest's flag is set and nothing is running, and stops
        // when the flag is cleared while running; other combinations do nothing.
        if (stateTechAir == StateTechAir.inRecordingRideManual) {
            if (sessionManager.selectedTechAir.isInRecordingRideManual() && !start) {
                dialogRecordRideManual.show();
                start = true;
                locationManager.startListenerLocationChange(new LocationManager.MyLocationListener() {
                    @Override
                    public void onLocationChange(String result) {
                    }
                }, sessionManager.selectedTechAir, 1000, 10, textTimerRec);
            } else if (!sessionManager.selectedTechAir.isInRecordingRideManual() && start) {
                dialogRecordRideManual.dismiss();
                start = false;
                locationManager.stopListenerLocationChange();
            }
        } else if (stateTechAir == StateTechAir.armed && !start) {
            start = true;
            if (sessionManager.currentUser.recordRide()) {
                locationManager.startListenerLocationChange(new LocationManager.MyLocationListener() {
                    @Override
                    public void onLocationChange(String result) {
                    }
                }, adapter.getArmedTechAir(), 1000, 10, textTimerRec);

            }

        } else {
            // Any other state, including a second armed call while started, stops the location
            // listener and clears the flag.
            start = false;
            locationManager.stopListenerLocationChange();
        }

    }

    //endregion

    //region Dealer list
    public void showDealerListTechAir() {


        Log.d("showDealerListTechAir", "****");

        hideConnectionAlertPopUpBox();
        // Any existing list fragment is reloaded and removed synchronously with commitNow, so the
        // add below never finds two fragments under the same tag.
        if (getChildFragmentManager().findFragmentByTag(DealerTechAirListFragment.class.getName()) != null) {
            DealerTechAirListFragment fragment = (DealerTechAirListFragment) getChildFragmentManager().findFragmentByTag(DealerTechAirListFragment.class.getName());
            fragment.reloadData();
            getChildFragmentManager().beginTransaction().remove(fragment).commitNow();
            Log.d("showDealerListTechAir", "remove");

        }

        Log.d("showDealerListTechAir", "create");

        DealerTechAirListFragment fragment = new DealerTechAirListFragment();
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.inside_fragment_container, fragment, fragment.getClass()
                        .getName())

                .commitAllowingStateLoss();


    }

    /**
     * Refreshes the list fragment if it is attached and does nothing otherwise.
     */
    public void updateDealerListTechAir() {
        DealerTechAirListFragment fragment = (DealerTechAirListFragment) getChildFragmentManager().findFragmentByTag(DealerTechAirListFragment.class.getName());
        if (fragment == null) return;
        fragment.reloadData();
    }

    /**
     * Always false for non-dealers; for dealers it is true while the list fragment is attached,
     * which makes refreshNavBar leave the bar alone.
     */
    public boolean inDelaerListTechAir() {
        if (!sessionManager.currentUser.isDealer()) {
            return false;
        }
        return (DealerTechAirListFragment) getChildFragmentManager().findFragmentByTag(DealerTechAirListFragment.class.getName()) != null;
    }

    public void updateValuesForCertification() {
    }
    //endregion

    public class OverlapDecoration extends RecyclerView.ItemDecoration {
        private final static int vertOverlap = -150;

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int r = Resources.getSystem().getDisplayMetrics().widthPixels;

            int p = (int) (r * 0.2);


            outRect.set(-p, 0, 0, 0);

            Log.i("OverlapDecoration", "" + outRect.centerX());
        }
    }
}
