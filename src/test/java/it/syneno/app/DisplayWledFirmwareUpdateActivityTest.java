/*
 * Checks the LED display firmware screen of a TECH_10 vest against a FakeVest whose display
 * channel acts as a boot loader. Each test puts an image on the server path for model 2, pairs the
 * vest and opens the screen from the settings row while connected. The shown version is the file
 * name with underscores turned into dots, so 03_04_00_0002_D_01_0.bin reads 03.04.00.0002.D.01.0.
 * The tests cover a full transfer, an offline reopen that still shows the version, and a tap
 * refused once the vest is gone.
 */
package it.syneno.app;

import static it.syneno.HomeFixtures.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import entities.User;

import it.syneno.FakeVest;
import it.syneno.FakeVestSettings;
import it.syneno.Fixtures;
import it.syneno.HomeFixtures;
import it.syneno.SettingsFixtures;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tools.Utils;

/** Update a TECH_10's LED display firmware from the settings tab, the display playing its boot loader. */
@RunWith(RobolectricTestRunner.class)
public class DisplayWledFirmwareUpdateActivityTest {

    @Test
    public void displayTakesTheImageAndItsNewVersion() throws Exception {
        User user = Fixtures.signIn("+393331230001", false, 0);
        // firmwareOnServer returns the bytes it placed on the server, kept to compare with what
        // the boot loader assembles.
        byte[] image = FakeVestSettings.firmwareOnServer("TechAirModel/2/firmware/display/03_04_00_0002_D_01_0.bin", 200);
        FakeVest vest = new FakeVest("C2230001", Utils.TechVestType.TECH_10).advertise();
        FakeVestSettings.paired(user, vest, 2);
        // The boot loader sits on the DISPLAY channel, so the update's packets go there and are
        // gathered into the image and the new version.
        FakeVestSettings.BootLoader loader = FakeVestSettings.bootLoader(vest, FakeVest.DISPLAY);
        ActivityController<DisplayWledFirmwareUpdateActivity> controller = SettingsFixtures.open(FakeVestSettings.connected(vest), R.id.view_display_firmware, DisplayWledFirmwareUpdateActivity.class);
        DisplayWledFirmwareUpdateActivity screen = controller.get();
        assertEquals("03.04.00.0002.D.01.0", text(screen, R.id.lblFirmware));

        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        // The transfer is driven by running the scheduler until the percentage label reads 100%,
        // and the assertion fails if that does not happen within 20000 ms.
        assertTrue(SettingsFixtures.runUntil(() -> "100%".equals(text(screen, R.id.txtPercentage)), 20000));

        assertArrayEquals(image, loader.image());
        assertEquals("03.04.00.0002.D.01.0", loader.newVersion);
        assertEquals(screen.getString(R.string.Firmware_updated), text(screen, R.id.lblTop));
        // The screen is destroyed before logApp.txt is read, and the log must hold both the
        // updateFirmware entry and the start marker.
        controller.pause().stop().destroy();
        String log = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "logApp.txt").toPath()));
        assertTrue(log.contains("updateFirmware") && log.contains("start *****"));
    }

    @Test
    public void offlineTheStoredImageIsOffered() throws Exception {
        User user = Fixtures.signIn("+393331230003", false, 0);
        FakeVestSettings.firmwareOnServer("TechAirModel/2/firmware/display/03_04_00_0002_D_01_0.bin", 200);
        FakeVest vest = new FakeVest("C2230003", Utils.TechVestType.TECH_10).advertise();
        FakeVestSettings.paired(user, vest, 2);
        MainActivity main = FakeVestSettings.connected(vest);
        // The first open, while online, is closed right away; its only role is to come before the
        // offline open.
        SettingsFixtures.open(main, R.id.view_display_firmware, DisplayWledFirmwareUpdateActivity.class).pause().stop().destroy();

        // With the network off, the reopened screen must still show the version that the first
        // open saw.
        HomeFixtures.network(false);
        DisplayWledFirmwareUpdateActivity screen = SettingsFixtures.open(main, R.id.view_display_firmware, DisplayWledFirmwareUpdateActivity.class).get();
        assertEquals("03.04.00.0002.D.01.0", text(screen, R.id.lblFirmware));
    }

    @Test
    public void vestGoneBeforeTheUpdateIsRefused() throws Exception {
        User user = Fixtures.signIn("+393331230002", false, 0);
        FakeVestSettings.firmwareOnServer("TechAirModel/2/firmware/display/03_04_00_0002_D_01_0.bin", 200);
        FakeVest vest = new FakeVest("C2230002", Utils.TechVestType.TECH_10).advertise();
        FakeVestSettings.paired(user, vest, 2);
        DisplayWledFirmwareUpdateActivity screen = SettingsFixtures.open(FakeVestSettings.connected(vest), R.id.view_display_firmware, DisplayWledFirmwareUpdateActivity.class).get();
        // The vest goes off after the screen opened connected, so the tap comes while the screen
        // still shows it.
        vest.switchOff();
        Fixtures.idle();

        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        assertEquals(screen.getString(R.string.no_vest_connected), ShadowToast.getTextOfLatestToast());
        // No packet starting with 5 is written to the display channel, so no transfer began.
        assertTrue(vest.written(FakeVest.DISPLAY).stream().noneMatch(p -> p[0] == 5));
    }
}
