/*
 * Collects old and new ECU codes plus optional airbag codes for the selected TechAir vest, checks
 * them, and asks for confirmation before passing them to the view model. Base-class hooks supply
 * titles, hints and the layout, while onCreateCalled binds the airbag fields and camera buttons. A
 * camera button marks which airbag field is the target and then opens the scanner, and the scan
 * result is written into that field. On save, the vest type selects a fixed seven-character prefix
 * that the new code, and any non-empty old code, must start with. Only after that check passes
 * does the checklist dialog appear, and its confirm button starts the ECU call.
 */
package it.syneno.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import entities.TechAir;

import java.io.File;

import supportUI.TextField;

import tools.Utils;
import tools.intents.IntentsParameters;

/**
 * <p>Description: Class {@link ServiceECUCodeActivity} is the class
 * used to get the ECUCode.
 * </p>
 */
public class ServiceECUCodeActivity extends BaseServiceCodeActivity {

    private final String TAG = ServiceECUCodeActivity.class.getSimpleName();

    /**
     * Camera buttons that each open the scanner for one of the two airbag code fields.
     */
    private ImageView mImgNewBagCode, mImgOldBagCode;

    /**
     * Airbag code fields whose text is read in onSaveClicked and filled by scan results.
     */
    private TextField txtOldAirBagCode;
    private TextField txtNewAirBagCode;
    /**
     * Chooses which airbag field receives the next scan result. True means the new field and false
     * means the old one.
     */
    private boolean isNewAirBagCilcked;
    /**
     * Bundle key used to keep isNewAirBagCilcked across activity recreation.
     */
    private static final String STATE_NEW_AIRBAG_CLICKED = "state_new_airbag_clicked";

