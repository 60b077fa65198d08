/*
 * Robolectric tests of the main screen after a fixture sign-in: switching tabs, leaving with back
 * pressed twice, the zero-deployments alert and the firmware update prompt. Every test signs in
 * with its own phone number and opens the screen through HomeFixtures.openMain. The vest tests
 * first prepare the phone, make a FakeVest advertise, pair it with the user and connect it. They
 * then read the newest dialog from ShadowDialog. The firmware tests also write an empty file whose
 * name carries the server's version.
 */
package it.syneno.app;

import static it.syneno.Fixtures.idleFor;
import static it.syneno.HomeFixtures.connect;
import static it.syneno.HomeFixtures.openMain;
import static it.syneno.HomeFixtures.paired;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import entities.TechAir;
import entities.User;

import it.syneno.FakeVest;
import it.syneno.Fixtures;
import it.syneno.HomeFixtures;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tools.Utils;

/** The main screen: tabs and leaving, the no-deployments alert, the firmware prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Android's Activity starts tracking back on the down event and acts on the up event, so both
     * events are sent. The idle afterwards runs what the press posted, such as the toast, before
     * the caller asserts.
     */
    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Fixtures.idle();
    }

    /** The tab bar moves the pages; back once warns, back again within 3 s leaves, later it warns again. */
    @Test
    public void tabsMoveThePagesAndBackTwiceLeaves() {
        Fixtures.signIn("+393330000601", false, 0);
        MainActivity main = openMain();
        RadioRealButtonGroup tabs = main.findViewById(R.id.tabBarItems);

        // Selects the second tab (index 1), and the pager is expected to follow.
        tabs.getButtons().get(1).performClick();
        Fixtures.idle();
        assertEquals(1, main.viewPager.getCurrentItem());
        // four equal tabs across the bar, the selected one in a colour of its own
        for (int i = 0; i < 4; i++) {
            // Each button should take a quarter of the bar, within 1 px: a 1080 px bar gives 270
            // px per button.
            assertEquals(tabs.getWidth() / 4f, tabs.getButtons().get(i).getWidth(), 1f);
            // Only button 1 may share button 1's text colour. For i == 1 the check compares the
            // button with itself, and for every other index the colours must differ.
            assertEquals(i == 1, tabs.getButtons().get(i).getCurrentTextColor() == tabs.getButtons().get(1).getCurrentTextColor());
        }
        assertEquals(main.getString(R.string.My_Rides), main.title.getText().toString());
        tabs.getButtons().get(3).performClick();
        Fixtures.idle();
        assertEquals(3, main.viewPager.getCurrentItem());

        // First press: it only shows the toast, and the activity keeps running.
        back(main);
        assertEquals(main.getString(R.string.Press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Waits 3.1 s, just past the 3 s window, so the next press counts as a first press again.
        // The toast reset lets the assertion below see a new toast rather than the one left from
        // before.
        idleFor(3100);
        ShadowToast.reset();
        back(main);
        assertEquals(main.getString(R.string.Press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Second press inside the 3 s window, so the activity finishes.
        back(main);
        assertTrue(main.isFinishing());
    }

    /** An off-road vest with no deployments left raises the alert once; confirming records the time. */
    @Test
    public void noDeploymentsLeftAlertRecordsTheTime() {
        User user = Fixtures.signIn("+393330001701", false, 0);
        FakeVest.preparePhone();
        FakeVest vest = new FakeVest("C1001701", Utils.TechVestType.TECH_OFF_ROAD).deployments(0, 0).advertise();
        TechAir paired = paired(user, vest, Utils.TechVestType.TECH_OFF_ROAD);
        MainActivity main = openMain();
        connect(main, vest);

        // The newest dialog should be the alert, recognised by its left confirm button.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertNotNull(alert.findViewById(R.id.dialogBtnConfirm_left));
        assertTrue(alert.isShowing());
        ((CheckBox) alert.findViewById(R.id.chkRemind)).setChecked(true);
        alert.findViewById(R.id.dialogBtnConfirm_left).performClick();
        Fixtures.idle();

        assertFalse(alert.isShowing());
        // Confirming writes zeroDeploymentsPopup into the paired vest's techAir document.
        assertNotNull(HomeFixtures.firestore("techAir", paired.getId()).get("zeroDeploymentsPopup"));
        // The flag key is the prefix plus the vest's serial, here deploymentPopUpShowed_C1001701.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("preferenceHandler", Context.MODE_PRIVATE)
                .getBoolean("deploymentPopUpShowed_C1001701", false));
        // A later status from the same vest must not raise a second alert, so the newest dialog is
        // still the same object.
        vest.sendStatus();
        Fixtures.idle();
        assertEquals(alert, ShadowDialog.getLatestDialog());
    }

    /**
     * Creates an empty firmware file under storage-bucket/TechAirModel/<type>/firmware/ in the
     * app's files directory, making the folders first. createNewFile returns false if the file
     * already exists, which fails the test. The IOException is wrapped in an AssertionError so
     * callers need not declare it.
     */
    private static void serverFirmware(int type, String name) {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "storage-bucket/TechAirModel/" + type + "/firmware/" + name);
        file.getParentFile().mkdirs();
        try {
            assertTrue(file.createNewFile());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A newer firmware on the server gives the badge and the prompt; Proceed opens the firmware update; another
     * outdated vest that connects later gets its own prompt.
     */
    @Test
    public void newerFirmwarePromptsTheUpdate() {
        // The server file 01_03_00_0105 is newer than the vest's 01.02.00.0104. The file name uses
        // underscores where the vest's version string uses dots.
        serverFirmware(0, "01_03_00_0105_P_05_0.bin");
        User user = Fixtures.signIn("+393330001801", false, 0);
        FakeVest.preparePhone();
        FakeVest vest = new FakeVest("C1001801", Utils.TechVestType.TECH_5).firmware("01.02.00.0104.P.05.0").advertise();
        // A second paired vest on 01.01.00.0100, older still, so it should get its own prompt
        // later.
        FakeVest other = new FakeVest("C1001803", Utils.TechVestType.TECH_5).firmware("01.01.00.0100.P.05.0").advertise();
        paired(user, vest, Utils.TechVestType.TECH_5);
        paired(user, other, Utils.TechVestType.TECH_5);
        MainActivity main = openMain();
        connect(main, vest);

        // The badge appears as soon as the outdated vest connects.
        assertEquals(View.VISIBLE, main.viewBadge.getVisibility());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(R.string.New_update_avaible), ((TextView) prompt.findViewById(R.id.dialogMessage)).getText().toString());
        // Proceed starts FirmwareUpdateActivity, read back as the next started activity.
        prompt.findViewById(R.id.dialogBtnConfirm).performClick();
        assertEquals(FirmwareUpdateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ((RecyclerView) HomeFixtures.home(main).findViewById(R.id.carouselTechAir)).fling(8000, 0);
        idleFor(2000);
        connect(main, other);
        Dialog second = ShadowDialog.getLatestDialog();
        // A different dialog object proves the second vest got a prompt of its own, not the first
        // one shown again.
        assertNotEquals(prompt, second);
        assertTrue(second.isShowing());
        assertEquals(main.getString(R.string.New_update_avaible), ((TextView) second.findViewById(R.id.dialogMessage)).getText().toString());

        // Once the outdated vest is switched off, the badge is hidden again.
        other.switchOff();
        Fixtures.idle();
        assertEquals(View.GONE, main.viewBadge.getVisibility());
    }

    /** The vest already runs the server's firmware: no badge, no prompt. */
    @Test
    public void sameFirmwareGivesNoPrompt() {
        // The server file carries 01_02_00_0104, the same version the vest reports.
        serverFirmware(0, "01_02_00_0104_P_05_0.bin");
        User user = Fixtures.signIn("+393330001802", false, 0);
        FakeVest.preparePhone();
        FakeVest vest = new FakeVest("C1001802", Utils.TechVestType.TECH_5).firmware("01.02.00.0104.P.05.0").advertise();
        paired(user, vest, Utils.TechVestType.TECH_5);
        MainActivity main = openMain();
        connect(main, vest);

        // Passes for both GONE and INVISIBLE.
        assertNotEquals(View.VISIBLE, main.viewBadge.getVisibility());
        Dialog latest = ShadowDialog.getLatestDialog();
        // Passes if there is no dialog, if it is not showing, if it has no message view, or if its
        // message is something other than the update prompt. Any other dialog is allowed.
        assertTrue(latest == null || !latest.isShowing() || latest.findViewById(R.id.dialogMessage) == null
                || !main.getString(R.string.New_update_avaible).contentEquals(((TextView) latest.findViewById(R.id.dialogMessage)).getText()));
    }
}
