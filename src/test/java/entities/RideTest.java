/*
 * Runs under Robolectric, with a user stored in the fixture session's database and a vest chosen
 * through RideFixtures. Rides are built from located fixes, then checked through Ride's getters,
 * through the points file under the app's files directory, and through the ride DAO.
 */
package entities;

import static it.syneno.RideFixtures.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import it.syneno.HomeFixtures;
import it.syneno.RideFixtures;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import viewModel.BaseViewModel;

/** The ride rules: which fixes count, length and speeds, the saved points, elevation. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {
    private final User user = new User();
    private TechAir vest;

    @Before
    public void signedIn() {
        // The US locale makes formatted numbers use a dot, as in 1640.50 ft.
        Locale.setDefault(Locale.US);
        // This uid names the user's folder in the points file path checked below.
        user.setUid("rider-1");
        HomeFixtures.session().currentUser = user;
        HomeFixtures.session().db.userDao().insert(user);
        vest = RideFixtures.selectedVest(user);
    }

    @Test
    public void fixesWorseThan200mOrWithoutAccuracyAreDropped() {
        Location noAccuracy = new Location("gps");
        noAccuracy.setLatitude(45.004);
        noAccuracy.setLongitude(9.0);
        noAccuracy.setTime(40_000);
        Ride ride = RideFixtures.recordedRide(vest, 0, at(45.0, 0, 0), RideFixtures.fix(45.001, 9.0, 200, 10_000, 0, 100),
                RideFixtures.fix(45.002, 9.0, 200.5f, 20_000, 30, 100), noAccuracy);

        // The 200.5 m fix and the fix with no accuracy are left out, while the 200 m fix is kept.
        assertEquals(2, ride.getPoints().size());
        // The two points are 0.001° of latitude apart, about 111.2 m, and getLenght gives the same
        // distance in km.
        assertEquals(111.2, ride.getSizePath(), 0.1);
        assertEquals(0.1112, ride.getLenght(), 0.0001);
        // The kept fix has speed 0, so its speed comes from 111.2 m over 10 s, which is 11.12 m/s,
        // about 40 km/h.
        assertEquals(40, ride.getMaxSpeed(), 0);
    }

    @Test
    public void speedComesFromTheFixOrFromDistanceOverTime() {
        Ride ride = RideFixtures.recordedRide(vest, 0, at(45.0, 0, 3), at(45.001, 10_000, 12.5f), at(45.003, 30_000, 0),
                at(45.004, 30_500, 0));

        // A fix speed of 12.5 becomes 45 km/h (12.5 × 3.6). The third point, with speed 0, gets
        // 222.4 m over 20 s, which is 40 km/h. The first point reads 0 even though its fix gives
        // 3.
        assertEquals(Arrays.asList(0, 45, 40, 0), Arrays.asList(ride.getPoints().get(0).getSpeed(), ride.getPoints().get(1).getSpeed(),
                ride.getPoints().get(2).getSpeed(), ride.getPoints().get(3).getSpeed()));
        assertEquals(45, ride.getMaxSpeed(), 0);
        // the average of the saved points is a whole number: 85 / 4
        assertEquals("21 km/h", ride.getAverageSpeedString());
        // The first and last fixes are 30 500 ms apart, which reads as 30s.
        assertEquals("30s", ride.getActualRidingTime());
    }

    /** Each fix takes the vest's last motion packet: accelerometer and gyroscope each into their own fields. */
    @Test
    public void fixesTakeTheVestsMotion() {
        vest.setBleVersion(TechAir.BleVersion.BLE5_0);
        vest.setValueFromCharacteristic(RuntimeEnvironment.getApplication(), "3c1689d5-2184-41e9-b9db-43efe45291e3",
                new byte[] {1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 0}, new BaseViewModel(), null);
        Ride ride = new Ride();
        // The point is added after the packet, so it takes that packet's values.
        ride.addPoints(at(45.0, 0, 0), vest);

        Point point = ride.getPoints().get(0);
        assertEquals(Arrays.asList(1f, 2f, 3f, 4f, 5f, 6f), Arrays.asList(point.getAxl_x(), point.getAxl_y(), point.getAxl_z(),
                point.getGyro_x(), point.getGyro_y(), point.getGyro_z()));
    }

    @Test
    public void savedPointsReadBackWithoutPointsWithin30mOfTheLastOne() throws Exception {
        Ride ride = RideFixtures.recordedRide(vest, 0, at(45.0, 0, 0), at(45.0002, 5_000, 4), at(45.001, 10_000, 10),
                at(45.002, 20_000, 10));
        // All four fixes are kept while recording.
        assertEquals(4, ride.getPoints().size());
        String json = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "rider-1/ridesPoints/" + ride.getId() + "/points.json").toPath()));
        // No point has an elevation, so the key does not appear in the saved file.
        assertFalse(json.contains("elevation"));

        Ride read = HomeFixtures.session().db.rideDao().getSessionRide(ride.getId());
        // When read back, the 45.0002 point, about 22 m from the first, is dropped because it lies
        // within 30 m.
        assertEquals(3, read.getPoints().size());
        // The last point's distance from the start is 0.002° of latitude, which is 0.2223 km.
        assertEquals(0.2223, read.getPoints().get(2).getDistanceFromStart(), 0.0001);
        // After reloading from the file, the ride length matches the last point's distance from
        // the start.
        read.reloadPointsFromFile();
        assertEquals(0.2223, read.getLenght(), 0.0001);
    }

    @Test
    public void elevationIsShownOnlyWhenTheRideHasIt() {
        Ride ride = RideFixtures.straightRide(vest, 0, 3);
        assertFalse(ride.haveElevation());
        // With no elevation, the values read as --.
        assertEquals("--", ride.getMaxElevation());
        assertEquals("--", ride.getPoints().get(0).getElevationString());

        for (int i = 0; i < 3; i++) ride.getPoints().get(i).setElevation(500 + 10 * i);
        // The elevations 500, 510 and 520 are saved and read back before the checks, so the checks
        // cover values that went through the file.
        ride.savePointsInJsonFormat();
        ride.reloadPointsFromFile();
        assertTrue(ride.haveElevation());
        assertEquals("500 m", ride.getMinElevation());
        assertEquals("520 m", ride.getMaxElevation());
        user.setUnitOfMeasurement(User.UnitOfMeasurement.miles);
        // In miles mode, elevation is shown in feet: 500 m × 3.281 = 1640.50 ft.
        assertEquals("1640.50 ft", ride.getPoints().get(0).getElevationString());
    }
}
