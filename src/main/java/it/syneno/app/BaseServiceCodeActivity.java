/*
 * Provides the shared screen for entering an old and a new code, typed or filled in from a scanner
 * screen, and hands both to a subclass on save. onCreate inflates the subclass layout and wires
 * the scan buttons, text fields and save button. It then fills titles, hints and help text from
 * the abstract getters and calls onCreateCalled last. Both scan buttons open the same scanner
 * through one launcher, and the newCodeClicked flag, kept across recreation, decides which field
 * gets the returned code. A returned file path instead stores a photo, rechecks the save button
 * and has the subclass show it, while the help buttons show a picture chosen by vest type in a
 * dialog.
 */
package it.syneno.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.textfield.TextInputEditText;

import entities.TechAir;

import java.io.File;
import java.util.Objects;

import supportUI.MyDialog;
import supportUI.RoundedView;
import supportUI.TextField;

import tools.PrintLog;
import tools.Utils;
import tools.intents.IntentsParameters;
import tools.manager.SessionManager;

public abstract class BaseServiceCodeActivity extends KeyboardListenerActivity implements TextField.TextFieldListener {
    private RoundedView mBtnSave;
    private TextField txtOldCodeBag;
    private TextField txtNewCodeBag;
    private View btnScanOldBagQr;
    private View btnScanNewBagQr;
    private TextView mTvWhereIsCode;
    /**
     * Clears a field each time it gains focus, so tapping a field throws away whatever it holds,
     * including the title text put there in onCreate. The cast to TextInputEditText holds because
     * the listener is attached only to the two editText views.
     */
    private final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            PrintLog.e("onFocusChange", "onFocusChange: " + hasFocus + " =====> " + view.toString());
            if (hasFocus) {
                ((TextInputEditText) view).setText("");
            }
        }
    };
    protected SessionManager sessionManager;
    /**
     * Empty until a scan returns a code; it then keeps the last scanned value, whichever field
     * received it.
     */
    private String scannedCode = "";
    /**
     * True sends the next scan result to the new-code field and false sends it to the old-code
     * field. It is written to the saved state because the activity can be recreated while the
     * scanner is open, and a reset flag would route the result to the wrong field.
     */
    private boolean newCodeClicked = false;
    private static final String STATE_NEW_CODE_CLICKED = "state_new_code_clicked";
    /**
     * Null until a launched activity returns a file path; protected so subclasses can read the
     * photo file after it arrives.
     */
    protected File mChkListFileImage = null;
    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as the Activity Result API requires. Results other than RESULT_OK are ignored. The
     * scanned-code extra is checked before the file-path extra, so an intent carrying both is
     * treated as a scan.
     */
    private final ActivityResultLauncher<Intent> launchSomeActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent.hasExtra(IntentsParameters.Extra.EXTRA_KEY_SERVICE_SCANNED_CODE)) {
                            scannedCode = intent.getStringExtra(IntentsParameters.Extra.EXTRA_KEY_SERVICE_SCANNED_CODE);
                            if(newCodeClicked){
                                txtNewCodeBag.editText.setText(scannedCode);
                            }else {
                                txtOldCodeBag.editText.setText(scannedCode);
                            }
                        }else if(intent.hasExtra(IntentsParameters.Extra.EXTRA_KEY_FILE_PATH)) {
                            mChkListFileImage = new File(intent.getStringExtra(IntentsParameters.Extra.EXTRA_KEY_FILE_PATH));
                            // Save is rechecked against the two text fields before the subclass
                            // displays the photo; the photo itself does not enter that check.
                            enableSaveButton();
                            loadPhoto(mChkListFileImage);
                        }
                    }
                }
            });


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is restored before the views are built, so a scan result delivered after
        // recreation still reaches the field the user picked.
        if (savedInstanceState != null) {
            newCodeClicked = savedInstanceState.getBoolean(STATE_NEW_CODE_CLICKED, false);
        }
        // The subclass layout must contain every id looked up below; otherwise findViewById
        // returns null and the listener and text calls that follow throw.
        setContentView(getLayoutId());

        sessionManager = SessionManager.getInstance(this);

        TextView tvTitle = findViewById(R.id.title);
        TextView tvTextInfo = findViewById(R.id.textInfo);
        mBtnSave = findViewById(R.id.btnSave);
        txtOldCodeBag = findViewById(R.id.txtFieldCodeBag);
        txtNewCodeBag = findViewById(R.id.txtFieldCodeNewBag);
        btnScanOldBagQr = findViewById(R.id.btn_camera_old);
        btnScanNewBagQr = findViewById(R.id.btn_camera_new);
        mTvWhereIsCode = findViewById(R.id.tv_where_is_code);

        btnScanOldBagQr.setOnClickListener(this::scanOldAirbag);
        btnScanNewBagQr.setOnClickListener(this::scanNewAirbag);
        mBtnSave.setOnClickListener(this::onClickSave);

        txtOldCodeBag.setTextFieldListener(this);
        txtNewCodeBag.setTextFieldListener(this);

        txtOldCodeBag.editText.setOnFocusChangeListener(onFocusChangeListener);
        txtNewCodeBag.editText.setOnFocusChangeListener(onFocusChangeListener);

        tvTitle.setText(getToolbarTitle());
        tvTextInfo.setText(getTextInfoTitle());

        // Both fields start out holding the subclass title text, not empty. The save button's
        // state is not set here and first changes when a field value changes or a photo is
        // returned.
        txtOldCodeBag.editText.setText(getOldCodeTextFieldTitle());
        txtNewCodeBag.editText.setText(getNewCodeTextFieldTitle());

        txtOldCodeBag.editLayout.setHint(getOldCodeTextHint());
        txtNewCodeBag.editLayout.setHint(getNewCodeTextHint());

        mTvWhereIsCode.setText(getWhereIsCodeText());
        // Runs last, so the subclass hook sees every view found, wired and filled.
        onCreateCalled();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_NEW_CODE_CLICKED, newCodeClicked);
    }

    protected void showScanAirBagButtons() {
        btnScanOldBagQr.setVisibility(View.VISIBLE);
        btnScanNewBagQr.setVisibility(View.VISIBLE);
    }

    protected void hideScanAirBagButtons() {
        // Besides hiding the scan buttons, this caps both fields at 10 characters.
        // showScanAirBagButtons does not remove the cap, so showing the buttons again after hiding
        // them keeps the limit.
        InputFilter[] editFilters = {new InputFilter.LengthFilter(10)};
        txtOldCodeBag.editText.setFilters(editFilters);
        txtNewCodeBag.editText.setFilters(editFilters);
        btnScanOldBagQr.setVisibility(View.GONE);
        btnScanNewBagQr.setVisibility(View.GONE);
    }


    private void scanNewAirbag(View view) {
        // The flag must be set before launch so the shared result callback knows which field to
        // fill.
        newCodeClicked = true;
        Intent intent = new Intent(this, ScanServiceAirbagCodeActivity.class);
        launchSomeActivity.launch(intent);
    }

    private void scanOldAirbag(View view) {
        newCodeClicked = false;
        Intent intent = new Intent(this, ScanServiceAirbagCodeActivity.class);
        launchSomeActivity.launch(intent);
    }

    public void onClickCancel(View view) {
        finish();
    }

    public void onClickSave(View view) {
        // Spaces are stripped before the subclass sees the codes, so "AB 12 3" arrives as "AB123".
        // requireNonNull throws if either field returns null text.
        onSaveClicked(Objects.requireNonNull(txtOldCodeBag.editText.getText()).toString().replace(" ", ""),
                Objects.requireNonNull(txtNewCodeBag.editText.getText()).toString().replace(" ", ""));
    }

    protected void onOldCodeError(String error) {
        txtOldCodeBag.setTextError(error);
    }

    protected void onNewCodeError(String error) {
        txtNewCodeBag.setTextError(error);
    }

    @Override
    public void onValueChange(TextField textField) {
        enableSaveButton();
    }

    /**
     * Checks the raw text, so a field holding only spaces counts as filled. For example, old ""
     * and new "X" enables Save only when the old code is optional, and both filled always enables
     * it.
     */
    private void enableSaveButton() {
        String oldCode = Objects.requireNonNull(txtOldCodeBag.editText.getText()).toString();
        String newCode = Objects.requireNonNull(txtNewCodeBag.editText.getText()).toString();

        if (isOldCodeOptional()) {
            mBtnSave.setEnable(!newCode.isEmpty());
        } else {
            mBtnSave.setEnable(!oldCode.isEmpty() && !newCode.isEmpty());
        }
    }

    private void onClickWhereIsCode(int drawableImage) {
        // The options are filled in after the dialog is built; updateContentView applies them to
        // the dialog_image_info layout before show.
        MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
        MyDialog dialog = new MyDialog(this, R.layout.dialog_image_info, option);
        option.setResImage(R.id.dialogImage);
        option.setResButtonConfirm(R.id.dialogBtnConfirm);
        option.setResTitle(R.id.dialogTitle);
        option.setImageResource(drawableImage);
        option.setTitle(getResources().getString(R.string.Code_bag));
        option.setButtonTitleConfirm(getResources().getString(R.string.Close));
        option.setOnClickListenerConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.updateContentView();
        dialog.show();
    }

    public void onClickWhereIsAirBagCode(View view) {
        onClickWhereIsCode(R.drawable.immagine_help_code);
    }

    public void onClickWhereIsBatteryCode(View view) {
        // With no vest from getTechVestType, the type stays TECH_5 and the Tech 5 battery picture
        // is shown.
        Utils.TechVestType techVestType = Utils.TechVestType.TECH_5;

        if (getTechVestType() != null) {
            techVestType = Utils.getTechVestType(getTechVestType());
        }

        switch (techVestType) {
            case TECH_5:
            case TECH_AVERTUM:
            case TECH_3:
            case TECH_3_V2:
            case TECH_7:
            case TECH_OFF_ROAD:
            case TECH_5_PLASMA:
                onClickWhereIsCode(R.drawable.ta_5_avertum_ta3_ta7x_int_ta7x_jap_taor_battery);
                break;
            case TECH_10:
                onClickWhereIsCode(R.drawable.ta10_battery);
                break;
            default:
                onClickWhereIsCode(R.drawable.immagine_help_code);
                break;
        }
    }

    public void onClickWhereIsEcuCode(View view) {
        // Same null fallback as the battery help: with no vest, the Tech 5 and Avertum ECU picture
        // is used.
        Utils.TechVestType techVestType = Utils.TechVestType.TECH_5;

        if (getTechVestType() != null) {
            techVestType = Utils.getTechVestType(getTechVestType());
        }

        switch (techVestType) {
            case TECH_5:
            case TECH_AVERTUM:
                onClickWhereIsCode(R.drawable.ta5_avertum_ecu);
                break;
            case TECH_3:
            case TECH_3_V2:
                onClickWhereIsCode(R.drawable.ta3_ecu);
                break;
            case TECH_7:
                onClickWhereIsCode(R.drawable.ta_7x_int_ta7x_jap_ecu);
                break;
            case TECH_OFF_ROAD:
            case TECH_5_PLASMA:
                onClickWhereIsCode(R.drawable.ta_or_ecu);
                break;
            case TECH_10:
                onClickWhereIsCode(R.drawable.ta10_ecu);
                break;
            default:
                onClickWhereIsCode(R.drawable.immagine_help_code);
                break;
        }
    }

    public void onClickWhereIsInflatorCode(View view) {
        Utils.TechVestType techVestType = Utils.TechVestType.TECH_5;
        // style stays 0 when there is no vest, and it matters only for TECH_7. Style 1 shows the
        // same picture as TECH_5 and TECH_10, and any other style shows the TECH_3 and off-road
        // picture.
        int style = 0;

        if (getTechVestType() != null) {
            techVestType = Utils.getTechVestType(getTechVestType());
            style = getTechVestType().getTechStyle();
        }

        switch (techVestType) {
            case TECH_5:
            case TECH_AVERTUM:
            case TECH_10:
                onClickWhereIsCode(R.drawable.ta5_ta10_7x_jap_gas_inflators);
                break;
            case TECH_3:
            case TECH_3_V2:
            case TECH_OFF_ROAD:
            case TECH_5_PLASMA:
                onClickWhereIsCode(R.drawable.ta3_ta_or_7x_int_gas_inflators);
                break;
            case TECH_7:
                if(style == 1){
                    onClickWhereIsCode(R.drawable.ta5_ta10_7x_jap_gas_inflators);
                }else{
                    onClickWhereIsCode(R.drawable.ta3_ta_or_7x_int_gas_inflators);
                }
                break;
            default:
                onClickWhereIsCode(R.drawable.immagine_help_code);
                break;
        }
    }

    /**
     * Called from the result callback after a file path comes back, with mChkListFileImage already
     * set.
     */
    protected abstract void loadPhoto(File file);

    /**
     * Receives both codes with spaces removed; the old code may be empty when isOldCodeOptional
     * returns true. onOldCodeError and onNewCodeError let the subclass show validation messages on
     * the matching field.
     */
    protected abstract void onSaveClicked(String oldAirbagCode, String newAirbagCode);

    protected abstract int getLayoutId();

    protected abstract String getToolbarTitle();

    protected abstract String getTextInfoTitle();

    protected abstract String getOldCodeTextFieldTitle();

    protected abstract String getNewCodeTextFieldTitle();

    protected abstract String getOldCodeTextHint();

    protected abstract String getNewCodeTextHint();

    protected abstract String getWhereIsCodeText();

    /**
     * May return null; the help dialogs then fall back to the Tech 5 pictures.
     */
    protected abstract TechAir getTechVestType();

    /**
     * True lets Save enable with only the new code filled in.
     */
    protected abstract boolean isOldCodeOptional();

    protected abstract void onCreateCalled();
}
