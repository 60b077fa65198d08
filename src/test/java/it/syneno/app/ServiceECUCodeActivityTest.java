/*
 * Tests the ECU replacement screen, started straight for a dealer with a paired vest. For a TECH_3
 * vest, old and new ECU codes and old and new airbag codes are saved through the warning dialog,
 * then read back from the report with spaces removed. For a TECH_7 vest, three new codes are each
 * refused on the new-code field, and no dialog opens: a six-character code, one equal to the old
 * code, and a TECH_5 ECU code.
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.syneno.FakeVestService;
import it.syneno.Fixtures;
import it.syneno.SettingsFixtures;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** ECU replacement, its code rules and its service report with the airbag codes. */
@RunWith(RobolectricTestRunner.class)
public class ServiceECUCodeActivityTest {

    @Test
    public void newEcuIsReportedWithTheAirbagCodes() {
        FakeVestService.dealerWithVest("+393339470001", 2, 3, 0, "TA3S0470001"); // TECH_3
        ServiceECUCodeActivity screen = Robolectric.buildActivity(ServiceECUCodeActivity.class).setup().get();

        FakeVestService.type(screen, R.id.txtFieldCodeBag, "E502257 0001");
        FakeVestService.type(screen, R.id.txtFieldCodeNewBag, "E502257 0002");
        FakeVestService.type(screen, R.id.txtField_old_air_bag, "BAG 11");
        FakeVestService.type(screen, R.id.txtField_new_air_bag_code, "BAG 12");
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        // The left button of the warning dialog confirms the save.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnConfirm_left).performClick();
        Fixtures.idle();
        Fixtures.idleFor(2000); // the success animation
        assertTrue(screen.isFinishing());

        // get(0) throws if no report was written, so a save that never happened fails here.
        Map<String, Object> report = FakeVestService.reports("TA3S0470001").get(0).getData();
        assertEquals("ECU Replacement", report.get("topic"));
        assertEquals("E5022570001", report.get("oldEcuCode"));
        assertEquals("E5022570002", report.get("newEcuCode"));
        // The airbag codes go into the ECU report too, also without spaces.
        assertEquals("BAG11", report.get("bagCode"));
        assertEquals("BAG12", report.get("newBagCode"));
    }

    @Test
    public void shortSameAndForeignEcuCodesAreRefused() {
        FakeVestService.dealerWithVest("+393339470002", 2, 6, 0, "TA7S0470002"); // TECH_7
        ServiceECUCodeActivity screen = Robolectric.buildActivity(ServiceECUCodeActivity.class).setup().get();

        FakeVestService.type(screen, R.id.txtFieldCodeNewBag, "E50000");
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        // Six characters are refused with the ECU format error.
        assertEquals(screen.getString(R.string.not_valid_ecu_code), FakeVestService.error(screen, R.id.txtFieldCodeNewBag));

        FakeVestService.type(screen, R.id.txtFieldCodeBag, "E50000N0001");
        // Case and the space are ignored when comparing with the old code.
        FakeVestService.type(screen, R.id.txtFieldCodeNewBag, "e50000n 0001");
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        assertEquals(screen.getString(R.string.code_are_same), FakeVestService.error(screen, R.id.txtFieldCodeNewBag));

        FakeVestService.type(screen, R.id.txtFieldCodeNewBag, "E5026110002"); // a TECH_5 ECU
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        assertEquals(screen.getString(R.string.not_valid_ecu_code), FakeVestService.error(screen, R.id.txtFieldCodeNewBag));
        // None of the three refusals opens the warning dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
