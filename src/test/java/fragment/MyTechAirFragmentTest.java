/*
 * Drives MainActivity's home tab against FakeVest under Robolectric. Each test signs a user in
 * through Fixtures, pairs one or more advertised vests and opens the activity. It then connects,
 * swipes, taps menu items, slides, types codes or sends location broadcasts. Time is advanced with
 * idleFor and idleUntil so that scans, vest exchanges and Firestore or storage work can finish
 * before the assertions. Results are read from the views, the session's selected and connected
 * vests, Room, Firestore documents, toasts, dialogs and the packets FakeVest recorded. Two tests
 * write CSV code lists into the storage-bucket folder and read them back through ApiRequest, which
 * keeps a parsed list until the file's modification time changes.
 */
package fragment;

import static it.syneno.Fixtures.idleFor;
import static it.syneno.HomeFixtures.connect;
import static it.syneno.HomeFixtures.home;
import static it.syneno.HomeFixtures.openMain;
import static it.syneno.HomeFixtures.paired;
import static it.syneno.HomeFixtures.pickFromDealerList;
import static it.syneno.HomeFixtures.session;
import static it.syneno.HomeFixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.chaos.view.PinView;

import entities.TechAir;
import entities.User;

import it.syneno.FakeVest;
import it.syneno.Fixtures;
import it.syneno.HomeFixtures;
import it.syneno.app.MainActivity;
import it.syneno.app.R;
import it.syneno.app.ServiceMaintenanceActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.ApiRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tools.GattAttributes;
import tools.Utils;
import tools.location.LocationFetch;

/** The home tab's vest jobs, with the vest played by FakeVest. */
@RunWith(RobolectricTestRunner.class)
public class MyTechAirFragmentTest {

    /**
     * preparePhone runs before each vest is made, and advertise makes the new vest visible to the
     * app's scan.
     */
    private static FakeVest vest(String serial, Utils.TechVestType type) {
        FakeVest.preparePhone();
        return new FakeVest(serial, type).advertise();
    }

    /**
     * Reads an app string resource, so expected texts follow the resources rather than literals.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A swipe on the carousel selects the next vest and the header shows it. */
    @Test
    public void swipeSelectsTheNextVest() {
        User user = Fixtures.signIn("+393330000701", false, 0);
        paired(user, vest("C1000701", Utils.TechVestType.TECH_5), Utils.TechVestType.TECH_5);
        paired(user, vest("C1000702", Utils.TechVestType.TECH_10), Utils.TechVestType.TECH_10);
        // After opening, one of the two vests is selected and its serial is the header subtitle.
        MainActivity main = openMain();
        TechAir first = session().selectedTechAir;
        assertEquals(first.getSerialNumber(), main.subTitle.getText().toString());

        RecyclerView carousel = home(main).findViewById(R.id.carouselTechAir);
        // A fast horizontal fling moves the carousel on. idleFor gives the scroll time to settle
        // and the selection time to change.
        carousel.fling(8000, 0);
        idleFor(2000);

        TechAir second = session().selectedTechAir;
        assertNotEquals(first.getSerialNumber(), second.getSerialNumber());
        assertEquals(second.getSerialNumber(), main.subTitle.getText().toString());
        assertEquals(second.getName(), main.title.getText().toString());
    }

    /** Connect finds the vest, reads it, and the home tab shows what it reported. */
    @Test
    public void connectShowsWhatTheVestReports() {
        User user = Fixtures.signIn("+393330001101", false, 0);
        // The builder calls set what the vest will report: battery, working minutes, crash count
        // and the two algorithm names.
        FakeVest vest = vest("C1001101", Utils.TechVestType.TECH_5).battery(64).workingMinutes(754).crashes(0)
                .algorithms("STREET", "RACE");
        TechAir paired = paired(user, vest, Utils.TechVestType.TECH_5);
        MainActivity main = openMain();
        View home = home(main);

        // connect runs the whole connection, after which the vest has answered the reads checked
        // below.
        connect(main, vest);

        assertEquals(string(R.string.Connected), text(home, R.id.textStateTechAir));
        assertEquals("64%", text(home, R.id.textBatteryTechAir));
        assertEquals(View.VISIBLE, home.findViewById(R.id.textAlgorithm).getVisibility());
        assertEquals("STREET", text(home, R.id.textAlgorithm));
        TechAir connected = session().connectedTechAir;
        assertEquals(paired.getSerialNumber(), connected.getSerialNumber());
        assertEquals(TechAir.StateTechAir.disarmed, connected.getState());
        assertEquals(754, connected.getWorkingMinutes());
        assertEquals("01.02.00.0104.P.05.0", connected.getFirmware());
        // Every one of the six read requests must have reached the vest during connect.
        for (byte[] read : new byte[][]{GattAttributes.PACK_READ_WORKING_MINUTES, GattAttributes.PACK_READ_NUM_CRASH,
                GattAttributes.PACK_READ_ALTERNATIVE_ALGORITHM_NAME, GattAttributes.PACK_READ_RUNNING_ALGORITHM_NAME,
                GattAttributes.PACK_READ_DATE, GattAttributes.PACK_READ_FIRMWARE}) {
            assertTrue(vest.received(read));
        }
        // Casting to Number accepts whichever numeric type the document holds before comparing
        // with 754L.
        assertEquals(754L, ((Number) HomeFixtures.firestore("techAir", paired.getId()).get("workingMinutes")).longValue());
    }

