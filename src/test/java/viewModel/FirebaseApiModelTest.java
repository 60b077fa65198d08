/*
 * Runs a gas inflator replacement through ServiceGasInflatorCodeActivity's view model for a
 * dealer's vest. The vest's blue record exists both in Firestore's techAirBlue collection and in
 * the local database. The test replaces the inflator_2 code with one that is on the blue inflator
 * list. It checks that the other side is kept, that isRed becomes false in both copies, that an
 * "Inflator Replacement" report is recorded for the serial number and that the screen finishes.
 */
package viewModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.firestore.FirebaseFirestore;

import entities.TechAir;
import entities.TechAirBlue;

import it.syneno.FakeVestService;
import it.syneno.Fixtures;
import it.syneno.MyApplication;
import it.syneno.app.ServiceGasInflatorCodeActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tools.manager.SessionManager;

/**
 * The blue-vest record rule behind the gas inflator replacement: a known record gets the replaced side, and "red" is
 * worked out again.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseApiModelTest {

    @Test
    public void rightInflatorUpdatesTheKnownRecordAndItsRedFlag() {
        FakeVestService.dealerWithVest("+393339480101", 2, 4, 0, "TAORS0480101"); // TECH_OFF_ROAD
        // Only the new code is on the list, so only the replaced side counts as blue.
        MyApplication.getInstance().mBlueInflatorCodeList = List.of("EA2534BLUE01"); // the blue inflator list (CSV)
        Map<String, Object> known = new HashMap<>();
        known.put("serialNumber", "TAORS0480101");
        known.put("inflator_1", "EA2534RED001");
        known.put("inflator_2", "EA2534RED002");
        known.put("isRed", true);
        // The remote record starts with neither side on the list and isRed true.
        FirebaseFirestore.getInstance().collection("techAirBlue").document("blue-0480101").set(known);
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        TechAirBlue local = new TechAirBlue();
        local.setId("blue-0480101");
        local.setSerialNumber("TAORS0480101");
        local.setInflator_1("EA2534RED001");
        local.setInflator_2("EA2534RED002");
        local.setRed(true);
        // The local copy mirrors the remote one, so both can be checked after the update.
        session.db.blueTechAirDao().insert(local);
        Fixtures.idle();

        ServiceGasInflatorCodeActivity screen = Robolectric.buildActivity(ServiceGasInflatorCodeActivity.class).setup().get();
        TechAir vest = session.selectedTechAir;
        // The old code matches inflator_2, so that side is the one replaced.
        screen.getViewModel().callTechAirGasInflation(screen, vest, "Italy", "EA2534RED002", "EA2534BLUE01", false);
        Fixtures.idle();
        // After the looper drains, the clock is moved on 2 s before the results are read.
        Fixtures.idleFor(2000);

        Map<String, Object> record = FirebaseFirestore.getInstance().collection("techAirBlue").document("blue-0480101").get().getResult().getData();
        assertEquals("EA2534RED001", record.get("inflator_1"));
        assertEquals("EA2534BLUE01", record.get("inflator_2"));
        // isRed is false though inflator_1 is not on the list, so one blue side is enough to clear
        // it.
        assertEquals(false, record.get("isRed"));
        TechAirBlue updated = session.db.blueTechAirDao().getTechAirBlueBySerialNumber("TAORS0480101");
        assertEquals("EA2534BLUE01", updated.getInflator_2());
        assertEquals(false, updated.isRed());
        assertEquals("Inflator Replacement", FakeVestService.reports("TAORS0480101").get(0).getData().get("topic"));
        assertTrue(screen.isFinishing());
    }
}
