/*
 * Drives the phone login from the splash screen onward, against Firestore and a functions server
 * supplied by a JUnit rule. The success test seeds a vest, a ride and an emergency contact for a
 * signed-in rider, logs out and logs in again by phone. Login opens the code screen for a result,
 * the test hands that result back, and login fills the session's local database before opening the
 * main screen. The other two tests check field errors for an unknown phone and for a number
 * without a prefix, with no screen opened. The helpers drain the intents the activities started
 * and read the field's error label.
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static it.syneno.SettingsFixtures.tap;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.chaos.view.PinView;
import com.google.firebase.firestore.FirebaseFirestore;

import entities.User;

import it.syneno.Fixtures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import supportUI.TextField;
import tools.intents.IntentsParameters;
import tools.manager.SessionManager;

/** Log in by phone, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * As a JUnit rule, its before and after steps run around every test in this class.
     */
    @Rule
    public final ExternalResource functionsServer = Fixtures.functionsServer();

    @Test
    public void registeredPhoneGetsCodeThenUserDataIsLoadedAndMainOpens() {
        // a rider who signed up before, with a vest, a ride and an emergency contact, now on a fresh install
        User rider = Fixtures.signIn("+393471110201", false, 0);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Each record carries the rider's uid, which is what links it to the rider when login
        // loads the data.
        db.collection("techAir").document("vest-login-1").set(doc("uid", rider.getUid(), "serialNumber", "C7000201", "name", "Mine"));
        db.collection("rides").document("ride-login-1").set(doc("uid", rider.getUid(), "serialNumber", "C7000201", "name", "Sunday"));
        db.collection("aMessages").document("contact-login-1").set(doc("uid", rider.getUid(), "firstName", "Bea", "phone", "+393471110202"));
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        // Logging out and idling puts the session in a logged-out state, so the database reads at
        // the end must come from this login.
        session.logout();
        Fixtures.idle();

        LoginActivity login = openLoginFromLauncher();
        // The number is typed with spaces, and the code screen gets it without them: "+39 347 111
        // 0201" reaches it as +393471110201.
        type(login.findViewById(R.id.textFieldEmail), "+39 347 111 0201");
        tap(login.findViewById(R.id.viewLogin));

        // the code screen, with the code of the SMS
        Intent codeScreen = screenForResult(login);
        assertEquals(OtpVerificationActivity.class.getName(), codeScreen.getComponent().getClassName());
        assertEquals("+393471110201", codeScreen.getStringExtra(IntentsParameters.Extra.EXTRA_KEY_PHONE_NUMBER));
        OtpVerificationActivity otp = Robolectric.buildActivity(OtpVerificationActivity.class, codeScreen).setup().get();
        ((PinView) otp.findViewById(R.id.pinView)).setText(Fixtures.smsCode("+393471110201"));
        tap(otp.findViewById(R.id.viewConfirm));
        Fixtures.idle();
        assertTrue(otp.isFinishing());
        // The code screen runs on its own, so its result code and intent are handed to login by
        // hand, matched by the intent login started.
        shadowOf(login).receiveResult(codeScreen, shadowOf(otp).getResultCode(), shadowOf(otp).getResultIntent());

        // Login keeps loading after the result arrives, so the test waits for login to finish
        // itself.
        assertTrue(Fixtures.idleUntil(() -> login.isFinishing()));
        // screensOpened lists the oldest first, so the code screen comes before the main screen.
        assertEquals(Arrays.asList(OtpVerificationActivity.class.getName(), MainActivity.class.getName()), screensOpened(login));
        assertEquals(rider.getUid(), session.currentUser.getUid());
        // The first name read from the local user table is the one held for this rider, since
        // nothing was typed for it here.
        assertEquals("Ada", session.db.userDao().findById(rider.getUid()).getFirstName());
        assertEquals("C7000201", session.db.techAirDao().getAllUserTechAir(rider.getUid()).get(0).getSerialNumber());
        assertEquals("Sunday", session.db.rideDao().getAllTechAirRides("C7000201", rider.getUid()).get(0).getName());
        assertEquals("Bea", session.db.eMessageDao().geteMessage("contact-login-1").getFirstName());
    }

    @Test
    public void unregisteredPhoneShowsNoUserError() {
        LoginActivity login = openLoginFromLauncher();
        TextField phone = login.findViewById(R.id.textFieldEmail);
        type(phone, "+39 347 111 0299");
        tap(login.findViewById(R.id.viewLogin));

        // The lookup is asynchronous, so the test waits for any error text before comparing it,
        // and no SMS code exists for this number.
        assertTrue(Fixtures.idleUntil(() -> error(phone).length() > 0));
        assertEquals(login.getString(R.string.Error_message_no_user_phone), error(phone));
        assertEquals(Collections.emptyList(), screensOpened(login));
        assertNull(Fixtures.smsCode("+393471110299"));
    }

    @Test
    public void phoneWithoutPrefixShowsPrefixError() {
        LoginActivity login = openLoginFromLauncher();
        TextField phone = login.findViewById(R.id.textFieldEmail);
        // the button does nothing while the field is empty
        tap(login.findViewById(R.id.viewLogin));
        // An empty error label means the empty-field tap raised no error.
        assertEquals("", error(phone));

        type(phone, "3471110298");
        tap(login.findViewById(R.id.viewLogin));
        Fixtures.idle();
        assertEquals(login.getString(R.string.Error_prefix_number), error(phone));
        assertEquals(Collections.emptyList(), screensOpened(login));
        // The prefix problem shows only in the field's label, with no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private LoginActivity openLoginFromLauncher() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        Fixtures.idle();
        return login;
    }

    /** The app's screens that the activity opened, in order; system screens (a permission request) are left out. */
    private static List<String> screensOpened(Activity activity) {
        List<String> screens = new ArrayList<>();
        // Each call returns the most recently started intent still queued, so inserting at index 0
        // restores the order in which they were started.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) screens.add(0, intent.getComponent().getClassName());
        }
        return screens;
    }

    /** Waits for the app's screen that the activity opens for a result. */
    private static Intent screenForResult(Activity activity) {
        AtomicReference<Intent> screen = new AtomicReference<>();
        Fixtures.idleUntil(() -> {
            // Requests with a negative code or an intent with no component are skipped. If several
            // match, the last one drained is kept.
            for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (started.requestCode >= 0 && started.intent.getComponent() != null) screen.set(started.intent);
            }
            // idleUntil repeats the drain until a matching screen has been seen.
            return screen.get() != null;
        });
        return screen.get();
    }

    private static void type(TextField field, String text) {
        // The text is set directly on the inner EditText, with no key events.
        field.editText.setText(text);
    }

    private static String error(TextField field) {
        // The error is read from the field's own textError label, and an empty string means no
        // error.
        return ((TextView) field.findViewById(R.id.textError)).getText().toString();
    }

    private static Map<String, Object> doc(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Arguments are read two at a time, a key at the even index and its value at the odd one.
        // An odd count throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last
        // value.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }
}
