/*
 * Keeps a single shared source of device location backed by the fused location provider. The first
 * call to getLocationFetchInstance builds the client, a callback and a high-accuracy request, then
 * asks for the last known fix and stores it in the static mLocation. After requestLocationUpdates,
 * each delivered result overwrites mLocation and is broadcast within the app under
 * ACTION_BROADCAST, with the Location in EXTRA_LOCATION; removeLocationUpdates stops that stream.
 * getLastSavedLocation returns the latest value, which is null until a fix arrives.
 */
package tools.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import it.syneno.MyApplication;

import tools.PrintLog;

public class LocationFetch {

    private static final String PACKAGE_NAME = "alpinstar";
    public static final String ACTION_BROADCAST = PACKAGE_NAME + ".broadcast";
    public static final String EXTRA_LOCATION = PACKAGE_NAME + ".location";
    private final static String TAG = "LocationFetch";
    /**
     * Updates are requested about every 5 seconds but may arrive as often as every 3 seconds when
     * another client is already receiving them.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 3000;
    /**
     * Static and public, so the latest fix is shared by every caller and outlives the instance;
     * both the last-location lookup and the update callback write it.
     */
    public static Location mLocation;
    private static LocationFetch locationFetch;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    private Context context;

    private LocationFetch() {
    }

    private LocationFetch(Context context) {
        this.context = context;
        createInstance();
    }

    /**
     * Only the context from the first call is stored; later calls return the existing instance and
     * ignore their argument.
     */
    public static LocationFetch getLocationFetchInstance(Context context) {
        if (locationFetch == null) {
            locationFetch = new LocationFetch(context);
        }

        return locationFetch;
    }

    private void createInstance() {
        PrintLog.e(TAG, "createInstance: ");

        // The client is built from the application context, not from the context passed to the
        // constructor.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(MyApplication.getContext());
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the most recent location of a batched result is kept and broadcast.
                onNewLocation(locationResult.getLastLocation());
            }
        };
        createLocationRequest();

        // Seeds mLocation asynchronously; it stays null until this task completes with a non-null
        // result.
        getLastLocation();
    }

    private void createLocationRequest() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest)
                .setAlwaysShow(true);
    }

    private void getLastLocation() {
        try {
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            // A failed task, or an empty cache when no fix exists yet, leaves
                            // mLocation unchanged.
                            if (!task.isSuccessful() || task.getResult() == null) {
                                PrintLog.e(TAG, "Failed to get location.");
                            } else {
                                mLocation = task.getResult();
                            }
                        }
                    });
        } catch (SecurityException unlikely) {
            PrintLog.e(TAG, "Lost location permission." + unlikely);
        }
    }

    private void onNewLocation(Location location) {
        mLocation = location;

        Intent intent = new Intent(ACTION_BROADCAST);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(MyApplication.getContext().getPackageName());
        intent.putExtra(EXTRA_LOCATION, location);
        MyApplication.getContext().sendBroadcast(intent);
    }

    public Location getLastSavedLocation() {

        return mLocation;
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    public void requestLocationUpdates() {
        try {
            // The callback runs on the calling thread's looper, so call this from a thread that
            // has one, such as the main thread; without location permission the request is logged
            // and skipped.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    public void removeLocationUpdates() {
        try {
            // Passes the same callback object that was registered, since that object identifies
            // the subscription to remove.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        } catch (SecurityException unlikely) {
            PrintLog.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
        }
    }
}