    /**
     * Non-null only while the checklist dialog is open, so showCheckListInfo can refuse to open a
     * second copy.
     */
    private Dialog dialogCheckListInfo;
    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. Every scan launch in this class goes through this single
     * launcher.
     */
    private final ActivityResultLauncher<Intent> launchScanCodeActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {

        @Override
        public void  onActivityResult(ActivityResult result) {
            // Cancelled or failed scans leave both fields unchanged.
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();

                // A RESULT_OK reply without the scanned-code extra is ignored.
                if (data.hasExtra(IntentsParameters.Extra.EXTRA_KEY_SERVICE_SCANNED_CODE)) {
                    String mCode = data.getStringExtra(IntentsParameters.Extra.EXTRA_KEY_SERVICE_SCANNED_CODE);

                    // The flag set by the button that opened the scanner decides which field is
                    // overwritten.
                    if (isNewAirBagCilcked) {
                        txtNewAirBagCode.editText.setText(mCode);
                    } else {
                        txtOldAirBagCode.editText.setText(mCode);
                    }

                }
            }
        }
    });

    /**
     * Vest captured from the session in onCreateCalled and returned to the base class by
     * getTechVestType.
     */
    private TechAir connectedSelectedTechAir;

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.service_ecu_title);
    }

    @Override
    protected String getTextInfoTitle() {
        return getString(R.string.ecu_section_enter_the_ecu_airbag_codes);
    }
    @Override
    protected String getOldCodeTextFieldTitle() {
        return "";
    }
    @Override
    protected String getOldCodeTextHint() {
        return getString(R.string.ecu_section_old_ecu_code);
    }
    @Override
    protected String getNewCodeTextFieldTitle() {
        return "";
    }
    @Override
    protected String getNewCodeTextHint() {
        return getString(R.string.ecu_section_new_ecu_code);
    };

    @Override
    protected String getWhereIsCodeText() {
        return getString(R.string.ecu_section_where_ecu_code);
    }

    /**
     * Runs from the base class's creation flow. It expects the layout from getLayoutId to contain
     * all the ids looked up here.
     */
    @Override
    protected void onCreateCalled() {

        txtOldAirBagCode = findViewById(R.id.txtField_old_air_bag);
        txtNewAirBagCode = findViewById(R.id.txtField_new_air_bag_code);

        mImgOldBagCode = findViewById(R.id.btn_camera_air_bag_old);

        mImgNewBagCode = findViewById(R.id.btn_camera_new_air_bag_code);

        mImgNewBagCode.setOnClickListener(this::openScanNewBarCodeActivity);
        mImgOldBagCode.setOnClickListener(this::openScanOldBarCodeActivity);

        findViewById(R.id.tv_where_is_code).setOnClickListener(this::onClickWhereIsEcuCode);
        findViewById(R.id.tv_where_is_air_bag_code).setOnClickListener(this::onClickWhereIsAirBagCode);

        // If no vest is selected, the subtitle keeps its layout text and getTechVestType returns
        // null.
        connectedSelectedTechAir = sessionManager.selectedTechAir;

        if (connectedSelectedTechAir != null) {
            TextView subTitle = findViewById(R.id.subTitle);
            subTitle.setText(connectedSelectedTechAir.getName());
        }
    }

    @Override
    protected TechAir getTechVestType() {
        return connectedSelectedTechAir;
    }

    @Override
    protected void loadPhoto(File uri) {

    }

    /**
     * Without this, recreating the activity while the scanner is open would reset the flag to
     * false, and a scan started from the new-code button would land in the old field.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_NEW_AIRBAG_CLICKED, isNewAirBagCilcked);
    }

    /**
     * Android calls this only when a saved Bundle exists, so savedInstanceState is non-null here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isNewAirBagCilcked = savedInstanceState.getBoolean(STATE_NEW_AIRBAG_CLICKED, false);
    }

    /**
     * Sets the target flag before launching, because the result callback reads it later.
     */
    private void openScanOldBarCodeActivity(View v) {

        isNewAirBagCilcked = false;
        Intent intent = new Intent(this, ScanServiceAirbagCodeActivity.class);
        launchScanCodeActivity.launch(intent);
    }

    private void openScanNewBarCodeActivity(View v) {

        isNewAirBagCilcked = true;
        Intent intent = new Intent(this, ScanServiceAirbagCodeActivity.class);
        launchScanCodeActivity.launch(intent);
    }

    /**
     * Each prefix check compares only the first seven characters, ignoring case, against a fixed
     * literal. The seven sibling methods below differ only in that literal.
     */
    private boolean isTech5FirstSevenDigitValid(String techCode) {

        // Guards substring(0, 7), which would throw StringIndexOutOfBoundsException on a shorter
        // code, so a six-character code returns false.
        if (techCode.length() < 7)
            return false;

        String firstSevenChars = techCode.substring(0, 7);

        return firstSevenChars.equalsIgnoreCase("E502611");
    }

    private boolean isTech3FirstSevenDigitValid(String techCode) {

        if (techCode.length() < 7)
            return false;

        String firstSevenChars = techCode.substring(0, 7);

        return firstSevenChars.equalsIgnoreCase("E502257");
    }

    private boolean isTech3V2FirstSevenDigitValid(String techCode) {

        if (techCode.length() < 7)
            return false;

        String firstSevenChars = techCode.substring(0, 7);

        return firstSevenChars.equalsIgnoreCase("E50001R");
    }

    private boolean isTech7FirstSevenDigitValid(String techCode) {

        if (techCode.length() < 7)
            return false;

        String firstSevenChars = techCode.substring(0, 7);

        return firstSevenChars.equalsIgnoreCase("E50000N");
    }

    private boolean isTech10FirstSevenDigitValid(String techCode) {

        if (techCode.length() < 7)
            return false;

        String firstSevenChars = techCode.substring(0, 7);

        return firstSevenChars.equalsIgnoreCase("E502247");
    }

    private boolean isTechOffRoadFirstSevenDigitValid(String techCode) {

        if (techCode.length() < 7)
            return false;

        String firstSevenChars = techCode.substring(0, 7);

        return firstSevenChars.equalsIgnoreCase("E502275");
    }

    private boolean isTechPlasmaFirstSevenDigitValid(String techCode) {

        if (techCode.length() < 7)
            return false;

        String firstSevenChars = techCode.substring(0, 7);

        return firstSevenChars.equalsIgnoreCase("E50001G");
    }

    /**
     * Checks the new code first, so when both codes are wrong only the new field gets an error. An
     * empty old code is accepted because the old code is optional.
     */
    private boolean isTech5Valid(String oldCode, String newCode) {

        if (!isTech5FirstSevenDigitValid(newCode)) {
            String errorMessage = getString(R.string.not_valid_ecu_code);

            onNewCodeError(errorMessage);

            return false;
        }

        if (!oldCode.isEmpty() && !isTech5FirstSevenDigitValid(oldCode)) {
            String errorMessage = getString(R.string.not_valid_ecu_code);

            onOldCodeError(errorMessage);

            return false;
        }

        return true;
    }

    /**
     * Same flow as isTech5Valid, but with the TECH_3 prefix.
     */
    private boolean isTech3Valid(String oldCode, String newCode) {

        if (!isTech3FirstSevenDigitValid(newCode)) {
            String errorMessage = getString(R.string.not_valid_ecu_code);

            onNewCodeError(errorMessage);

            return false;
        }

        if (!oldCode.isEmpty() && !isTech3FirstSevenDigitValid(oldCode)) {
            String errorMessage = getString(R.string.not_valid_ecu_code);

            onOldCodeError(errorMessage);

            return false;
        }

        return true;
    }

    /**
     * Same flow as isTech5Valid, but with the TECH_3_V2 prefix.
     */
    private boolean isTech3V2Valid(String oldCode, String newCode) {

        if (!isTech3V2FirstSevenDigitValid(newCode)) {
            String errorMessage = getString(R.string.not_valid_ecu_code);

            onNewCodeError(errorMessage);

            return false;
        }

        if (!oldCode.isEmpty() && !isTech3V2FirstSevenDigitValid(oldCode)) {
            String errorMessage = getString(R.string.not_valid_ecu_code);

            onOldCodeError(errorMessage);

            return false;
        }

        return true;
    }

    /**
     * Same flow as isTech5Valid, but with the TECH_7 prefix.
     */
    private boolean isTech7Valid(String oldCode, String newCode) {

        if (!isTech7FirstSevenDigitValid(newCode)) {
            String errorMessage = getString(R.string.not_valid_ecu_code);

            onNewCodeError(errorMessage);

            return false;
        }

        if (!oldCode.isEmpty() && !isTech7FirstSevenDigitValid(oldCode)) {
            String errorMessage = getString(R.string.not_valid_ecu_code);

            onOldCodeError(errorMessage);

            return false;
        }

        return true;
    }

    /**
     * Same flow as isTech5Valid, but with the TECH_10 prefix.
     */
    private boolean isTech10Valid(String oldCode, String newCode) {

        if (!isTech10FirstSevenDigitValid(newCode)) {
            String errorMessage = getString(R.string.not_valid_ecu_code);

            onNewCodeError(errorMessage);

            return false;
        }

        if (!oldCode.isEmpty() && !isTech10FirstSevenDigitValid(oldCode)) {
            String errorMessage = getString(R.string.not_valid_ecu_code);

            onOldCodeError(errorMessage);

            return false;
        }

        return true;
    }

    /**
     * Same flow as isTech5Valid, but with the off-road prefix.
     */
    private boolean isTechOffRoadValid(String oldCode, String newCode) {

        if (!isTechOffRoadFirstSevenDigitValid(newCode)) {
            String errorMessage = getString(R.string.not_valid_ecu_code);

            onNewCodeError(errorMessage);

            return false;
        }

        if (!oldCode.isEmpty() && !isTechOffRoadFirstSevenDigitValid(oldCode)) {
            String errorMessage = getString(R.string.not_valid_ecu_code);

            onOldCodeError(errorMessage);

            return false;
        }

        return true;
    }

    /**
     * Same flow as isTech5Valid, but with the plasma prefix.
     */
    private boolean isTechPlasmaValid(String oldCode, String newCode) {

        if (!isTechPlasmaFirstSevenDigitValid(newCode)) {
            String errorMessage = getString(R.string.not_valid_ecu_code);

            onNewCodeError(errorMessage);

            return false;
        }

        if (!oldCode.isEmpty() && !isTechPlasmaFirstSevenDigitValid(oldCode)) {
            String errorMessage = getString(R.string.not_valid_ecu_code);

            onOldCodeError(errorMessage);

            return false;
        }

        return true;
    }

    /**
     * Uses the same prefix check as TECH_5, so both vest types accept exactly the same codes.
     */
    private boolean isTechAvertumValid(String oldCode, String newCode) {

        if (!isTech5FirstSevenDigitValid(newCode)) {
            String errorMessage = getString(R.string.not_valid_ecu_code);

            onNewCodeError(errorMessage);

            return false;
        }

        if (!oldCode.isEmpty() && !isTech5FirstSevenDigitValid(oldCode)) {
            String errorMessage = getString(R.string.not_valid_ecu_code);

            onOldCodeError(errorMessage);

            return false;
        }

        return true;
    }

    /**
     * Matches the validators, which skip the prefix check when the old code is empty.
     */
    @Override
    protected boolean isOldCodeOptional() {
        return true;
    }

    /**
     * Runs only with a selected vest. A code shorter than seven characters is rejected first, then
     * the airbag texts are read, then the ECU codes are validated, and only a valid pair opens the
     * dialog.
     */
    @Override
    protected void onSaveClicked(String oldEcuCode, String newEcuCode) {
        // Read fresh from the session rather than from connectedSelectedTechAir, so the subtitle
        // follows the current selection.
        TechAir techAir = sessionManager.selectedTechAir;

        if (techAir != null) {
            TextView subTitle = findViewById(R.id.subTitle);
            subTitle.setText(techAir.getName());

            // A new code with fewer than seven characters fails here for every vest type,
            // including types the later switch would otherwise accept by default.
            if (newEcuCode.length() < 7) {
                String errorMessage = getString(R.string.not_valid_ecu_code);

                onNewCodeError(errorMessage);

                return;
            }

            Utils.TechVestType mTechVestType = Utils.getTechVestType(techAir);

            String mOldAirBagCode = "";
            String mNewAirBagCode = "";

            // Empty strings are the fallback, so a missing Editable is passed on as an empty code
            // and never as null.
            if (txtOldAirBagCode.editText.getText() != null) {
                mOldAirBagCode = txtOldAirBagCode.editText.getText().toString();
            }

            if (txtNewAirBagCode.editText.getText() != null) {
                mNewAirBagCode = txtNewAirBagCode.editText.getText().toString();
            }

            // Only spaces are removed from airbag codes, so "AB 12" is sent as "AB12". Other
            // whitespace is kept.
            if (mOldAirBagCode.contains(" ")) {
                mOldAirBagCode = mOldAirBagCode.replace(" ", "");
            }

            if (mNewAirBagCode.contains(" ")) {
                mNewAirBagCode = mNewAirBagCode.replace(" ", "");
            }

            // The ECU codes reach the validator and the view model exactly as given, with spaces
            // only ignored in the equality check.
            if (!isTechAirEcuCodeValid(mTechVestType, oldEcuCode, newEcuCode)) {
                return;
            } else {
                showCheckListInfo(mOldAirBagCode, mNewAirBagCode, oldEcuCode, newEcuCode);
            }

        } else {
            Toast.makeText(this, getString(R.string.no_tech_air_device_selected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a full-screen, non-cancelable warning and defers the ECU call until the user confirms.
     * It returns at once if a dialog is already open.
     */
    private void showCheckListInfo(String mOldAirBagCode, String mNewAirBagCode, String oldEcuCode, String newEcuCode) {

        if (dialogCheckListInfo != null) {
            return;
        }

        dialogCheckListInfo = new Dialog(this, R.style.DialogTheme);
        dialogCheckListInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogCheckListInfo.setContentView(R.layout.dialog_left_deployment_alert);
        dialogCheckListInfo.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogCheckListInfo.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Back presses and outside touches cannot close the dialog, and the only listener set here
        // is on the confirm button.
        dialogCheckListInfo.setCancelable(false);
        dialogCheckListInfo.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        ((TextView) dialogCheckListInfo.findViewById(R.id.dialogTitle)).setText(getString(R.string.service_checklist_warning));
        ((TextView) dialogCheckListInfo.findViewById(R.id.dialogMessage)).setText(getString(R.string.service_checklist_warning_message));

        // Clearing the field after dismissing allows a later save to open the dialog again.
        dialogCheckListInfo.findViewById(R.id.dialogBtnConfirm_left).setOnClickListener(view -> {

            dialogCheckListInfo.dismiss();
            dialogCheckListInfo = null;
            // The codes captured when the dialog opened are the ones sent, even if the fields
            // change while it is showing.
            getViewModel().callTechAirEcu(this, mOldAirBagCode, mNewAirBagCode, oldEcuCode, newEcuCode);
        });

        dialogCheckListInfo.show();
    }

    /**
     * Rejects identical old and new codes, then dispatches on vest type to the matching prefix
     * validator. Vest types not listed pass without a prefix check.
     */
    private boolean isTechAirEcuCodeValid(Utils.TechVestType mTechVestType,
                                          String mOldBagCode, String mNewBagCode) {

        // Codes are compared ignoring case and spaces
        if (mOldBagCode.toLowerCase().replace(" ", "").equals(mNewBagCode.toLowerCase().replace(" ", ""))) {

            // For example, "AB 12" against "ab12" counts as the same code, and the error is
            // reported on the new-code field.
            String errorMessage = getResources().getString(R.string.code_are_same);

            onNewCodeError(errorMessage);

            return false;
        }

        switch (mTechVestType) {
            case TECH_5:
                return isTech5Valid(mOldBagCode, mNewBagCode);

            case TECH_3:
                return isTech3Valid(mOldBagCode, mNewBagCode);

            case TECH_3_V2:
                return isTech3V2Valid(mOldBagCode, mNewBagCode);

            case TECH_7:
                return isTech7Valid(mOldBagCode, mNewBagCode);

            case TECH_10:
                return isTech10Valid(mOldBagCode, mNewBagCode);

            case TECH_AVERTUM:
                return isTechAvertumValid(mOldBagCode, mNewBagCode);

            case TECH_OFF_ROAD:
                return isTechOffRoadValid(mOldBagCode, mNewBagCode);

            case TECH_5_PLASMA:
                return isTechPlasmaValid(mOldBagCode, mNewBagCode);

            // Any vest type not covered above passes, so for it only the length check in
            // onSaveClicked applies.
            default:
                return true;
        }
    }

    /**
     * For the five listed vest types, it checks the old airbag code and then the new one with
     * Utils.isBagCodeValid, stopping at the first failure and setting that field's error text.
     */
    private boolean isTechAirBagCodeValid(Utils.TechVestType mTechVestType,
                                          String mOldTechAirBagCode, String mNewTechAirBagCode) {

        switch (mTechVestType) {
            case TECH_5:
            case TECH_3:
            case TECH_3_V2:
            case TECH_10:
            case TECH_AVERTUM:

                // This returns before the new code is checked, so at most one field shows an error
                // per call.
                if (!Utils.isBagCodeValid(mOldTechAirBagCode)) {
                    txtOldAirBagCode.setTextError(getResources().getString(R.string.not_a_bag_code));
                    return false;
                }

                if (!Utils.isBagCodeValid(mNewTechAirBagCode)) {
                    txtNewAirBagCode.setTextError(getResources().getString(R.string.not_a_bag_code));
                    return false;
                }
                break;

            // These vest types skip the airbag format check entirely, as does the default branch.
            case TECH_7:
            case TECH_OFF_ROAD:
            case TECH_5_PLASMA:
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * The base class inflates this layout, and it must contain the airbag fields, camera buttons
     * and subtitle that this activity looks up.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_service_ecu_insert_codes;
    }

}
