/*
 * Collects a new user's name, surname, phone, country and email (plus address and VAT number for
 * dealers), and enables saving only when every required field is filled and the consent box is
 * ticked. Saving checks that the phone is not already registered, then requests an OTP. A returned
 * verification id opens OtpVerificationActivity, whose OK result comes back through
 * onActivityResult; any other completion goes straight to signupFirebaseDocument. One specific
 * Firebase error from the OTP request falls back to signupUsingEmail, which also ends in
 * signupFirebaseDocument. That method needs a signed-in Firebase user, posts the User, reloads all
 * user data and restarts MainActivity as a fresh task.
 */
package it.syneno.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import backend.ApiRequest;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.CountryPickerListener;

import entities.User;

import it.syneno.MyApplication;

import supportUI.MyDialog;
import supportUI.RoundedView;
import supportUI.TextField;

import tools.Utils;
import tools.intents.IntentsParameters;

public class SignupActivity extends KeyboardListenerActivity implements TextField.TextFieldListener {

    /**
     * Consent box; it must be ticked before the save button is enabled in either mode.
     */
    CheckBox checkBox;
    RoundedView btnSave;
    TextField txtFieldName, txtFieldSurname, txtFieldPhone, txtFieldCountry, txtFieldEmail, txtFieldVatNumber, txtFieldAddress;
    Context context;
    /**
     * Prefilled email read from the intent only in dealer mode; otherwise it stays empty and is
     * never used.
     */
    String emailDealer = "";

    /**
     * Read once in onCreate; it picks the layout, the extra fields checked by controlState and the
     * dealer data written in signupFirebaseDocument.
     */
    boolean userDealer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Defaults to false when the extra is absent, which gives the plain user signup.
        userDealer = getIntent().getBooleanExtra(IntentsParameters.Extra.EXTRA_KEY_PHONE_USER_IS_DEALER, false);

        if (!userDealer)
            setContentView(R.layout.activity_signup);
        else {
            setContentView(R.layout.activity_signup_dealer);
            // getStringExtra returns null when this extra was not supplied.
            emailDealer = getIntent().getStringExtra(IntentsParameters.Extra.EXTRA_KEY_EMAIL_DEALER);
        }

        checkBox = findViewById(R.id.checkbox);
        txtFieldName = findViewById(R.id.txtFieldName);
        txtFieldSurname = findViewById(R.id.txtFieldSurname);
        txtFieldPhone = findViewById(R.id.txtFieldPhone);
        txtFieldCountry = findViewById(R.id.txtFieldCountry);
        txtFieldEmail = findViewById(R.id.txtFieldEmail);
        txtFieldAddress = findViewById(R.id.txtFieldAddress);
        txtFieldVatNumber = findViewById(R.id.txtFieldVatNumber);
        btnSave = findViewById(R.id.btnSave);

        txtFieldName.setTextFieldListener(this);
        txtFieldSurname.setTextFieldListener(this);
        txtFieldPhone.setTextFieldListener(this);
        txtFieldCountry.setTextFieldListener(this);
        txtFieldEmail.setTextFieldListener(this);

        // Address and VAT fields are watched only in dealer mode, because only there does
        // controlState read them.
        if (userDealer) {
            txtFieldAddress.setTextFieldListener(this);
            txtFieldVatNumber.setTextFieldListener(this);
            txtFieldEmail.editText.setText(emailDealer);
        }

