/*
 * Tests the maintenance menu, built straight for dealers of different levels and vest types. A
 * level-2 dealer with a TECH_5 vest sees every button but battery, and the ECU button starts the
 * ECU screen. A canceled ECU result leaves the menu open, while the back arrow finishes it with
 * RESULT_OK. A level-1 dealer sees only the gas inflator button, and the airbag button with no
 * connected vest shows a toast and starts nothing.
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import it.syneno.FakeVestService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The service and maintenance menu, its buttons gated by the dealer level and the vest type. */
@RunWith(RobolectricTestRunner.class)
public class ServiceMaintenanceActivityTest {

    @Test
    public void levelTwoDealerOpensTheEcuScreenAndBackReturnsOk() {
        FakeVestService.dealerWithVest("+393339440001", 2, 0, 0, "TA5S0440001"); // TECH_5: no battery service

        ServiceMaintenanceActivity menu = Robolectric.buildActivity(ServiceMaintenanceActivity.class).setup().get();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.view_airbag).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.view_battery).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.view_electronic).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.view_gas_inflator).getVisibility());

        menu.findViewById(R.id.view_electronic).performClick();
        Intent ecu = shadowOf(menu).getNextStartedActivity();
        assertEquals(ServiceECUCodeActivity.class.getName(), ecu.getComponent().getClassName());
        // The ECU screen only finishes: the menu stays open.
        shadowOf(menu).receiveResult(ecu, Activity.RESULT_CANCELED, null);
        // A RESULT_CANCELED with no intent must not close the menu.
        assertFalse(menu.isFinishing());

        // The toolbar's left image acts as back and still reports RESULT_OK.
        menu.findViewById(R.id.barImageLeft).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void levelOneDealerGetsTheInflatorOnly() {
        // The vest type is TECH_10 as in the battery test, yet at this level the battery, airbag
        // and ECU buttons are hidden.
        FakeVestService.dealerWithVest("+393339440002", 1, 2, 0, "TA10S0440002");

        ServiceMaintenanceActivity menu = Robolectric.buildActivity(ServiceMaintenanceActivity.class).setup().get();
        assertEquals(View.GONE, menu.findViewById(R.id.view_airbag).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.view_battery).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.view_electronic).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.view_gas_inflator).getVisibility());
    }

    @Test
    public void airbagWithoutAConnectedVestOnlyWarns() {
        // Only the pairing is set up, with no connection, so the airbag button finds no vest.
        FakeVestService.dealerWithVest("+393339440003", 0, 2, 0, "TA10S0440003");

        ServiceMaintenanceActivity menu = Robolectric.buildActivity(ServiceMaintenanceActivity.class).setup().get();
        menu.findViewById(R.id.view_airbag).performClick();
        assertEquals(menu.getString(R.string.not_a_techAir_whit_this_code), ShadowToast.getTextOfLatestToast());
        // null means the button started no screen after the toast.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
