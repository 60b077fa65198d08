/*
 * Lets a dealer zero the working-hours counter of the selected device. onCreate shows the current
 * hours from the SessionManager's selected device and makes the reset action visible only to
 * dealers. Tapping it opens a confirmation dialog, refused if no device is selected or it is
 * disconnected. Confirming zeroes the local minutes, refreshes the label and writes the reset
 * packet through the BleManager singleton.
 */
package it.syneno.app;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import entities.SendReportManager;
import entities.TechAir;

import supportUI.MyDialog;

import tools.GattAttributes;
import tools.manager.BleManager;
import tools.manager.SessionManager;

public class ResetWorkingHoursActivity extends ListenerBleEventActivity {


    private TextView mTvWorkingHours;
    SessionManager sessionManager;
    /**
     * Kept as a field so the dialog's click listeners can dismiss the same dialog they belong to.
     */
    MyDialog dialogChangeNameTechAir;

    /**
     * Moved to waitResetWorkingHours right before the reset packet is written.
     */
    private SendReportManager.State currentState = SendReportManager.State.init;
    BleManager bleManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_working_hours);

        findViewById(R.id.imageLeft).setOnClickListener(this::onBackClick);
        View view1 = findViewById(R.id.view_action_minute_reset);
        view1.setOnClickListener(this::showResetHoursDialogAlert);
        mTvWorkingHours = findViewById(R.id.tv_working_hours);

        sessionManager = SessionManager.getInstance(this);
        bleManager = BleManager.getInstace(this);

        // Without a selected device, the label keeps its layout text.
        if (sessionManager.selectedTechAir != null) {
            mTvWorkingHours.setText(sessionManager.selectedTechAir.getWorkingHoursFormatHHmm());
        }

        // The reset action is made visible only for a dealer with a selected device. This check
        // also needs currentUser to be non-null whenever a device is selected.
        if (sessionManager.selectedTechAir != null && sessionManager.currentUser.isDealer())
            view1.setVisibility(View.VISIBLE);


    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Updates the state and the local display before writing, so the label shows zero minutes as
     * soon as the write is issued, without waiting for any reply from the device.
     */
    private void onResetWorkingHoursClick() {
        currentState = SendReportManager.State.waitResetWorkingHours;
        ApplyResetMinute();
        bleManager.write(GattAttributes.PACK_RESET_WORKING_MINUTES, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    private void ApplyResetMinute() {
        if (sessionManager.selectedTechAir != null) {
            sessionManager.selectedTechAir.setWorkingMinutes(0);
            mTvWorkingHours.setText(sessionManager.selectedTechAir.getWorkingHoursFormatHHmm());
        }
    }

    private void showResetHoursDialogAlert(View view) {
        // A missing or disconnected device shows a prompt to select one and opens no dialog, so
        // the reset write is never sent to an unreachable device.
        if (sessionManager.selectedTechAir == null || sessionManager.selectedTechAir.getState().equals(TechAir.StateTechAir.disconnected)) {
            Toast.makeText(this, R.string.Select_techair, Toast.LENGTH_SHORT).show();
            return;
        }


        MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
        option.setTitle(getResources().getString(R.string.reset_working_hour_title));
        option.setMessage(getResources().getString(R.string.reset_working_hour_message));
        option.setButtonTitleCancel(getResources().getString(R.string.Cancel));
        option.setButtonTitleConfirm(getResources().getString(R.string.Confirm));
        // Puts the device name into the dialog's edit-text hint. Each setRes call maps an option
        // to a view id inside dialog_reset_hours_alert.
        option.setHintEditText("" + sessionManager.selectedTechAir.getName());
        option.setResTitle(R.id.dialogTitle);
        option.setResMessage(R.id.dialogMessage);
        option.setResButtonConfirm(R.id.dialogBtnConfirm);
        option.setResButtonCancel(R.id.dialogBtnCancel);
        option.setResEditText(R.id.editText);

        option.setOnClickListenerCancel(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogChangeNameTechAir.dismiss();
            }
        });

        option.setOnClickListenerConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the reset first, then closes the dialog. Cancel only closes it.
                onResetWorkingHoursClick();
                dialogChangeNameTechAir.dismiss();
            }
        });

        // Assigned before show() so that dialogChangeNameTechAir already refers to this dialog
        // when either button is clicked.
        dialogChangeNameTechAir = new MyDialog(this, R.layout.dialog_reset_hours_alert, option);
        dialogChangeNameTechAir.show();

    }
}
