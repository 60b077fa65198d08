/*
 * Lets a dealer continue to signup only if the code they enter matches one computed from their
 * email. The confirm button is enabled only while the pin is full length and the email field is
 * not empty, and checkState checks this again after each change to the pin or the email.
 * onClickConfirm compares the pin text with Utils.getDealerCode of the lowercased email. On a
 * match it opens SignupActivity with the dealer flag and the email, then finishes; otherwise it
 * shows an error toast.
 */
package it.syneno.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.chaos.view.PinView;

import supportUI.RoundedView;
import supportUI.TextField;

import tools.Utils;
import tools.intents.IntentsParameters;

public class DealerCodeVerificationActivity
        extends AppCompatActivity
        implements TextField.TextFieldListener {


    PinView pinView;
    RoundedView rvButtonConfirm;
    TextField txtFieldEmail;

    String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_dealer_code);
        pinView = findViewById(R.id.pinView);
        rvButtonConfirm = findViewById(R.id.viewConfirm);
        txtFieldEmail = findViewById(R.id.txtFieldEmail);

        pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // With an item count of 6, five characters disable the button, and the sixth hides the
            // keyboard and runs checkState, which enables the button only if an email is present.
            @Override
            public void afterTextChanged(Editable s){
                code = s.toString();
                if(s.toString().length() == pinView.getItemCount()){
                    Utils.hideKeyboard(DealerCodeVerificationActivity.this);
                    checkState();
                }else{
                    rvButtonConfirm.setEnable(false);
                }
            }
        });

        txtFieldEmail.setTextFieldListener(this);
    }

    public void onClickConfirm(View v){
        // Lowercasing makes the typed case irrelevant to the generated code. Whitespace is not
        // trimmed, so a trailing space changes what getDealerCode receives.
        String email = txtFieldEmail.editText.getText().toString().toLowerCase();
        String generatedCode = Utils.getDealerCode(email);
        String insertedCode = pinView.getText().toString();
        if(insertedCode.equals(generatedCode)){
            startActivity(new Intent(this, SignupActivity.class)
                    .putExtra(IntentsParameters.Extra.EXTRA_KEY_PHONE_USER_IS_DEALER, true)
                    .putExtra(IntentsParameters.Extra.EXTRA_KEY_EMAIL_DEALER, email)
            );
            finish();
        }else{
            Toast.makeText(this, R.string.Error_dealer_code, Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickLeftButton(View v){
        finish();
    }

    /**
     * Each change in the email field rechecks whether the button may be enabled.
     */
    @Override
    public void onValueChange(TextField text) {
        checkState();
    }

    /**
     * Both conditions are needed: a pin of exactly getItemCount characters and an email that is
     * not empty. Otherwise the button is disabled.
     */
    public void checkState(){
        if(pinView.getText().toString().length() == pinView.getItemCount()){
            if(txtFieldEmail.editText.getText().toString().length() > 0) {
                rvButtonConfirm.setEnable(true);
            } else {
                rvButtonConfirm.setEnable(false);
            }
        }else{
            rvButtonConfirm.setEnable(false);
        }
    }
}
