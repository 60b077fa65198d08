/*
 * Maintenance menu that shows the airbag, battery, electronics and gas inflator entries allowed by
 * the user's dealer level and the vest type. It launches the matching code screen and passes that
 * screen's result back to its caller. The vest is taken from the session, preferring the connected
 * device over the selected one. A connection-state stream keeps `isConnected` up to date, and only
 * the airbag entry depends on it. Each click stores a reset type before launching, and the shared
 * result callback reads that type, forwards it with the returned bag codes as this activity's
 * result, and finishes.
 */
package it.syneno.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;

import entities.TechAir;
import entities.User;

import it.syneno.NewBaseActivity;

import java.util.Objects;

import tools.PrintLog;
import tools.Utils;
import tools.intents.IntentsParameters;
import tools.manager.SessionManager;

import viewModel.BaseViewModel;

public class ServiceMaintenanceActivity extends NewBaseActivity<BaseViewModel> {

    private static final String TAG = "ServiceMaintenanceActivity";

    private View mViewAirbag, mViewBattery, mViewElectronic, mViewGasInflation;
    private TechAir selectedTechAir, connectedTechAir;
    private boolean isConnected;
    /**
     * Overwritten by every entry click just before launching, so the result callback reports the
     * service that was opened last.
     */
    private Utils.TECH_AIR_VEST_RESET_TYPE mResetType = Utils.TECH_AIR_VEST_RESET_TYPE.RESET_AIR_BAG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_maintenence);

        findViewById(R.id.barImageLeft).setOnClickListener(this::onBackClicked);
        mViewAirbag = findViewById(R.id.view_airbag);
        mViewBattery = findViewById(R.id.view_battery);
        mViewElectronic = findViewById(R.id.view_electronic);
        mViewGasInflation = findViewById(R.id.view_gas_inflator);

        mViewAirbag.setOnClickListener(this::onAirbagClick);
        mViewBattery.setOnClickListener(this::onBatteryClicked);
        mViewElectronic.setOnClickListener(this::onElectronicClicked);
        mViewGasInflation.setOnClickListener(this::onGasInflationClicked);

        // `isConnected` becomes true only here, when the session already holds a connected device,
        // or on a later CONNECTED event whose device serial matches the selected one.
        connectedTechAir = SessionManager.getInstance(this).connectedTechAir;
        selectedTechAir = SessionManager.getInstance(ServiceMaintenanceActivity.this).selectedTechAir;
        if (connectedTechAir != null) {
            isConnected = true;
            showViewsForUsers(Utils.getTechVestType(connectedTechAir));
        } else if (selectedTechAir != null) {
            showViewsForUsers(Utils.getTechVestType(selectedTechAir));
        }

        // The observer is tied to this activity's lifecycle, so updates stop when it is destroyed.
        getViewModel().onTechVestConnectionStateChanged().observe(this, this::onTechVestConnectionStateChanged);
    }

    private void onTechVestConnectionStateChanged(Pair<Pair<Long, String>, Pair<Utils.BLE_CONNECTION_STATUS, Utils.TechVestType>> statusPair) {
        connectedTechAir = SessionManager.getInstance(this).connectedTechAir;
        selectedTechAir = SessionManager.getInstance(ServiceMaintenanceActivity.this).selectedTechAir;
        switch (statusPair.second.first) {
            case CONNECTED:
                // Serials are compared ignoring case. A connection to a vest other than the
                // selected one leaves the entries as they are and marks the screen as not
                // connected.
                if (connectedTechAir != null && selectedTechAir != null && connectedTechAir.getSerialNumber().equalsIgnoreCase(selectedTechAir.getSerialNumber())) {
                    isConnected = true;
                    showViewsForUsers(statusPair.second.second);
                } else {
                    isConnected = false;
                }

                break;
            // Any other status leaves the state and the entries unchanged.
            case DISCONNECTED:
                isConnected = false;
                Toast.makeText(this, getString(R.string.not_a_techAir_whit_this_code), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void showViewsForUsers(Utils.TechVestType techVestType) {
        // `requireNonNull` throws if the vest type cannot be resolved. Tech 5 and Avertum set the
        // flag that hides the battery entry for level-2 dealers.
        showServicesView(Objects.requireNonNull(techVestType) == Utils.TechVestType.TECH_5 ||
                Objects.requireNonNull(techVestType) == Utils.TechVestType.TECH_AVERTUM);
    }

    private void showServicesView(boolean isTech5_Avertum_VestConnected) {
        //show/hide services based on the dealer level of the current user
        User mUser = SessionManager.getInstance(this).currentUser;
        // The current user is dereferenced without a null check, so a user must be in the session
        // before this screen opens.
        if (mUser.isDealer()) {
            Utils.TECH_AIR_USER_TYPE techAirDealerType = Utils.getTechAirDealerLevel(mUser.getDealerLevel());
            // Dealer levels not listed here leave each entry's visibility as the layout set it.
            switch (techAirDealerType) {
                case DEALER_LEVEL_0:
                    mViewAirbag.setVisibility(View.VISIBLE);
                    mViewBattery.setVisibility(View.GONE);
                    mViewElectronic.setVisibility(View.GONE);
                    mViewGasInflation.setVisibility(View.VISIBLE);
                    break;
                case DEALER_LEVEL_1:
                    mViewAirbag.setVisibility(View.GONE);
                    mViewBattery.setVisibility(View.GONE);
                    mViewElectronic.setVisibility(View.GONE);
                    mViewGasInflation.setVisibility(View.VISIBLE);
                    break;
                case DEALER_LEVEL_2:
                    mViewAirbag.setVisibility(View.VISIBLE);
                    mViewBattery.setVisibility(isTech5_Avertum_VestConnected ? View.GONE : View.VISIBLE);
                    mViewElectronic.setVisibility(View.VISIBLE);
                    mViewGasInflation.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            // Non-dealers only ever see the gas inflator entry.
            mViewAirbag.setVisibility(View.GONE);
            mViewBattery.setVisibility(View.GONE);
            mViewElectronic.setVisibility(View.GONE);
            mViewGasInflation.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public BaseViewModel getViewModel() {
        // `ViewModelProvider` scoped to this activity returns the same instance on every call, so
        // the observer and any later callers share one view model.
        return new ViewModelProvider(this).get(BaseViewModel.class);
    }

    private void onBackClicked(View view) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_OK);
    }

    private void onGasInflationClicked(View view) {
        mResetType = Utils.TECH_AIR_VEST_RESET_TYPE.RESET_GAS_INFLATION;
        Intent intent = new Intent(this, ServiceGasInflatorCodeActivity.class);
        launchSomeActivity.launch(intent);
    }

    private void onElectronicClicked(View view) {
        mResetType = Utils.TECH_AIR_VEST_RESET_TYPE.RESET_ECU;
        Intent intent = new Intent(this, ServiceECUCodeActivity.class);
        launchSomeActivity.launch(intent);
    }

    private void onBatteryClicked(View view) {
        mResetType = Utils.TECH_AIR_VEST_RESET_TYPE.RESET_BATTERY;
        Intent intent = new Intent(this, ServiceBatteryCodeActivity.class);
        launchSomeActivity.launch(intent);
    }

    private void onAirbagClick(View view) {
        // Only the airbag service needs a live connection to the selected vest; the other entries
        // launch regardless.
        if (isConnected) {
            mResetType = Utils.TECH_AIR_VEST_RESET_TYPE.RESET_AIR_BAG;
            openServiceBagInsertCodesActivity();
        } else {
            Toast.makeText(this, getString(R.string.not_a_techAir_whit_this_code), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity is started, as the Activity Result API requires. All four entries share this
     * callback.
     */
    private final ActivityResultLauncher<Intent> launchSomeActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Results other than OK are ignored and this menu stays open.
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        Intent mIntentResult = new Intent();
                        mIntentResult.putExtra(IntentsParameters.Extra.EXTRA_KEY_RESET_TYPE, mResetType.value);
                        // The returned Intent is used without a null check, so child screens must
                        // return data with OK. When its extras are missing, the result is only
                        // logged and the menu stays open. `getString` yields null for absent keys,
                        // so services that return no bag codes forward null values.
                        if (data.getExtras() != null) {
                            String mBagCode = data.getExtras().getString(IntentsParameters.Extra.EXTRA_KEY_BAG_CODE);
                            String mNewBagCode = data.getExtras().getString(IntentsParameters.Extra.EXTRA_KEY_NEW_BAG_CODE);
                            mIntentResult.putExtra(IntentsParameters.Extra.EXTRA_KEY_BAG_CODE, mBagCode);
                            mIntentResult.putExtra(IntentsParameters.Extra.EXTRA_KEY_NEW_BAG_CODE, mNewBagCode);
                            setResult(RESULT_OK, mIntentResult);
                            finish();
                        } else {
                            PrintLog.e(TAG, " SomeThing Wrong with Intent Data ");
                        }
                    }
                }
            });

    public void openServiceBagInsertCodesActivity() {
        // Reached only from a connected airbag click, which has already stored `RESET_AIR_BAG`.
        Intent intent = new Intent(this, ServiceAirBagCodeActivity.class);
        launchSomeActivity.launch(intent);
    }


}
