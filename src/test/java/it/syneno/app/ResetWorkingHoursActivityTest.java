/*
 * Robolectric tests of the working-hours screen, opened from the settings tab with a FakeVest
 * connected. open signs in a dealer or a rider and stores the paired vest as SessionManager's
 * selected one. It then opens the settings tab with the vest connected and clicks the
 * working-hours row. It builds the screen from the intent that click starts. Hours are shown as
 * hours and two-digit minutes: 600 minutes give "10h 00m" and 61 give "1h 01m".
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import entities.User;

import it.syneno.FakeVest;
import it.syneno.FakeVestSettings;
import it.syneno.Fixtures;
import it.syneno.SettingsFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tools.GattAttributes;
import tools.Utils;
import tools.manager.SessionManager;

/** A dealer resets the connected vest's working hours, from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class ResetWorkingHoursActivityTest {

    @Test
    public void dealerConfirmsAndTheVestIsReset() {
        FakeVest vest = new FakeVest("C0190001", Utils.TechVestType.TECH_5).workingMinutes(600).advertise();
        ResetWorkingHoursActivity screen = open("+393331190001", true, vest);
        assertEquals("10h 00m", hours(screen));

        // The dealer's reset asks for confirmation in a dialog first.
        SettingsFixtures.tap(screen.findViewById(R.id.view_action_minute_reset));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.reset_working_hour_title), ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        dialog.findViewById(R.id.dialogBtnConfirm).performClick();
        Fixtures.idle();

        // After confirmation the vest receives the reset packet, the display drops to "0h 00m" and
        // the dialog closes.
        assertTrue(vest.received(GattAttributes.PACK_RESET_WORKING_MINUTES));
        assertEquals("0h 00m", hours(screen));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void vestGoneBeforeTheResetIsRefused() {
        FakeVest vest = new FakeVest("C0190002", Utils.TechVestType.TECH_5).advertise();
        ResetWorkingHoursActivity screen = open("+393331190002", true, vest);
        // The vest goes away after the screen is open. A reset tap then only shows the
        // Select_techair toast, and no packet is sent.
        vest.switchOff();
        Fixtures.idle();

        SettingsFixtures.tap(screen.findViewById(R.id.view_action_minute_reset));
        assertEquals(screen.getString(R.string.Select_techair), ShadowToast.getTextOfLatestToast());
        assertFalse(vest.received(GattAttributes.PACK_RESET_WORKING_MINUTES));
    }

    @Test
    public void riderSeesTheHoursButCannotReset() {
        FakeVest vest = new FakeVest("C0190003", Utils.TechVestType.TECH_5).workingMinutes(61).advertise();
        ResetWorkingHoursActivity screen = open("+393331190003", false, vest);
        assertEquals("1h 01m", hours(screen));
        // A rider sees the hours, but the reset row is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.view_action_minute_reset).getVisibility());
    }

    private static ResetWorkingHoursActivity open(String phone, boolean dealer, FakeVest vest) {
        // A dealer signs in with 1 as the third argument and a rider with 0.
        User user = Fixtures.signIn(phone, dealer, dealer ? 1 : 0);
        // a dealer's vest is the one picked in the home tab's dealer list, a rider's the first paired one
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).selectedTechAir = FakeVestSettings.paired(user, vest, 0);
        MainActivity main = SettingsFixtures.settingsTab(FakeVestSettings.connected(vest));
        // clickRow returns the intent that the row click starts, checked here to target this
        // screen.
        Intent intent = SettingsFixtures.clickRow(main, R.id.viewWorkingsHours);
        assertEquals(ResetWorkingHoursActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ResetWorkingHoursActivity.class, intent).setup().get();
    }

    private static String hours(ResetWorkingHoursActivity screen) {
        return ((TextView) screen.findViewById(R.id.tv_working_hours)).getText().toString();
    }
}
