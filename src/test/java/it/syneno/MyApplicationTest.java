/*
 * Checks the app's start, where the Application instance and lifecycle tracking are wired, and
 * that with no active network neither the login screen nor the main screen shows the update
 * prompt. Each test cuts the network before any screen starts. The first walks from splash to
 * login by following the intent the splash started. The second signs a user in first, then opens
 * the main screen directly. updatePromptShown looks through every dialog shown during the test for
 * a visible one whose message is the update text.
 */
package it.syneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import it.syneno.app.LoginActivity;
import it.syneno.app.MainActivity;
import it.syneno.app.R;
import it.syneno.app.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (MyApplication.onCreate) and the update check of the login and main screens. Offline only:
 * online, the served Remote Config would ask its real server.
 */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startThenLoginOfflineShowsNoUpdatePrompt() {
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getInstance());
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        // The network goes before the splash is built, so every screen in the chain starts
        // offline.
        offline();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // Runs queued main-thread work, so any callback that could show a dialog has run before
        // the asserts.
        Fixtures.idle();

        // the lifecycle callbacks follow the screens
        assertSame(login, MyApplication.currentActivity);
        assertEquals("LoginActivity", MyApplication.activityStart);
        assertFalse(updatePromptShown());
    }

    @Test
    public void mainScreenOfflineShowsNoUpdatePrompt() {
        // Sign-in happens while still online; only the main screen's start runs without a network.
        Fixtures.signIn("+393471110701", false, 0);
        offline();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.idle();

        assertSame(main, MyApplication.currentActivity);
        assertFalse(updatePromptShown());
    }

    /**
     * getShownDialogs also keeps dialogs that were later dismissed, hence the isShowing check.
     * Dialogs without a dialogMessage view are skipped, and contentEquals compares the string with
     * a possibly styled CharSequence.
     */
    private static boolean updatePromptShown() {
        String prompt = RuntimeEnvironment.getApplication().getString(R.string.New_update_avaible);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(R.id.dialogMessage);
            if (dialog.isShowing() && message != null && prompt.contentEquals(message.getText())) return true;
        }
        return false;
    }

    private static void offline() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network info, getActiveNetworkInfo returns null for the rest of the test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
