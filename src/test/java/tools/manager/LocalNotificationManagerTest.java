/*
 * Covers the vest warnings of LocalNotificationManager. One test pairs and connects a FakeVest
 * that advertises low battery and high working minutes, and checks the titles and text prefix of
 * every posted notification. The other calls checkStatus directly on a hand-built TechAir, showing
 * that a warning is posted once and again only after the value recovers. posted counts the
 * notifications the shadow notification manager holds.
 */
package tools.manager;

import static it.syneno.HomeFixtures.connect;
import static it.syneno.HomeFixtures.openMain;
import static it.syneno.HomeFixtures.paired;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import entities.TechAir;
import entities.User;

import it.syneno.FakeVest;
import it.syneno.Fixtures;
import it.syneno.app.MainActivity;
import it.syneno.app.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tools.Utils;

/** The low-battery and working-hours notifications of the shown vest. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationManagerTest {

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private static int posted() {
        return shadowOf(notifications()).getAllNotifications().size();
    }

    /** A connected vest reporting 4 % battery and 30000 working minutes gives one notification of each. */
    @Test
    public void lowBatteryAndWorkingHoursAreNotified() {
        User user = Fixtures.signIn("+393330006001", false, 0);
        FakeVest.preparePhone();
        // Battery 4 and 30000 working minutes are the two values that trigger the warnings.
        FakeVest vest = new FakeVest("C1006001", Utils.TechVestType.TECH_5).battery(4).workingMinutes(30000).advertise();
        paired(user, vest, Utils.TechVestType.TECH_5);
        MainActivity main = openMain();
        connect(main, vest);

        Set<String> titles = new HashSet<>();
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
            // Each text starts with the official model name, the serial in parentheses and a
            // newline.
            assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith(Utils.getTechNameOfficial(Utils.TechVestType.TECH_5) + "(C1006001):\n"));
        }
        assertEquals(Set.of(main.getString(R.string.local_notification_battery_title),
                main.getString(R.string.local_notification_working_hours_title)), titles);
        // Exactly two notifications, one per warning.
        assertEquals(2, posted());
    }

    /** Each warning is posted once per vest, again only after the value went back to normal; -1 (unknown) never. */
    @Test
    public void warningsArePostedOnceUntilTheValueRecovers() {
        LocalNotificationManager manager = LocalNotificationManager.getInstance(RuntimeEnvironment.getApplication());
        TechAir vest = new TechAir();
        vest.setSerialNumber("C1006002");
        vest.setName("Vest");
        vest.setState(TechAir.StateTechAir.disarmed);
        vest.setWorkingMinutes(100);

        // An unknown battery charge of -1 posts nothing.
        vest.setBatteryCharge(-1);
        manager.checkStatus(vest);
        assertEquals(0, posted());
        vest.setBatteryCharge(5);
        manager.checkStatus(vest);
        vest.setBatteryCharge(3);
        manager.checkStatus(vest);
        // Two low readings in a row still give a single notification.
        assertEquals(1, posted());
        vest.setBatteryCharge(50);
        manager.checkStatus(vest);
        Fixtures.idleFor(100);
        vest.setBatteryCharge(4);
        manager.checkStatus(vest);
        // After the charge recovered to 50, a new low reading of 4 posts a second notification.
        assertEquals(2, posted());

        vest.setState(TechAir.StateTechAir.disconnected);
        vest.setWorkingMinutes(30000);
        manager.checkStatus(vest);
        // A disconnected vest gets no working-hours notification, even at 30000 minutes.
        assertEquals(2, posted());
        vest.setState(TechAir.StateTechAir.connected);
        vest.setWorkingMinutes(30000);
        Fixtures.idleFor(100);
        manager.checkStatus(vest);
        // The same minutes on a connected vest post it, bringing the count to 3.
        assertEquals(3, posted());
    }
}
