/*
 * Runs the airbag (crash reset) service from start to end under Robolectric. A dealer signs in and
 * a fake vest with one recorded crash advertises and is paired. The home screen connects to it,
 * and its service button leads through the maintenance menu to the airbag code screen. The first
 * test checks the vest commands sent, the working minutes reset in the session, the single
 * Firestore report and the log files uploaded to Storage, then hands each screen's result back up
 * the chain with receiveResult. The second test checks that Save with no connected vest only shows
 * a toast.
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageReference;

import entities.User;

import it.syneno.FakeVest;
import it.syneno.FakeVestService;
import it.syneno.FakeVestSettings;
import it.syneno.Fixtures;
import it.syneno.HomeFixtures;
import it.syneno.SettingsFixtures;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tools.GattAttributes;
import tools.Utils;
import tools.intents.IntentsParameters;
import tools.manager.SessionManager;

/** Airbag replacement (crash reset) from the home screen's service button, with the vest's logs read and erased. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAirBagCodeActivityTest {

    @Test
    public void crashResetReadsAndErasesTheVestLogsReportsThemAndTellsHome() throws Exception {
        User dealer = Fixtures.signIn("+393339450001", true, 0);
        FakeVest.preparePhone();
        // The vest is built with zero deployments and one crash, which is the no-deployment-left
        // state the reset button below depends on.
        FakeVest vest = new FakeVest("C4500001", Utils.TechVestType.TECH_5).deployments(0, 0).crashes(1).advertise();
        // Makes the fake service answer with log files; the upload check further down looks for
        // crashLog.txt and diagnosticLog.txt among them.
        FakeVestService.sendsLogFiles(vest);
        FakeVestSettings.paired(dealer, vest, 0);
        MainActivity main = HomeFixtures.openMain();
        View home = HomeFixtures.home(main);
        RecyclerView dealerList = home.findViewById(R.id.recycleView); // a dealer picks the vest first
        // The list must be measured and laid out before getChildAt can return a row, since a
        // RecyclerView only creates its children on layout.
        dealerList.measure(0, 0);
        dealerList.layout(0, 0, 1000, 1000);
        dealerList.getChildAt(0).performClick();
        Fixtures.idle();
        home.findViewById(R.id.viewConnectDevice).performClick();
        // idleUntil returns whether the condition came true, so a vest that never connects fails
        // the test here rather than later.
        assertTrue(Fixtures.idleUntil(vest::isConnected));
        // Three seconds of idle time let the work that follows the connection settle before the
        // reset button's visibility is checked.
        Fixtures.idleFor(3000);

        // No deployment left: the dealer's service button; level 0 confirms first.
        assertEquals(View.VISIBLE, home.findViewById(R.id.viewResetDevice).getVisibility());
        home.findViewById(R.id.viewResetDevice).performClick();
        // Confirming this dialog is what starts the maintenance menu, captured next.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnConfirm).performClick();
        Intent toMenu = shadowOf(main).getNextStartedActivity();
        // Built from the captured intent so the menu gets the same extras that main sent it.
        ServiceMaintenanceActivity menu = Robolectric.buildActivity(ServiceMaintenanceActivity.class, toMenu).setup().get();
        menu.findViewById(R.id.view_airbag).performClick();
        Intent toAirbag = shadowOf(menu).getNextStartedActivity();
        ServiceAirBagCodeActivity screen = Robolectric.buildActivity(ServiceAirBagCodeActivity.class, toAirbag).setup().get();

        // The codes are typed with spaces; the report is expected to hold them with the spaces
        // removed.
        FakeVestService.type(screen, R.id.txtFieldCodeBag, "BAG OLD 01");
        FakeVestService.type(screen, R.id.txtFieldCodeNewBag, "BAG NEW 02");
        // Save does not act at once: it opens a warning dialog whose left button confirms.
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        Dialog warning = ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.dialogBtnConfirm_left).performClick();
        // Polls at most 100 times of 100 ms, 10 seconds of idle time in all, because reading,
        // erasing and uploading the logs take several asynchronous steps; the assert below catches
        // a timeout.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) Fixtures.idleFor(100);

        assertTrue(screen.isFinishing());
        assertTrue(vest.received(GattAttributes.PACK_DELETE_CRASH_LOG));
        assertTrue(vest.received(GattAttributes.PACK_RESET_WORKING_MINUTES));
        // The selected vest in the session must show 0 working minutes after the reset command.
        assertEquals(0, SessionManager.getInstance(RuntimeEnvironment.getApplication()).selectedTechAir.getWorkingMinutes());

        List<DocumentSnapshot> reports = FakeVestService.reports("C4500001");
        assertEquals(1, reports.size());
        Map<String, Object> report = reports.get(0).getData();
        assertEquals("Crash Reset", report.get("topic"));
        assertEquals("resetSystem", report.get("type"));
        // BAG OLD 01 typed is stored as BAGOLD01.
        assertEquals("BAGOLD01", report.get("bagCode"));
        assertEquals("BAGNEW02", report.get("newBagCode"));
        assertEquals(dealer.getUid(), report.get("uid"));
        // Log files sit under the dealer's uid and the report's document id, so the folder path is
        // built from both.
        StorageReference folder = FirebaseStorage.getInstance().getReference()
                .child("users/" + dealer.getUid() + "/reports/" + reports.get(0).getId());
        Task<ListResult> listed = folder.listAll();
        Fixtures.idleUntil(listed::isComplete);
        List<String> names = new ArrayList<>();
        for (StorageReference item : listed.getResult().getItems()) names.add(item.getName());
        // Passing the names as the message shows what was uploaded when either file is missing.
        assertTrue(names.toString(), names.contains("crashLog.txt") && names.contains("diagnosticLog.txt"));
        File crashLog = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crash.txt");
        Task<?> download = folder.child("crashLog.txt").getFile(crashLog);
        Fixtures.idleUntil(download::isComplete);
        assertTrue(new String(Files.readAllBytes(crashLog.toPath())).contains("4352415348")); // "CRASH"

        // The result goes back through the menu to the home screen.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // This extra is what asks the home screen to refresh.
        assertEquals("callUpdateHomeScreen", shadowOf(screen).getResultIntent().getStringExtra(IntentsParameters.Extra.EXTRA_KEY_REFRESH_HOME));
        // The airbag screen's result is delivered to the menu by hand, with the same intent that
        // started it, since the two activities were built separately.
        shadowOf(menu).receiveResult(toAirbag, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        // The menu adds which reset was done; -1 as the default makes a missing extra fail the
        // comparison.
        assertEquals(Utils.TECH_AIR_VEST_RESET_TYPE.RESET_AIR_BAG.value,
                shadowOf(menu).getResultIntent().getIntExtra(IntentsParameters.Extra.EXTRA_KEY_RESET_TYPE, -1));
        // Main takes the menu's result and must stay open, not finish.
        shadowOf(main).receiveResult(toMenu, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
        Fixtures.idle();
        assertFalse(main.isFinishing());
    }

    @Test
    public void saveWithoutAConnectedVestOnlyWarns() {
        // Only the dealer and a paired vest are set up, with no connection, so the screen has no
        // vest to talk to.
        FakeVestService.dealerWithVest("+393339450002", 2, 0, 0, "C4500002");
        ServiceAirBagCodeActivity screen = Robolectric.buildActivity(ServiceAirBagCodeActivity.class).setup().get();

        SettingsFixtures.tap(screen.findViewById(R.id.btnSave)); // no new code: Save is off
        // No toast shows that the tap was ignored before any vest check ran.
        assertNull(ShadowToast.getTextOfLatestToast());
        FakeVestService.type(screen, R.id.txtFieldCodeNewBag, "BAGNEW03");
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        // With a new code typed, Save reaches the vest check and stops there with a toast and no
        // warning dialog.
        assertEquals(screen.getString(R.string.no_vest_connected), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
