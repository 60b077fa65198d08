/*
 * Feeds hand-built byte frames to TechAir.setValueFromCharacteristic under Robolectric and checks
 * the fields it sets. The characteristic UUID picks the branch: status frames, command replies or
 * display packets. The helpers vest, receive and reply build a vest with a fixed serial, turn int
 * lists into bytes, and wrap reply text in a command frame. State carries over between frames sent
 * to one vest, so a later status is read in the light of an earlier reply, as the crash-count test
 * shows. Deployment counts that the decoder reports back through its callback are collected in
 * leftReports.
 */
package entities;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import it.syneno.Fixtures;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tools.Utils;
import tools.manager.SessionManager;

import viewModel.BaseViewModel;

/** How TechAir.setValueFromCharacteristic decodes what the vest sends. */
@RunWith(RobolectricTestRunner.class)
public class TechAirTest {
    /**
     * The three UUID strings choose which decoding branch a frame takes; they are passed as text
     * and never parsed here.
     */
    private static final String STATUS = "3c1689d4-2184-41e9-b9db-43efe45291e3";
    private static final String COMMANDS = "b2a72b09-0481-47fc-8b99-6f8d4dd67c29";
    private static final String DISPLAY = "0000fe41-8e22-4541-9d4c-21edae82ed19";

    /**
     * JUnit builds a new instance for each test method, so leftReports starts empty in every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final BaseViewModel viewModel = new BaseViewModel();
    private final List<String> leftReports = new ArrayList<>();

    private TechAir vest(int type, String name) {
        TechAir vest = new TechAir();
        vest.setSerialNumber("C1006301");
        vest.setTechAirType(type);
        vest.setName(name);
        return vest;
    }

    /**
     * Takes bytes as ints so frames can be written as 0xAD and the like; the (byte) cast wraps
     * values above 127, so 0xAD is stored as -83. The callback records each report as "type serial
     * left", for example "TECH_OFF_ROAD C1006301 3".
     */
    private void receive(TechAir vest, String uuid, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        vest.setValueFromCharacteristic(context, uuid, value, viewModel,
                (type, serial, left) -> leftReports.add(type + " " + serial + " " + left));
    }

    /** A reply frame {0, length, command, 0, text..., 0}. */
    private void reply(TechAir vest, int command, String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        // The frame is five bytes longer than the text: 0 at index 0, the length at 1, the command
        // at 2, 0 at 3, the text from 4 on, and a trailing 0 left by the array's default. For
        // "STREET" this gives 11 bytes, and a length of 9 that counts the command, its 0, the six
        // letters and the trailing 0.
        int[] frame = new int[t.length + 5];
        frame[1] = t.length + 3;
        frame[2] = command;
        for (int i = 0; i < t.length; i++) frame[4 + i] = t[i];
        receive(vest, COMMANDS, frame);
    }

    @Test
    public void statusGivesBatteryArmingDeploymentsInflatorsAndMode() {
        TechAir offRoad = vest(4, "Off-road vest");
        // Battery comes straight from the first byte, 64. The other six bytes give armed, double
        // inflation, three left, two available, both inflators and STREET for this off-road vest,
        // plus exactly one report of the left count.
        receive(offRoad, STATUS, 64, 0x30, 0x30, 0, 0x20, 0x28, 0x06);

        assertEquals(64, offRoad.getBatteryCharge());
        assertEquals(TechAir.StateTechAir.armed, offRoad.getState());
        assertEquals(true, offRoad.getisDoubleInflation());
        assertEquals(3, offRoad.getLeftDeployments());
        assertEquals(2, offRoad.getAvailableDeployments());
        assertEquals(1, offRoad.getInfl1());
        assertEquals(1, offRoad.getInfl2());
        assertEquals(Utils.TECH_AIR_ALGORITHM_NAME.STREET.value, offRoad.getRunningAlgorithm());
        assertEquals(List.of("TECH_OFF_ROAD C1006301 3"), leftReports);

        TechAir plasma = vest(7, Utils.getTechNameOfficial(Utils.TechVestType.TECH_5_PLASMA));
        // The same layout sent to a plasma vest: battery 90, and a last byte of 0x01 that ends as
        // disarmed and RACE.
        receive(plasma, STATUS, 90, 0x00, 0x10, 0, 0x10, 0, 0x01);
        assertEquals(TechAir.StateTechAir.disarmed, plasma.getState());
        assertEquals(Utils.TECH_AIR_ALGORITHM_NAME.RACE.value, plasma.getRunningAlgorithm());

        // six bytes carry no mode: the rest is read and the mode stays
        TechAir shortOffRoad = vest(4, "Off-road vest");
        // The left count of 3 matches the seven-byte frame above, and the mode keeps the empty
        // string that a new TechAir starts with.
        receive(shortOffRoad, STATUS, 64, 0x30, 0x30, 0, 0x20, 0x28);
        assertEquals(3, shortOffRoad.getLeftDeployments());
        assertEquals("", shortOffRoad.getRunningAlgorithm());
    }