    /** Harmless mistake: the vest is switched off; after five searches the app gives up and says so. */
    @Test
    public void switchedOffVestEndsTheSearchAfterFiveAttempts() {
        User user = Fixtures.signIn("+393330001102", false, 0);
        FakeVest vest = vest("C1001102", Utils.TechVestType.TECH_5);
        paired(user, vest, Utils.TechVestType.TECH_5);
        // The vest is switched off before the activity opens, so it cannot be found.
        vest.switchOff();
        MainActivity main = openMain();
        View home = home(main);

        home.findViewById(R.id.viewConnectDevice).performClick();
        // After eleven seconds of searching, the alert box shows the first-connection hint.
        idleFor(11000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.view_connection_alert_box).getVisibility());
        assertEquals(string(R.string.First_connection_popup), text(home, R.id.tv_connection_alert));

        // A further minute lets the search end: the toast reports no vest with this code, the
        // alert hides, and the vest never connected.
        idleFor(60000);
        assertEquals(string(R.string.not_a_techAir_whit_this_code), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.view_connection_alert_box).getVisibility());
        assertFalse(vest.isConnected());
    }

    /** An armed vest is disarmed by sliding and typing the shown code; a wrong code brings a new one. */
    @Test
    public void slideAndLocalCodeDisarmTheVest() {
        User user = Fixtures.signIn("+393330001201", false, 0);
        // armed(true) makes the vest report itself armed, so the slider shows together with the
        // airbag-on text.
        FakeVest vest = vest("C1001201", Utils.TechVestType.TECH_5).armed(true);
        paired(user, vest, Utils.TechVestType.TECH_5);
        MainActivity main = openMain();
        View home = home(main);
        connect(main, vest);
        View slider = home.findViewById(R.id.sliderButton);
        assertEquals(View.VISIBLE, slider.getVisibility());
        assertEquals(string(R.string.Airbag_on), text(home, R.id.textArmedDisarmedTechAir));

        slideDown(slider);
        Dialog otp = ShadowDialog.getLatestDialog();
        assertTrue(otp.isShowing());
        TextView code = otp.findViewById(R.id.dialoCodeOtp);
        PinView pin = otp.findViewById(R.id.dialogPinView);
        String first = code.getText().toString();
        // Types a code of the same length that cannot match: ones when the shown code is all
        // zeros, zeros otherwise. For example, "0000" gives "1111" and "4821" gives "0000".
        pin.setText(first.equals("0000".substring(0, first.length())) ? "1111".substring(0, first.length())
                : "0000".substring(0, first.length()));
        Fixtures.idle();
        // The wrong code keeps the dialog open, sends no disarm packet and clears the pin.
        assertTrue(otp.isShowing());
        assertFalse(vest.received(GattAttributes.PACK_DISARM_TECHAIR));
        assertEquals("", pin.getText().toString());

        // The code is read again from the view, as the comment above promises a new one. Typing it
        // closes the dialog, the vest receives the disarm packet, the connected vest is disarmed
        // and the slider hides.
        pin.setText(code.getText());
        Fixtures.idle();
        assertFalse(otp.isShowing());
        assertTrue(vest.received(GattAttributes.PACK_DISARM_TECHAIR));
        assertEquals(TechAir.StateTechAir.disarmed, session().connectedTechAir.getState());
        assertEquals(View.INVISIBLE, slider.getVisibility());
    }

    private static void slideDown(View slider) {
        // All events share one timestamp. The press starts at the slider's horizontal middle near
        // its top edge, four moves go to its bottom edge, and the release is there too.
        long now = SystemClock.uptimeMillis();
        float x = slider.getWidth() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        for (int i = 0; i < 4; i++) {
            slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, slider.getHeight(), 0));
        }
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, slider.getHeight(), 0));
        // idle lets the slider's handler open the code dialog before the caller looks for it.
        Fixtures.idle();
    }

    /** Opens the vest menu of the toolbar and taps its item at position. */
    private static void menuItem(MainActivity main, int position) {
        // The right toolbar image opens a popup window whose content holds a ListView. In these
        // tests position 0 is uncouple and position 1 is rename.
        main.barImageRight.performClick();
        Fixtures.idle();
        ListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        list.performItemClick(null, position, position);
        Fixtures.idle();
    }

    /**
     * Depth-first search that returns the first view of the type, the view itself included, or
     * null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Uncouple needs the network (harmless mistake: offline), then removes the vest from Firestore and Room; the
     * header moves to a vest still paired, or to the add tile when none is left.
     */
    @Test
    public void uncoupleNeedsTheNetworkThenRemovesTheVest() {
        User user = Fixtures.signIn("+393330001401", false, 0);
        paired(user, vest("C1001401", Utils.TechVestType.TECH_5), Utils.TechVestType.TECH_5);
        paired(user, vest("C1001402", Utils.TechVestType.TECH_10), Utils.TechVestType.TECH_10);
        MainActivity main = openMain();
        ((RecyclerView) home(main).findViewById(R.id.carouselTechAir)).fling(8000, 0);
        idleFor(2000);
        TechAir vest = session().selectedTechAir;
        assertEquals("C1001402", vest.getSerialNumber());
        menuItem(main, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();

        // With the network off, the confirm only raises the no-network toast, and the dialog stays
        // open for a second try.
        HomeFixtures.network(false);
        confirm.findViewById(R.id.dialogBtnConfirm).performClick();
        assertEquals(string(R.string.Error_message_no_netowrk), ShadowToast.getTextOfLatestToast());
        assertTrue(confirm.isShowing());

        HomeFixtures.network(true);
        confirm.findViewById(R.id.dialogBtnConfirm).performClick();
        // Waits until the Firestore document is gone, then two more seconds so Room and the header
        // catch up.
        Fixtures.idleUntil(() -> HomeFixtures.firestore("techAir", vest.getId()) == null);
        idleFor(2000);
        assertNull(HomeFixtures.firestore("techAir", vest.getId()));
        List<TechAir> left = session().db.techAirDao().getAllUserTechAir(user.getUid());
        assertEquals(1, left.size());
        // The one vest left becomes the selected vest, and its serial becomes the subtitle.
        assertEquals(left.get(0).getId(), session().selectedTechAir.getId());
        assertEquals(left.get(0).getSerialNumber(), main.subTitle.getText().toString());

        menuItem(main, 0);
        // The second uncouple runs with the network still on. With no vest left, the selection is
        // null and the title turns to the add-vest text.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnConfirm).performClick();
        idleFor(2000);
        assertTrue(session().db.techAirDao().getAllUserTechAir(user.getUid()).isEmpty());
        assertNull(session().selectedTechAir);
        assertEquals(string(R.string.Add_new_techair), main.title.getText().toString());
    }

    /** Rename saves the new name locally and in Firestore; an empty name is saved as it is (harmless mistake). */
    @Test
    public void renameSavesTheNameEvenEmpty() {
        User user = Fixtures.signIn("+393330001501", false, 0);
        TechAir vest = paired(user, vest("C1001501", Utils.TechVestType.TECH_5), Utils.TechVestType.TECH_5);
        MainActivity main = openMain();

        // The new name reaches Room (found by serial), the vest's Firestore document and the
        // header title.
        rename(main, "Track vest");
        assertEquals("Track vest", session().db.techAirDao().getTechAirBySerialNumber("C1001501").getName());
        assertEquals("Track vest", HomeFixtures.firestore("techAir", vest.getId()).get("name"));
        assertEquals("Track vest", main.title.getText().toString());

        rename(main, "");
        // The empty name is stored as it is in Room.
        assertEquals("", session().db.techAirDao().getTechAirBySerialNumber("C1001501").getName());
    }

    private static void rename(MainActivity main, String name) {
        // Menu item 1 opens the rename dialog; the name goes into its text field before
        // confirming, and idle lets the save finish.
        menuItem(main, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.findViewById(R.id.dialogBtnConfirm).performClick();
        Fixtures.idle();
    }

    private static void location(float speed) {
        // Sends a location that has only a speed set, through the local broadcast action
        // LocationFetch defines; idle delivers it before the caller checks.
        Location location = new Location("fused");
        location.setSpeed(speed);
        Intent intent = new Intent(LocationFetch.ACTION_BROADCAST).putExtra(LocationFetch.EXTRA_LOCATION, location);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        Fixtures.idle();
    }

    /**
     * Riding above 5.5 m/s locks the tabs and the page; the vest's attention message shows; on resume a
     * connected TECH_10 is asked for its LED battery, which the tab shows.
     */
    @Test
    public void broadcastsLockTheTabsAndShowTheVestMessages() {
        User user = Fixtures.signIn("+393330001901", false, 0);
        // deployments(1, 1) makes the vest's state raise the attention message, and
        // beltBattery(42) is the value it gives for the LED battery.
        FakeVest vest = vest("C1001901", Utils.TechVestType.TECH_10).deployments(1, 1).beltBattery(42);
        paired(user, vest, Utils.TechVestType.TECH_10);
        // The activity is built through its controller rather than openMain, so the test can pause
        // and resume it later.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View home = home(main);
        connect(main, vest);
        List<RadioRealButton> tabs = ((RadioRealButtonGroup) main.findViewById(R.id.tabBarItems)).getButtons();
        // Moving to page 2 first makes the lock's jump back to page 0 visible.
        tabs.get(2).performClick();
        Fixtures.idle();

        // 6 m/s is above the 5.5 limit: the pager returns to page 0, tab 1 is disabled, tab 3 is
        // dimmed to 0.2 alpha and viewFakeTouch covers the page.
        location(6f);
        assertEquals(0, main.viewPager.getCurrentItem());
        assertFalse(tabs.get(1).isEnabled());
        assertEquals(0.2f, tabs.get(3).getAlpha(), 0.001);
        assertEquals(View.VISIBLE, home.findViewById(R.id.viewFakeTouch).getVisibility());
        // At 3 m/s the lock lifts: tab 1 is enabled again and the cover is gone.
        location(3f);
        assertTrue(tabs.get(1).isEnabled());
        assertEquals(View.GONE, home.findViewById(R.id.viewFakeTouch).getVisibility());

        assertEquals(string(R.string.Attention_bag_wrning), text(home, R.id.txtInfo));

        // Counting before the pause and resume shows that resuming sends exactly one more LED
        // battery request on the display characteristic.
        int asked = count(vest.written(FakeVest.DISPLAY), GattAttributes.CMD_WRITE_TECH_10_WLED_BATTERY_LEVEL);
        controller.pause().resume();
        idleFor(500);
        assertEquals(asked + 1, count(vest.written(FakeVest.DISPLAY), GattAttributes.CMD_WRITE_TECH_10_WLED_BATTERY_LEVEL));
        assertEquals("42%", text(home, R.id.text_led_BatteryTechAir));
    }

    /**
     * Arrays.equals compares contents, because the equals of a byte array only compares identity.
     */
    private static int count(List<byte[]> packets, byte[] packet) {
        int n = 0;
        for (byte[] p : packets) if (Arrays.equals(p, packet)) n++;
        return n;
    }

    private static void bucketFile(String path, String content) throws Exception {
        // Writes a file under the storage-bucket folder of the app's files directory, making its
        // parent folders first.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage-bucket/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
    }

    /** An off-road vest on the blue-system list without inflator record gets the warning, then service. */
    @Test
    public void listedBlueVestWithoutRecordAsksForService() throws Exception {
        // The systems list names C1002001 in quotes with a suffix, while the inflators list has no
        // entry for it, which is the case that raises the warning.
        bucketFile("code_List_Files/BlueSystems.csv", "\"C1002001\"-\"OLD\"\nC9999999\n");
        bucketFile("code_List_Files/BlueInflators.csv", "AB12-CD34\n");
        User user = Fixtures.signIn("+393330002001", false, 0);
        paired(user, vest("C1002001", Utils.TechVestType.TECH_OFF_ROAD), Utils.TechVestType.TECH_OFF_ROAD);
        MainActivity main = openMain();
        // Waits until the latest dialog is the warning with its proceed button.
        Fixtures.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_proceed) != null);

        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        // Proceeding closes the warning and starts ServiceMaintenanceActivity.
        warning.findViewById(R.id.btn_proceed).performClick();
        assertFalse(warning.isShowing());
        Intent service = shadowOf(main).getNextStartedActivity();
        assertEquals(ServiceMaintenanceActivity.class.getName(), service.getComponent().getClassName());
    }

    /** The code lists are parsed (an 8-character code drops its suffix) and kept until the file changes. */
    @Test
    public void codeListsAreParsedAndCachedUntilTheFileChanges() throws Exception {
        openMainSignedIn("+393330006201");
        bucketFile("code_List_Files/BlueInflators.csv", "\"C1006201\"-\"X\"\nAB12-CD34\n");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage-bucket/code_List_Files/BlueInflators.csv");
        // Each step sets the modification time explicitly, since the kept list is renewed only
        // when it changes. Here the quoted 8-character code loses its suffix, and AB12-CD34 splits
        // at the dash into two codes.
        file.setLastModified(1_000_000L);
        assertEquals(Arrays.asList("C1006201", "AB12", "CD34"), fetchInflators());

        // The content is rewritten but the same time is restored, so the kept list comes back, not
        // NEW1.
        Files.write(file.toPath(), "NEW1\n".getBytes());
        file.setLastModified(1_000_000L);
        assertEquals(Arrays.asList("C1006201", "AB12", "CD34"), fetchInflators());

        // A new time makes the file be read and parsed again.
        file.setLastModified(2_000_000L);
        assertEquals(Arrays.asList("NEW1"), fetchInflators());

        // a line that ends in its dash has an empty second code
        Files.write(file.toPath(), "NEW2-\n".getBytes());
        file.setLastModified(3_000_000L);
        assertEquals(Arrays.asList("NEW2", ""), fetchInflators());
    }

    private static MainActivity openMainSignedIn(String phone) {
        Fixtures.signIn(phone, false, 0);
        return openMain();
    }

    /**
     * The callback stores the list in an AtomicReference that idleUntil polls; a failure sets
     * nothing, so only a success ends the wait with a list.
     */
    private static List<String> fetchInflators() {
        AtomicReference<List<String>> result = new AtomicReference<>();
        new ApiRequest().isFirebaseInflatorStorageFileModified("BlueInflators.csv", ApiRequest.rootFilesCodeListInflator,
                new ApiRequest.ApiResponse<List<String>, Exception>() {
                    @Override
                    public void onApiResponseSuccess(List<String> response) {
                        result.set(response);
                    }

                    @Override
                    public void onApiResponseFailed(Exception exception) {
                    }
                });
        Fixtures.idleUntil(() -> result.get() != null);
        return result.get();
    }

    /** A level 0 dealer's service button (no deployments left) asks for confirmation, then opens service. */
    @Test
    public void levelZeroDealerConfirmsBeforeService() {
        // The true flag and level 0 make a level 0 dealer, who picks the vest from the dealer list
        // before connecting.
        User user = Fixtures.signIn("+393330002101", true, 0);
        // With deployments(0, 1), the service button shows for this level.
        FakeVest vest = vest("C1002101", Utils.TechVestType.TECH_5).deployments(0, 1);
        paired(user, vest, Utils.TechVestType.TECH_5);
        MainActivity main = openMain();
        View home = home(main);
        pickFromDealerList(home, 0);
        connect(main, vest);
        View service = home.findViewById(R.id.viewResetDevice);
        assertEquals(View.VISIBLE, service.getVisibility());

        service.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog asks about replacing the bag and no activity has started yet; only
        // its confirm opens ServiceMaintenanceActivity.
        assertEquals(string(R.string.Are_you_soure_replacing_bag), ((TextView) confirm.findViewById(R.id.dialogMessage)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        confirm.findViewById(R.id.dialogBtnConfirm).performClick();
        assertEquals(ServiceMaintenanceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** For a level 1 dealer only "no deployments available" shows the button, not "none left". */
    @Test
    public void levelOneDealerSeesServiceOnlyWithoutAvailableDeployments() {
        User user = Fixtures.signIn("+393330002102", true, 1);
        // This is the same vest state as in the level 0 test, but at level 1 the button stays
        // hidden.
        FakeVest vest = vest("C1002102", Utils.TechVestType.TECH_5).deployments(0, 1);
        paired(user, vest, Utils.TechVestType.TECH_5);
        MainActivity main = openMain();
        View home = home(main);
        pickFromDealerList(home, 0);
        connect(main, vest);
        assertNotEquals(View.VISIBLE, home.findViewById(R.id.viewResetDevice).getVisibility());

        // Changing to deployments(0, 0) and sending a new status makes the button appear.
        vest.deployments(0, 0).sendStatus();
        Fixtures.idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.viewResetDevice).getVisibility());
    }
}
