/*
 * Robolectric tests that drive the profile tab of MainActivity for a signed-in user and check what
 * it shows, how profile edits are validated and stored, and how logout, the terms link and account
 * deletion behave. Each test signs in through Fixtures, builds MainActivity and reaches the tab
 * with profileTab, which selects the third tab button and returns the ProfileFragment's view.
 * Results are checked in four places: the tab's texts, the Firestore documents read back by
 * document, the local database behind SessionManager, and the screens recorded by lastScreen.
 */
package fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static it.syneno.SettingsFixtures.tap;
import static it.syneno.HomeFixtures.text;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import entities.TechAir;
import entities.User;

import it.syneno.Fixtures;
import it.syneno.app.EditProfileActivity;
import it.syneno.app.LoginActivity;
import it.syneno.app.MainActivity;
import it.syneno.app.R;
import it.syneno.app.SplashActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import supportUI.TextField;
import tools.manager.SessionManager;

/** The profile tab of the main screen, for a signed-in rider. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    @Test
    public void showsTheSignedInUser() {
        // The phone is shown grouped after the country code: "+393471110601" appears as "+39 347
        // 111 0601".
        Fixtures.signIn("+393471110601", false, 0);
        View profile = profileTab(Robolectric.buildActivity(MainActivity.class).setup());

        assertEquals("Ada Rider", text(profile, R.id.txtName));
        assertEquals("ada@example.com", text(profile, R.id.txtEmail));
        assertEquals("+39 347 111 0601", text(profile, R.id.txtPhone));
        assertEquals("Italy", text(profile, R.id.txtCountry));
    }

    @Test
    public void editedProfileIsSavedAndShown() {
        User rider = Fixtures.signIn("+393471110602", false, 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View profile = profileTab(main);
        // openEdit starts EditProfileActivity from the intent the Edit button fires, so the edit
        // screen receives whatever extras the profile tab put in it.
        EditProfileActivity edit = openEdit(main.get(), profile);

        // The form opens with the stored first name, so "Ada" here shows that the edit screen is
        // filled from the signed-in user.
        assertEquals("Ada", field(edit, R.id.txtFieldName).editText.getText().toString());
        field(edit, R.id.txtFieldName).editText.setText("Adele");
        field(edit, R.id.txtFieldEmail).editText.setText("Adele@Example.com");
        tap(edit.findViewById(R.id.btnSave));
        Fixtures.idle();
        // the success animation, then the screen closes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(edit.isFinishing());

        // The phone was not edited, so it must stay unchanged in the saved document.
        Map<String, Object> doc = document("users", rider.getUid());
        assertEquals("Adele", doc.get("firstName"));
        assertEquals("adele@example.com", doc.get("email"));
        assertEquals("+393471110602", doc.get("phone"));
        SessionManager session = SessionManager.getInstance(main.get());
        // Besides Firestore, the local database copy of the user must carry the new first name.
        assertEquals("Adele", session.db.userDao().findById(rider.getUid()).getFirstName());
        // The tab's texts are checked only after a pause and resume of the main activity, so the
        // updated name and email are expected once it resumes.
        main.pause().resume();
        assertEquals("Adele Rider", text(profile, R.id.txtName));
        assertEquals("Adele@Example.com", text(profile, R.id.txtEmail));
    }

    @Test
    public void editWithBadEmailShowsFormatError() {
        User rider = Fixtures.signIn("+393471110603", false, 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        EditProfileActivity edit = openEdit(main.get(), profileTab(main));

        // "x@y" must fail the app's email format check; the error text appears in the TextField's
        // own textError view.
        field(edit, R.id.txtFieldEmail).editText.setText("x@y");
        tap(edit.findViewById(R.id.btnSave));
        Fixtures.idle();

        assertEquals(edit.getString(R.string.Error_email_format),
                ((TextView) field(edit, R.id.txtFieldEmail).findViewById(R.id.textError)).getText().toString());
        // A rejected save leaves the stored email as it was.
        assertEquals("ada@example.com", document("users", rider.getUid()).get("email"));
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() {
        User rider = Fixtures.signIn("+393471110604", false, 0);
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        // A local vest row for the user, so the test can show that logout removes the user's vests
        // as well.
        session.db.techAirDao().inser(vest("vest-logout-1", "C7000604", rider.getUid()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View profile = profileTab(main);

        tap(profile.findViewById(R.id.btnLogout));
        Fixtures.idle();

        // Logout must finish the main screen, clear both the session and the Firebase user, and
        // delete the local user and vest rows.
        assertTrue(main.get().isFinishing());
        assertNull(session.currentUser);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(session.db.userDao().findById(rider.getUid()));
        assertEquals(0, session.db.techAirDao().getAllUserTechAir(rider.getUid()).size());
        Intent launcher = lastScreen(main.get());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        // Starting SplashActivity with the recorded launcher intent checks that, once signed out,
        // the app forwards to LoginActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        assertEquals(LoginActivity.class.getName(), lastScreen(splash).getComponent().getClassName());
    }

    @Test
    public void termsLinkOpensTheBrowser() {
        Fixtures.signIn("+393471110605", false, 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        profileTab(main).findViewById(R.id.txtTerms).performClick();

        Intent browser = lastScreen(main.get());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https", browser.getData().getScheme());
        assertEquals("www.vendor.example", browser.getData().getHost());
    }

    @Test
    public void deleteAccountRemovesVestsAndUserThenReturnsToLauncher() {
        User rider = Fixtures.signIn("+393471110606", false, 0);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Two remote vest documents but only one local row, so the delete must remove every remote
        // vest of the user, not only those known locally.
        db.collection("techAir").document("vest-delete-1").set(vestDoc("C7000606", rider.getUid()));
        db.collection("techAir").document("vest-delete-2").set(vestDoc("C7000607", rider.getUid()));
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        session.db.techAirDao().inser(vest("vest-delete-1", "C7000606", rider.getUid()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        tap(profileTab(main).findViewById(R.id.btn_delete_account));
        // The delete button opens a confirmation dialog first; nothing is removed until its
        // confirm button is clicked.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(main.get().getString(R.string.Delete_Popup_Title), ((TextView) confirm.findViewById(R.id.dialogTitle)).getText().toString());
        confirm.findViewById(R.id.dialogBtnConfirm).performClick();
        // Deletion runs as a chain of asynchronous steps, so the test idles until the main screen
        // finishes instead of idling a fixed amount.
        assertTrue(Fixtures.idleUntil(() -> main.get().isFinishing()));

        assertNull(document("techAir", "vest-delete-1"));
        assertNull(document("techAir", "vest-delete-2"));
        assertNull(document("users", rider.getUid()));
        assertEquals(0, session.db.techAirDao().getAllUserTechAir(rider.getUid()).size());
        assertNull(session.currentUser);
        assertEquals(SplashActivity.class.getName(), lastScreen(main.get()).getComponent().getClassName());
    }

    @Test
    public void deleteAccountOfflineShowsNetworkErrorAndKeepsTheDialog() {
        User rider = Fixtures.signIn("+393471110608", false, 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        tap(profileTab(main).findViewById(R.id.btn_delete_account));
        Dialog confirm = ShadowDialog.getLatestDialog();

        ConnectivityManager connectivity = (ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is set only after the dialog is open, so only the confirm click meets
        // the offline state.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        confirm.findViewById(R.id.dialogBtnConfirm).performClick();
        Fixtures.idle();

        assertEquals(main.get().getString(R.string.Error_message_no_netowrk), ShadowToast.getTextOfLatestToast());
        // Offline, the confirmation dialog stays open and the user document keeps its first name.
        assertTrue(confirm.isShowing());
        assertEquals("Ada", document("users", rider.getUid()).get("firstName"));
    }

    /** Taps the profile tab of the main screen: the profile page's view. */
    private static View profileTab(ActivityController<MainActivity> main) {
        // Idling before the tap lets pending main-looper work from setup run; the second idle lets
        // the pager settle on the new page.
        Fixtures.idle();
        ((RadioRealButtonGroup) main.get().findViewById(R.id.tabBarItems)).getButtons().get(2).performClick();
        Fixtures.idle();
        // The adapter's item at the pager's current position must be the ProfileFragment, which
        // shows the tab click really moved the pager.
        Fragment page = main.get().tabsPagerAdapter.getItem(main.get().viewPager.getCurrentItem());
        assertTrue(page instanceof ProfileFragment);
        return page.getView();
    }

    private static EditProfileActivity openEdit(MainActivity main, View profile) {
        tap(profile.findViewById(R.id.btnEdit));
        Intent intent = lastScreen(main);
        assertEquals(EditProfileActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
    }

    /** The last app screen opened (system screens such as a permission request left out). */
    private static Intent lastScreen(Activity activity) {
        Intent last = null;
        // Drains the whole queue of started intents, so a later call sees only screens started
        // after this one; the first non-permission intent taken is kept, and null is returned when
        // none was started.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (last == null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) last = intent;
        }
        return last;
    }

    private static Map<String, Object> document(String collection, String id) {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection(collection).document(id).get();
        // Waits for the read task to complete; getData() returns null for a document that does not
        // exist, which the deletion tests rely on.
        Fixtures.idleUntil(read::isComplete);
        return read.getResult().getData();
    }

    /**
     * Same fields as vest below: one builds the remote Firestore document and the other the local
     * row, with a matching serial, uid and name "Vest " + serial.
     */
    private static Map<String, Object> vestDoc(String serial, String uid) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("serialNumber", serial);
        doc.put("uid", uid);
        doc.put("name", "Vest " + serial);
        return doc;
    }

    private static TechAir vest(String id, String serial, String uid) {
        TechAir vest = new TechAir();
        vest.setId(id);
        vest.setSerialNumber(serial);
        vest.setUid(uid);
        vest.setName("Vest " + serial);
        return vest;
    }

    /**
     * The return type is inferred by findViewById, so the id must belong to a TextField or the
     * cast fails.
     */
    private static TextField field(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
