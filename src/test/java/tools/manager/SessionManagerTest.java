package tools.manager;

import static it.syneno.HomeFixtures.paired;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import entities.User;

import it.syneno.FakeVest;
import it.syneno.Fixtures;
import it.syneno.app.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tools.Utils;

/** The firmware check and download that the home tab starts for the shown vest (checkAndDownloadNewFirmwareAvaible). */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    private static final byte[] FIRMWARE = {0x01, 0x02, 0x03};

    private static File serverFirmware(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage-bucket/TechAirModel/0/firmware/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), FIRMWARE);
        return file;
    }

    private static File localFirmware(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "TechAirModel/0/firmware/" + name);
    }

    private static void pairedVest(String phone, String serial) {
        User user = Fixtures.signIn(phone, false, 0);
        paired(user, new FakeVest(serial, Utils.TechVestType.TECH_5), Utils.TechVestType.TECH_5);
    }

    /**
     * The home tab fetches the server's firmware for the vest's type, replacing the older one kept on the phone; a
     * check that finds it already kept still lets a later refresh fetch a newer one.
     */
    @Test
    public void homeTabDownloadsTheServersFirmware() throws Exception {
        File served = serverFirmware("01_03_00_0105_P_05_0.bin");
        File old = localFirmware("01_01_00_0100_P_05_0.bin");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        pairedVest("+393330006401", "C1006401");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Fixtures.idleUntil(() -> localFirmware("01_03_00_0105_P_05_0.bin").length() == FIRMWARE.length);

        assertArrayEquals(FIRMWARE, Files.readAllBytes(localFirmware("01_03_00_0105_P_05_0.bin").toPath()));
        assertFalse(old.exists());

        controller.pause().resume();
        Fixtures.idle();
        assertTrue(served.delete());
        serverFirmware("01_04_00_0107_P_05_0.bin");
        controller.pause().resume();
        assertTrue(Fixtures.idleUntil(() -> localFirmware("01_04_00_0107_P_05_0.bin").length() == FIRMWARE.length));
    }

    /** With no firmware on the server the check ends; a later refresh of the home tab checks again and downloads. */
    @Test
    public void failedCheckIsRetriedOnTheNextRefresh() throws Exception {
        pairedVest("+393330006402", "C1006402");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Fixtures.idle();
        assertFalse(localFirmware("01_03_00_0106_P_05_0.bin").exists());

        serverFirmware("01_03_00_0106_P_05_0.bin");
        controller.pause().resume();
        Fixtures.idleUntil(() -> localFirmware("01_03_00_0106_P_05_0.bin").length() == FIRMWARE.length);

        assertArrayEquals(FIRMWARE, Files.readAllBytes(localFirmware("01_03_00_0106_P_05_0.bin").toPath()));
    }
}
