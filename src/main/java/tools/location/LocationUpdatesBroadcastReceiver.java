/*
 * Handles location results delivered by broadcast: each fix in the result is passed to the
 * singleton's addPoints, then the ride notification is posted again. Elapsed time is taken from
 * the first and last stored points, and the distance text from LocationManager. The channel id and
 * notification id match LocationManager's, so this replaces the notification the service shows.
 */
package tools.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.LocationResult;

import entities.Point;

import it.syneno.app.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "LUBroadcastReceiver";


    /**
     * Same channel id as LocationManager, so both post into one channel.
     */
    private String NOTIFICATION_CHANNEL_ID_LOCATION = "id_not";
    /**
     * Set on each matching broadcast before the notification is built, which reads points and
     * distance through it.
     */
    LocationManager manager;

    /**
     * The concatenation gives the same action string that LocationManager.getPendingIntent sets,
     * so intents from that subscription match here.
     */
    static final String ACTION_PROCESS_UPDATES = "com.google.android.gms.location.sample.backgroundlocationupdates.action" + ".PROCESS_UPDATES";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PROCESS_UPDATES.equals(action)) {
                // extractResult gives null when the intent carries no location result, and such
                // broadcasts are skipped.
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {
                    List<Location> locations = result.getLocations();

                    manager = LocationManager.getInstance(context);
                    for (Location location : locations) {
                        manager.addPoints(location);
                    }
                    buildForegroundNotification(context);
                }
            }
        }
    }


    private Notification buildForegroundNotification(Context context) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            if (mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_LOCATION) == null) {

                final NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_LOCATION, "Location", NotificationManager.IMPORTANCE_LOW);
                mChannel.setDescription("Descr");
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                mChannel.setLightColor(Color.BLUE);
                mChannel.setShowBadge(false);
                mNotificationManager.createNotificationChannel(mChannel);
            }

        }
        int hours = 0, minutes = 0, seconds = 0;
        String strSeconds = "00";
        String strMinutes = "00";
        String timeRide = "0:00";
        // Elapsed time is shown only with more than two points, otherwise "0:00". From a 65000 ms
        // span: 0 hours, 1 minute, 5 seconds, giving "01:05"; 3725000 ms gives "01:02:05"; 7000 ms
        // gives "0:07".
        if (manager.getPoints().size() > 2) {

            Point first = manager.getPoints().get(0);
            Point last = manager.getPoints().get(manager.getPoints().size() - 1);
            long startTime = first.getTimestamp();
            long endTime = last.getTimestamp();
            long differenceTime = (endTime - startTime);
            hours = (int) TimeUnit.MILLISECONDS.toHours(differenceTime);
            minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(differenceTime) % 60);
            seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(differenceTime) % 60);

            strSeconds = (seconds < 10 ? "0" : "") + seconds;
            strMinutes = (minutes == 0 && hours == 0 ? "0:" + strSeconds : (minutes < 10 ? "0" + minutes + ":" + strSeconds : minutes + ":" + strSeconds));
            if (hours > 0) {
                strMinutes = (hours < 10 ? "0" : "") + hours + ":" + strMinutes;
            }
            timeRide = strMinutes;
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_LOCATION);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(timeRide)
                .setOngoing(true)
                .setTicker("Sampleco")
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setPriority(Notification.PRIORITY_MAX)
                .setContentText(manager.getSizePath());
        // Uses the service's notification id, so this overwrites its ongoing notification instead
        // of adding a second one.
        mNotificationManager.notify(LocationManager.FOREGROUND_ID_NOTIFICATION, mBuilder.build());
        return mBuilder.build();
    }

}
