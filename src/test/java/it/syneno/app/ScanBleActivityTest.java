package it.syneno.app;

import static it.syneno.Fixtures.idleFor;
import static it.syneno.HomeFixtures.home;
import static it.syneno.HomeFixtures.openMain;
import static it.syneno.HomeFixtures.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.firestore.FirebaseFirestore;

import entities.TechAir;

import fragment.dialog.HelperAddNewTechAirDialogFragment;

import it.syneno.FakeVest;
import it.syneno.Fixtures;
import it.syneno.HomeFixtures;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import supportUI.RoundedView;
import supportUI.TextField;

import tools.Utils;

/** Pairing a new vest with its help pager and model choice, from the home tab's add tile. */
@RunWith(RobolectricTestRunner.class)
public class ScanBleActivityTest {
    @Rule
    public final ExternalResource functionsServer = Fixtures.functionsServer();
    private MainActivity main;
    private ShadowActivity.IntentForResult request;

    /** Signed in with no vest: the home tab's add tile opens the pairing screen for a result. */
    private ScanBleActivity openPairing(String phone) {
        Fixtures.signIn(phone, false, 0);
        FakeVest.preparePhone();
        main = openMain();
        home(main).findViewById(R.id.viewAddNewDevice).performClick();
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanBleActivity.class.getName(), request.intent.getComponent().getClassName());
        ScanBleActivity scan = Robolectric.buildActivity(ScanBleActivity.class, request.intent).setup().get();
        Fixtures.idle();
        return scan;
    }

    private static void type(ScanBleActivity scan, String serial) {
        TextField field = scan.findViewById(R.id.txtFieldSerial);
        field.editText.setText(serial);
        field.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Fixtures.idle();
    }

    private static void idleUntilFinished(Activity scan) {
        for (int i = 0; i < 300 && !scan.isFinishing(); i++) {
            idleFor(100);
        }
    }

    /** Hands the pairing screen's result back to the main screen. */
    private void returnResult(ScanBleActivity scan) {
        ShadowActivity shadow = shadowOf(scan);
        shadowOf(main).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        Fixtures.idle();
    }

    /** A typed serial finds and connects the vest, which is saved to Firestore and Room and shown at home. */
    @Test
    public void typedSerialPairsTheVest() {
        ScanBleActivity scan = openPairing("+393330000801");
        FakeVest vest = new FakeVest("C1000801", Utils.TechVestType.TECH_10).advertise();

        type(scan, "c1000801");
        idleUntilFinished(scan);

        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        TechAir saved = session().db.techAirDao().getTechAirBySerialNumber("C1000801");
        assertNotNull(saved);
        assertEquals(2, saved.getTechAirType());
        assertEquals(vest.getAddress(), saved.getMacAddress());
        Map<String, Object> doc = HomeFixtures.firestore("techAir", saved.getId());
        assertEquals("C1000801", doc.get("serialNumber"));
        assertEquals(Utils.getTechNameOfficial(Utils.TechVestType.TECH_10), doc.get("name"));
        returnResult(scan);
        assertEquals(Utils.getTechNameOfficial(Utils.TechVestType.TECH_10), main.title.getText().toString());
        assertEquals("C1000801", main.subTitle.getText().toString());
        assertTrue(vest.isConnected());
    }

    /** Harmless mistake: a serial that is not a vest's (X1234567) is refused before any search. */
    @Test
    public void badSerialIsRefused() {
        ScanBleActivity scan = openPairing("+393330000802");
        FakeVest vest = new FakeVest("C1234567", Utils.TechVestType.TECH_5).advertise();

        type(scan, "X1234567");
        idleFor(500);

        assertEquals(scan.getString(R.string.not_a_techAir_code), ShadowToast.getTextOfLatestToast());
        assertFalse(vest.isConnected());
        assertFalse(scan.isFinishing());

        // a scanned code shorter than a serial is refused the same way
        ShadowToast.reset();
        Barcode shortCode = new Barcode();
        shortCode.displayValue = "C123";
        scan.onRetrieved(shortCode);
        idleFor(500);
        assertEquals(scan.getString(R.string.not_a_techAir_code), ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
    }

    /** The functions server says the vest is already registered (to someone else): nothing is saved. */
    @Test
    public void vestRegisteredElsewhereIsRefused() {
        Map<String, Object> other = new HashMap<>();
        other.put("serialNumber", "C1000803");
        other.put("uid", "someone-else");
        FirebaseFirestore.getInstance().collection("techAir").document("someone-else_C1000803").set(other);
        ScanBleActivity scan = openPairing("+393330000803");
        new FakeVest("C1000803", Utils.TechVestType.TECH_5).advertise();

        type(scan, "C1000803");
        Fixtures.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        idleFor(500);

        assertEquals(scan.getString(R.string.device_already_added), ShadowToast.getTextOfLatestToast());
        assertNull(session().db.techAirDao().getTechAirBySerialNumber("C1000803"));
        assertFalse(scan.isFinishing());
    }

    /** A vest already paired on this phone is refused from the local list, before the network is needed. */
    @Test
    public void vestAlreadyOnThisPhoneIsRefusedOffline() {
        ScanBleActivity scan = openPairing("+393330000805");
        FakeVest vest = new FakeVest("C1000805", Utils.TechVestType.TECH_5).advertise();
        HomeFixtures.paired(session().currentUser, vest, Utils.TechVestType.TECH_5);
        HomeFixtures.network(false);

        type(scan, "C1000805");
        Fixtures.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(scan.getString(R.string.device_already_added), ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
        HomeFixtures.network(true);
    }

    /**
     * By QR code: a new-style code carries the bag number and the model; the vest, still on the default
     * chassis number, is found after the search switches to it (the nearer of two such vests), gets the bag
     * number written, and is saved with the model's name, style and colour (no model question).
     */
    @Test
    public void qrCodeWithModelPairsAVestOnTheDefaultChassis() {
        ScanBleActivity scan = openPairing("+393330000804");
        FakeVest farther = new FakeVest(tools.manager.BleManager.DEFAULT_TECH_CHASSIS_NUMBER, Utils.TechVestType.TECH_3).rssi(-85).advertise();
        FakeVest vest = new FakeVest(tools.manager.BleManager.DEFAULT_TECH_CHASSIS_NUMBER, Utils.TechVestType.TECH_3).advertise();
        Barcode qr = new Barcode();
        qr.displayValue = "https://host.example/bagcode?xx03020000100000=ab1234567";

        scan.onRetrieved(qr);
        idleUntilFinished(scan);

        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        TechAir saved = session().db.techAirDao().getTechAirBySerialNumber("AB1234567");
        assertEquals(Utils.Tech3TypeVestName.TECH_3_LEATHER.value, saved.getName());
        assertEquals(Utils.TechVestBarCodeScanModel.TECH_3_LEATHER._style, saved.getTechStyle());
        assertEquals(Utils.TechVestBarCodeScanModel.TECH_3_LEATHER._color, saved.getTechColor());
        assertTrue(vest.received(new byte[]{0x2C, 0x08, 'A', 'B', '1', '2', '3', '4', '5', '6'}));
        assertFalse(farther.received(new byte[]{0x2C, 0x08, 'A', 'B', '1', '2', '3', '4', '5', '6'}));
    }

    /** A TECH_3 paired by typed serial asks for the model; the pick gives name, style and colour. */
    @Test
    public void typedTech3AsksForTheModel() {
        ScanBleActivity scan = openPairing("+393330001001");
        new FakeVest("C1001001", Utils.TechVestType.TECH_3).advertise();

        type(scan, "C1001001");
        Fixtures.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_custom_list) != null);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(scan.getString(R.string.Popup_title), ((TextView) picker.findViewById(R.id.tech_3_popup_title)).getText().toString());
        assertNull(session().db.techAirDao().getTechAirBySerialNumber("C1001001"));
        ListView list = picker.findViewById(R.id.alert_custom_list);
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(null, 3, 3);
        idleUntilFinished(scan);

        TechAir saved = session().db.techAirDao().getTechAirBySerialNumber("C1001001");
        assertEquals(Utils.Tech3TypeVestName.TECH_3_CANVAS_TAN.value, saved.getName());
        assertEquals(Utils.TechVestBarCodeScanModel.TECH_3_CANVAS_BLACK._style, saved.getTechStyle());
        assertEquals(Utils.TechVestBarCodeScanModel.TECH_3_CANVAS_BLACK._color, saved.getTechColor());
    }

    /** The help pager opens with the pairing screen; Next pages through the steps to Scan, which closes it. */
    @Test
    public void helpPagerLeadsToTheScan() {
        ScanBleActivity scan = openPairing("+393330000901");
        DialogFragment help = (DialogFragment) scan.getSupportFragmentManager()
                .findFragmentByTag(HelperAddNewTechAirDialogFragment.class.getName());
        View root = help.getDialog().findViewById(R.id.pager).getRootView();
        RoundedView next = root.findViewById(R.id.btnNext);
        TextView label = (TextView) next.getChildAt(0);
        assertEquals(scan.getString(R.string.Next), label.getText().toString());
        TextView step = root.findViewById(R.id.txtButton);
        assertEquals(scan.getString(R.string.help_message_step1), step.getText().toString());

        for (int i = 0; i < 3; i++) {
            next.performClick();
            idleFor(300);
        }
        assertEquals(scan.getString(R.string.Scan), label.getText().toString());
        assertEquals(scan.getColor(R.color.colorAccent), next.getStorkeColor());
        next.performClick();
        Fixtures.idle();
        assertFalse(help.getDialog() != null && help.getDialog().isShowing());
    }
}
