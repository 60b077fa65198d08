/*
 * Builds the settings screen for the current user and the selected TechAir, showing firmware,
 * working hours and app version, and opens the activities for messages, firmware, reports,
 * documents, units, running mode, checklist, maintenance and hours reset. onCreateView binds
 * views, applies the do-not-disturb interruption filter and subscribes to view model LiveData that
 * toggle update badges. reload, run on each onResume, recomputes row visibility from the selected
 * vest's type and connection state held by SessionManager. BleManager writes packets to the vest,
 * for example the fire packet once the OTP dialog reports success. updateNavBar fills the host
 * MainActivity's bar.
 */
package fragment;

import android.app.NotificationManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import entities.SendReportManager;
import entities.TechAir;
import entities.User;

import it.syneno.MyApplication;
import it.syneno.app.CheckListServiceActivity;
import it.syneno.app.ChooseRunningModeActivity;
import it.syneno.app.DisplayWledFirmwareUpdateActivity;
import it.syneno.app.DocumentsListActivity;
import it.syneno.app.FirmwareUpdateActivity;
import it.syneno.app.MainActivity;
import it.syneno.app.R;
import it.syneno.app.ResetWorkingHoursActivity;
import it.syneno.app.SendReportActivity;
import it.syneno.app.UnitOfMeasurementActivity;
import it.syneno.app.eMessagesListActivity;

import java.io.File;

import kotlin.Triple;

import supportUI.MyDialog;
import supportUI.RoundedView;

import tools.GattAttributes;
import tools.PrintLog;
import tools.Utils;
import tools.manager.BleManager;
import tools.manager.SessionManager;

public class SettingsFragment extends HomeFragment implements View.OnClickListener {

    View root;
    RoundedView viewActionFire;
    LinearLayout layoutEMessage, layoutSendReport, layoutFirmware,layoutDocuments,layoutUnitOfMeasurement, layoutRunningMode;
    TextView txtWhValue, txtFwVersion, txtAppVersion;
    /**
     * Row that opens the working-hours reset screen; shown only while the selected vest is not
     * disconnected.
     */
    private View mViewResetHour;




    /**
     * Singletons captured in onCreateView; every other method reads vest and user state through
     * them.
     */
    BleManager bleManager;
    SessionManager sessionManager;

    /**
     * Recreated each time the fire action is tapped; its listeners refer to the newest instance.
     */
    MyDialog dialogLocalOtp;

    /**
     * Starts at init and is set to waitResetWorkingHours just before the reset packet is written.
     */
    private SendReportManager.State currentState = SendReportManager.State.init;






    /**
     * Display-firmware row, shown only for a connected TECH_10 vest; its text holds the display
     * firmware version.
     */
    private View mViewLedDisplayFirmware;
    TextView mTvLedDisplayFirmware;
    View viewBadgeSoftware, viewBadgeDisplayFirmware;

