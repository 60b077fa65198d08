/*
 * Tests the gas inflator screen, where a country must be picked from a dialog list before a new
 * inflator code is accepted. For a TECH_OFF_ROAD vest, Save first asks left or right and then
 * shows the warning. The left pick is written as inflator_1 in the techAirBlue Firestore document,
 * and in the local record for that serial; the report carries the code and the country. For
 * TECH_3, a missing country shows its own error line and an R2 code is refused; for a style-1
 * TECH_7 vest, an R2 code is accepted after the warning alone.
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import entities.TechAirBlue;

import fragment.dialog.CountryListDialog;

import it.syneno.FakeVestService;
import it.syneno.Fixtures;
import it.syneno.SettingsFixtures;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tools.manager.SessionManager;

/** Gas inflator replacement: the country list, the left or right inflator, the blue-vest record and the report. */
@RunWith(RobolectricTestRunner.class)
public class ServiceGasInflatorCodeActivityTest {

    @Test
    public void leftInflatorOfAnOffRoadVestIsRecordedAndReported() {
        FakeVestService.dealerWithVest("+393339480001", 2, 4, 0, "TAORS0480001"); // TECH_OFF_ROAD
        ServiceGasInflatorCodeActivity screen = Robolectric.buildActivity(ServiceGasInflatorCodeActivity.class).setup().get();

        pickCountry(screen, "Italy");
        FakeVestService.type(screen, R.id.txtFieldCodeNewBag, "EA2534 000001");
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        // The left-right dialog comes before the warning, and choosing left fills inflator_1.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_right_btn_left).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnConfirm_left).performClick();
        Fixtures.idle();
        Fixtures.idleFor(2000); // the success animation
        assertTrue(screen.isFinishing());

        // The blue-vest record is looked up by serial number, not by document id.
        Task<QuerySnapshot> blue = FirebaseFirestore.getInstance().collection("techAirBlue").whereEqualTo("serialNumber", "TAORS0480001").get();
        Fixtures.idleUntil(blue::isComplete);
        Map<String, Object> record = blue.getResult().getDocuments().get(0).getData();
        assertEquals("EA2534000001", record.get("inflator_1"));
        // Only the chosen side is written, so inflator_2 stays absent.
        assertNull(record.get("inflator_2"));
        // The same code must also be in the local database, read through the session's DAO.
        TechAirBlue local = SessionManager.getInstance(RuntimeEnvironment.getApplication()).db.blueTechAirDao()
                .getTechAirBlueBySerialNumber("TAORS0480001");
        assertEquals("EA2534000001", local.getInflator_1());

        Map<String, Object> report = FakeVestService.reports("TAORS0480001").get(0).getData();
        assertEquals("Inflator Replacement", report.get("topic"));
        // EA2534 000001 is stored as EA2534000001.
        assertEquals("EA2534000001", report.get("newInflatorCode"));
        assertEquals("Italy", report.get("country"));
    }

    @Test
    public void noCountryThenAForeignCodeAreRefused() {
        FakeVestService.dealerWithVest("+393339480002", 2, 3, 0, "TA3S0480002"); // TECH_3
        ServiceGasInflatorCodeActivity screen = Robolectric.buildActivity(ServiceGasInflatorCodeActivity.class).setup().get();

        FakeVestService.type(screen, R.id.txtFieldCodeNewBag, "R29397000001");
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        TextView countryError = screen.findViewById(R.id.tv_country_error);
        // A missing country is shown on its own text view, not as an error of the code field.
        assertEquals(View.VISIBLE, countryError.getVisibility());
        assertEquals(screen.getString(R.string.service_gas_inflator_country_error), countryError.getText().toString());

        pickCountry(screen, "Germany");
        // Picking a country hides that error line again.
        assertEquals(View.GONE, countryError.getVisibility());
        FakeVestService.type(screen, R.id.txtFieldCodeNewBag, "R29397000001"); // an R2 inflator on a TECH_3
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        assertEquals(screen.getString(R.string.gas_inflator_code_not_valid), FakeVestService.error(screen, R.id.txtFieldCodeNewBag));
    }

    @Test
    public void styleOneTech7InflatorIsReported() {
        FakeVestService.dealerWithVest("+393339480003", 2, 6, 1, "TA7S0480003"); // TECH_7, style 1
        ServiceGasInflatorCodeActivity screen = Robolectric.buildActivity(ServiceGasInflatorCodeActivity.class).setup().get();

        pickCountry(screen, "Japan");
        FakeVestService.type(screen, R.id.txtFieldCodeNewBag, "R2000000001");
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        // No left-right dialog opens for this vest, so the latest dialog is already the warning.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnConfirm_left).performClick();
        Fixtures.idle();
        Fixtures.idleFor(2000);

        assertTrue(screen.isFinishing());
        assertEquals("R2000000001", FakeVestService.reports("TA7S0480003").get(0).getData().get("newInflatorCode"));
    }

    /** Taps the country line and picks a name from the list it opens. */
    private static void pickCountry(ServiceGasInflatorCodeActivity screen, String name) {
        screen.findViewById(R.id.tv_country).performClick();
        Fixtures.idle();
        // Idling first lets the fragment transaction run, so the dialog can be found by the tag it
        // was shown with.
        CountryListDialog list = (CountryListDialog) screen.getSupportFragmentManager().findFragmentByTag("countryListDialog");
        // The row index is the name's position in the dialog's countries array; a name that is not
        // there gives -1.
        List<String> countries = Arrays.asList(list.countries);
        ((AlertDialog) list.getDialog()).getListView().performItemClick(null, countries.indexOf(name), 0);
        // Idles so the pick reaches the screen before the caller goes on.
        Fixtures.idle();
    }
}
