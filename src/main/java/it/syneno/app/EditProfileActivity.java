/*
 * Lets the signed-in user edit name, surname, phone, country and email, then sends the changes to
 * the backend. onCreate fills the fields from the session's current user and registers this
 * activity as listener on each field. onValueChange then enables the save button only while all
 * five fields have content. Phone and country cannot be typed; the country comes from a picker,
 * which also sets the phone field's localeCountry. save checks phone, email and network in that
 * order, sends the edited user, and finishes after a completion dialog's animation.
 */
package it.syneno.app;

import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import backend.ApiRequest;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.CountryPickerListener;

import entities.User;

import supportUI.MyDialog;
import supportUI.RoundedView;
import supportUI.TextField;

import tools.Utils;
import tools.manager.SessionManager;

public class EditProfileActivity extends KeyboardListenerActivity implements TextField.TextFieldListener {

    TextField txtFieldName;
    TextField txtFieldSurname;
    TextField txtFieldPhone;
    TextField txtFieldEmail;
    TextField txtFieldCountry;
    RoundedView btnSave;
    public PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        SessionManager sessionManager = SessionManager.getInstance(this);

        // The subtitle shows the selected device's name only when a device is selected; otherwise
        // the layout's default text stays.
        if (sessionManager.selectedTechAir != null) {
            TextView subTitle = findViewById(R.id.subTitle);
            subTitle.setText(SessionManager.getInstance(this).selectedTechAir.getName());
        }

        txtFieldName = findViewById(R.id.txtFieldName);
        txtFieldSurname = findViewById(R.id.txtFieldSurname);
        txtFieldPhone = findViewById(R.id.txtFieldPhone);
        txtFieldCountry = findViewById(R.id.txtFieldCountry);
        txtFieldEmail = findViewById(R.id.txtFieldEmail);
        btnSave = findViewById(R.id.btnSave);

        txtFieldName.setTextFieldListener(this);
        txtFieldSurname.setTextFieldListener(this);
        txtFieldEmail.setTextFieldListener(this);
        txtFieldCountry.setTextFieldListener(this);
        txtFieldPhone.setTextFieldListener(this);
        // With both edit texts disabled, phone and country values come only from the stored user
        // and the country picker.
        txtFieldPhone.editText.setEnabled(false);
        txtFieldCountry.editText.setEnabled(false);


        // currentUser is dereferenced directly, so it must be set before this screen opens. The
        // phone is displayed through the platform's number formatting.
        User user = sessionManager.currentUser;
        txtFieldName.editText.setText(user.getFirstName());
        txtFieldSurname.editText.setText(user.getLastName());
        txtFieldPhone.editText.setText(PhoneNumberUtils.formatNumber(user.getPhone()));
        txtFieldCountry.editText.setText(user.getCountry());
        txtFieldEmail.editText.setText(user.getEmail());
    }

    /**
     * Choosing a country closes the picker, writes the country name into the field and stores the
     * country's code as the phone field's localeCountry.
     */
    public void showCountry(View view) {
        final CountryPicker picker = CountryPicker.newInstance(getResources().getString(R.string.Country));
        picker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
                picker.dismiss();
                txtFieldCountry.editText.setText(name);
                txtFieldPhone.localeCountry = code;
            }
        });
        picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
    }

    public void onClickLeftButton(View view) {
        finish();
    }

    public void save(View view) {
        String name = txtFieldName.editText.getText().toString();
        String surname = txtFieldSurname.editText.getText().toString();
        // Spaces are removed before sending, so "+39 333 1234567" becomes "+393331234567".
        String phone = txtFieldPhone.editText.getText().toString().replace(" ", "");
        String country = txtFieldCountry.editText.getText().toString();
        String email = txtFieldEmail.editText.getText().toString();
        // Checks run in order and stop at the first failure, so each tap shows at most one error.
        if (!txtFieldPhone.isPhoneValid()) {
            txtFieldPhone.setTextError(getResources().getString(R.string.Error_prefix_number));
        } else if (!Utils.isEmailValid(email)) {
            txtFieldEmail.setTextError(getResources().getString(R.string.Error_email_format));
        } else if (!Utils.isNetworkAvailable()) {
            Toast.makeText(this, R.string.Error_message_no_netowrk, Toast.LENGTH_SHORT).show();
        } else {

            // The new values are set on the object returned by clone(), and that object is what
            // editProfile sends.
            User user = (User) SessionManager.getInstance(this).currentUser.clone();
            user.setFirstName(name);
            user.setLastName(surname);
            user.setPhone(phone);
            user.setCountry(country);
            user.setEmail(email);

                ApiRequest.editProfile(this,user, true, new ApiRequest.Response() {
                    @Override
                    public void onComplete(Object value) {

                        // The activity finishes only when the success dialog's completion
                        // animation ends, not when the request returns.
                        MyDialog dialog = new MyDialog(EditProfileActivity.this);
                        dialog.option.setOnCompleteAnimation(new MyDialog.MyDialogOption.OnAnimationComplete() {
                            @Override
                            public void onComplete() {
                                finish();
                            }
                        });

                        dialog.show();
                    }

                    @Override
                    public void onError(Object value) {

                    }
                });
        }

    }

    @Override
    public void onValueChange(TextField textField) {
        String name = txtFieldName.editText.getText().toString();
        String surname = txtFieldSurname.editText.getText().toString();
        String phone = txtFieldPhone.editText.getText().toString().replace(" ", "");
        String country = txtFieldCountry.editText.getText().toString().replace(" ", "");
        String email = txtFieldEmail.editText.getText().toString().replace(" ", "");

        if (name.length() > 0 && surname.length() > 0 && phone.length() > 0 && country.length() > 0 && email.length() > 0) {
            btnSave.setEnable(true);
        } else {
            btnSave.setEnable(false);
        }
    }
}
