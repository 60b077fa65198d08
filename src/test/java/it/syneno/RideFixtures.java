package it.syneno;

import android.location.Location;

import androidx.recyclerview.widget.RecyclerView;

import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import entities.Ride;
import entities.TechAir;
import entities.User;

import it.syneno.app.MainActivity;
import it.syneno.app.R;

import java.util.UUID;

/** What the ride tests share: a selected vest as the pairing leaves one, GPS fixes, and rides recorded by the app's code. */
public final class RideFixtures {
    private static int serial = 4200000;

    private RideFixtures() {
    }

    /** A vest of the user, in Room and selected, as the pairing leaves it (disconnected, no BLE). */
    public static TechAir selectedVest(User user) {
        TechAir vest = FakeVestService.vest(user, "R" + (serial++), TechAir.TechAirType.TechAir5My2020, 0, null);
        HomeFixtures.session().selectedTechAir = vest;
        return vest;
    }

    /** A GPS fix as the location provider hands it over. */
    public static Location fix(double latitude, double longitude, float accuracy, long time, float speed, double altitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setSpeed(speed);
        location.setAltitude(altitude);
        return location;
    }

    /** A fix on the meridian 9°E, 5 m accurate, 100 m up. */
    public static Location at(double latitude, long time, float speed) {
        return fix(latitude, 9.0, 5, time, speed, 100);
    }

    /**
     * A ride of the vest recorded by the app's own code: the fixes go through Ride.addPoints, then the ride is saved as a
     * stop saves it (points.json, the Room row) and marked synched as an upload leaves it.
     */
    public static Ride recordedRide(TechAir vest, long start, Location... fixes) {
        User user = HomeFixtures.session().currentUser;
        Ride ride = new Ride();
        ride.setId(user.getUid() + "_" + UUID.randomUUID());
        ride.setUid(user.getUid());
        ride.setSerialNumber(vest.getSerialNumber());
        ride.setTechAir(vest);
        ride.setTimeStart(start);
        for (Location fix : fixes) ride.addPoints(fix, vest);
        ride.setTimeLast(fixes.length > 0 ? fixes[fixes.length - 1].getTime() : start);
        ride.savePointsInJsonFormat();
        ride.setSyncState(Ride.SyncState.synched);
        HomeFixtures.session().db.rideDao().inserOrUpdate(ride);
        return ride;
    }

    /** A straight ride north of count fixes 10 s and about 111 m apart (40 km/h), starting at start. */
    public static Ride straightRide(TechAir vest, long start, int count) {
        Location[] fixes = new Location[count];
        for (int i = 0; i < count; i++) {
            fixes[i] = fix(45.0 + i * 0.001, 9.0, 5, start + i * 10_000L, 11.1f, 120 + i);
        }
        return recordedRide(vest, start, fixes);
    }

    /** Switches the open main screen to its rides tab and returns the tab's list once it shows something. */
    public static RecyclerView ridesTab(MainActivity main) {
        ((RadioRealButtonGroup) main.findViewById(R.id.tabBarItems)).getButtons().get(1).performClick();
        RecyclerView list = main.tabsPagerAdapter.getItem(1).getView().findViewById(R.id.my_recycler_view);
        Fixtures.idleUntil(() -> list.getChildCount() > 0);
        return list;
    }
}
