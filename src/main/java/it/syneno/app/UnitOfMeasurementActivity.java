/*
 * Lets the user pick kilometres or miles. Each change is stored on the session's current user and
 * written to the local database. When a network is available it is also sent with editProfile,
 * with no callback to report the result.
 */
package it.syneno.app;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import backend.ApiRequest;

import entities.User;

import tools.Utils;
import tools.manager.SessionManager;

public class UnitOfMeasurementActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_unit_of_measurement);

        RadioGroup radio = findViewById(R.id.radio);

        // The current user from the session must be non-null, because the listener and the initial
        // check both read it.
        final SessionManager sessionManager = SessionManager.getInstance(UnitOfMeasurementActivity.this);
        final User user = sessionManager.currentUser;

        radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radio, int selectedId) {
                // Any checked id other than radioKm maps to miles.
                user.setUnitOfMeasurement(selectedId == R.id.radioKm ? User.UnitOfMeasurement.km : User.UnitOfMeasurement.miles);
                sessionManager.currentUser = user;
                sessionManager.db.userDao().insert(user);

                if(Utils.isNetworkAvailable())
                    ApiRequest.editProfile(UnitOfMeasurementActivity.this,user,false,null);
            }
        });

        // The listener is already attached, so this initial check can trigger it and re-save the
        // unchanged unit locally and remotely.
        radio.check(user.getUnitOfMeasurement() == User.UnitOfMeasurement.km?R.id.radioKm:R.id.radioMph);
    }


    public void onClickLeftButton(View view) {
        finish();
    }
}
