/*
 * Runs sign-up under Robolectric with a functions server rule around each test. A rider reaches
 * the sign-up screen from splash and login and fills the form. Save sends the SMS only once the
 * privacy box is checked, and checking it also opens the policy in a browser. The rider passes the
 * code screen and lands on main with the task cleared; the Firestore user document, the session
 * user and the local user row are then checked. A dealer starts from the extras the dealer-code
 * check passes, with the e-mail filled in and the address and VAT number required. Two more tests
 * check the e-mail format error and the already-registered phone error.
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static it.syneno.SettingsFixtures.tap;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.chaos.view.PinView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mukesh.countrypicker.CountryPicker;

import it.syneno.Fixtures;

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

import supportUI.TextField;
import tools.intents.IntentsParameters;
import tools.manager.SessionManager;

/** Rider sign-up from the login screen; dealer sign-up, from the sign-up screen as the dealer code check opens it. */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {
    /**
     * JUnit runs this ExternalResource's before and after hooks around every test in the class.
     */
    @Rule
    public final ExternalResource functionsServer = Fixtures.functionsServer();

    @Test
    public void riderSignsUpWithTheCodeAndMainOpens() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Login is built from the intent that splash started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.viewContentSignup).performClick();
        Intent signupScreen = shadowOf(login).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signupScreen.getComponent().getClassName());
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, signupScreen).setup().get();

        type(signup, R.id.txtFieldName, "Carla");
        type(signup, R.id.txtFieldSurname, "Neri");
        pickCountry(signup, "Italy");
        assertEquals("Italy", field(signup, R.id.txtFieldCountry).editText.getText().toString());
        // Typed with spaces; the number is later expected without them.
        type(signup, R.id.txtFieldPhone, "+39 347 111 0401");
        // Mixed case here, while the saved e-mail is expected in lower case.
        type(signup, R.id.txtFieldEmail, "Carla.Neri@Example.com");

        // Save does nothing until the privacy box is checked; checking it opens the policy in the browser
        tap(signup.findViewById(R.id.btnSave));
        Fixtures.idle();
        // A null smsCode means no code was sent to this number.
        assertNull(Fixtures.smsCode("+393471110401"));
        ((CheckBox) signup.findViewById(R.id.checkbox)).performClick();
        Intent browser = shadowOf(signup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https", browser.getData().getScheme());

        tap(signup.findViewById(R.id.btnSave));
        passCodeScreen(signup, "+393471110401");

        // Finishing the sign-up screen marks the end of the asynchronous account creation.
        assertTrue(Fixtures.idleUntil(signup::isFinishing));
        Intent main = lastScreen(signup);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Only these two flags are masked out, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> doc = userDocument(uid);
        assertEquals("Carla", doc.get("firstName"));
        assertEquals("Neri", doc.get("lastName"));
        assertEquals("+393471110401", doc.get("phone"));
        assertEquals("Italy", doc.get("country"));
        assertEquals("carla.neri@example.com", doc.get("email"));
        assertEquals(false, doc.get("dealer"));
        // The session's current user and the local user table must both hold the new account.
        assertEquals(uid, SessionManager.getInstance(signup).currentUser.getUid());
        assertEquals("+393471110401", SessionManager.getInstance(signup).db.userDao().findById(uid).getPhone());
    }

    @Test
    public void dealerSignsUpBehindTheDealerCode() {
        // what DealerCodeVerificationActivity passes once the code matches the e-mail
        Intent passedCheck = new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class)
                .putExtra(IntentsParameters.Extra.EXTRA_KEY_PHONE_USER_IS_DEALER, true)
                .putExtra(IntentsParameters.Extra.EXTRA_KEY_EMAIL_DEALER, "shop@motodealer.com");
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, passedCheck).setup().get();
        // The e-mail field is filled from the extra before anything is typed.
        assertEquals("shop@motodealer.com", field(signup, R.id.txtFieldEmail).editText.getText().toString());

        type(signup, R.id.txtFieldName, "Dino");
        type(signup, R.id.txtFieldSurname, "Moto");
        pickCountry(signup, "Italy");
        type(signup, R.id.txtFieldPhone, "+39 347 111 0501");
        ((CheckBox) signup.findViewById(R.id.checkbox)).performClick();
        // a dealer also needs the address and the VAT number
        tap(signup.findViewById(R.id.btnSave));
        Fixtures.idle();
        // Without an address and a VAT number, no code is sent.
        assertNull(Fixtures.smsCode("+393471110501"));
        type(signup, R.id.txtFieldAddress, "Via Roma 1");
        type(signup, R.id.txtFieldVatNumber, "IT 0123456789");

        tap(signup.findViewById(R.id.btnSave));
        passCodeScreen(signup, "+393471110501");

        assertTrue(Fixtures.idleUntil(signup::isFinishing));
        assertEquals(MainActivity.class.getName(), lastScreen(signup).getComponent().getClassName());
        Map<String, Object> doc = userDocument(FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(true, doc.get("dealer"));
        // A new dealer starts at level 0.
        assertEquals(0, ((Number) doc.get("dealerLevel")).intValue());
        assertEquals("Via Roma 1", doc.get("address"));
        // IT 0123456789 is stored without its space.
        assertEquals("IT0123456789", doc.get("vatNumber"));
        assertEquals("shop@motodealer.com", doc.get("email"));
    }

    @Test
    public void badEmailShowsFormatError() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // a@b has no dot after the at sign and is refused as an e-mail.
        fillRider(signup, "+39 347 111 0402", "a@b");
        tap(signup.findViewById(R.id.btnSave));
        Fixtures.idle();

        assertEquals(signup.getString(R.string.Error_email_format), error(signup, R.id.txtFieldEmail));
        assertNull(Fixtures.smsCode("+393471110402"));
    }

    @Test
    public void registeredPhoneShowsAlreadyExistsError() {
        // The phone is registered first, then the session is logged out so the sign-up runs
        // without a signed-in user.
        Fixtures.signIn("+393471110403", false, 0);
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).logout();
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        fillRider(signup, "+39 347 111 0403", "again@example.com");
        tap(signup.findViewById(R.id.btnSave));

        // Waits for any error text, since the phone check finishes asynchronously.
        assertTrue(Fixtures.idleUntil(() -> error(signup, R.id.txtFieldPhone).length() > 0));
        assertEquals(signup.getString(R.string.Error_message_number_alredy_exists), error(signup, R.id.txtFieldPhone));
        assertFalse(signup.isFinishing());
    }

    private static void fillRider(SignupActivity signup, String phone, String email) {
        type(signup, R.id.txtFieldName, "Rita");
        type(signup, R.id.txtFieldSurname, "Bianchi");
        pickCountry(signup, "Italy");
        type(signup, R.id.txtFieldPhone, phone);
        type(signup, R.id.txtFieldEmail, email);
        ((CheckBox) signup.findViewById(R.id.checkbox)).performClick();
    }

    /** Taps the country field, then the country's row of the picker. */
    private static void pickCountry(SignupActivity signup, String country) {
        ((ViewGroup) field(signup, R.id.txtFieldCountry).getParent()).getChildAt(1).performClick();
        // Idling lets the picker fragment be added before it is looked up by its tag.
        Fixtures.idle();
        CountryPicker picker = (CountryPicker) signup.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView list = (ListView) picker.getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.equals only matches String items, and only a row equal to the name is
            // clicked; with no match, nothing is picked.
            if (country.equals(list.getAdapter().getItem(i))) {
                // A row view is built for the click because the list may not have been laid out
                // yet.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Fixtures.idle();
    }

    /** The code screen that the sign-up opened: the SMS code typed and confirmed, its result handed back. */
    private static void passCodeScreen(Activity from, String phone) {
        // The AtomicReference carries the found intent out of the lambda, which cannot assign a
        // local variable.
        AtomicReference<Intent> screen = new AtomicReference<>();
        assertTrue(Fixtures.idleUntil(() -> {
            // Each poll drains every intent started for a result. Only one with a non-negative
            // request code and an explicit component is kept, so implicit ones are passed over.
            for (ShadowActivity.IntentForResult started; (started = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
                if (started.requestCode >= 0 && started.intent.getComponent() != null) screen.set(started.intent);
            }
            return screen.get() != null;
        }));
        assertEquals(OtpVerificationActivity.class.getName(), screen.get().getComponent().getClassName());
        OtpVerificationActivity otp = Robolectric.buildActivity(OtpVerificationActivity.class, screen.get()).setup().get();
        ((PinView) otp.findViewById(R.id.pinView)).setText(Fixtures.smsCode(phone));
        tap(otp.findViewById(R.id.viewConfirm));
        Fixtures.idle();
        // The code screen's result code and intent are handed back to the caller with the intent
        // that started the code screen.
        shadowOf(from).receiveResult(screen.get(), shadowOf(otp).getResultCode(), shadowOf(otp).getResultIntent());
    }

    /** The last app screen the activity opened (system screens such as a permission request left out). */
    private static Intent lastScreen(Activity activity) {
        Intent last = null;
        // getNextStartedActivity pops the most recent intent first, so the first non-permission
        // intent popped is the last one started; the loop drains the rest.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (last == null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) last = intent;
        }
        return last;
    }

    private static Map<String, Object> userDocument(String uid) {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection("users").document(uid).get();
        // Waits for the read to complete, because getResult throws on a task that is not complete.
        Fixtures.idleUntil(read::isComplete);
        return read.getResult().getData();
    }

    private static TextField field(Activity activity, int id) {
        // The generic findViewById casts to TextField, so an id for any other view type fails with
        // ClassCastException.
        return activity.findViewById(id);
    }

    private static void type(Activity activity, int id, String text) {
        // Sets the whole text in one call, unlike the per-key typing in other tests.
        field(activity, id).editText.setText(text);
    }

    private static String error(Activity activity, int id) {
        // Each TextField holds its own error view with the id textError.
        return ((TextView) field(activity, id).findViewById(R.id.textError)).getText().toString();
    }
}
