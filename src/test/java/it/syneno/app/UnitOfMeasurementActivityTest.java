/*
 * Tests the unit-of-measurement screen, reached by tapping its row in settings. Choosing miles
 * with a network up must update three places: the in-memory session user, the local database row
 * and the user's Firestore document. With no network, only the local row changes. open() goes
 * through the settings row so that the screen gets the intent that settings really starts, and
 * serverUnit() reads the stored field back from Firestore.
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.RadioButton;

import com.google.firebase.firestore.FirebaseFirestore;

import entities.User;

import it.syneno.Fixtures;
import it.syneno.SettingsFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tools.manager.SessionManager;

/** The unit, km or miles, from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class UnitOfMeasurementActivityTest {

    @Test
    public void milesAreSavedLocallyAndOnTheServer() {
        User user = Fixtures.signIn("+393331140001", false, 0);
        UnitOfMeasurementActivity screen = open();
        // A freshly signed-in user starts on km, so miles showing up afterwards can only come from
        // the click.
        assertTrue(((RadioButton) screen.findViewById(R.id.radioKm)).isChecked());

        screen.findViewById(R.id.radioMph).performClick();
        // Lets the save work finish before any of the three stores is read back.
        Fixtures.idle();

        SessionManager session = SessionManager.getInstance(screen);
        assertEquals(User.UnitOfMeasurement.miles, session.currentUser.getUnitOfMeasurement());
        assertEquals(User.UnitOfMeasurement.miles, session.db.userDao().findByPhone("+393331140001").getUnitOfMeasurement());
        // Firestore hands whole numbers back as Long, so the field is read as a Number and
        // compared as an int with the unit constant.
        assertEquals(User.UnitOfMeasurement.miles, ((Number) serverUnit(user)).intValue());
    }

    @Test
    public void offlineTheChoiceStaysOnThePhone() {
        User user = Fixtures.signIn("+393331140002", false, 0);
        UnitOfMeasurementActivity screen = open();
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the connectivity check report offline before the
        // choice is made.
        shadowOf(cm).setActiveNetworkInfo(null);

        screen.findViewById(R.id.radioMph).performClick();
        Fixtures.idle();

        assertEquals(User.UnitOfMeasurement.miles, SessionManager.getInstance(screen).db.userDao().findByPhone("+393331140002").getUnitOfMeasurement());
        // The server copy keeps km, so offline the write went only to the phone's database.
        assertEquals(User.UnitOfMeasurement.km, ((Number) serverUnit(user)).intValue());
    }

    private static UnitOfMeasurementActivity open() {
        Intent intent = SettingsFixtures.clickRow(SettingsFixtures.openSettings(), R.id.viewUnitOfMeasurement);
        assertEquals(UnitOfMeasurementActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the very intent the settings row started, so any extras it
        // carries reach the activity.
        return Robolectric.buildActivity(UnitOfMeasurementActivity.class, intent).setup().get();
    }

    private static Object serverUnit(User user) {
        com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> task =
                FirebaseFirestore.getInstance().collection("users").document(user.getUid()).get();
        // Waits for the read to complete, since getResult on an unfinished Task throws.
        Fixtures.idleUntil(task::isComplete);
        return task.getResult().getData().get("unitOfMeasurement");
    }
}
