/*
 * Battery-code replacement screen built on BaseServiceCodeActivity: the overrides supply its
 * layout, texts and hooks, and onSaveClicked receives the two codes. Saving needs a selected vest.
 * Its type picks the accepted seven-character prefixes, which the new code must always match and
 * the old code only when it is longer than seven characters. A code that passes opens a
 * non-cancelable checklist warning, and its confirm button calls callTechAirBattery on the view
 * model with both codes. Scan results that carry a file path are stored in mChkListFileImage and
 * passed to loadPhoto.
 */
package it.syneno.app;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import entities.TechAir;

import java.io.File;

import tools.Utils;
import tools.intents.IntentsParameters;

public class ServiceBatteryCodeActivity extends BaseServiceCodeActivity {

    /**
     * Read again from the session in onCreateCalled and in onSaveClicked, so a save uses the vest
     * selected at that moment.
     */
    private TechAir connectedSelectedTechAir;
    /**
     * Non-null only while the checklist warning is open; showCheckListInfo reads it to refuse a
     * second dialog.
     */
    private Dialog dialogCheckListInfo;
    private boolean isNewAirBagClicked;

    /**
     * The old code may be left empty. The type validators below check it only when it is longer
     * than seven characters.
     */
    @Override
    protected boolean isOldCodeOptional() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_service_battery_insert_codes;
    }

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.service_battery_title);
    }

    @Override
    protected String getTextInfoTitle() {
        return getString(R.string.battery_section_enter_the_battery_codes);
    }

    /**
     * The old-code field gets no title; its label comes from the hint.
     */
    @Override
    protected String getOldCodeTextFieldTitle() {
        return "";
    }

    @Override
    protected String getOldCodeTextHint() {
        return getString(R.string.battery_section_old_battery_code);
    }

    @Override
    protected void loadPhoto(File filename) {
        //Empty Block Not Used in this case
    }

    @Override
    protected String getNewCodeTextFieldTitle() {
        return "";
    }

    @Override
    protected String getNewCodeTextHint() {
        return getString(R.string.battery_section_new_battery_code);
    }

    @Override
    protected String getWhereIsCodeText() {
        return getString(R.string.battery_section_where_battery_code);
    }

    /**
     * Wires the where-is-code text and shows the selected vest's name, if any, as the subtitle.
     */
    @Override
    protected void onCreateCalled() {
        findViewById(R.id.tv_where_is_code).setOnClickListener(this::onClickWhereIsBatteryCode);

        connectedSelectedTechAir = sessionManager.selectedTechAir;
        if (connectedSelectedTechAir != null) { //None device connected
            ((TextView) findViewById(R.id.subTitle)).setText(connectedSelectedTechAir.getName());
        }
    }

    /**
     * Returns the selected TechAir itself, which may be null when none is selected.
     */
    @Override
    protected TechAir getTechVestType() {
        return connectedSelectedTechAir;
    }

    /**
     * Only a RESULT_OK result that carries a file path does anything. The file is kept in
     * mChkListFileImage and handed to loadPhoto.
     */
    private final ActivityResultLauncher<Intent> launchScanCodeActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    if (data.hasExtra(IntentsParameters.Extra.EXTRA_KEY_FILE_PATH)) {
                        mChkListFileImage = new File(data.getStringExtra(IntentsParameters.Extra.EXTRA_KEY_FILE_PATH));
                        loadPhoto(mChkListFileImage);
                    }
                }
            });


    private void openScanOldBarCodeActivity(View view) {
        isNewAirBagClicked = false;

        Intent scanAirBagActivityIntent = new Intent(this, ScanServiceAirbagCodeActivity.class);
        launchScanCodeActivity.launch(scanAirBagActivityIntent);
    }

    private void openScanNewBarCodeActivity(View view) {
        isNewAirBagClicked = true;

        Intent scanAirBagActivityIntent = new Intent(this, ScanServiceAirbagCodeActivity.class);
        launchScanCodeActivity.launch(scanAirBagActivityIntent);
    }


    /**
     * Compares the first seven characters of both codes ignoring case; both must have at least
     * seven characters, or substring throws.
     */
    private boolean isFirstSevenDigitSame(String oldBatteryCode, String newBatteryCode) {

        //check: Old first 7 Digit is Equal to the New
        String firstSevenDigitOldBatteryCode = oldBatteryCode.substring(0, 7);
        String firstSevenDigitBatteryCode = newBatteryCode.substring(0, 7);

        return firstSevenDigitOldBatteryCode.equalsIgnoreCase(firstSevenDigitBatteryCode);
    }


    /**
     * Like every prefix helper below, this needs at least seven characters. Callers ensure it by
     * checking the new code's length first and checking the old code only when it is longer than
     * seven characters. Matching ignores case.
     */
    private boolean isTech5FirstSevenDigitValid(String batteryCode) {
        //Check: first 7 digits equal to "E10002F" or "E130080"
        String firstSevenDigitBatteryCode = batteryCode.substring(0, 7);

        return firstSevenDigitBatteryCode.equalsIgnoreCase("E10002F")
                || firstSevenDigitBatteryCode.equalsIgnoreCase("E130080");
    }

    private boolean isTech3FirstSevenDigitValid(String newBatteryCode) {
        //Check: first 7 digits equal to "E130180" or "E10000Y"
        String firstSevenDigitNewBatteryCode = newBatteryCode.substring(0, 7);

        return firstSevenDigitNewBatteryCode.equalsIgnoreCase("E130180")
                || firstSevenDigitNewBatteryCode.equalsIgnoreCase("E10000Y");
    }

    private boolean isTech7FirstSevenDigitValid(String newBatteryCode) {
        //Check: first 7 digits equal to "E130080"
        String firstSevenDigitNewBatteryCode = newBatteryCode.substring(0, 7);

        return firstSevenDigitNewBatteryCode.equalsIgnoreCase("E130080");
    }

    private boolean isTech10FirstSevenDigitValid(String newBatteryCode) {
        //Check: first 7 digits equal to "E502245"
        String firstSevenDigitNewBatteryCode = newBatteryCode.substring(0, 7);

        return firstSevenDigitNewBatteryCode.equalsIgnoreCase("E502245");
    }

    private boolean isTechOffRoadFirstSevenDigitValid(String newBatteryCode) {
        //Check: first 7 digits equal to "E130180"
        String firstSevenDigitNewBatteryCode = newBatteryCode.substring(0, 7);

        return firstSevenDigitNewBatteryCode.equalsIgnoreCase("E130180");
    }

    /**
     * An old code of seven characters or fewer is accepted unchecked, e.g. an empty one or
     * "E10002F" itself. An old-code error is reported before the new code is looked at.
     */
    private boolean isTech5Valid(String oldBatteryCode, String newBatteryCode) {

        if (oldBatteryCode.length() > 7) {
            if (!isTech5FirstSevenDigitValid(oldBatteryCode)) {
                onOldCodeError(getString(R.string.not_valid_battery_code));
                return false;
            }
        }


        if (!isTech5FirstSevenDigitValid(newBatteryCode)) {
            onNewCodeError(getString(R.string.not_valid_battery_code));
            return false;
        }

        return true;
    }

    /**
     * Serves both TECH_3 and TECH_3_V2, with the same old-then-new order and the same length rule
     * for the old code.
     */
    private boolean isTech3Valid(String oldBatteryCode, String newBatteryCode) {

        if (oldBatteryCode.length() > 7) {
            if (!isTech3FirstSevenDigitValid(oldBatteryCode)) {
                onOldCodeError(getString(R.string.not_valid_battery_code));
                return false;
            }
        }


        if (!isTech3FirstSevenDigitValid(newBatteryCode)) {
            onNewCodeError(getString(R.string.not_valid_battery_code));
            return false;
        }

        return true;
    }

    /**
     * Accepts a single prefix, the same one that also passes for TECH_5 and TECH_AVERTUM.
     */
    private boolean isTech7Valid(String oldBatteryCode, String newBatteryCode) {

        if (oldBatteryCode.length() > 7) {
            if (!isTech7FirstSevenDigitValid(oldBatteryCode)) {
                onOldCodeError(getString(R.string.not_valid_battery_code));
                return false;
            }
        }


        if (!isTech7FirstSevenDigitValid(newBatteryCode)) {
            onNewCodeError(getString(R.string.not_valid_battery_code));
            return false;
        }

        return true;
    }

    /**
     * Accepts a single prefix that no other type shares.
     */
    private boolean isTech10Valid(String oldBatteryCode, String newBatteryCode) {

        if (oldBatteryCode.length() > 7) {
            if (!isTech10FirstSevenDigitValid(oldBatteryCode)) {
                onOldCodeError(getString(R.string.not_valid_battery_code));
                return false;
            }
        }


        if (!isTech10FirstSevenDigitValid(newBatteryCode)) {
            onNewCodeError(getString(R.string.not_valid_battery_code));
            return false;
        }

        return true;
    }

    /**
     * Also used for TECH_5_PLASMA, so both types accept the same single prefix.
     */
    private boolean isTechOffRoadValid(String oldBatteryCode, String newBatteryCode) {

        if (oldBatteryCode.length() > 7) {
            if (!isTechOffRoadFirstSevenDigitValid(oldBatteryCode)) {
                onOldCodeError(getString(R.string.not_valid_battery_code));
                return false;
            }
        }


        if (!isTechOffRoadFirstSevenDigitValid(newBatteryCode)) {
            onNewCodeError(getString(R.string.not_valid_battery_code));
            return false;
        }

        return true;
    }

    /**
     * Uses the TECH_5 prefix set, so an Avertum battery passes the same prefix checks as a TECH_5
     * one.
     */
    private boolean isTechAvertumValid(String oldBatteryCode, String newBatteryCode) {

        if (oldBatteryCode.length() > 7) {
            if (!isTech5FirstSevenDigitValid(oldBatteryCode)) {
                onOldCodeError(getString(R.string.not_valid_battery_code));
                return false;
            }
        }


        if (!isTech5FirstSevenDigitValid(newBatteryCode)) {
            onNewCodeError(getString(R.string.not_valid_battery_code));
            return false;
        }

        return true;
    }

    /**
     * Stops with a toast when no vest is selected. Otherwise it validates by vest type, marking
     * the failing field and stopping, or opens the checklist warning.
     */
    @Override
    protected void onSaveClicked(String oldBatteryCode, String newBatteryCode) {

        connectedSelectedTechAir = sessionManager.selectedTechAir;
        if (connectedSelectedTechAir != null) { //None device connected
            ((TextView) findViewById(R.id.subTitle)).setText(connectedSelectedTechAir.getName());
        } else {
            Toast.makeText(this, getString(R.string.no_tech_air_device_selected), Toast.LENGTH_SHORT).show();
            return;
        }


        // Worked case for TECH_7: old "E130080A1" and new "E130080B2" differ, the new one has nine
        // characters, and both prefixes match, so the warning opens.
        Utils.TechVestType techVestType = Utils.getTechVestType(connectedSelectedTechAir);

        if (!isTechAirBatteryCodeValid(techVestType, oldBatteryCode, newBatteryCode)) {
            return;
        }

        showCheckListInfo(oldBatteryCode, newBatteryCode);
    }

    /**
     * Nothing is sent until the confirm button is pressed; the codes travel to the view model call
     * as captured parameters.
     */
    private void showCheckListInfo(final String oldBatteryCode,
                                   final String newBatteryCode) {
        // Returns early while a dialog is open, so repeated Save taps cannot
        // open a second one.
        if (dialogCheckListInfo != null) return;

        dialogCheckListInfo = new Dialog(this, R.style.DialogTheme);
        dialogCheckListInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogCheckListInfo.setContentView(R.layout.dialog_left_deployment_alert);
        dialogCheckListInfo.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogCheckListInfo.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Not cancelable, so back and outside taps leave it open; only the confirm button closes
        // it.
        dialogCheckListInfo.setCancelable(false);
        dialogCheckListInfo.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        TextView dialogTitle = dialogCheckListInfo.findViewById(R.id.dialogTitle);
        dialogTitle.setText(getString(R.string.service_checklist_warning));

        TextView dialogMessage = dialogCheckListInfo.findViewById(R.id.dialogMessage);
        dialogMessage.setText(getString(R.string.service_checklist_warning_message));

        View dialogBtnConfirm = dialogCheckListInfo.findViewById(R.id.dialogBtnConfirm_left);
        // The field is cleared on dismiss, so a later Save can open the warning again.
        dialogBtnConfirm.setOnClickListener((view) -> {
            dialogCheckListInfo.dismiss();
            dialogCheckListInfo = null;

            getViewModel().callTechAirBattery(this, oldBatteryCode, newBatteryCode);
        });

        dialogCheckListInfo.show();
    }

    /**
     * Order matters: the sameness check runs first, so two empty codes report "codes are the same"
     * rather than an invalid code. The length check must come before the switch because the prefix
     * helpers read seven characters.
     */
    private boolean isTechAirBatteryCodeValid(Utils.TechVestType techVestType,
                                              String oldBatteryCode,
                                              String newBatteryCode) {

        //Check: old code and New are the same
        if (oldBatteryCode.toLowerCase().replace(" ", "")
                .equals(newBatteryCode.toLowerCase().replace(" ", ""))) {
            onNewCodeError(getResources().getString(R.string.code_are_same));
            return false;
        }


        // The prefix checks read the first 7 characters: a shorter new code is not valid.
        if (newBatteryCode.length() < 7) {
            onNewCodeError(getString(R.string.not_valid_battery_code));
            return false;
        }

        // Each case returns its validator's result; TECH_3_V2 shares the TECH_3 rules and
        // TECH_5_PLASMA the off-road rules.
        switch (techVestType) {
            case TECH_10:
                //Check: first 7 digits equal to "E502245"
                return isTech10Valid(oldBatteryCode, newBatteryCode);

            case TECH_3:
            case TECH_3_V2:
                //Check: first 7 digits equal to "E130180" or "E10000Y"
                return isTech3Valid(oldBatteryCode, newBatteryCode);

            case TECH_5:
                //Check: first 7 digits equal to "E10002F" or "E130080"
                return isTech5Valid(oldBatteryCode, newBatteryCode);

            case TECH_7:
                //Check: first 7 digits equal to "E130080"
                return isTech7Valid(oldBatteryCode, newBatteryCode);

            case TECH_AVERTUM:
                //Check: first 7 digits equal to "E10002F" or "E130080"
                return isTechAvertumValid(oldBatteryCode, newBatteryCode);

            case TECH_5_PLASMA:
            case TECH_OFF_ROAD:
                //Check: first 7 digits equal to "E130180"
                return isTechOffRoadValid(oldBatteryCode, newBatteryCode);
        }

        // A vest type with no case above skips the prefix checks and is accepted once the sameness
        // and length checks pass.
        return true;
    }
}
