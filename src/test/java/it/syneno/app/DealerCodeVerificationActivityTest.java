/*
 * Reaches the dealer code screen the way a user does, from splash to login to the dealer row. It
 * then checks that a wrong code with an e-mail filled in is refused with a toast, while the screen
 * stays open and starts none of the app's screens.
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static it.syneno.SettingsFixtures.tap;

import android.content.Intent;
import android.view.View;

import com.chaos.view.PinView;

import it.syneno.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import supportUI.TextField;

/** The dealer code check, from the login screen (the dealer sign-up behind it is in SignupActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class DealerCodeVerificationActivityTest {

    @Test
    public void wrongCodeIsRefused() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The login screen is built from the intent the splash started, so it gets the extras of a
        // real launch.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.viewDelear).performClick();
        Intent codeScreen = shadowOf(login).getNextStartedActivity();
        assertEquals(DealerCodeVerificationActivity.class.getName(), codeScreen.getComponent().getClassName());
        DealerCodeVerificationActivity check = Robolectric.buildActivity(DealerCodeVerificationActivity.class, codeScreen).setup().get();

        // the code is six hex digits: letters past F never match
        ((PinView) check.findViewById(R.id.pinView)).setText("ZZZZZZ");
        // confirm does nothing while the e-mail is empty
        tap(check.findViewById(R.id.viewConfirm));
        // No toast has been shown at all, so the first confirm tap produced no message.
        assertNull(ShadowToast.getTextOfLatestToast());

        ((TextField) check.findViewById(R.id.txtFieldEmail)).editText.setText("shop@motodealer.com");
        tap(check.findViewById(R.id.viewConfirm));
        // The code check runs asynchronously; idling lets its answer come back before the toast is
        // read.
        Fixtures.idle();

        assertEquals(check.getString(R.string.Error_dealer_code), ShadowToast.getTextOfLatestToast());
        assertFalse(check.isFinishing());
        // Every intent the screen started is drained, and each must have no component, so none of
        // them opened one of the app's screens.
        for (Intent started; (started = shadowOf(check).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }
}
