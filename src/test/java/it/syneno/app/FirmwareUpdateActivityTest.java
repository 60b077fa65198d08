/*
 * Checks the vest firmware screen against a FakeVest whose command channel acts as a boot loader.
 * The success test follows the whole exchange: two fixed packets reach the vest, the loader
 * reports a restart, and the loader receives the image and the new version. The failure test sets
 * spoilsParity and expects the twelfth-package error after twelve row packets. The offline test
 * opens the screen with no network and no stored image. The shown version is the image name with
 * underscores turned into dots.
 */
package it.syneno.app;

import static it.syneno.HomeFixtures.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import entities.User;

import it.syneno.FakeVest;
import it.syneno.FakeVestSettings;
import it.syneno.Fixtures;
import it.syneno.HomeFixtures;
import it.syneno.SettingsFixtures;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tools.Utils;

/** Update the vest's firmware from the settings tab, the vest playing its boot loader. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateActivityTest {

    @Test
    public void vestRestartsInItsBootLoaderTakesTheImageAndRunsTheNewFirmware() throws Exception {
        User user = Fixtures.signIn("+393331220001", false, 0);
        // The model 0 image bytes are kept to compare with what the loader assembles.
        byte[] image = FakeVestSettings.firmwareOnServer("TechAirModel/0/firmware/01_03_00_0105_P_05_0.bin", 240);
        FakeVest vest = new FakeVest("C0220001", Utils.TechVestType.TECH_5).advertise();
        FakeVestSettings.paired(user, vest, 0);
        // Here the boot loader answers on the COMMANDS channel, the vest's own command path.
        FakeVestSettings.BootLoader loader = FakeVestSettings.bootLoader(vest, FakeVest.COMMANDS);
        ActivityController<FirmwareUpdateActivity> controller = SettingsFixtures.open(FakeVestSettings.connected(vest), R.id.viewFirmware, FirmwareUpdateActivity.class);
        FirmwareUpdateActivity screen = controller.get();
        assertEquals("01.03.00.0105.P.05.0", text(screen, R.id.lblFirmware));

        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        // The scheduler runs until the label reads 100%, and the test fails if that takes more
        // than 20000 ms.
        assertTrue(SettingsFixtures.runUntil(() -> "100%".equals(text(screen, R.id.txtPercentage)), 20000));

        // Both fixed packets must reach the vest, alongside the restart, image and version that
        // the loader records.
        assertTrue(vest.received(new byte[]{0x33, 0x01, 0x00}));
        assertTrue(loader.restarted);
        assertArrayEquals(image, loader.image());
        assertEquals("01.03.00.0105.P.05.0", loader.newVersion);
        assertTrue(vest.received(new byte[]{0x03, 0x01, 0x00}));
        assertEquals(screen.getString(R.string.Firmware_updated), text(screen, R.id.lblTop));

        // The screen is destroyed before logApp.txt is read; its first line must end with
        // updateFirmware, and some line must hold the start marker.
        controller.pause().stop().destroy();
        List<String> log = Files.readAllLines(new File(RuntimeEnvironment.getApplication().getFilesDir(), "logApp.txt").toPath());
        assertTrue(log.get(0).endsWith("updateFirmware"));
        assertTrue(log.stream().anyMatch(line -> line.contains("start *****")));
    }

    @Test
    public void wrongAcknowledgementOfTheTwelfthRowFailsTheUpdate() throws Exception {
        User user = Fixtures.signIn("+393331220002", false, 0);
        FakeVestSettings.firmwareOnServer("TechAirModel/3/firmware/02_01_00_0200_P_03_1.bin", 240);
        FakeVest vest = new FakeVest("C3220002", Utils.TechVestType.TECH_3).advertise();
        FakeVestSettings.paired(user, vest, 3);
        // spoilsParity is set before the screen opens, so the bad answer is in place for the whole
        // transfer.
        FakeVestSettings.bootLoader(vest, FakeVest.COMMANDS).spoilsParity = true;
        FirmwareUpdateActivity screen = SettingsFixtures.open(FakeVestSettings.connected(vest), R.id.viewFirmware, FirmwareUpdateActivity.class).get();

        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        // The test waits up to 10000 ms for the error label to show.
        assertTrue(SettingsFixtures.runUntil(() -> screen.findViewById(R.id.txtError).getVisibility() == android.view.View.VISIBLE, 10000));

        assertEquals(screen.getString(R.string.update_fw_error_message_error_response_twelfth_package), text(screen, R.id.txtError));
        // Counting written packets that start with 5 and whose second byte is not 8 gives exactly
        // 12, so the transfer stopped at the twelfth row.
        assertEquals(12, vest.written(FakeVest.COMMANDS).stream().filter(p -> p[0] == 5 && p[1] != 8).count());
        // After the failure the save button is back at full alpha.
        assertEquals(1f, screen.findViewById(R.id.btnSave).getAlpha(), 0f);
    }

    @Test
    public void offlineWithoutTheFileOffersRetryOrLeave() {
        User user = Fixtures.signIn("+393331220003", false, 0);
        FakeVest vest = new FakeVest("C3220003", Utils.TechVestType.TECH_3).advertise();
        FakeVestSettings.paired(user, vest, 3);
        MainActivity main = FakeVestSettings.connected(vest);
        // The network goes off after the vest is connected but before the screen opens, and no
        // image was ever put on the server.
        HomeFixtures.network(false);
        FirmwareUpdateActivity screen = SettingsFixtures.open(main, R.id.viewFirmware, FirmwareUpdateActivity.class).get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.Not_firmware_local), ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
        // The toast count is kept so the check can show that a tap while the dialog is up adds no
        // toast.
        int toasts = ShadowToast.shownToastCount();
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        assertEquals(toasts, ShadowToast.shownToastCount());
        dialog.findViewById(R.id.dialogBtnCancel).performClick();
        assertTrue(screen.isFinishing());
        // After cancel the vest has not received the closing packet of an update.
        assertFalse(vest.received(new byte[]{0x03, 0x01, 0x00}));
    }
}
