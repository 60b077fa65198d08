/*
 * Receives batches of location fixes from Google Play services location and appends each fix to
 * the shared LocationManager singleton's point list. onHandleIntent acts only when the intent
 * carries ACTION_PROCESS_UPDATES and a LocationResult can be extracted from it; any other intent
 * is ignored without a trace beyond the log line. A private helper builds an ongoing,
 * low-importance notification. Its title is the time elapsed between the first and last stored
 * points, and its text comes from LocationManager.getSizePath. The helper posts that notification
 * under LocationManager's foreground ID and also returns it.
 */
package tools.location;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.LocationResult;

import entities.Point;

import it.syneno.app.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import tools.PrintLog;

/**
 * Handles incoming location updates delivered as an {@link Intent} and stores them in the
 * {@link LocationManager}.
 */
public class LocationUpdatesIntentService extends IntentService {
    private static final String TAG = "LocationUpdatesIntentService";

    /**
     * onHandleIntent compares the incoming action to this string exactly, so intents with any
     * other action are dropped.
     */
    static final String ACTION_PROCESS_UPDATES =
            "com.google.android.gms.location.sample.backgroundlocationupdates.action" +
                    ".PROCESS_UPDATES";
    private static int FOREGROUND_ID = 1;
    private String NOTIFICATION_CHANNEL_ID_LOCATION = "id_not";

    public LocationUpdatesIntentService() {
        // IntentService uses this name for its worker thread.
        super("LocationUpdatesIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent");
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PROCESS_UPDATES.equals(action)) {
                // extractResult returns null when the intent holds no location result, and the
                // following check then skips the intent.
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {
                    PrintLog.e(TAG, "APPLICATION_DUMP_LOG onHandleIntent " + result.getLocations());
                    List<Location> locations = result.getLocations();
                    LocationManager locationManager = LocationManager.getInstance(this);
                    // Each fix in a batch becomes its own point, added in the order the result
                    // lists them.
                    for (Location location : locations) {
                        locationManager.addPoints(location);
                    }

                }
            }
        }
    }

    private android.app.Notification buildForegroundNotification() {
        String NOTIFICATION_CHANNEL_ID = NOTIFICATION_CHANNEL_ID_LOCATION;

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel exists only on API 26 and above, and it is created just once. Later
            // calls find it and reuse it.
            if (mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_LOCATION) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        "Location", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription("Descr");
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setShowBadge(false);

                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }

        String title = "0:00";
        LocationManager locationManager = LocationManager.getInstance(this);
        // An elapsed time is computed only when there are more than two points, so with two or
        // fewer the title stays "0:00".
        if (locationManager.getPoints().size() > 2) {
            Point p1 = locationManager.getPoints().get(0);
            Point p2 = locationManager.getPoints().get(locationManager.getPoints().size() - 1);

            long startTime = p1.getTimestamp();
            long endTime = p2.getTimestamp();
            long milliDiff = endTime - startTime;


            // Minutes and seconds are taken modulo 60 while hours are not. For example, 3,725,000
            // ms gives hours 1, mins 2 and seconds 5.
            int hours = (int) TimeUnit.MILLISECONDS.toHours(milliDiff);
            int mins = (int) (TimeUnit.MILLISECONDS.toMinutes(milliDiff) % 60);
            int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(milliDiff) % 60);

            String s = seconds < 10 ? "0" + seconds : seconds + "";

            // Continuing the example: s is "05", mins 2 gives "02:05", and hours 1 then gives
            // "01:02:05". 65,000 ms gives "01:05", 45,000 ms gives "0:45", and exactly one hour
            // gives "01:00:00".
            if (mins == 0 && hours == 0) {
                title = "0:" + s;
            } else if (mins < 10) {
                title = "0" + mins + ":" + s;
            } else {
                title = mins + ":" + s;
            }
            if (hours > 0) {
                if (hours < 10) {
                    title = "0" + hours + ":" + title;
                } else {
                    title = hours + ":" + title;
                }
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setOngoing(true)
                .setTicker("Alpinestars")
                .setColor(getResources().getColor(R.color.colorAccent))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentText(locationManager.getSizePath());


        // The ID is LocationManager's foreground one, so each call replaces the previous notification.
        mNotificationManager.notify(LocationManager.FOREGROUND_ID_NOTIFICATION, notificationBuilder.build());


        // build() runs a second time here, so the object returned is a separate instance from the
        // one just posted.
        return notificationBuilder.build();
    }
}
