/*
 * Robolectric tests of the code screen, reached the way a registered rider reaches it.
 * codeScreenFor signs the rider in and logs out, so an account exists but there is no session. It
 * then opens the splash screen, follows it to the login screen, types the phone number and taps
 * login. It builds the code screen from the intent the login screen starts. The tests then enter
 * the code Fixtures.smsCode gives for that number, or a wrong one, into the PinView.
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static it.syneno.SettingsFixtures.tap;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.chaos.view.PinView;
import com.google.firebase.auth.FirebaseAuth;

import it.syneno.Fixtures;

import java.util.Locale;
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
import tools.manager.SessionManager;

/** The code screen, reached from the login screen with a registered phone. */
@RunWith(RobolectricTestRunner.class)
public class OtpVerificationActivityTest {
    /**
     * As an ExternalResource, the rule starts the functions server before each test and stops it
     * after.
     */
    @Rule
    public final ExternalResource functionsServer = Fixtures.functionsServer();

    @Test
    public void theSentCodeSignsIn() {
        OtpVerificationActivity otp = codeScreenFor("+393471110311", "+39 347 111 0311");
        // The number typed with spaces is shown in the compact form +393471110311.
        assertEquals("+393471110311", ((TextView) otp.findViewById(R.id.textPhoneNumber)).getText().toString());
        String code = Fixtures.smsCode("+393471110311");
        PinView pin = otp.findViewById(R.id.pinView);

        // five digits: confirm does nothing yet
        pin.setText(code.substring(0, 5));
        tap(otp.findViewById(R.id.viewConfirm));
        Fixtures.idle();
        assertFalse(otp.isFinishing());

        pin.setText(code);
        tap(otp.findViewById(R.id.viewConfirm));
        Fixtures.idle();
        assertTrue(otp.isFinishing());
        // A correct code ends the screen with RESULT_OK and leaves Firebase Auth signed in with
        // that number.
        assertEquals(Activity.RESULT_OK, shadowOf(otp).getResultCode());
        assertEquals("+393471110311", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
    }

    @Test
    public void wrongCodeShowsTheFailureAndStays() {
        OtpVerificationActivity otp = codeScreenFor("+393471110312", "+39 347 111 0312");
        // The wrong code is the right one plus 1, wrapped below 1 000 000 and padded to six
        // digits, so it always differs. For example 999999 becomes 0, written "000000"; 000123
        // parses as 123 and becomes "000124".
        String wrong = String.format(Locale.US, "%06d", (Integer.parseInt(Fixtures.smsCode("+393471110312")) + 1) % 1000000);
        ((PinView) otp.findViewById(R.id.pinView)).setText(wrong);
        tap(otp.findViewById(R.id.viewConfirm));
        Fixtures.idle();

        // Any toast text is accepted; no user ends up signed in.
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(otp.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** A registered rider on a fresh install asks the login screen for a code: the screen it opens. */
    private static OtpVerificationActivity codeScreenFor(String phone, String typed) {
        Fixtures.signIn(phone, false, 0);
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).logout();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        ((TextField) login.findViewById(R.id.textFieldEmail)).editText.setText(typed);
        tap(login.findViewById(R.id.viewLogin));

        // The lambda needs an effectively final holder, hence the AtomicReference.
        AtomicReference<Intent> screen = new AtomicReference<>();
        Fixtures.idleUntil(() -> {
            // Each round drains every started-for-result intent and keeps the last one with a
            // request code of 0 or more and an explicit component. Others, such as implicit
            // intents, are skipped.
            for (ShadowActivity.IntentForResult started; (started = shadowOf(login).getNextStartedActivityForResult()) != null; ) {
                if (started.requestCode >= 0 && started.intent.getComponent() != null) screen.set(started.intent);
            }
            return screen.get() != null;
        });
        assertEquals(OtpVerificationActivity.class.getName(), screen.get().getComponent().getClassName());
        return Robolectric.buildActivity(OtpVerificationActivity.class, screen.get()).setup().get();
    }
}
