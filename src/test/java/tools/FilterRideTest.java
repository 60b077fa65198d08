/*
 * Tests which stored rides a FilterRide range takes in. Before each test the default time zone is
 * set to UTC, SystemClock is set to the real current time, and a signed-in user with a selected
 * vest is placed in the session. After each test the zone is put back. One ride starts an hour
 * after today's midnight and one two days earlier, and a range from yesterday's midnight to
 * today's midnight must return only today's ride.
 */
package tools;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import entities.TechAir;
import entities.User;

import it.syneno.HomeFixtures;
import it.syneno.RideFixtures;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which rides a stats period takes in. */
@RunWith(RobolectricTestRunner.class)
public class FilterRideTest {
    private static final long DAY = 86_400_000L;
    /**
     * Captured when the test object is built, before signedInWithVest changes the default, so
     * restoreZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private TechAir vest;

    @Before
    public void signedInWithVest() {
        // Fixing the zone to UTC makes today's midnight the same instant on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // the phone's clock, which Android's date helpers read, shows today's date
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        User user = new User();
        user.setUid("rider-2");
        HomeFixtures.session().currentUser = user;
        vest = RideFixtures.selectedVest(user);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void aPeriodEndingTodayTakesInTheWholeDay() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // The ride at 01:00 today falls inside the range only if the end day counts in full, while
        // the one two days back lies before the start.
        RideFixtures.straightRide(vest, today.getTimeInMillis() + 3_600_000, 3);
        RideFixtures.straightRide(vest, today.getTimeInMillis() - 2 * DAY, 3);

        // the date pickers give the chosen days at midnight
        FilterRide period = new FilterRide(FilterRide.Type.range);
        // The end is today's midnight, so a plain time comparison would leave out the 01:00 ride.
        // The count of 1 shows that the filter extends the end to the close of that day.
        period.setStartTime(today.getTimeInMillis() - DAY);
        period.setEndTime(today.getTimeInMillis());
        assertEquals(1, period.getFilteredRide().size());
    }
}
