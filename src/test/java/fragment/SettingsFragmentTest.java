/*
 * Robolectric tests of the settings tab: which rows, readings and badges it shows for a connected
 * vest, a disconnected dealer vest, a stored rider vest and no vest, and the code check that
 * guards the hidden fire command. Connected cases pair a FakeVest and connect it through
 * FakeVestSettings, so the values shown come from the vest's answers over Bluetooth LE. The cases
 * without a connection set the vest through SessionManager or the local database before
 * SettingsFixtures opens the tab.
 */
package fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.chaos.view.PinView;

import entities.TechAir;
import entities.User;

import it.syneno.FakeVest;
import it.syneno.FakeVestService;
import it.syneno.FakeVestSettings;
import it.syneno.Fixtures;
import it.syneno.HomeFixtures;
import it.syneno.SettingsFixtures;
import it.syneno.app.MainActivity;
import it.syneno.app.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tools.GattAttributes;
import tools.Utils;
import tools.manager.SessionManager;

/** The settings overview (readings, badges, rows per vest and user) and the hidden fire command. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void connectedVestShowsItsReadingsBadgeAndRows() throws Exception {
        User user = Fixtures.signIn("+393331180001", false, 0);
        // A firmware file under the app's files directory; its name carries version 01.03.00.0105,
        // above the vest's default 01.02.00.0104.P.05.0, and the test expects the software badge
        // to show.
        File server = new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage-bucket/TechAirModel/2/firmware");
        server.mkdirs();
        Files.write(new File(server, "01_03_00_0105_P_05_0.bin").toPath(), new byte[16]);
        // 125 working minutes are shown as "2h 05m": 125 = 2 × 60 + 5.
        FakeVest vest = new FakeVest("C2180001", Utils.TechVestType.TECH_10).workingMinutes(125)
                .algorithms("STREET", "RACE").advertise();
        FakeVestSettings.paired(user, vest, 2);
        View settings = SettingsFixtures.settingsView(SettingsFixtures.settingsTab(FakeVestSettings.connected(vest)));

        // Firmware and display firmware are FakeVest's defaults; only a TECH_10 has the display
        // characteristic that answers the display firmware.
        assertEquals("01.02.00.0104.P.05.0", HomeFixtures.text(settings, R.id.txtFwValue));
        assertEquals("2h 05m", HomeFixtures.text(settings, R.id.txtWhValue));
        assertEquals("03.03.00.0001.D.01.0", HomeFixtures.text(settings, R.id.tv_display_firmware));
        assertTrue(HomeFixtures.text(settings, R.id.txtAppVersion).endsWith(" 2.3.33"));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.viewBadge_software).getVisibility());
        for (int row : new int[]{R.id.view_display_firmware, R.id.viewWorkingsHours, R.id.viewRunningMode}) {
            assertEquals(View.VISIBLE, settings.findViewById(row).getVisibility());
        }
        // With a connected vest, the service maintenance and checklist rows stay hidden for this
        // user.
        assertEquals(View.GONE, settings.findViewById(R.id.view_service_mantainance).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.view_service_checklist).getVisibility());
    }

    @Test
    public void disconnectedVestRowsFollowItsTypeAndTheDealer() {
        User dealer = Fixtures.signIn("+393331180002", true, 1);
        // a dealer's vest is the one picked in the home tab's dealer list
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).selectedTechAir = FakeVestService.vest(dealer, "C3180002", 3, 0, null);
        View settings = SettingsFixtures.settingsView(SettingsFixtures.openSettings());

        // With a selected vest and no connection, the service rows show and every row that needs
        // live readings is gone.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.view_service_mantainance).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.view_service_checklist).getVisibility());
        for (int row : new int[]{R.id.view_display_firmware, R.id.viewWorkingsHours, R.id.viewRunningMode, R.id.viewBadge_software}) {
            assertEquals(View.GONE, settings.findViewById(row).getVisibility());
        }
    }

    @Test
    public void riderKeepsTheSpaceOfAStyleOneTech7sMaintenanceRow() {
        User user = Fixtures.signIn("+393331180003", false, 0);
        TechAir vest = FakeVestService.vest(user, "C7180003", 6, 0, null);
        // With style 1, the maintenance row is INVISIBLE rather than GONE, so it keeps its space
        // in the layout.
        vest.setTechStyle(1);
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).db.techAirDao().inser(vest);
        View settings = SettingsFixtures.settingsView(SettingsFixtures.openSettings());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.view_service_mantainance).getVisibility());
    }

    @Test
    public void rowsOfAVestRefuseToOpenWithoutOne() {
        Fixtures.signIn("+393331180004", false, 0);
        MainActivity main = SettingsFixtures.openSettings();
        // With no vest, each of these rows refuses to open a screen, and every click shows the
        // Select_techair toast.
        for (int row : new int[]{R.id.viewFirmware, R.id.viewSendReport, R.id.viewDocuments}) {
            assertNull(SettingsFixtures.clickRow(main, row));
            assertEquals(main.getString(R.string.Select_techair), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(View.GONE, SettingsFixtures.settingsView(main).findViewById(R.id.viewWorkingsHours).getVisibility());
    }

    @Test
    public void hiddenFireCommandNeedsTheLocalCode() {
        User user = Fixtures.signIn("+393331180005", false, 0);
        FakeVest vest = new FakeVest("C0180005", Utils.TechVestType.TECH_5).advertise();
        FakeVestSettings.paired(user, vest, 0);
        View settings = SettingsFixtures.settingsView(SettingsFixtures.settingsTab(FakeVestSettings.connected(vest)));
        // The fire row is INVISIBLE but still takes a click through performClick.
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.viewActionFire).getVisibility());

        settings.findViewById(R.id.viewActionFire).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String code = text(dialog.findViewById(R.id.dialoCodeOtp));
        PinView pin = dialog.findViewById(R.id.dialogPinView);
        StringBuilder wrong = new StringBuilder();
        // Each digit is raised by one modulo 10, for example "0479" becomes "1580", so every digit
        // differs from the shown code.
        for (char c : code.toCharArray()) wrong.append((c - '0' + 1) % 10);
        pin.setText(wrong);
        Fixtures.idle();
        // A wrong code sends no fire packet, keeps the dialog open and clears the pin field.
        assertFalse(vest.received(GattAttributes.PACK_FIRE_TECHAIR));
        assertTrue(dialog.isShowing());
        assertEquals("", pin.getText().toString());

        // Entering the code shown in the dialog writes the fire packet to the vest and dismisses
        // the dialog.
        pin.setText(text(dialog.findViewById(R.id.dialoCodeOtp)));
        Fixtures.idle();
        assertTrue(vest.received(GattAttributes.PACK_FIRE_TECHAIR));
        assertFalse(dialog.isShowing());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
