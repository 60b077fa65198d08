/*
 * Form that adds an eMessage contact (name, surname, phone) for the current user. Save is enabled
 * once all three fields are non-empty. Saving checks the phone and the network, posts the message
 * with addEMessage, and on success shows a dialog whose completion animation closes the screen.
 */
package it.syneno.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import backend.ApiRequest;

import entities.eMessage;

import supportUI.MyDialog;
import supportUI.RoundedView;
import supportUI.TextField;

import tools.Utils;
import tools.manager.SessionManager;

public class eMessageCreateActivity extends KeyboardListenerActivity implements TextField.TextFieldListener {

   RoundedView btnSave;
    TextField txtFieldName, txtFieldSurname,txtFieldPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emessage_create);

        // The subtitle shows the selected tech air's name only when one is selected; otherwise the
        // layout's own text stays.
        if(SessionManager.getInstance(this).selectedTechAir!=null){
            ((TextView)findViewById(R.id.subTitle)).setText(SessionManager.getInstance(this).selectedTechAir.getName());
        }

        txtFieldName = findViewById(R.id.txtFieldName);
        txtFieldSurname = findViewById(R.id.txtFieldSurname);
        txtFieldPhone = findViewById(R.id.txtFieldPhone);
        btnSave = findViewById(R.id.btnSave);

        txtFieldName.setTextFieldListener(this);
        txtFieldSurname.setTextFieldListener(this);
        txtFieldPhone.setTextFieldListener(this);
    }

    public void onClickLeftButton(View view) {
        finish();
    }

    public void save(View view) {
        String name= txtFieldName.editText.getText().toString();
        String surname= txtFieldSurname.editText.getText().toString();
        // Only spaces are stripped here, so dashes and parentheses are kept in the stored phone.
        String phone= txtFieldPhone.editText.getText().toString().replace(" ","");

        // The phone check happens before the network check, so an invalid number reports its error
        // even when offline.
        if (!txtFieldPhone.isPhoneValid()) {
            txtFieldPhone.setTextError(getResources().getString(R.string.Error_prefix_number));
            return;
        }

        if(!Utils.isNetworkAvailable()){
            Toast.makeText(this, R.string.Error_message_no_netowrk, Toast.LENGTH_SHORT).show();
            return;
        }

        final eMessage message = new eMessage();
        message.setFirstName(name);
        message.setLastName(surname);
        message.setPhone(phone);
        // The session must hold a current user, since its uid owns the new message.
        message.setUid(SessionManager.getInstance(this).currentUser.getUid());

        ApiRequest.addEMessage(this, message, true, new ApiRequest.Response() {
            @Override
            public void onComplete(Object value) {

                // finish is deferred until the dialog's completion animation, so the confirmation
                // is visible before the screen closes.
                MyDialog myDialog = new MyDialog(eMessageCreateActivity.this);
                myDialog.option.setOnCompleteAnimation(new MyDialog.MyDialogOption.OnAnimationComplete(){
                    @Override
                    public void onComplete() {
                        finish();
                    }
                });
                myDialog.show();

            }

            @Override
            public void onError(Object value) {

            }
        });
    }

    /**
     * Re-run on every change to any of the three fields. Spaces are stripped only from the phone,
     * so a name of spaces alone counts as filled.
     */
    @Override
    public void onValueChange(TextField textField) {
        String name = txtFieldName.editText.getText().toString();
        String surname = txtFieldSurname.editText.getText().toString();
        String phone = txtFieldPhone.editText.getText().toString().replace(" ","");

        if(name.length()>0 && surname.length()>0 && phone.length()>0)
            btnSave.setEnable(true);
        else
            btnSave.setEnable(false);
    }
}
