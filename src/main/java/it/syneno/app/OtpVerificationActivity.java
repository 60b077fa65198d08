/*
 * Lets the user type the SMS code for a verification id received from LoginActivity. Confirm is
 * enabled only when exactly six characters are entered. Confirm builds a phone credential from the
 * id and code and signs in with FirebaseAuth. Success returns RESULT_OK to the caller; a failure
 * shows the exception message and leaves the screen open so the code can be typed again.
 */
package it.syneno.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.chaos.view.PinView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import supportUI.MyDialog;
import supportUI.RoundedView;

import tools.Utils;
import tools.intents.IntentsParameters;

public class OtpVerificationActivity extends AppCompatActivity {

    PinView pinView;
    RoundedView rvButtonConfirm;

    /**
     * Verification id and phone number come from the launching intent; the number is only
     * displayed.
     */
    String verificationId;
    String phoneNumber;
    /**
     * Holds the latest PIN text, updated on every edit and read by onClickConfirm.
     */
    String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_otp);

        // The "" default covers a missing key. The extras bundle itself must be present.
        verificationId = getIntent().getExtras().getString(IntentsParameters.Extra.EXTRA_KEY_PHONE_VERIFICATION_ID, "");
        phoneNumber = getIntent().getExtras().getString(IntentsParameters.Extra.EXTRA_KEY_PHONE_NUMBER, "");

        pinView = findViewById(R.id.pinView);
        rvButtonConfirm = findViewById(R.id.viewConfirm);
        TextView tvPhoneNumber = findViewById(R.id.textPhoneNumber);
        tvPhoneNumber.setText(phoneNumber);
        pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                code = s.toString();
                // Six characters enable confirm and hide the keyboard. Deleting a digit drops the
                // length to five and disables it again.
                if (s.toString().length() == 6) {
                    Utils.hideKeyboard(OtpVerificationActivity.this);
                    rvButtonConfirm.setEnable(true);
                } else {
                    rvButtonConfirm.setEnable(false);
                }
            }
        });

    }

    public void onClickConfirm(View view) {

        // Combines the id from the OTP request with the typed code. Confirm is only enabled at six
        // characters, so code is set by the time the button is pressed.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);

        MyDialog myDialogLoading = new MyDialog(this, R.layout.dialog_loading, null);
        myDialogLoading.show();

        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        myDialogLoading.dismiss();
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d("OtpVerification", "signInWithCredential:success");

                            Intent intent = new Intent();
                            // The result intent carries no data. The caller only checks RESULT_OK
                            // and then runs its own login call.
                            setResult(RESULT_OK, intent);
                            finish();

                        } else {
                            // Sign in failed, display a message and update the UI
                            Log.w("OtpVerification", "signInWithCredential:failure", task.getException());
                            // An invalid code shows its message and keeps this screen open for
                            // another try. Other exceptions are shown the same way, and a failure
                            // without an exception shows nothing.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                FirebaseAuthInvalidCredentialsException e = (FirebaseAuthInvalidCredentialsException) task.getException();
                                Toast.makeText(OtpVerificationActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            } else if (task.getException() != null) {
                                Toast.makeText(OtpVerificationActivity.this, task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

    }

    /**
     * Finishing without setResult reports a cancelled result, which LoginActivity ignores.
     */
    public void onClickLeftButton(View view) {
        finish();
    }

}
