/*
 * Runs the Room DAOs of a signed-in session against rides and contacts built in the test. Each
 * test starts from Fixtures.signIn, which yields the user whose uid keys every ride and contact.
 * ride() fills one row, and ids() turns a result list into its ids so that order can be compared.
 * The logout step shows which rows the session clears and which survive.
 */
package entities.roomDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import entities.Ride;
import entities.User;
import entities.eMessage;

import it.syneno.Fixtures;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tools.manager.SessionManager;

/** The Room DAOs keep and find rides, users and contacts by the keys their callers use. */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {
    SessionManager session;
    User user;

    @Before
    public void signIn() {
        user = Fixtures.signIn("+393330000401", false, 0);
        session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * timeLast is always start + 600, so the filter window 1500 to 4000 below holds all of r1
     * (2000 to 2600) and none of r2 (5000 to 5600).
     */
    static Ride ride(User user, String id, String serial, long start, int syncState) {
        Ride ride = new Ride();
        ride.setId(id);
        ride.setUid(user.getUid());
        ride.setSerialNumber(serial);
        ride.setTimeStart(start);
        ride.setTimeLast(start + 600);
        ride.setSyncState(syncState);
        return ride;
    }

    @Test
    public void ridesByIdSerialPeriodAndDraft() {
        RideDao rides = session.db.rideDao();
        rides.inser(ride(user, "r1", "C1000001", 1000, Ride.SyncState.synched));
        rides.inserOrUpdate(ride(user, "r2", "C1000001", 5000, Ride.SyncState.draft));
        rides.inser(ride(user, "r3", "C1000002", 3000, Ride.SyncState.synched));
        // Reusing the id r1 through inserOrUpdate replaces the first row, which the start of 2000
        // read back below proves.
        rides.inserOrUpdate(ride(user, "r1", "C1000001", 2000, Ride.SyncState.synched));

        assertEquals(2000, rides.getSessionRide("r1").getTimeStart());
        // Rides of one serial and user come newest start first: r2 at 5000 before r1 at 2000. r3,
        // which has the other serial, is left out.
        assertEquals(List.of("r2", "r1"), ids(rides.getAllTechAirRides("C1000001", user.getUid())));
        assertEquals(List.of("r1"), ids(rides.getFilterRide("C1000001", user.getUid(), 1500, 4000)));
        // Only the draft r2 counts as not synced, and it is also the latest ride of its serial.
        assertEquals(List.of("r2"), ids(rides.getAllTechAirRidesNotSync(user.getUid())));
        assertEquals("r2", rides.getLastSessionRide("C1000001").getId());

        rides.delete(rides.getSessionRide("r2"));
        assertNull(rides.getSessionRide("r2"));
        // deleteUsersRides removes the uid's rows of every serial, so r3 under C1000002 goes too.
        rides.deleteUsersRides(user.getUid());
        assertEquals(0, rides.getAllTechAirRides("C1000002", user.getUid()).size());
    }

    @Test
    public void usersByPhoneAndContactsByUser() {
        assertEquals(user.getUid(), session.db.userDao().findByPhone("+393330000401").getUid());
        eMessageDao contacts = session.db.eMessageDao();
        for (int i = 0; i < 3; i++) {
            eMessage contact = new eMessage();
            contact.setId("m" + i);
            // m0 and m1 belong to the user and m2 to another uid. m1 is disabled, so only m0 is
            // both the user's and enabled.
            contact.setUid(i < 2 ? user.getUid() : "someone-else");
            contact.setPhone("+3933300000" + i);
            contact.setEnable(i != 1);
            contacts.inser(contact);
        }
        assertEquals(List.of("m0"), contacts.getEnableMessages(user.getUid()).stream()
                .map(eMessage::getId).collect(Collectors.toList()));

        // Logging out deletes the user row and that user's contacts, but m2 of the other uid
        // stays.
        session.logout();
        assertNull(session.db.userDao().findByPhone("+393330000401"));
        assertEquals(List.of("m2"), contacts.getAll().stream().map(eMessage::getId).collect(Collectors.toList()));
    }

    static List<String> ids(List<Ride> rides) {
        return rides.stream().map(Ride::getId).collect(Collectors.toList());
    }
}
