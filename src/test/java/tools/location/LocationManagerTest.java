/*
 * Drives a manual ride recording from the home screen to upload. homeScreen signs a user in with a
 * selected vest, grants permissions, sets the battery exemption and location to its ready flag and
 * opens the home screen. It then swaps a dynamic proxy in for LocationManager's static fused
 * client. The proxy captures the request and callback that the app registers, so tests push fixes
 * straight into callback. startRecording taps start and runs GPS_Service by hand; stopRecording
 * taps stop and destroys it. The tests then check the ride in LocationManager, the session
 * database, Firestore's rides collection and the storage-bucket folder under the app's files
 * directory.
 */
package tools.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.FirebaseFirestore;

import entities.Ride;
import entities.TechAir;
import entities.User;

import it.syneno.Fixtures;
import it.syneno.HomeFixtures;
import it.syneno.RideFixtures;
import it.syneno.app.MainActivity;
import it.syneno.app.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** A ride recorded by hand from the home screen; the test plays the fused location provider and Android's part. */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the proxy when the app requests updates; null until recording has started.
     */
    private LocationRequest request;
    private LocationCallback callback;
    /**
     * Every argument passed to removeLocationUpdates, so a test can check that the captured
     * callback was unregistered.
     */
    private final List<Object> removed = new ArrayList<>();
    private MainActivity main;
    private Dialog recording;
    /**
     * Built by startRecording from the intent the start tap produced; stopRecording destroys it.
     */
    private ServiceController<LocationManager.GPS_Service> gps;

    /** The fused location provider: keeps what the app registers, so that fixes can be handed to it. */
    private void installFusedProvider() throws Exception {
        Object client = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {FusedLocationProviderClient.class},
                (proxy, method, args) -> {
                    // Only a call whose second argument is a LocationCallback is captured; the
                    // other calls to the client are answered without recording anything.
                    if (method.getName().equals("requestLocationUpdates") && args[1] instanceof LocationCallback) {
                        request = (LocationRequest) args[0];
                        callback = (LocationCallback) args[1];
                    } else if (method.getName().equals("removeLocationUpdates")) {
                        removed.add(args[0]);
                    }
                    // Methods that return Task get an already completed task, so the app's
                    // completion listeners can run.
                    return method.getReturnType() == Task.class ? Tasks.forResult(null) : null;
                });
        // The field is static and set with a null target, so the proxy serves every
        // LocationManager instance; homeScreen installs it after the home screen is open.
        Field field = LocationManager.class.getDeclaredField("mFusedLocationClient");
        field.setAccessible(true);
        field.set(null, client);
    }

    /** The home screen of a user with a selected vest, the phone ready to record (exemption, permissions, location on). */
    private TechAir homeScreen(String phone, boolean ready) throws Exception {
        User user = Fixtures.signIn(phone, false, 0);
        TechAir vest = RideFixtures.selectedVest(user);
        // Permissions are granted in both cases; only the exemption and the location switch follow
        // ready.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), ready);
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(ready);
        main = HomeFixtures.openMain();
        installFusedProvider();
        return vest;
    }

    private void tapStart() {
        main.findViewById(R.id.viewContentManualStartRide).performClick();
    }

    /** Taps start and, as Android does, runs the foreground service that the tap started. */
    private void startRecording() {
        tapStart();
        // Taken right after the tap, so it is the dialog that start opened.
        recording = ShadowDialog.getLatestDialog();
        Intent service;
        // Other services can be queued before it, so the queue is drained until the GPS_Service
        // intent; if it never appears, the loop ends in a NullPointerException on the null intent.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(LocationManager.GPS_Service.class.getName()));
        // Robolectric only records started services, so create and startCommand are called here as
        // Android would call them.
        gps = Robolectric.buildService(LocationManager.GPS_Service.class, service).create().startCommand(0, 1);
    }

    private void stopRecording() {
        recording.findViewById(R.id.viewContentStopRide).performClick();
        // The stop tap's posted work runs before the service is destroyed.
        Fixtures.idle();
        gps.destroy();
    }

    private static Location fix(double latitude, long time, float accuracy, float speed) {
        // Longitude stays at 9.0, so distances come from latitude steps alone, about 111 m per
        // 0.001 degree.
        return RideFixtures.fix(latitude, 9.0, accuracy, time, speed, 120);
    }

    @Test
    public void manualRideRecordsTheFixesAndUploadsTheRideWhenStopped() throws Exception {
        TechAir vest = homeScreen("+393337100001", true);
        startRecording();
        assertTrue(recording.isShowing());
        // The request asks for a fix every 1000 ms and accepts them as often as every 500 ms.
        assertEquals(1000, request.getIntervalMillis());
        assertEquals(500, request.getMinUpdateIntervalMillis());

        long t0 = 1_700_000_000_000L;
        // 111 m at 12.5 m/s; a fix 250 m off is dropped; then 222 m in 20 s with no speed from the fix
        callback.onLocationResult(LocationResult.create(Arrays.asList(fix(45.0, t0, 5, 0), fix(45.001, t0 + 10_000, 5, 12.5f),
                fix(45.002, t0 + 20_000, 250, 12.5f), fix(45.003, t0 + 30_000, 5, 0))));
        Ride ride = LocationManager.getInstance(app).getSessione();
        // Four fixes arrive and the one with 250 m accuracy is discarded, leaving 3 points.
        assertEquals(3, ride.getPoints().size());
        // The 12.5 m/s reported speed gives 12.5 × 3.6 = 45 km/h as the maximum.
        assertEquals(45, ride.getMaxSpeed(), 0);
        // Length is kept in kilometres: 111 m plus 222 m is about 0.333 km.
        assertEquals(0.3334, ride.getLenght(), 0.001);
        // The foreground notification updates after the fixes, so the test waits until its text
        // reads the rounded distance.
        assertTrue(Fixtures.idleUntil(() -> {
            Notification n = shadowOf(gps.get()).getLastForegroundNotification();
            return n != null && "333 m".equals(n.extras.getString(Notification.EXTRA_TEXT));
        }));
        // Less than a minute has passed, so the timer shows 00:00 and the seconds.
        assertTrue(((TextView) recording.findViewById(R.id.textTimer)).getText().toString().matches("00:00:\\d\\d"));

        stopRecording();
        assertFalse(recording.isShowing());
        // Stopping must unregister the same callback that was registered at start.
        assertTrue(removed.contains(callback));
        assertEquals(LocationManager.GPS_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Upload runs in the background, so the test waits until the stored ride reaches synched.
        assertTrue(Fixtures.idleUntil(() -> HomeFixtures.session().db.rideDao().getSessionRide(ride.getId()).getSyncState() == Ride.SyncState.synched));

        Ride saved = HomeFixtures.session().db.rideDao().getSessionRide(ride.getId());
        assertEquals(vest.getSerialNumber(), saved.getSerialNumber());
        assertEquals(3, saved.getPoints().size());
        assertEquals(28, saved.getAverageSpeed(), 0);
        Map<String, Object> doc = FirebaseFirestore.getInstance().collection("rides").document(ride.getId()).get().getResult().getData();
        // The Firestore document carries the length under the key lenght, matching the ride's
        // getter.
        assertEquals(ride.getLenght(), (Double) doc.get("lenght"), 0);
        assertEquals(vest.getSerialNumber(), doc.get("serialNumber"));
        File local = new File(app.getFilesDir(), saved.getUid() + "/ridesPoints/" + ride.getId() + "/points.json");
        File uploaded = new File(app.getFilesDir(), "storage-bucket/users/" + saved.getUid() + "/rides/" + ride.getId());
        assertTrue(Fixtures.idleUntil(() -> new File(uploaded, "log.txt").exists() && new File(uploaded, "points.json").exists()));
        // The uploaded points.json must have the same content as the local file under the user's
        // ridesPoints folder.
        assertEquals(new String(Files.readAllBytes(local.toPath())), new String(Files.readAllBytes(new File(uploaded, "points.json").toPath())));
    }

    @Test
    public void stopWithoutNetworkKeepsTheRideAsDraft() throws Exception {
        homeScreen("+393337100002", true);
        startRecording();
        callback.onLocationResult(LocationResult.create(Arrays.asList(fix(45.0, 1_000, 5, 0), fix(45.001, 11_000, 5, 10))));
        String id = LocationManager.getInstance(app).getSessione().getId();
        // With no active network the stop cannot upload, so the ride must stay a draft.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        stopRecording();
        Fixtures.idle();

        Ride saved = HomeFixtures.session().db.rideDao().getSessionRide(id);
        assertEquals(Ride.SyncState.draft, saved.getSyncState());
        assertEquals(2, saved.getPoints().size());
        // No document was written to Firestore for the ride.
        assertNull(FirebaseFirestore.getInstance().collection("rides").document(id).get().getResult().getData());
    }

    @Test
    public void aRideOfTheVestEndedTwoMinutesAgoIsResumed() throws Exception {
        TechAir vest = homeScreen("+393337100003", true);
        long now = System.currentTimeMillis();
        // A ride of the same vest started ten minutes ago with 3 points, whose last point was 90 s
        // ago.
        Ride last = RideFixtures.straightRide(vest, now - 600_000, 3);
        last.setTimeLast(now - 90_000);
        HomeFixtures.session().db.rideDao().inserOrUpdate(last);

        startRecording();
        Ride ride = LocationManager.getInstance(app).getSessione();
        assertEquals(last.getId(), ride.getId());
        assertEquals(3, ride.getPoints().size());
        // the pause is left out of the ride's time: its start moves on by the gap
        assertEquals(now - 600_000 + 90_000, ride.getTimeStart(), 2_000);
        stopRecording();
    }

    @Test
    public void startAsksForTheBatteryExemptionThenForLocationBeforeRecording() throws Exception {
        homeScreen("+393337100004", false);
        tapStart();
        // The first tap, without the battery exemption, opens the exemption request instead of
        // recording.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        tapStart();
        // With the exemption granted but location still off, the second tap opens the location
        // settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(LocationManager.getInstance(app).getSessione());
        Intent service;
        // Drains every started service and checks that none of them is GPS_Service.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(service.getComponent().getClassName().equals(LocationManager.GPS_Service.class.getName()));
        }
    }
}