    /**
     * Maintenance row whose visibility reload decides per vest type and dealer status.
     */
    private View mViewMaintainance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_settings,container,false);
        sessionManager = SessionManager.getInstance(getContext());
        bleManager = BleManager.getInstace(getContext());
        viewActionFire = root.findViewById(R.id.viewActionFire);
        layoutEMessage = root.findViewById(R.id.viewEMessage);
        layoutSendReport = root.findViewById(R.id.viewSendReport);
        viewBadgeSoftware = root.findViewById(R.id.viewBadge_software);
        layoutFirmware = root.findViewById(R.id.viewFirmware);
        layoutDocuments = root.findViewById(R.id.viewDocuments);
        layoutUnitOfMeasurement = root.findViewById(R.id.viewUnitOfMeasurement);
        layoutRunningMode = root.findViewById(R.id.viewRunningMode);

        txtFwVersion = root.findViewById(R.id.txtFwValue);
        txtAppVersion = root.findViewById(R.id.txtAppVersion);
        txtWhValue = root.findViewById(R.id.txtWhValue);
        mTvLedDisplayFirmware = root.findViewById(R.id.tv_display_firmware);
        viewBadgeDisplayFirmware = root.findViewById(R.id.viewBadge_display);

        mViewLedDisplayFirmware = root.findViewById(R.id.view_display_firmware);

        View viewCheckListService = root.findViewById(R.id.view_service_checklist);
        mViewMaintainance = root.findViewById(R.id.view_service_mantainance);

        mViewResetHour = root.findViewById(R.id.viewWorkingsHours);

        viewActionFire.setOnClickListener(this);
        layoutEMessage.setOnClickListener(this);
        layoutSendReport.setOnClickListener(this);
        layoutFirmware.setOnClickListener(this);
        layoutDocuments.setOnClickListener(this);
        layoutUnitOfMeasurement.setOnClickListener(this);
        layoutRunningMode.setOnClickListener(this);
        mViewLedDisplayFirmware.setOnClickListener(this);

        // These three rows use method references, while the other rows share onClick and are told
        // apart by identity.
        mViewResetHour.setOnClickListener(this::openResetHoursFragment);
        viewCheckListService.setOnClickListener(this::openCheckListService);
        mViewMaintainance.setOnClickListener(this::openServiceMaintenance);


        // Silence all notifications while the user has do-not-disturb enabled
        MyApplication.changeInterruptionFiler(getContext(), !sessionManager.currentUser.doNotDisturb() ? NotificationManager.INTERRUPTION_FILTER_ALL : NotificationManager.INTERRUPTION_FILTER_NONE );



        // The fire row starts INVISIBLE, which keeps its space in the layout.
        viewActionFire.setVisibility(View.INVISIBLE);

        // The service checklist row is offered only to dealers.
        if(sessionManager.currentUser.isDealer()){
            viewCheckListService.setVisibility(View.VISIBLE);
        }else{
            viewCheckListService.setVisibility(View.GONE);
        }
        // A fixed version suffix is appended to the localized label.
        txtAppVersion.setText(getResources().getString(R.string.App_version) + " 2.3.33");

        // Observers are bound to the view lifecycle owner, so they are removed when the view is
        // destroyed and do not pile up when the view is recreated.
        getViewModel().onFirmwareUpdateAvailable().observe(getViewLifecycleOwner(), this::onFirmwareUpdateAvailable);
        // The display-firmware observer is registered only if the vest selected at view creation
        // is TECH_10. If another vest is selected later, the observer is not registered until the
        // view is rebuilt.
        if (sessionManager != null && sessionManager.selectedTechAir != null && Utils.getTechVestType(sessionManager.selectedTechAir).equals(Utils.TechVestType.TECH_10)) {
            getViewModel().onTech10DisplayFirmwareUpdateAvailable().observe(getViewLifecycleOwner(), this::onTech10DisplayFirmwareUpdateAvailable);
        }
        return root;
    }

    private void openServiceMaintenance(View view) {
        ((MainActivity) requireActivity()).openServiceMaintenanceActivity();
    }

    /**
     * Only the Boolean in the third element's pair is used; it turns the display badge on or off.
     */
    private void onTech10DisplayFirmwareUpdateAvailable(Triple<Utils.TechVestType, Pair<Long, String>, Pair<Boolean, File>> techVestTypeStringPairTriple) {
        if (techVestTypeStringPairTriple.getThird().first) {
            viewBadgeDisplayFirmware.setVisibility(View.VISIBLE);
        } else {
            viewBadgeDisplayFirmware.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the software badge from the same Boolean, then re-applies the display-firmware row rule
     * so the row follows the latest emission.
     */
    private void onFirmwareUpdateAvailable(Triple<Utils.TechVestType, Pair<Long, String>, Pair<Boolean, File>> techVestTypePairTriple) {
        PrintLog.e("SettingsFragment", "onFirmwareUpdateAvailable: " + techVestTypePairTriple.toString());
        if (techVestTypePairTriple.getThird().first) {
            viewBadgeSoftware.setVisibility(View.VISIBLE);
        } else {
            viewBadgeSoftware.setVisibility(View.GONE);
        }
        // Visible only when a session and vest exist, the vest is TECH_10 and it is not
        // disconnected. Any failed check hides the row.
        if (sessionManager != null && sessionManager.selectedTechAir != null && Utils.getTechVestType(sessionManager.selectedTechAir).equals(Utils.TechVestType.TECH_10) && !sessionManager.selectedTechAir.getState().equals(TechAir.StateTechAir.disconnected)) {
            mViewLedDisplayFirmware.setVisibility(View.VISIBLE);
        } else {
            mViewLedDisplayFirmware.setVisibility(View.GONE);
        }
    }

    private void openCheckListService(View view) {
        startActivity(new Intent(getActivity(), CheckListServiceActivity.class));
    }

    private void openResetHoursFragment(View view) {
        // Without a selected vest there is nothing to reset, so a toast is shown instead.
        if (sessionManager.selectedTechAir == null) {
            Toast.makeText(getContext(), R.string.Select_techair, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(new Intent(getActivity(), ResetWorkingHoursActivity.class));
    }

    /**
     * Order matters: the state is set, the zeroed hours are shown locally, and only then is the
     * reset packet written to the vest.
     */
    private void onResetWorkingHoursClick(View view) {
        currentState = SendReportManager.State.waitResetWorkingHours;
        ApplyResetMinute();

        bleManager.write(GattAttributes.PACK_RESET_WORKING_MINUTES, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    private void ApplyResetMinute() {
        // Does nothing when no vest is selected. Otherwise it zeroes the stored minutes and
        // refreshes the label from the vest's HH:mm formatter.
        if (sessionManager.selectedTechAir != null) {
            sessionManager.selectedTechAir.setWorkingMinutes(0);
            txtWhValue.setText(sessionManager.selectedTechAir.getWorkingHoursFormatHHmm());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("onResume","Settings");
        // Runs on every resume so the rows reflect any vest change or connection change made on
        // other screens.
        this.reload();
    }

    /**
     * No-op without a session or selected vest, so earlier visibility stays; reload hides the
     * reset row itself in the no-vest case.
     */
    private void showResetHourAndLedDisplayFirmwareButton() {
        if (sessionManager == null) return;
        TechAir techAir = sessionManager.selectedTechAir;
        if (techAir != null) {
            Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
            TechAir.StateTechAir state = techAir.getState();

            // The reset-hours row is shown for any state except disconnected.
            if (!state.equals(TechAir.StateTechAir.disconnected)) {
                mViewResetHour.setVisibility(View.VISIBLE);
            } else {
                mViewResetHour.setVisibility(View.GONE);
            }
            if (techVestType.equals(Utils.TechVestType.TECH_10) && !state.equals(TechAir.StateTechAir.disconnected)) {

                mViewLedDisplayFirmware.setVisibility(View.VISIBLE);
                mTvLedDisplayFirmware.setText(techAir.getFirmware_tech10_display());


            } else {
                mViewLedDisplayFirmware.setVisibility(View.GONE);
            }
            // On disconnect both update badges are hidden, overriding anything the LiveData
            // observers set earlier.
            if (state.equals(TechAir.StateTechAir.disconnected)) {
                viewBadgeSoftware.setVisibility(View.GONE);
                viewBadgeDisplayFirmware.setVisibility(View.GONE);

            }
        }
    }

    public void reload(){

        // Without a session or current user the method returns and leaves every view as it was.
        if(sessionManager == null){
            return;
        }
        if(sessionManager.currentUser == null)
            return;
        User user = sessionManager.currentUser;

        if(sessionManager.selectedTechAir != null){
            txtFwVersion.setText(sessionManager.selectedTechAir.getFirmware());
            txtWhValue.setText(sessionManager.selectedTechAir.getWorkingHoursFormatHHmm());
            showResetHourAndLedDisplayFirmwareButton();
            // The running-mode row depends on whether the vest offers an algorithm choice.
            layoutRunningMode.setVisibility(sessionManager.selectedTechAir.choiceAlgorithmAvailbe() ? View.VISIBLE: View.GONE);

            TechAir selectedTechAir = sessionManager.selectedTechAir;

            Utils.TechVestType techVestType = Utils.getTechVestType(selectedTechAir);

            // Maintenance visibility by vest type. For example, a TECH_7 with tech style 1 and a
            // non-dealer user gets INVISIBLE, keeping the space. The same vest with another style,
            // or any TECH_7 for a dealer, gets VISIBLE.
            switch (techVestType) {

                case TECH_OFF_ROAD: {

                    mViewMaintainance.setVisibility(View.VISIBLE);
                    break;
                }
                case TECH_7: {

                    if (user.isDealer()){
                        mViewMaintainance.setVisibility(View.VISIBLE);
                    } else {
                        if(selectedTechAir.getTechStyle() == 1){
                            mViewMaintainance.setVisibility(View.INVISIBLE);
                        }else{
                            mViewMaintainance.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }

                case TECH_3_V2:
                case TECH_5_PLASMA:{

                    mViewMaintainance.setVisibility(View.VISIBLE);
                    break;
                }

                // Types not listed show maintenance to dealers only.
                default: {
                    if (user.isDealer()) {

                        mViewMaintainance.setVisibility(View.VISIBLE);
                    }else {

                        mViewMaintainance.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        }else{
            // With no vest selected the vest-dependent rows are hidden; the display-firmware row
            // is left as it was.
            mViewResetHour.setVisibility(View.GONE);
            layoutRunningMode.setVisibility(View.GONE);
            mViewMaintainance.setVisibility(View.GONE);
        }






    }

    @Override
    public void onClick(View view) {
        // Matches views by reference against the bound fields rather than by id.
        if(view == viewActionFire){
            // The OTP dialog is given the ids of its cancel button, code field and pin view inside
            // dialog_local_otp.
            MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
            option.setResButtonCancel(R.id.dialogViewActionCancel);
            option.setResCodeOtp(R.id.dialoCodeOtp);
            option.setResOtpTextView(R.id.dialogPinView);
            option.setOnClickListenerCancel(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogLocalOtp.dialog.dismiss();
                }
            });

            option.setOtpEnter(new MyDialog.OtpEnter() {
                @Override
                public void onOtpEnter(boolean v) {
                    // When OtpEnter reports true, the dialog closes and the fire packet is
                    // written. When it reports false, the dialog content is refreshed and the
                    // dialog stays open.
                    if(v){
                        dialogLocalOtp.dialog.dismiss();
                        bleManager.write(GattAttributes.PACK_FIRE_TECHAIR, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    }else{
                        dialogLocalOtp.updateContentView();
                    }
                }
            });



            dialogLocalOtp = new MyDialog(getContext(), R.layout.dialog_local_otp,option);
            dialogLocalOtp.dialog.show();
        }else if(view == layoutEMessage){
            Intent i = new Intent(getActivity(), eMessagesListActivity.class);
            startActivity(i);
        }else if(view == layoutFirmware){
            // Firmware, display firmware, report and documents all require a selected vest.
            // Messages, units and running mode open without one.
            if(sessionManager.selectedTechAir == null){
                Toast.makeText(getContext(), R.string.Select_techair, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent i = new Intent(getActivity(), FirmwareUpdateActivity.class);
            startActivity(i);
        } else if (view == mViewLedDisplayFirmware) {
            if(sessionManager.selectedTechAir == null){
                Toast.makeText(getContext(), R.string.Select_techair, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent i = new Intent(getActivity(), DisplayWledFirmwareUpdateActivity.class);
            startActivity(i);
        }
        else if(view == layoutSendReport){
            if(sessionManager.selectedTechAir == null){
                Toast.makeText(getContext(), R.string.Select_techair, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent i = new Intent(getActivity(), SendReportActivity.class);
            startActivity(i);
        }else if(view == layoutDocuments){
            if(sessionManager.selectedTechAir == null){
                Toast.makeText(getContext(), R.string.Select_techair, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent i = new Intent(getActivity(), DocumentsListActivity.class);
            startActivity(i);
        }else if(view == layoutUnitOfMeasurement){
            Intent i = new Intent(getActivity(), UnitOfMeasurementActivity.class);
            startActivity(i);
        } else if (view == layoutRunningMode) {
            Intent i = new Intent(getActivity(), ChooseRunningModeActivity.class);
            startActivity(i);
        }
    }

    @Override
    public void updateNavBar() {

        try {

            // Same guards as the profile screen: base update first, then stop if the fragment is
            // detached or the title is not ready.
            super.updateNavBar();
            if (getActivity() == null)
                return;
            if (((MainActivity) getActivity()).title == null)
                return;
            ((MainActivity) getActivity()).title.setText(R.string.Settings);
            ((MainActivity) getActivity()).barImageRight.setVisibility(View.INVISIBLE);
            ((MainActivity) getActivity()).barImageLeft.setVisibility(View.INVISIBLE);
            if (sessionManager.selectedTechAir != null) {
                ((MainActivity) getActivity()).subTitle.setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).subTitle.setText(sessionManager.selectedTechAir.getName());
            } else {
                ((MainActivity) getActivity()).subTitle.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Errors are printed and shown in an alert instead of ending the activity.
            e.printStackTrace();
            PrintLog.showAlertDialogMessage(requireActivity(), " SettingsFragment updateNavBar " ,e);
        }
    }
}
