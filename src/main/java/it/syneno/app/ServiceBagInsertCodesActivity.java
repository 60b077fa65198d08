/*
 * Collects an old and a new bag code for the selected vest and hands both back to the caller as
 * the activity result. Scan buttons are shown only for some vest types: a scan opens
 * ScanServiceAirbagCodeActivity, and its returned code is written into whichever field the
 * newCodeClicked flag names. Watchers on both fields append a space once five characters are
 * typed, and gaining focus clears a field. On Save the codes are checked for some vest types only,
 * with spaces stripped, and then returned as typed.
 */
package it.syneno.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.textfield.TextInputEditText;

import entities.TechAir;

import supportUI.MyDialog;
import supportUI.RoundedView;
import supportUI.TextField;

import tools.PrintLog;
import tools.Utils;
import tools.intents.IntentsParameters;
import tools.manager.SessionManager;

@Deprecated
public class ServiceBagInsertCodesActivity extends KeyboardListenerActivity implements TextField.TextFieldListener {

    private TextField txtOldCodeBag, txtNewCodeBag;
    private RoundedView viewSave;
    private Context context;
    private SessionManager sessionManager;
    private View btnScanOldBagQr, btnScanNewBagQr;
    /**
     * Written only by the scan result callback; it holds the last scanned code, whichever field it
     * went into.
     */
    private String scannedAirBagCode = "";
    /**
     * Routes the next scan result: true fills the new-code field, false the old one. It is saved
     * in the instance state so the route survives recreation while the scanner is open.
     */
    private boolean newCodeClicked = false;
    private static final String STATE_NEW_CODE_CLICKED = "state_new_code_clicked";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before any views are wired, so a scan result delivered to a recreated activity
        // still reaches the field that was chosen.
        if (savedInstanceState != null) {
            newCodeClicked = savedInstanceState.getBoolean(STATE_NEW_CODE_CLICKED, false);
        }
        setContentView(R.layout.activity_service_bag_insert_codes);

        context = this;

        sessionManager = SessionManager.getInstance(this);
        viewSave = findViewById(R.id.btnSave);

        txtOldCodeBag = findViewById(R.id.txtFieldCodeBag);
        txtNewCodeBag = findViewById(R.id.txtFieldCodeNewBag);
        btnScanOldBagQr = findViewById(R.id.btn_camera_old);
        btnScanNewBagQr = findViewById(R.id.btn_camera_new);

        btnScanOldBagQr.setOnClickListener(this::scanOldAirbag);
        btnScanNewBagQr.setOnClickListener(this::scanNewAirbag);

        viewSave.setOnClickListener(this::onClickSave);
        txtOldCodeBag.setTextFieldListener(this);
        txtNewCodeBag.setTextFieldListener(this);

        txtOldCodeBag.editText.setOnFocusChangeListener(onFocusChangeListener);
        txtNewCodeBag.editText.setOnFocusChangeListener(onFocusChangeListener);

        // With no selected vest neither branch runs, so the scan buttons keep the visibility and
        // the fields keep the filters the layout gives them.
        TechAir selectedTechAir = sessionManager.selectedTechAir;
        if (selectedTechAir != null) {
            ((TextView) findViewById(R.id.subTitle)).setText(selectedTechAir.getName());
            switch (Utils.getTechVestType(selectedTechAir)) {
                case TECH_7:
                case TECH_OFF_ROAD:
                case TECH_5_PLASMA:
                    showScanAirBagButtons();
                    break;
                default:
                    hideScanAirBagButtons();
                    break;
            }
        }

