/*
 * Shows summary statistics for the rides described by a FilterRide that arrives in the starting
 * intent's extras. onCreate reads that object, binds the views and starts LoadtTask. The task
 * shows a loading dialog on the UI thread and calls getFilteredRide in the background. Back on the
 * UI thread it writes the ride count, total distance, total time, actual riding time and longest
 * ride length, then closes the dialog.
 */
package it.syneno.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import supportUI.MyDialog;

import tools.FilterRide;
import tools.intents.IntentsParameters;
import tools.manager.SessionManager;

public class RideStatsActivity extends AppCompatActivity {

    TextView textNumRides;
    TextView textRideLength;
    TextView textActualRidingTime;
    TextView textRideTime;
    TextView textLongestRide;
    FilterRide filterRide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_stats);


        if (SessionManager.getInstance(this).selectedTechAir != null) {
            TextView textView = findViewById(R.id.subTitle);
            textView.setText(SessionManager.getInstance(this).selectedTechAir.getName());
        }


        // The starting intent must carry a FilterRide under this key; without extras getExtras()
        // returns null and this line throws.
        filterRide = (FilterRide) getIntent().getExtras().get(IntentsParameters.Extra.EXTRA_KEY_OBJECT);

        // View
        TextView labelTime = findViewById(R.id.lableTime);
        textNumRides = findViewById(R.id.textNumRides);
        textRideLength = findViewById(R.id.textRideLength);
        textActualRidingTime = findViewById(R.id.textActualRidingTime);
        textRideTime = findViewById(R.id.textRideTime);
        textLongestRide = findViewById(R.id.textLongestRide);

        labelTime.setText(filterRide.getLabelTime().trim());


        LoadtTask loadtTask = new LoadtTask();
        loadtTask.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onClickLeftButton(View v) {
        finish();
    }

    private class LoadtTask extends AsyncTask<Void, Void, Void> {

        MyDialog dialoLoading;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built in onPreExecute because dialogs must be created on the UI thread, before the
            // background work starts.
            dialoLoading = new MyDialog(RideStatsActivity.this, R.layout.dialog_loading, null);
            dialoLoading.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs the filtering off the UI thread; onPostExecute calls getFilteredRide again to
            // read the count.
            filterRide.getFilteredRide();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The empty-string concatenation turns the int count into text, since setText(int)
            // would treat it as a string resource id.
            textNumRides.setText("" + filterRide.getFilteredRide().size());
            textRideLength.setText(filterRide.getTotalDistance());
            textRideTime.setText(filterRide.getTotalTime());
            textActualRidingTime.setText(filterRide.getTotalActualTime());
            textLongestRide.setText(filterRide.getLongestRide().getLenghtString());
            // Dismissed only after every field is filled, so the dialog covers the whole load.
            dialoLoading.dismiss();
        }
    }


}