        // The country text can't be typed; it is filled only by the picker in showCountry.
        txtFieldCountry.editText.setEnabled(false);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
                // Ticking the box opens the privacy policy page in an external viewer, and
                // unticking does not. Both cases re-evaluate the save button.
                if (check) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.alpinestars.com/pages/privacy-policy-tech-air-app"));
                    startActivity(i);
                }

                controlState();
            }
        });
    }

    /**
     * Opens a country picker. The chosen country name fills the country field, and its code
     * becomes the phone field's localeCountry.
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

    /**
     * Checks run in this order: phone, email, network. The first failure shows its error and
     * stops, so no request is sent and no dialog is shown.
     */
    public void save(View view) {
        String name = txtFieldName.editText.getText().toString();
        String surname = txtFieldSurname.editText.getText().toString();
        // Strips formatting so the same string reaches phoneExist, sendOtp and the User; for
        // example "+1 (555) 123-4567" becomes "+15551234567". controlState, signupFirebaseDocument
        // and signupUsingEmail use the same normalization.
        final String phone = txtFieldPhone.editText.getText().toString().replace(" ", "").replace("-","").replace("(","").replace(")","");
        String country = txtFieldCountry.editText.getText().toString();
        String email = txtFieldEmail.editText.getText().toString();

        if (!txtFieldPhone.isPhoneValid()) {
            txtFieldPhone.setTextError(getResources().getString(R.string.Error_prefix_number));
            return;
        }

        if (!Utils.isEmailValid(email)) {
            txtFieldEmail.setTextError(getResources().getString(R.string.Error_email_format));
            return;
        }
        if (!Utils.isNetworkAvailable()) {
            Toast.makeText(this, R.string.Error_message_no_netowrk, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!Utils.isNetworkAvailable()) {
            Toast.makeText(this, R.string.Error_message_no_netowrk, Toast.LENGTH_SHORT).show();
            return;
        }

        // Every callback path below dismisses this dialog before it shows an error or moves on.
        final MyDialog myDialogLoading = new MyDialog(this, R.layout.dialog_loading, null);
        myDialogLoading.dialog.show();

        ApiRequest.phoneExist(this, phone, false, new ApiRequest.Response() {
            @Override
            public void onComplete(Object value) {
                // A true result means the number is already registered, so the flow stops with an
                // error on the phone field.
                if ((boolean) value) {
                    myDialogLoading.dialog.dismiss();
                    txtFieldPhone.setTextError(getResources().getString(R.string.Error_message_number_alredy_exists));
                } else {
                    ApiRequest.sendOtp(context, phone, false, new ApiRequest.ResponseSendOtp() {
                        @Override
                        public void onComplete(Object value) {
                            myDialogLoading.dialog.dismiss();
                            // A String result is the verification id that the OTP screen needs.
                            // Any other result skips OTP and relies on a Firebase user already
                            // being signed in.
                            if (value instanceof String)
                                startActivityForResult(new Intent(context, OtpVerificationActivity.class)
                                        .putExtra(IntentsParameters.Extra.EXTRA_KEY_PHONE_NUMBER, phone)
                                        .putExtra(IntentsParameters.Extra.EXTRA_KEY_PHONE_VERIFICATION_ID, (String) value)
                                        , REQUEST_VERIFICATION_OTP
                                );

                            else
                                signupFirebaseDocument();
                        }

                        @Override
                        public void onError(Object value, int errorCode) {
                            myDialogLoading.dialog.dismiss();

                            if (value instanceof FirebaseException) {
                                // Only a FirebaseException whose message contains this exact text
                                // switches to email-based signup; every other error gets the
                                // generic toast below.
                                if (((FirebaseException) value).getLocalizedMessage().contains("Error code:39")) {
                                    signupUsingEmail();
                                    return;
                                }

                            }
                            Toast.makeText(context, R.string.error_generic, Toast.LENGTH_LONG).show();

                        }
                    });
                }

            }

            @Override
            public void onError(Object value) {
                myDialogLoading.dialog.dismiss();
                // Only FirebaseException errors are shown; any other error value just closes the
                // dialog.
                if (value instanceof FirebaseException) {
                    FirebaseException error = (FirebaseException) value;
                    Toast.makeText(MyApplication.getContext(), error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    @Override
    public void onValueChange(TextField textField) {

        controlState();

    }

    /**
     * Enables save only when every required field is non-empty. Phone, country, email and VAT
     * number are stripped of spaces first, so for example a country of " " counts as empty. Name,
     * surname and address are not stripped, so spaces alone count as filled.
     */
    public void controlState() {
        if (!userDealer) {
            String name = txtFieldName.editText.getText().toString();
            String surname = txtFieldSurname.editText.getText().toString();
            String phone = txtFieldPhone.editText.getText().toString().replace(" ", "").replace("-","").replace("(","").replace(")","");
            String country = txtFieldCountry.editText.getText().toString().replace(" ", "");
            String email = txtFieldEmail.editText.getText().toString().replace(" ", "");

            if (name.length() > 0 && surname.length() > 0 && phone.length() > 0 && country.length() > 0 && email.length() > 0 && phone.length() > 0 && checkBox.isChecked()) {
                btnSave.setEnable(true);
            } else {
                btnSave.setEnable(false);
            }
        } else {
            String name = txtFieldName.editText.getText().toString();
            String surname = txtFieldSurname.editText.getText().toString();
            String phone = txtFieldPhone.editText.getText().toString().replace(" ", "").replace("-","").replace("(","").replace(")","");
            String country = txtFieldCountry.editText.getText().toString().replace(" ", "");
            String email = txtFieldEmail.editText.getText().toString().replace(" ", "");
            String vatNumber = txtFieldVatNumber.editText.getText().toString().replace(" ", "");
            String address = txtFieldAddress.editText.getText().toString();

            if (name.length() > 0 && surname.length() > 0 && phone.length() > 0 && country.length() > 0 && email.length() > 0 && phone.length() > 0 && address.length() > 0 && vatNumber.length() > 0 && checkBox.isChecked()) {
                btnSave.setEnable(true);
            } else {
                btnSave.setEnable(false);
            }
        }
    }

    /**
     * Request code used to launch OtpVerificationActivity and matched in onActivityResult.
     */
    static int REQUEST_VERIFICATION_OTP = 1;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed OTP result is ignored and leaves the user on the form.
        if (requestCode == REQUEST_VERIFICATION_OTP && resultCode == RESULT_OK) {
            signupFirebaseDocument();
        }
    }

    /**
     * Final step, reached after OTP verification, after a send with no verification id, or after
     * email signup. It builds the User from the current field values.
     */
    private void signupFirebaseDocument() {

        // The uid comes from the signed-in Firebase user, so without one the flow stops here with
        // a generic error.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            Toast.makeText(context, R.string.error_generic, Toast.LENGTH_LONG).show();
            return;
        }

        User user = new User();
        String name = txtFieldName.editText.getText().toString();
        String surname = txtFieldSurname.editText.getText().toString();
        String phone = txtFieldPhone.editText.getText().toString().replace(" ", "").replace("-","").replace("(","").replace(")","");
        String country = txtFieldCountry.editText.getText().toString();
        // The email is lowercased only here. The format check in save ran on the text as typed.
        String email = txtFieldEmail.editText.getText().toString().toLowerCase();

        user.setFirstName(name);
        user.setLastName(surname);
        user.setPhone(phone);
        user.setCountry(country);
        user.setEmail(email);

        if (userDealer) {
            user.setDealer(true);
            // Dealer accounts start at level 0 and also carry address and VAT number.
            user.setDealerLevel(0);
            String vatNumber = txtFieldVatNumber.editText.getText().toString().replace(" ", "");
            String address = txtFieldAddress.editText.getText().toString();

            user.setAddress(address);
            user.setVatNumber(vatNumber);
        }
        user.setUid(FirebaseAuth.getInstance().getCurrentUser().getUid());

        final MyDialog myDialogLoading = new MyDialog(this, R.layout.dialog_loading, null);
        myDialogLoading.dialog.show();

        Log.d("signup", FirebaseAuth.getInstance().getCurrentUser().getUid());

        // Calls are chained: profile creation, then a full user data reload, then navigation. A
        // failure at either step shows the Firebase message and leaves the user on this screen.
        ApiRequest.signup(this, user, false, new ApiRequest.Response() {
            @Override
            public void onComplete(Object value) {
                ApiRequest.getAllUserData(context, false, new ApiRequest.Response() {
                    @Override
                    public void onComplete(Object value) {

                        myDialogLoading.dialog.dismiss();

                        Intent intent = new Intent(context, MainActivity.class);
                        // Clearing the task removes the signup screens from the back stack, so
                        // Back from MainActivity can't return here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onError(Object value) {
                        myDialogLoading.dialog.dismiss();
                        if (value instanceof FirebaseException) {
                            FirebaseException error = (FirebaseException) value;
                            Toast.makeText(MyApplication.getContext(), error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                        }

                    }
                });
            }

            @Override
            public void onError(Object value) {
                myDialogLoading.dialog.dismiss();
                if (value instanceof FirebaseException) {
                    FirebaseException error = (FirebaseException) value;
                    Toast.makeText(MyApplication.getContext(), error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                }
            }
        });

    }

    private void signupUsingEmail() {
        String phone = txtFieldPhone.editText.getText().toString().replace(" ", "").replace("-","").replace("(","").replace(")","");
        ApiRequest.callSignUpProviderEmail(phone + "@phone.com", phone, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        Log.e("SignUp", "onComplete: callSignInProviderEmail " + task.isComplete());
                        if (task.isSuccessful()) {
                            signupFirebaseDocument();
                        }
                    }

                }

                , new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("SignUp", "onFailure: " + e.getLocalizedMessage());
                        if (e instanceof FirebaseException) {
                            FirebaseException error = (FirebaseException) e;
                            Toast.makeText(MyApplication.getContext(), error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                        }
                    }
                });
    }


}