    /** Under six bytes only battery and arming are read, and nothing is reported. */
    @Test
    public void shortStatusGivesOnlyBatteryAndArming() {
        TechAir vest = vest(0, "Road vest");
        // Presetting armed makes the later disarmed assertion show that even a two-byte frame
        // rewrites the arming state.
        vest.setState(TechAir.StateTechAir.armed);
        receive(vest, STATUS, 50, 0x1F);

        assertEquals(50, vest.getBatteryCharge());
        assertEquals(TechAir.StateTechAir.disarmed, vest.getState());
        // -1 is the untouched starting value, so no deployment field was read from the short
        // frame.
        assertEquals(-1, vest.getLeftDeployments());
        assertEquals(List.of(), leftReports);
    }

    /** No deployments left means fired only once the vest's crash count (reply 0x98) is at least one. */
    @Test
    public void firedNeedsACrashCount() {
        TechAir vest = vest(0, "Road vest");
        // With every deployment byte zero and no crash count known yet, the vest is taken as
        // disarmed rather than fired.
        receive(vest, STATUS, 70, 0, 0, 0, 0x10, 0, 0);
        assertEquals(TechAir.StateTechAir.disarmed, vest.getState());

        // A 0x98 reply whose data byte is 1 sets the crash count, and the identical status frame
        // that follows now reads as fired.
        receive(vest, COMMANDS, 0, 3, 0x98, 0, 1);
        receive(vest, STATUS, 70, 0, 0, 0, 0x10, 0, 0);
        assertEquals(1, vest.getNumberOfDeployments());
        assertEquals(TechAir.StateTechAir.fired, vest.getState());
    }

    @Test
    public void commandRepliesGiveMinutesNamesFirmwareAndClock() {
        TechAir vest = vest(0, "Road vest");
        // Length 6 covers the command, its 0 and four data bytes, which are read as one big-endian
        // number: 0x0000012C = 300 minutes.
        receive(vest, COMMANDS, 0, 6, 0xAD, 0, 0, 0, 0x01, 0x2C);
        reply(vest, 0xB0, "STREET");
        // The stored alternative name is "RACE", not the whole "RACE MODE" text, and the reply
        // "None" below clears it to the empty string.
        reply(vest, 0xAF, "RACE MODE");
        assertEquals(300, vest.getWorkingMinutes());
        assertEquals("STREET", vest.getRunningAlgorithm());
        assertEquals("RACE", vest.getAlternativeAlgorithm());
        reply(vest, 0xAF, "None");
        assertEquals("", vest.getAlternativeAlgorithm());
        // a name up to the last byte keeps its last letter; a reply without a name changes nothing
        receive(vest, COMMANDS, 0, 7, 0xAF, 0, 'R', 'A', 'C', 'E');
        assertEquals("RACE", vest.getAlternativeAlgorithm());
        receive(vest, COMMANDS, 0, 1, 0xB0);
        receive(vest, COMMANDS, 0, 1, 0xAF);
        assertEquals("STREET", vest.getRunningAlgorithm());

        // The space only splits the literal for reading. The 13 ASCII bytes go to indices 4 to 16
        // and are split into 01, 02, 00, 0104, P and 05; index 17 carries 3, which ends the result
        // as ".3".
        byte[] version = "01020001 04P05".replace(" ", "").getBytes(StandardCharsets.US_ASCII);
        int[] firmware = new int[18];
        firmware[2] = 0x93;
        for (int i = 0; i < version.length; i++) firmware[4 + i] = version[i];
        firmware[17] = 3;
        receive(vest, COMMANDS, firmware);
        assertEquals("01.02.00.0104.P.05.3", vest.getFirmware());

        // A 0xAD reply with length 2 and no data bytes leaves the earlier 300 minutes in place.
        receive(vest, COMMANDS, 0, 2, 0xAD);
        assertEquals(300, vest.getWorkingMinutes());
        Fixtures.idle();
    }

    /** The plasma vest's ADVENTURE is the OFF-ROAD mode of the rest of the app. */
    @Test
    public void plasmaAdventureIsOffRoad() {
        TechAir plasma = vest(7, Utils.getTechNameOfficial(Utils.TechVestType.TECH_5_PLASMA));
        // The plasma's ADVENTURE reply is stored under the app-wide OFF_ROAD value.
        reply(plasma, 0xB0, "ADVENTURE");
        assertEquals(Utils.TECH_AIR_ALGORITHM_NAME.OFF_ROAD.value, plasma.getRunningAlgorithm());
    }

    /** The display's 0x87 packet gives the belt battery, only while a TECH_10 is connected. */
    @Test
    public void displayGivesTheBeltBatteryOfAConnectedTech10() {
        TechAir tech10 = vest(2, "Touring vest");
        // The decoder consults this shared session. With the vest only selected, the 0x87 packet
        // leaves the belt battery at -1.
        SessionManager session = SessionManager.getInstance(context);
        session.selectedTechAir = tech10;
        receive(tech10, DISPLAY, 0, 3, 0x87, 0, 42);
        assertEquals(-1, tech10.getBeltBatteryCharge());

        session.connectedTechAir = tech10;
        // Once the same vest is also the connected one, the data byte 42 becomes the belt battery.
        receive(tech10, DISPLAY, 0, 3, 0x87, 0, 42);
        assertEquals(42, tech10.getBeltBatteryCharge());
    }
}
