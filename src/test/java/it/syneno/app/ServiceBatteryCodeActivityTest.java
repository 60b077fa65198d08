/*
 * Tests the battery code screen. One test opens it from the maintenance menu's battery button for
 * a TECH_10 vest, types old and new codes, confirms the checklist warning and reads the Firestore
 * service report. The other two start the screen directly. They check that identical codes, a code
 * with another vest type's prefix and a too-short code each leave an error on the new-code field,
 * and that the screen opens no dialog and stays open.
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;

import entities.User;

import it.syneno.FakeVestService;
import it.syneno.Fixtures;
import it.syneno.SettingsFixtures;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Battery replacement from the service menu, its code rules and its service report. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBatteryCodeActivityTest {

    @Test
    public void newBatteryIsReportedAfterTheChecklistWarning() {
        User dealer = FakeVestService.dealerWithVest("+393339460001", 2, 2, 0, "TA10S0460001"); // TECH_10
        ServiceMaintenanceActivity menu = Robolectric.buildActivity(ServiceMaintenanceActivity.class).setup().get();
        menu.findViewById(R.id.view_battery).performClick();
        // The intent the menu started is reused so the screen gets the menu's extras.
        Intent opened = shadowOf(menu).getNextStartedActivity();

        ServiceBatteryCodeActivity screen = Robolectric.buildActivity(ServiceBatteryCodeActivity.class, opened).setup().get();
        FakeVestService.type(screen, R.id.txtFieldCodeBag, "E502245 OLD01");
        FakeVestService.type(screen, R.id.txtFieldCodeNewBag, "E502245 NEW02");
        // Valid codes make Save open the checklist warning rather than save straight away.
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));

        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.service_checklist_warning),
                ((TextView) warning.findViewById(R.id.dialogTitle)).getText().toString());
        // The left button confirms the warning and starts the save.
        warning.findViewById(R.id.dialogBtnConfirm_left).performClick();
        Fixtures.idle();
        // Two more seconds of idle time let the screen finish after its success animation.
        Fixtures.idleFor(2000); // the success animation
        assertTrue(screen.isFinishing());

        List<DocumentSnapshot> reports = FakeVestService.reports("TA10S0460001");
        assertEquals(1, reports.size());
        Map<String, Object> report = reports.get(0).getData();
        assertEquals("Battery Replacement", report.get("topic"));
        assertEquals("System service", report.get("type"));
        // E502245 OLD01 is stored as E502245OLD01, with the space removed.
        assertEquals("E502245OLD01", report.get("oldBatteryCode"));
        assertEquals("E502245NEW02", report.get("newBatteryCode"));
        assertEquals(dealer.getUid(), report.get("uid"));
    }

    @Test
    public void sameCodesAndAWrongPrefixAreRefused() {
        FakeVestService.dealerWithVest("+393339460002", 2, 5, 0, "TAAVS0460002"); // TECH_AVERTUM
        ServiceBatteryCodeActivity screen = Robolectric.buildActivity(ServiceBatteryCodeActivity.class).setup().get();

        FakeVestService.type(screen, R.id.txtFieldCodeBag, "E10002F0001");
        // Lowercase and with a space, this is still taken as the same code as E10002F0001.
        FakeVestService.type(screen, R.id.txtFieldCodeNewBag, "e10002f 0001");
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        assertEquals(screen.getString(R.string.code_are_same), FakeVestService.error(screen, R.id.txtFieldCodeNewBag));

        // The code has the right shape but a prefix for another vest type, so it is refused for
        // this vest.
        FakeVestService.type(screen, R.id.txtFieldCodeNewBag, "E5022450002"); // a TECH_10 battery
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        assertEquals(screen.getString(R.string.not_valid_battery_code), FakeVestService.error(screen, R.id.txtFieldCodeNewBag));
        // Neither refusal reaches the warning dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aShortNewCodeIsRefusedWithoutACrash() {
        FakeVestService.dealerWithVest("+393339460003", 2, 3, 0, "TA3S0460003"); // TECH_3
        ServiceBatteryCodeActivity screen = Robolectric.buildActivity(ServiceBatteryCodeActivity.class).setup().get();

        // A three-character code must end in the validation error and leave the screen open, with
        // no exception raised on the short string.
        FakeVestService.type(screen, R.id.txtFieldCodeNewBag, "E10");
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        assertEquals(screen.getString(R.string.not_valid_battery_code), FakeVestService.error(screen, R.id.txtFieldCodeNewBag));
        assertFalse(screen.isFinishing());
    }
}
