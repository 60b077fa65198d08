/*
 * Checks location batches delivered by intent rather than by callback. recording starts a ride
 * through LocationManager.startListenerLocationChange with a consumer that collects each reported
 * string. batch builds an intent carrying a serialized LocationResult of three fixes under a given
 * action. Tests deliver it as a broadcast or by starting LocationUpdatesIntentService. They assert
 * the stored points, the path-length text, the reported JSON and notification 10. A batch under
 * any other action must change nothing.
 */
package tools.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.LocationResult;

import entities.User;

import it.syneno.Fixtures;
import it.syneno.RideFixtures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Location batches that the fused location provider delivers by PendingIntent while a ride is recorded. */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdatesTest {
    /**
     * The action the receiver and intent service accept; the ignore test appends to it or uses
     * only its last segment.
     */
    private static final String ACTION = "com.google.android.gms.location.sample.backgroundlocationupdates.action.PROCESS_UPDATES";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> reported = new ArrayList<>();

    /** A ride being recorded, started as the home screen starts it. */
    private LocationManager recording(String phone) {
        User user = Fixtures.signIn(phone, false, 0);
        LocationManager manager = LocationManager.getInstance(app);
        // Each string the manager reports per point is kept in reported for the assertions.
        manager.startListenerLocationChange(reported::add, RideFixtures.selectedVest(user), 1000, 10, null);
        return manager;
    }

    /** A batch as the provider sends it: the action of the request and the locations as LocationResult bytes. */
    private static Intent batch(String action, long t0) {
        // setPackage makes the broadcast explicit to this app's package.
        Intent intent = new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Three fixes 0.001 degree apart, 65 s and then 60 s apart, the later two moving at 1.7
        // m/s.
        LocationResult result = LocationResult.create(Arrays.asList(RideFixtures.fix(45.0, 9.0, 5, t0, 0, 100),
                RideFixtures.fix(45.001, 9.0, 5, t0 + 65_000, 1.7f, 101), RideFixtures.fix(45.002, 9.0, 5, t0 + 125_000, 1.7f, 102)));
        // The result is packed as serialized bytes in the intent, so the receiving code's parsing
        // of the intent is exercised.
        SafeParcelableSerializer.serializeToIntentExtra(result, intent, "com.google.android.gms.location.EXTRA_LOCATION_RESULT_BYTES");
        return intent;
    }

    @Test
    public void broadcastBatchAddsThePointsAndUpdatesTheRideNotification() throws Exception {
        LocationManager manager = recording("+393337300001");
        app.sendBroadcast(batch(ACTION, 1_000_000));
        Fixtures.idle();

        assertEquals(3, manager.getPoints().size());
        // Two steps of about 111 m give the 222 m path.
        assertEquals("222 m", manager.getSizePath());
        assertEquals(3, reported.size());
        // The third report is JSON whose lat is the last fix's latitude.
        assertEquals(45.002, new JSONObject(reported.get(2)).getDouble("lat"), 0);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
        // The title is the time from the first to the last fix: 125 s is 02:05.
        assertEquals("02:05", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("222 m", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void intentServiceBatchAddsThePoints() {
        LocationManager manager = recording("+393337300002");
        Robolectric.buildService(LocationUpdatesIntentService.class, batch(ACTION, 1_000_000)).create().startCommand(0, 1);
        // The service may finish its work after startCommand returns, so the test waits for the
        // points.
        assertTrue(Fixtures.idleUntil(() -> manager.getPoints().size() == 3));
        // Worked: 1.7 m/s × 3.6 = 6.12 km/h, stored as 6.
        assertEquals(6, manager.getPoints().get(2).getSpeed());
    }

    @Test
    public void aBatchUnderAnotherActionIsIgnored() {
        LocationManager manager = recording("+393337300003");
        // A suffixed action and the bare last segment must both be ignored, by the receiver and by
        // the service.
        app.sendBroadcast(batch(ACTION + "_OTHER", 1_000_000));
        Robolectric.buildService(LocationUpdatesIntentService.class, batch("PROCESS_UPDATES", 1_000_000)).create().startCommand(0, 1);
        Fixtures.idle();

        assertEquals(0, manager.getPoints().size());
        // Nothing was posted under notification id 10 either.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10));
    }
}
