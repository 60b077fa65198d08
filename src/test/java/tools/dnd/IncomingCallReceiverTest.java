/*
 * Checks do-not-disturb under Robolectric, with a shadow of the telecom service that counts
 * endCall calls instead of ending anything. Each test first stores a signed-in user with the flag
 * set through rider. It then sends phone-state broadcasts through phone, or opens screens, and
 * asserts on the end-call counter or on the notification manager's interruption filter. The
 * counter is static, so resetLine zeroes it before every test. phone drains the main looper after
 * each broadcast, so the receiver has run before the assertions.
 */
package tools.dnd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import entities.User;

import it.syneno.Fixtures;
import it.syneno.SettingsFixtures;
import it.syneno.app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

import tools.manager.SessionManager;

/** Do-not-disturb: incoming calls are ended while it is on, and the phone's notifications are silenced. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IncomingCallReceiverTest.PhoneLine.class)
public class IncomingCallReceiverTest {

    /** The phone's call service: counts the calls the app ends. */
    @Implements(TelecomManager.class)
    public static class PhoneLine extends ShadowTelecomManager {
        /**
         * Static because Robolectric creates the shadow instance itself; tests read it through the
         * class.
         */
        static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    @Before
    public void resetLine() {
        // Without this reset, counts from an earlier test would carry over and break the exact
        // assertEquals checks.
        PhoneLine.ended = 0;
    }

    @Test
    public void ringingCallIsEndedWhileDoNotDisturbIsOn() {
        rider("+393331160001", true);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // Only the ringing state ends a call: after RINGING the count is 1, and the OFFHOOK and
        // IDLE broadcasts that follow must leave it at 1.
        assertEquals(1, PhoneLine.ended);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(1, PhoneLine.ended);
    }

    @Test
    public void callsRingWhileDoNotDisturbIsOff() {
        rider("+393331160002", false);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // The same ringing broadcast with the user's flag false leaves the counter at 0.
        assertEquals(0, PhoneLine.ended);
    }

    @Test
    public void settingsSilenceNotificationsAndLeavingTheAppRestoresThem() {
        rider("+393331160003", true);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Policy access is granted so the app may change the interruption filter; the next test
        // covers the refused case.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Fixtures.idle();
        // setup runs create, start and resume; once the looper drains, the filter is NONE, which
        // lets no interruption through.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());

        // Taking the activity through pause, stop and destroy must put the filter back to ALL.
        main.pause().stop().destroy();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void withoutPolicyAccessTheFilterIsLeftAlone() {
        rider("+393331160004", true);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationPolicyAccessGranted(false);
        SettingsFixtures.openSettings();
        // Without policy access the filter stays at ALL even after the settings screen is opened.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
    }

    /** A rider signed in, with do-not-disturb as the server's user document had it at sign-in. */
    private static void rider(String phone, boolean doNotDisturb) {
        // The flag is set on the signed-in user and the row is stored in the session's database,
        // where the app reads it from.
        User user = Fixtures.signIn(phone, false, 0);
        user.setDoNotDisturb(doNotDisturb);
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).db.userDao().insert(user);
    }

    /** The phone-state broadcast the system sends to the app's registered receivers. */
    private static void phone(String state) {
        Context app = RuntimeEnvironment.getApplication();
        // The incoming number is the same in every call and is never asserted on; only EXTRA_STATE
        // varies.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+393479990000"));
        // Broadcast delivery is posted to the main looper, so idling here lets the receiver run
        // before the caller asserts.
        Fixtures.idle();
    }
}
