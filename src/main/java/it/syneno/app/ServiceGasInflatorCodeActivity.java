/*
 * Collects a new gas inflator code, an optional old code and a country for the TechAir device
 * selected in the session, and checks the new code against rules for the device type. It then
 * sends the report through a view model. Overridden hooks give the shared service-code screen its
 * layout, titles and hints, and `onSaveClicked` receives the two codes. A save runs in this order:
 * device and country checks, code validation, an optional left/right inflator choice, a checklist
 * warning, and finally the view-model call. `isCountryValid` is set only by the country dialog
 * callback. Each of the two dialog fields is non-null while its dialog is open and blocks a second
 * copy of that dialog.
 */
package it.syneno.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import entities.TechAir;

import fragment.dialog.CountryListDialog;

import java.io.File;
import java.util.Arrays;

import supportUI.MyDialog;

import tools.Utils;

public class ServiceGasInflatorCodeActivity extends BaseServiceCodeActivity {

    private final String TAG = "ServiceGasInflatorCodeActivity";
    /**
     * A single dialog instance is reused for every tap, and its `countries` array is also the
     * reference list that `checkCountryValid` matches against.
     */
    private final CountryListDialog countryListDialog = new CountryListDialog();
    private MyDialog dialogLeftRightInflator;
    private TextView mTvCountryError, mTvCountryName;
    /**
     * Starts false, so every save is refused with the country error until a listed country has
     * been picked from the dialog.
     */
    private boolean isCountryValid = false;
    /**
     * Non-null exactly while the checklist dialog is showing; `showCheckListInfo` returns early
     * while it is set.
     */
    private Dialog dialogCheckListInfo;
    private TechAir selectedTechAir;

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.service_gas_inflator_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_service_gas_inflator;
    }

    @Override
    protected String getTextInfoTitle() {
        return getString(R.string.gas_inflator_section_enter_the_gas_inflator_codes);
    }

    @Override
    protected String getOldCodeTextFieldTitle() {
        return "";
    }

    @Override
    protected String getOldCodeTextHint() {
        return getString(R.string.gas_inflator_section_old_gas_inflator_code);
    }

    @Override
    protected String getNewCodeTextFieldTitle() {
        return "";
    }

    @Override
    protected String getNewCodeTextHint() {
        return getString(R.string.gas_inflator_section_new_gas_inflator_code);
    }

    @Override
    protected String getWhereIsCodeText() {
        return getString(R.string.gas_inflator_section_where_inflator_code);
    }

    @Override
    protected void onCreateCalled() {
        mTvCountryName = findViewById(R.id.tv_country);
        mTvCountryError = findViewById(R.id.tv_country_error);
        findViewById(R.id.tv_where_is_code).setOnClickListener(this::onClickWhereIsInflatorCode);
        // The device is captured once at creation; validation, the subtitle refresh and the report
        // all use this copy.
        selectedTechAir = sessionManager.selectedTechAir;
        if (selectedTechAir != null) {
            ((TextView) findViewById(R.id.subTitle)).setText(selectedTechAir.getName());
        }
        mTvCountryName.setOnClickListener(this::onCountryNameClicked);
    }

    @Override
    protected void loadPhoto(File photoFile) {
    }

    @Override
    protected boolean isOldCodeOptional() {
        return true;
    }

    @Override
    protected TechAir getTechVestType() {
        return selectedTechAir;
    }

    /**
     * The match uses `List.contains`, so it is an exact, case-sensitive string comparison: a name
     * must equal an entry of the array to pass. The same call also shows or hides the error label,
     * so the label always matches the flag.
     */
    private void checkCountryValid(String userSelectedCountry) {
        isCountryValid = Arrays.asList(countryListDialog.countries).contains(userSelectedCountry);
        if (!isCountryValid) {
            mTvCountryError.setText(getString(R.string.service_gas_inflator_country_error));
            mTvCountryError.setVisibility(View.VISIBLE);
        } else {
            mTvCountryError.setVisibility(View.GONE);
        }
    }

    //on click on country name
    private void onCountryNameClicked(View view) {
        showCountryDialog();
    }

    public void showCountryDialog() {

        // Each call replaces the callback, so only the latest one fires. It writes the chosen name
        // into `mTvCountryName`, and `onSaveClicked` later reads the country from that label.
        countryListDialog.setCountryNameSelectedCallback(new CountryListDialog.CountryNameSelectedCallback() {
            @Override
            public void onCountryNameSelected(String countryName) {
                mTvCountryName.setText(countryName);
                checkCountryValid(countryName);
            }
        });
        countryListDialog.show(getSupportFragmentManager(), "countryListDialog");
    }

    private boolean isFirstTwoDigitSame(String oldCode, String newCode) {
        Log.e(TAG, "isFirstTwoDigitSame: " + oldCode + " " + newCode);
        // Both codes need at least two characters, or `substring` throws.
        return (oldCode.substring(0, 2).equalsIgnoreCase(newCode.substring(0, 2)));
    }

    private boolean isFourDigitSame(String oldCode, String newCode) {
        Log.e(TAG, "isFourDigitSame: " + oldCode + " " + newCode);
        // Compares the characters at indexes 2 to 5, so both codes need at least six characters.
        return (oldCode.substring(2, 6).equalsIgnoreCase(newCode.substring(2, 6)));
    }

    @Override
    protected void onSaveClicked(String oldCode, String newCode) {
        // With no device there is nothing to validate or report against, so only a toast is shown.
        if (selectedTechAir == null) {
            Toast.makeText(this, getString(R.string.no_tech_air_device_selected), Toast.LENGTH_SHORT).show();
            return;
        }
        ((TextView) findViewById(R.id.subTitle)).setText(selectedTechAir.getName());
        Utils.TechVestType techVestType = Utils.getTechVestType(selectedTechAir);
        // Relies on the flag from the last dialog pick rather than re-reading the label. With no
        // valid pick, the code is not validated and the country error is shown again.
        if (isCountryValid) {
            // The validator shows its own error text through `onNewCodeError`, so this method only
            // stops here.
            if (!isTechAirGasInflatorCodeValid(techVestType, newCode)) {
                return;
            }
            String mSelectedCountry = mTvCountryName.getText().toString();
            switch (techVestType) {
                case TECH_OFF_ROAD:
                    // Off-road devices always go through the left/right inflator choice before the
                    // checklist.
                    showLeftRightInflatorPopUp(selectedTechAir, mSelectedCountry, oldCode, newCode);
                    break;
                case TECH_7:
                    // Only tech style 0 goes through the left/right inflator choice here; other
                    // styles send the report alone, as the default types do.
                    if (selectedTechAir.getTechStyle() == 0) {
                        showLeftRightInflatorPopUp(selectedTechAir, mSelectedCountry, oldCode, newCode);
                    } else {
                        showCheckListInfo(null, mSelectedCountry, oldCode, newCode, false);
                    }
                    break;
                default:
                    // Passing a null device makes the checklist's confirm button use the shorter
                    // view-model call, which carries no device and no side.
                    showCheckListInfo(null, mSelectedCountry, oldCode, newCode, false);
                    break;
            }

        } else {
            mTvCountryError.setText(getString(R.string.service_gas_inflator_country_error));
            mTvCountryError.setVisibility(View.VISIBLE);
        }


    }


    private void showLeftRightInflatorPopUp(TechAir techAir, String mSelectedCountry, String oldCode, String newCode) {
        // Keeps a single left/right dialog open. The field is cleared by any of its buttons or by a
        // back/outside cancel.
        if (dialogLeftRightInflator != null) {
            return;
        }
        // The options bind the layout's "left" button as the confirm action (side flag true) and
        // its cancel button as the cancel action. Both clear the field so a later save can open
        // the dialog again.
        MyDialog.MyDialogOption myDialogOption = new MyDialog.MyDialogOption();
        myDialogOption.setResTitle(R.id.dialog_left_right_title);
        myDialogOption.setResMessage(R.id.dialog_left_right_message);
        myDialogOption.setResButtonConfirm(R.id.dialog_left_right_btn_left);
        myDialogOption.setResButtonCancel(R.id.dialog_left_right_btn_cancel);
        myDialogOption.setOnClickListenerCancel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogLeftRightInflator.dismiss();
                dialogLeftRightInflator = null;
            }
        });
        myDialogOption.setOnClickListenerConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogLeftRightInflator.dismiss();
                dialogLeftRightInflator = null;
                showCheckListInfo(techAir, mSelectedCountry, oldCode, newCode, true);
            }
        });

        dialogLeftRightInflator = new MyDialog(this, R.layout.dialog_gas_inflator_left_right, myDialogOption);
        // The right button is not part of `MyDialogOption`, so its listener is attached to the
        // inner dialog after construction; it continues with the side flag false.
        Button btn_right = dialogLeftRightInflator.dialog.findViewById(R.id.dialog_left_right_btn_right);
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogLeftRightInflator.dismiss();
                dialogLeftRightInflator = null;
                showCheckListInfo(techAir, mSelectedCountry, oldCode, newCode, false);
            }
        });
        // Without this reset, a back press or outside tap would leave the field set, and the early
        // return above would block the popup from then on.
        dialogLeftRightInflator.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogLeftRightInflator = null;
            }
        });
        dialogLeftRightInflator.show();
    }


    private void showCheckListInfo(TechAir techAir, String mSelectedCountry, String oldCode, String newCode, boolean isLeftInflator) {
        if (dialogCheckListInfo != null) {
            return;
        }
        // The dialog cannot be cancelled, so only its confirm button closes it and clears the
        // guard field.
        dialogCheckListInfo = new Dialog(this, R.style.DialogTheme);
        dialogCheckListInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogCheckListInfo.setContentView(R.layout.dialog_left_deployment_alert);
        dialogCheckListInfo.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Fills the screen over a transparent background, and dimming is cleared so the activity
        // stays undimmed behind it.
        dialogCheckListInfo.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialogCheckListInfo.setCancelable(false);
        dialogCheckListInfo.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ((TextView) dialogCheckListInfo.findViewById(R.id.dialogTitle)).setText(getString(R.string.service_checklist_warning));
        ((TextView) dialogCheckListInfo.findViewById(R.id.dialogMessage)).setText(getString(R.string.service_checklist_warning_message));
        // The field is cleared before the report call, so a later save can show the warning again.
        // A non-null `techAir` only arrives from the left/right popup, and only then is the side
        // flag sent.
        dialogCheckListInfo.findViewById(R.id.dialogBtnConfirm_left).setOnClickListener(view -> {
            dialogCheckListInfo.dismiss();
            dialogCheckListInfo = null;
            if (techAir != null) {
                getViewModel().callTechAirGasInflation(this, techAir, mSelectedCountry, oldCode, newCode, isLeftInflator);
            } else {
                getViewModel().callTechAirGasInflation(this, mSelectedCountry, oldCode, newCode);
            }
        });
        dialogCheckListInfo.show();
    }

    /**
     * A blank or whitespace-only code fails with the "enter new code" message. Otherwise the
     * prefix check is case-sensitive. Tech 5, Tech 10 and Avertum need an "R2" prefix. Off-road,
     * Tech 3 and Tech 3 V2 reject it and need a fixed block at indexes 2 to 5. Tech 5 Plasma
     * accepts codes starting with "EA" or exactly 12 characters long. For example, Tech 3 with
     * "AB9397X" has no "R2" prefix and its block "9397" matches, so it is accepted.
     */
    private boolean isTechAirGasInflatorCodeValid(Utils.TechVestType techVestType, String newInflatorCode) {
        if (newInflatorCode.trim().isEmpty()) {
            onNewCodeError(getString(R.string.gas_inflator_enter_new_code));
            return false;
        } else {
            switch (techVestType) {
                case TECH_OFF_ROAD:
                    if (newInflatorCode.startsWith("R2")) {
                        onNewCodeError(getString(R.string.gas_inflator_code_not_valid));
                        return false;
                    }
                    return isTech2DigitShouldSameDigitValid(newInflatorCode, "2534");
                case TECH_7:
                    // Tech 7 style 1 follows the "R2" prefix rule; every other style follows the
                    // same 2534-block rule as off-road.
                    if (selectedTechAir.getTechStyle() == 1) {
                        if (!newInflatorCode.startsWith("R2")) {
                            onNewCodeError(getString(R.string.gas_inflator_code_not_valid));
                            return false;
                        }
                        return true;
                    } else {
                        if (newInflatorCode.startsWith("R2")) {
                            onNewCodeError(getString(R.string.gas_inflator_code_not_valid));
                            return false;
                        }
                        return isTech2DigitShouldSameDigitValid(newInflatorCode, "2534");
                    }
                case TECH_3:
                case TECH_3_V2:
                    if (newInflatorCode.startsWith("R2")) {
                        onNewCodeError(getString(R.string.gas_inflator_code_not_valid));
                        return false;
                    }
                    return isTech2DigitShouldSameDigitValid(newInflatorCode, "9397");
                case TECH_5:
                case TECH_10:
                case TECH_AVERTUM: {
                    if (!newInflatorCode.startsWith("R2")) {
                        onNewCodeError(getString(R.string.gas_inflator_code_not_valid));
                        return false;
                    } else {
                        return true;
                    }
                }
                case TECH_5_PLASMA:
                    if (newInflatorCode.startsWith("EA") || newInflatorCode.length() == 12) {
                        return true;
                    }
                    onNewCodeError(getString(R.string.gas_inflator_code_not_valid));
                    return false;
            }
            // Device types without a case here accept any non-blank code.
            return true;
        }
    }

    //checks that characters 2 to 6 of the code match the expected code
    private boolean isTech4DigitValid(String inflatorCode, String shouldCode) {
        // The length test runs first so `substring` cannot throw. For example, "XX2534" with
        // "2534" gives true, while "XX253" is too short and gives false.
        return (inflatorCode.length() >= 6 && inflatorCode.substring(2, 6).equalsIgnoreCase(shouldCode));
    }

    private boolean isTech2DigitShouldSameDigitValid(String newCode, String digit4CodeShouldBe) {
        return isTech4DigitValidation(newCode, digit4CodeShouldBe);
    }

    private boolean isTech5_7_10_avertum_Valid(String oldCode, String newCode, String shouldCode) {
        return isTech4DigitValidation(newCode, shouldCode);
    }

    /**
     * Reports the error itself, so callers can simply return the result.
     */
    private boolean isTech4DigitValidation(String newCode, String shouldCode) {
        if (!isTech4DigitValid(newCode, shouldCode)) {
            onNewCodeError(getString(R.string.gas_inflator_code_not_valid));
            return false;
        }
        return true;
    }
}
