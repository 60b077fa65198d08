/*
 * Exercises the running mode screen against a FakeVest that advertises two algorithms, the current
 * one first. The first test makes the vest answer the switch packet and reorder its list, then
 * checks the session's selected vest, the screen closing and the vest connecting again. The other
 * two check that a tap with no connected vest shows a toast and leaves the radio buttons as they
 * were. The open helper signs in, pairs the vest, opens the settings tab connected to it and
 * builds the screen from the running mode row's intent.
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RadioButton;

import entities.User;

import it.syneno.FakeVest;
import it.syneno.FakeVestSettings;
import it.syneno.Fixtures;
import it.syneno.SettingsFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tools.GattAttributes;
import tools.Utils;
import tools.manager.SessionManager;

/** Switch the connected vest to its alternative riding algorithm, from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class ChooseRunningModeActivityTest {

    @Test
    public void vestSwitchesToTheAlternativeAndIsReconnected() {
        // The vest starts with STREET first, so radio1 is expected checked and radio0 is labelled
        // with the other algorithm, RACE.
        FakeVest vest = new FakeVest("C0200001", Utils.TechVestType.TECH_5).algorithms("STREET", "RACE").advertise();
        // answer makes the vest reply to a 0x31 packet on its command channel, and the write
        // listener puts RACE first when such a packet arrives, so a later read sees RACE as the
        // running algorithm.
        vest.answer(FakeVest.COMMANDS, (byte) 0x31, FakeVest.frame((byte) 0x31))
                .setWriteListener((c, packet) -> {
                    if (packet[0] == 0x31) vest.algorithms("RACE", "STREET");
                });
        ChooseRunningModeActivity screen = open("+393331200001", vest);
        RadioButton race = screen.findViewById(R.id.radio0);
        assertTrue(((RadioButton) screen.findViewById(R.id.radio1)).isChecked());
        assertTrue(race.getText().toString().startsWith("RACE"));

        race.performClick();
        // The switch goes out only after the confirm button of the dialog raised by the radio tap
        // is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnConfirm).performClick();
        Fixtures.idleUntil(() -> vest.received(GattAttributes.PACK_SWITCH_ALGORITHM));
        // The session and the finishing screen are checked only after a further 2000 ms of idle
        // time past the switch packet.
        Fixtures.idleFor(2000);

        assertEquals("RACE", SessionManager.getInstance(screen).selectedTechAir.getRunningAlgorithm());
        assertTrue(screen.isFinishing());
        // The vest must end up connected again after the switch, so the test waits for that
        // instead of checking once.
        Fixtures.idleUntil(vest::isConnected);
        assertTrue(vest.isConnected());
    }

    @Test
    public void vestGoneBeforeTheChoiceShowsItAndTheRadioReverts() {
        FakeVest vest = new FakeVest("C0200002", Utils.TechVestType.TECH_5).algorithms("STREET", "RACE").advertise();
        ChooseRunningModeActivity screen = open("+393331200002", vest);
        // The vest goes off after the screen opened connected, so the screen first shows a vest
        // that is then gone.
        vest.switchOff();
        Fixtures.idle();

        ((RadioButton) screen.findViewById(R.id.radio0)).performClick();
        assertEquals(screen.getString(R.string.no_vest_connected), ShadowToast.getTextOfLatestToast());
        // The earlier choice stays checked and no switch packet reaches the vest.
        assertTrue(((RadioButton) screen.findViewById(R.id.radio1)).isChecked());
        assertFalse(vest.received(GattAttributes.PACK_SWITCH_ALGORITHM));
    }

    @Test
    public void withNoVestConnectedATapSaysSoAndNothingIsChosen() {
        // The vest is paired, but no main screen is connected to it, so the screen is built
        // without an intent and sees no connected vest from the start.
        FakeVestSettings.paired(Fixtures.signIn("+393331200003", false, 0), new FakeVest("C0200003", Utils.TechVestType.TECH_5), 0);
        ChooseRunningModeActivity screen = Robolectric.buildActivity(ChooseRunningModeActivity.class).setup().get();
        RadioButton race = screen.findViewById(R.id.radio0);

        race.performClick();
        assertEquals(screen.getString(R.string.no_vest_connected), ShadowToast.getTextOfLatestToast());
        // The tapped button does not stay checked.
        assertFalse(race.isChecked());
    }

    private static ChooseRunningModeActivity open(String phone, FakeVest vest) {
        User user = Fixtures.signIn(phone, false, 0);
        FakeVestSettings.paired(user, vest, 0);
        MainActivity main = SettingsFixtures.settingsTab(FakeVestSettings.connected(vest));
        Intent intent = SettingsFixtures.clickRow(main, R.id.viewRunningMode);
        // The row's intent must name this screen, so the test fails here if the row opens anything
        // else.
        assertEquals(ChooseRunningModeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChooseRunningModeActivity.class, intent).setup().get();
    }
}
