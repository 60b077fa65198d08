/*
 * Records a ride as a stream of fused-provider location fixes, keeping one process-wide instance
 * whose state the nested foreground service, the static location callback and the broadcast
 * receiver all reach through static fields. startListenerLocationChange builds or resumes a Ride,
 * stores the listener and intervals, and starts GPS_Service. The service builds the request,
 * subscribes the callback, refreshes the ongoing notification every second and re-subscribes when
 * no fix has arrived for too long. Each fix goes through addPoints into the ride and out to the
 * registered listener as JSON. stopListenerLocationChange unsubscribes, stamps and stores the ride
 * locally, uploads it when a network is available, and stops the service.
 */
package tools.location;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import backend.ApiRequest;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.Priority;

import entities.Point;
import entities.Ride;
import entities.TechAir;
import entities.User;

import it.syneno.MyApplication;
import it.syneno.app.MainActivity;
import it.syneno.app.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import tools.PrintLog;
import tools.Utils;
import tools.manager.SessionManager;

public class LocationManager implements ResultCallback<LocationSettingsResult>, LocationListener {

    /**
     * Captured by the first getInstance call and kept for the singleton's lifetime; used for
     * permission checks, notifications and starting or stopping the service.
     */
    private Context context;
    SessionManager sessionManager;
    /**
     * Null until getInstance first runs; the service timers, the static callback and
     * goAndDetectLocation all reach the ride through it.
     */
    private static LocationManager ourInstance;
    private static final String TAG = "LocationManager";

    /**
     * Overwritten on each start, and the fastest interval built from it is half this value, e.g.
     * 3000 gives 1500 ms.
     */
    private static int minTime = 3000; //ms
    private static int minDistance;

    /**
     * Static so the static callback path, through addPoints, can reach the caller's listener.
     */
    static LocationManager.MyLocationListener myLocationListener;
    private static android.location.LocationListener locationListener;

    protected static LocationRequest mLocationRequest;
    protected static LocationSettingsRequest mLocationSettingsRequest;

    /**
     * Receives the elapsed-time text from each notification refresh; writes are posted to the main
     * thread.
     */
    static TextView textViewTimer;

    private static FusedLocationProviderClient mFusedLocationClient;
    private static android.location.LocationManager locationManager;

    /**
     * The ride being recorded; null before a start and again once stop has saved it, which makes
     * addPoints drop fixes and the notification show an empty title and "0 m".
     */
    private Ride sessione;

    /**
     * Wall-clock ms of the last fix seen by addPoints; stays 0 until the first fix, and at 0 the
     * service watchdog skips its check.
     */
    long lastTimeUpdateLocation;
    private TechAir techAir;


    /**
     * Lazy creation; once the instance exists, the context argument of later calls is ignored.
     */
    public static LocationManager getInstance(Context context) {
        if (ourInstance == null)
            ourInstance = new LocationManager(context);
        return ourInstance;
    }