        //Splitta il codice scannerizzato se inserito manualmente dall'utente
        txtOldCodeBag.editText.addTextChangedListener(new TextWatcher() {

            // afterTextChanged gets no position data, so these capture the start and replaced
            // length of the last change for it to read.
            int start, before;

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                start = i;
                before = i1;
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                int length = txtOldCodeBag.editText.getText().toString().length();
                PrintLog.e("ServiceBagInsertCodes", "txtOldCodeBag afterTextChanged: " + length);

                // Appends a space once the text reaches five characters with none in it, but only
                // for a pure insertion or an edit starting at 0. Typing "AB12C" gives "AB12C ".
                // Deleting that space back to "AB12C" reports start 5 and before 1, so the space
                // is not re-added. The watcher is detached around the setText below, so it does
                // not run again, and is then attached once more.
                if ((before == 0 || start == 0) && length == 5 && !editable.toString().contains(" ")) {
                    String value = txtOldCodeBag.editText.getText() + " ";
                    txtOldCodeBag.editText.removeTextChangedListener(this);
                    txtOldCodeBag.editText.setText(value);
                    txtOldCodeBag.editText.setSelection(value.length());
                    txtOldCodeBag.editText.addTextChangedListener(this);
                }
            }
        });

        //Splitta il codice scannerizzato se inserito manualmente dall'utente
        txtNewCodeBag.editText.addTextChangedListener(new TextWatcher() {

            int start, before;

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                start = i;
                before = i1;
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                int length = txtNewCodeBag.editText.getText().toString().length();
                PrintLog.e("ServiceBagInsertCodes", "txtNewCodeBag afterTextChanged: " + length);

                // Same rule as the old-code field. A scanned five-character code set through
                // setText reports start 0, so it also gets the trailing space.
                if ((before == 0 || start == 0) && length == 5 && !editable.toString().contains(" ")) {
                    String value = txtNewCodeBag.editText.getText() + " ";
                    txtNewCodeBag.editText.removeTextChangedListener(this);
                    txtNewCodeBag.editText.setText(value);
                    txtNewCodeBag.editText.setSelection(value.length());
                    txtNewCodeBag.editText.addTextChangedListener(this);
                }
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate; without it a recreated activity would reset the flag
        // to false and put a new-bag scan into the old-code field.
        outState.putBoolean(STATE_NEW_CODE_CLICKED, newCodeClicked);
    }

    private void showScanAirBagButtons() {
        btnScanOldBagQr.setVisibility(View.VISIBLE);
        btnScanNewBagQr.setVisibility(View.VISIBLE);
    }

    /**
     * setFilters replaces the whole filter array, so both fields then take at most 10 characters,
     * auto-inserted space included, e.g. "AB12C 3456".
     */
    private void hideScanAirBagButtons() {
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(10);
        txtOldCodeBag.editText.setFilters(filterArray);
        txtNewCodeBag.editText.setFilters(filterArray);
        btnScanOldBagQr.setVisibility(View.GONE);
        btnScanNewBagQr.setVisibility(View.GONE);
    }

    /**
     * Any field that gains focus is emptied, including one already filled by a scan or by typing.
     * Clearing fires the watcher with length 0, so no space is added.
     */
    private final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.e("onFocusChange", "onFocusChange: " + hasFocus + " =====> " + v.toString());
            if (hasFocus) {
                ((TextInputEditText) v).setText("");
            }
        }
    };

    /**
     * The flag must be set before launching, because the shared callback reads it only when the
     * result arrives.
     */
    private void scanNewAirbag(View view) {

        newCodeClicked = true;

        Intent scanAirBagActivityIntent = new Intent(this, ScanServiceAirbagCodeActivity.class);
        launchSomeActivity.launch(scanAirBagActivityIntent);
    }

    private void scanOldAirbag(View view) {

        newCodeClicked = false;

        Intent scanAirBagActivityIntent = new Intent(this, ScanServiceAirbagCodeActivity.class);
        launchSomeActivity.launch(scanAirBagActivityIntent);
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity is started, as
     * registerForActivityResult requires. Results other than RESULT_OK leave both fields
     * unchanged.
     */
    private final ActivityResultLauncher<Intent> launchSomeActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    // setText replaces the field text and runs that field's watcher, so a
                    // five-character scan also gets the trailing space.
                    scannedAirBagCode = data.getStringExtra(IntentsParameters.Extra.EXTRA_KEY_SERVICE_SCANNED_CODE);
                    if (newCodeClicked)
                        txtNewCodeBag.editText.setText(scannedAirBagCode);
                    else
                        txtOldCodeBag.editText.setText(scannedAirBagCode);
                }
            });

    public void onClickCancel(View v) {
        finish();
    }


    /**
     * Spaces are stripped only for validation: "AB12C 3456" is checked as "AB12C3456". The first
     * failing check marks its field and returns without setting a result.
     */
    public void onClickSave(View v) {

        String oldCode = txtOldCodeBag.editText.getText().toString().replace(" ", "");
        String newCode = txtNewCodeBag.editText.getText().toString().replace(" ", "");

        TechAir selectedTechAir = sessionManager.selectedTechAir;

        if (selectedTechAir != null) {
            ((TextView) findViewById(R.id.subTitle)).setText(selectedTechAir.getName());
            Utils.TechVestType techVestType = Utils.getTechVestType(selectedTechAir);

            // Only these four types are checked here, old code first, then new, then sameness. All
            // other types, and a missing vest, go straight to returning the codes.
            switch (techVestType) {
                case TECH_10:
                case TECH_3:
                case TECH_5:
                case TECH_AVERTUM:

                    //Check Bag Code
                    if (!(Utils.isBagCodeValid(oldCode))) {
                        txtOldCodeBag.setTextError(getResources().getString(R.string.not_a_bag_code));
                        return;
                    }
                    if (!(Utils.isBagCodeValid(newCode))) {
                        txtNewCodeBag.setTextError(getResources().getString(R.string.not_a_bag_code));
                        return;
                    }

                    //Check old code and New are the same
                    if (oldCode.toLowerCase().replace(" ", "").equals(newCode.toLowerCase().replace(" ", ""))) {
                        txtNewCodeBag.setTextError(getResources().getString(R.string.code_are_same));
                        return;
                    }

                    break;
                case TECH_3_V2:
                    break;
                case TECH_7:
                case TECH_OFF_ROAD:
                case TECH_5_PLASMA:
                    break;
                default:
                    break;

            }
        }

        // The extras carry the field text as shown, auto-inserted spaces included.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(IntentsParameters.Extra.EXTRA_KEY_BAG_CODE, txtOldCodeBag.editText.getText().toString());
        returnIntent.putExtra(IntentsParameters.Extra.EXTRA_KEY_NEW_BAG_CODE, txtNewCodeBag.editText.getText().toString());

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Runs on a value change in either field and enables Save only when both are non-empty; a
     * field holding just the auto space counts as filled.
     */
    @Override
    public void onValueChange(TextField tf) {
        String oldCode = txtOldCodeBag.editText.getText().toString();
        String newCode = txtNewCodeBag.editText.getText().toString();

        viewSave.setEnable(oldCode.isEmpty() || newCode.isEmpty() ? false : true);
    }


    /**
     * The options are filled in after the dialog is built, and updateContentView runs before show.
     * The confirm listener dismisses the dialog it captures.
     */
    public void onClickWhereIsCode(View view) {
        MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
        final MyDialog dialog = new MyDialog(this, R.layout.dialog_image_info, option);
        option.setResImage(R.id.dialogImage);
        option.setResButtonConfirm(R.id.dialogBtnConfirm);
        option.setResTitle(R.id.dialogTitle);
        option.setImageResource(R.drawable.immagine_help_code);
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
}