    private LocationManager(Context context) {
        this.context = context;
        sessionManager = SessionManager.getInstance(context);
        // The client is static, so each new instance replaces the one the static callback and the
        // service use.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    /**
     * Fields are set before the service starts because onStartCommand reads minTime when it builds
     * the request. Exceptions are shown in an alert dialog and not rethrown.
     */
    public void startListenerLocationChange(LocationManager.MyLocationListener myLocationListener, TechAir techAir, int minTimem, int minDistancem, TextView textView) {
        try {
            PrintLog.e(TAG, "APPLICATION_DUMP_LOG startListenerLocationChange " + techAir.getSerialNumber());

            textViewTimer = textView;
            sessione = new Ride();
            // The id joins the user id and a fresh random UUID, so every start gets its own id
            // unless the previous ride is resumed below.
            sessione.setId(sessionManager.currentUser.getUid() + "_" + UUID.randomUUID().toString());
            sessione.setSerialNumber(techAir.getSerialNumber());
            sessione.setTimeStart(System.currentTimeMillis());
            sessione.setUid(sessionManager.currentUser.getUid());
            this.techAir = techAir;
            sessione.setTechAir(techAir);

            // resume the last ride of this device if it ended at most two minutes ago
            Ride rideLast = sessionManager.db.rideDao().getLastSessionRide(techAir.getSerialNumber());
            if (rideLast != null) {
                // The gap is truncated to whole minutes, so 2 min 59 s gives 2 and the old ride is
                // resumed, while a gap of 3 full minutes gives 3 and a fresh ride is kept.
                long versusLastSessionMinutes = TimeUnit.MILLISECONDS.toMinutes(sessione.getTimeStart() - rideLast.getTimeLast());
                long versusLastSession = (sessione.getTimeStart() - rideLast.getTimeLast());
                if (versusLastSessionMinutes <= 2) {
                    sessione = rideLast;
                    // Moving the start forward by the gap leaves the pause out of the elapsed
                    // time: started at T, ended at T+10 min, restarted at T+11 min gives start T+1
                    // min, so the shown duration resumes from 10 minutes.
                    sessione.setTimeStart(sessione.getTimeStart() + versusLastSession);
                }
            }
            LocationManager.myLocationListener = myLocationListener;
            LocationManager.minTime = minTimem;
            LocationManager.minDistance = minDistancem;

            Log.i(TAG, "startListenerLocationChange");
            // On Android O and later the service is started as a foreground service, so it must
            // call startForeground soon; its first timer tick does that at delay 0.
            final Intent intent = new Intent(context, GPS_Service.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            PrintLog.showAlertDialogMessage(context, "startListenerLocationChange", e);
        }
    }

    /**
     * The ride is saved in a task posted to the main looper, so the unsubscribe, notification
     * cancel and stopService below run before that save happens. Exceptions go to an alert dialog.
     */
    public void stopListenerLocationChange() {
        try {

            if (mLocationCallback != null)
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (sessione != null) {
                        if (sessione.getId() != null) {
                            // Stamping the end time lets the next start compare against it when
                            // deciding whether to resume this ride.
                            sessione.setTimeLast(System.currentTimeMillis());
                            sessione.savePointsInJsonFormat();
                            sessione.setSyncState(Ride.SyncState.draft);

                            // Stored locally as a draft first, so the ride is kept in the database
                            // even when there is no network or the upload fails.
                            sessionManager.db.rideDao().inserOrUpdate(sessione);
                            // The upload callbacks work on the clone reference, which stays
                            // reachable after sessione is cleared at the end of this block.
                            Ride ride = (Ride) sessione.clone();
                            // save in cloud
                            if (Utils.isNetworkAvailable()) {
                                // Only after the ride record call completes are its points file
                                // and log file uploaded; onError does nothing, leaving the local
                                // draft as the only copy.
                                ApiRequest.addOrUpdateRide(context, ride, true, new ApiRequest.Response() {
                                    @Override
                                    public void onComplete(Object object) {
                                        PrintLog.e(TAG, "stopListenerLocationChange addOrUpdateRide ");
                                        ApiRequest.uploadFilePointsRide(context, ride, false, null);
                                        ApiRequest.uploadFileLogRide(context, ride, false, null);
                                    }

                                    @Override
                                    public void onError(Object object) {

                                    }
                                });

                            }
                            PrintLog.e(TAG, "stopListenerLocationChange isNetwork " + Utils.isNetworkAvailable() + " is ride updated ?");
                            sessione = null;
                        } else

                            PrintLog.e(TAG, "stopListenerLocationChange and session id is null ");
                    } else
                        PrintLog.e(TAG, "stopListenerLocationChange and session is null ");
                }
            });


            // Also withdraws any subscription made with the PendingIntent built by
            // getPendingIntent.
            mFusedLocationClient.removeLocationUpdates(getPendingIntent());

            NotificationManager motificationManager;
            motificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Same id as the service's startForeground call, so the ongoing ride notification is
            // removed.
            motificationManager.cancel(FOREGROUND_ID_NOTIFICATION);

            context.stopService(new Intent(context, GPS_Service.class));
        } catch (Exception e) {
            e.printStackTrace();
            PrintLog.showAlertDialogMessage(context, "stopListenerLocationChange ", e);
        }
    }

    /**
     * Receives one fix as a JSON string with lat, long, accuracy, altitude, speed and timestamp
     * keys.
     */
    public interface MyLocationListener {
        public void onLocationChange(String json);
    }

    /**
     * A single static callback object, so the watchdog, stop and removeLocationUpdates can all
     * remove the same subscription that goAndDetectLocation adds. Results arrive on the main
     * looper and each new fix goes to the singleton's addPoints.
     */
    private static final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            for (Location location : locationResult.getLocations()) {
                // stop at the first location equal to the previous one
                if (lastLocation != null)
                    if (lastLocation.getLatitude() == location.getLatitude() &&
                            lastLocation.getLongitude() == location.getLongitude())
                        return;
                // Fixes arriving before the singleton exists are only remembered as lastLocation.
                if (ourInstance != null)
                    ourInstance.addPoints(location);
                lastLocation = location;
            }
        }
    };

    /**
     * Shared by every subscription and not reset by stop, so a new ride's first fix equal to the
     * last one recorded is dropped.
     */
    static Location lastLocation;

    /**
     * Foreground service that owns the fused subscription and two timers: a one-second
     * notification refresh and a one-minute watchdog.
     */
    public static class GPS_Service extends Service {

        private String TAG = "GPS_Service";

        @Override
        public void onCreate() {
            Log.i(TAG, "onCreate");
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
            filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            filter.addAction("com.example.bluetooth.le.ACTION_GATT_CHARACTERISTIC_CHANGE");
            filter.addAction("com.example.bluetooth.le.ACTION_GATT_CHARACTERISTIC_CHANGE");

        }

        Timer timer;

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.i(TAG, "onStartCommand");
            PrintLog.e(TAG, "APPLICATION_DUMP_LOG onStartCommand ");
            // Each run of this timer is on its background thread; the first run at delay 0
            // satisfies the foreground requirement, and later runs refresh elapsed time and
            // distance.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Recreates the singleton with the service context if it is gone, so the
                    // notification can still be built.
                    if (ourInstance == null)
                        getInstance(GPS_Service.this);
                    startForeground(FOREGROUND_ID_NOTIFICATION,
                            ourInstance.buildForegroundNotification(GPS_Service.this));
                }
            }, 0, 1000); //schedule every second

            // Watchdog: when the last fix is too old, the callback is removed and added again to
            // restart updates.
            timerCheck = new Timer();
            timerCheck.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (ourInstance.lastTimeUpdateLocation == 0) return;
                    Log.i(TAG, "controllo se ho ricevuto un cambio posizione nell'ultimo minuto");
                    // Whole minutes are compared, so 119 s gives 1 and nothing happens, while 120
                    // s gives 2 and the request is restarted.
                    long differenceMinutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - ourInstance.lastTimeUpdateLocation);
                    if (differenceMinutes <= 1) {
                        Log.i(TAG, "****************  si");
                        PrintLog.e(TAG, "APPLICATION_DUMP_LOG Last time updated location minute ago " + differenceMinutes);
                    } else {
                        Log.i(TAG, "**************  no faccio ripartire la richiesta");
                        PrintLog.e(TAG, "APPLICATION_DUMP_LOG request location updated " + differenceMinutes);
                        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                        goAndDetectLocation();
                    }
                }
            }, 0, 60000); //schedule every minute
            // The request must be built before goAndDetectLocation, which passes mLocationRequest;
            // rebuilding it on each start picks up the current minTime.
            createLocationRequest();
            buildLocationSettingsRequest();
            goAndDetectLocation();
            // START_NOT_STICKY
            return 2;
        }

        Timer timerCheck;

        /**
         * Both timers are stopped first so no later tick posts the notification again, then the
         * foreground state ends and the channel is deleted.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.i(TAG, "onDestroy");
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            if (timerCheck != null) {
                timerCheck.cancel();
                timerCheck.purge();
                timerCheck = null;
            }

            stopForeground(true);
            ourInstance.removeForegroundNotification(GPS_Service.this);
        }
    }

    /**
     * Shared by startForeground, the cancel in stop and the receiver's notify, so all of them act
     * on one notification.
     */
    static int FOREGROUND_ID_NOTIFICATION = 10;
    private String NOTIFICATION_CHANNEL_ID_LOCATION = "id_not";

    public ArrayList<Point> getPoints() {
        return sessione.getPoints();
    }

    /**
     * Builds and posts the ride notification, creating a low-importance channel on first use on O
     * and later. The title is elapsed HH:MM:SS and the text is the distance. Each call also sets
     * the ride's timeLast to now, and the result is returned for startForeground.
     */
    public Notification buildForegroundNotification(Context context) {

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

        String timeRide = "";
        Ride sessione = this.sessione;
        if (sessione != null) {
            sessione.setTimeLast(System.currentTimeMillis());
            // Elapsed 3725000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, i.e.
            // "01:02:05".
            timeRide = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(sessione.getTimeLast() - sessione.getTimeStart()),
                    TimeUnit.MILLISECONDS.toMinutes(sessione.getTimeLast() - sessione.getTimeStart()) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(sessione.getTimeLast() - sessione.getTimeStart()) % TimeUnit.MINUTES.toSeconds(1));


            int hours = (int) TimeUnit.SECONDS.toHours(sessione.getTimeLast() - sessione.getTimeStart());
            int minutes = (int) TimeUnit.SECONDS.toMinutes(sessione.getTimeLast() - sessione.getTimeStart());
            int seconds = (int) TimeUnit.SECONDS.toSeconds(sessione.getTimeLast() - sessione.getTimeStart());

            String strSeconds = (seconds < 10 ? "0" : "") + seconds;
            String strMinutes = (minutes == 0 ? "0:" + strSeconds : (minutes < 10 ? "0" + minutes + ":" + strSeconds : minutes + ":" + strSeconds));
            if (hours > 0) {
                strMinutes = (hours < 10 ? "0" : "") + hours + ":" + strMinutes;
            }
        }


        Intent noti = new Intent(context, MainActivity.class);

        noti.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingNotificationIntent = null;
        // From Android S a PendingIntent must state its mutability, so FLAG_MUTABLE is passed
        // there and no flag before.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            pendingNotificationIntent = PendingIntent.getActivity(context, 0,
                    noti, PendingIntent.FLAG_MUTABLE);
        else
            pendingNotificationIntent = PendingIntent.getActivity(context, 0,
                    noti, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_LOCATION);
        mBuilder.setAutoCancel(false)
                .setContentIntent(pendingNotificationIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(timeRide)
                .setOngoing(true)
                .setTicker("SAMPLECO")
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setPriority(Notification.PRIORITY_MAX)
                .setContentText(getSizePath())
                .setWhen(System.currentTimeMillis());
        // Posting here updates the shown notification even when the caller does not pass the
        // returned one to startForeground.
        mNotificationManager.notify(FOREGROUND_ID_NOTIFICATION, mBuilder.build());


        // Called from the timer thread, so the view update is posted to the main looper using an
        // effectively final copy of the text.
        if (textViewTimer != null) {
            String finalTimeRide = timeRide;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    textViewTimer.setText(finalTimeRide);
                }
            });
        }
        return mBuilder.build();
    }

    /**
     * Deleting the channel also removes its notifications; buildForegroundNotification recreates
     * the channel on its next call.
     */
    public void removeForegroundNotification(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID_LOCATION);
        }
    }

    /**
     * High accuracy, an interval of minTime, a fastest interval of minTime / 2 and no waiting for
     * an accurate first fix.
     */
    protected static void createLocationRequest() {
        mLocationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, minTime)
                .setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(minTime / 2)
                .build();
    }

    /**
     * Wraps the current request so a settings check can judge it; setAlwaysShow asks for the
     * resolution dialog to be shown whenever settings need a change.
     */
    protected static void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Only SUCCESS subscribes to updates; the other two handled codes are logged and no dialog is
     * started.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) { //check the location settings of the user and create the callback to react on different situations.
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // NO need to show the dialog;
                Log.i(TAG, "All location settings are satisfied.");
                goAndDetectLocation();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                        "not created.");
                break;
        }
    }


    @Override
    public void onLocationChanged(android.location.Location location) {

        Log.i(TAG, "locationChange: in Manager class " + location.getLongitude() + " " + location.getLatitude());
        if (myLocationListener != null) {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("lat", location.getLatitude());
                jobj.put("long", location.getLongitude());
                jobj.put("accuracy", location.getAccuracy());
                jobj.put("altitude", location.getAltitude());
                jobj.put("speed", location.getSpeed());
                jobj.put("timestamp", System.currentTimeMillis() / 1000);
                myLocationListener.onLocationChange(jobj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Main fix path, fed by the static callback and the broadcast receiver: stamps the watchdog
     * time, appends the point with the current device to the ride and forwards it as JSON.
     */
    public void addPoints(Location location) {

        Log.i(TAG, "locationChange: addPoints : " + location.getLongitude() + " " + location.getLatitude());
        // Stamped before the ride check, so the watchdog sees fixes even when no ride is being
        // recorded.
        lastTimeUpdateLocation = System.currentTimeMillis();
        if (sessione != null) {
            sessione.addPoints(location, techAir);
            if (myLocationListener != null) {
                JSONObject jobj = new JSONObject();
                try {
                    jobj.put("lat", location.getLatitude());
                    jobj.put("long", location.getLongitude());
                    jobj.put("accuracy", location.getAccuracy());
                    jobj.put("altitude", location.getAltitude());
                    jobj.put("speed", location.getSpeed());
                    jobj.put("timestamp", System.currentTimeMillis());
                    myLocationListener.onLocationChange(jobj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Whole metres for km units, otherwise yards with one decimal, e.g. 1000 m gives 1000 * 1.094
     * = "1094.0 yd"; the default locale sets the decimal separator.
     */
    public String getSizePath() {
        Ride sessione = this.sessione;
        if (sessione == null) return "0 m";

        if (sessione.getUnitOfMeasurement() == User.UnitOfMeasurement.km)
            return (int) sessione.getSizePath() + " m";
        else {
            return (String.format("%.1f yd", sessione.getSizePath() * 1.094));
        }
    }

    /**
     * Subscribes the static callback on the main looper; returns silently when there is no
     * instance or context, or when neither fine nor coarse location is granted. Failures go to an
     * alert on the application context.
     */
    public static void goAndDetectLocation() {
        try {
            if (ourInstance == null) return;
            if (ourInstance.context == null) return;
            if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(LocationManager.ourInstance.context, Manifest.permission.ACCESS_FINE_LOCATION) && PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(LocationManager.ourInstance.context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                return;
            }
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
        } catch (Exception e) {
            Log.e(TAG, "goAndDetectLocation: " + e.getMessage());
            PrintLog.showAlertDialogMessage(MyApplication.getContext(), "Error Location Manager goAndDetectLocation ", e);
        }
    }

    /**
     * Unsubscribes only; the service, timers and ride are left running, so the watchdog can
     * subscribe again later, and a SecurityException is ignored.
     */
    public void removeLocationUpdates() {
        Log.i(TAG, "Removing location updates");
        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        } catch (SecurityException unlikely) {
        }
    }

    /**
     * Builds the PendingIntent whose subscription stop withdraws; from Android S an explicit
     * mutability flag is required, here FLAG_IMMUTABLE.
     */
    private PendingIntent getPendingIntent() {
        Log.e(TAG, "getPendingIntent: ");

        Intent intent = new Intent(context, LocationUpdatesIntentService.class);
        intent.setAction("com.google.android.gms.location.sample.backgroundlocationupdates.action.PROCESS_UPDATES");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

    }

    /**
     * True when the GPS or network provider is enabled, and false when the location service is
     * unavailable.
     */
    public static boolean isLocationEnable(Context context) {
        android.location.LocationManager locationManager = (android.location.LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        boolean gps_enabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        return (gps_enabled || network_enabled);
    }

    /**
     * Null between a stop and the next start.
     */
    public Ride getSessione() {
        return sessione;
    }
}
