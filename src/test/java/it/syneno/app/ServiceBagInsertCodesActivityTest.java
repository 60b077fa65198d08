/*
 * Tests a bag-code screen that is started straight from an empty intent. The first test asks the
 * package manager for the activity's info, which throws NameNotFoundException if the activity is
 * not registered. It then types the codes one key at a time, so the screen's formatting runs once
 * per key, and reads the formatted codes back from the result intent. The second test checks the
 * length error and the same-code error. The third checks that the camera button starts the scan
 * screen and that its result fills the new-code field.
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import it.syneno.FakeVestService;
import it.syneno.SettingsFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import supportUI.TextField;

import tools.intents.IntentsParameters;

/** The deprecated bag-code screen that nothing starts, still registered and working when started. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBagInsertCodesActivityTest {

    @Test
    public void typedBagCodesAreSplitCheckedAndReturned() throws Exception {
        RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), ServiceBagInsertCodesActivity.class), 0);
        FakeVestService.dealerWithVest("+393339560001", 0, 0, 0, "TA5S0560001"); // TECH_5
        ServiceBagInsertCodesActivity screen = Robolectric.buildActivity(ServiceBagInsertCodesActivity.class, new Intent()).setup().get();

        // Typed key by key, ABCDE1234 gets a space after its fifth character and reads ABCDE 1234.
        typeKeys(screen, R.id.txtFieldCodeBag, "ABCDE1234");
        typeKeys(screen, R.id.txtFieldCodeNewBag, "FGHIJ5678");
        assertEquals("ABCDE 1234", field(screen, R.id.txtFieldCodeBag).getText().toString());
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // This screen returns the codes with their space kept.
        assertEquals("ABCDE 1234", result.getStringExtra(IntentsParameters.Extra.EXTRA_KEY_BAG_CODE));
        assertEquals("FGHIJ 5678", result.getStringExtra(IntentsParameters.Extra.EXTRA_KEY_NEW_BAG_CODE));
    }

    @Test
    public void aShortOrRepeatedBagCodeIsRefused() {
        FakeVestService.dealerWithVest("+393339560002", 0, 2, 0, "TA10S0560002"); // TECH_10
        ServiceBagInsertCodesActivity screen = Robolectric.buildActivity(ServiceBagInsertCodesActivity.class, new Intent()).setup().get();

        // Three characters are too few to pass as a bag code.
        typeKeys(screen, R.id.txtFieldCodeBag, "ABC");
        typeKeys(screen, R.id.txtFieldCodeNewBag, "FGHIJ5678");
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        assertEquals(screen.getString(R.string.not_a_bag_code), FakeVestService.error(screen, R.id.txtFieldCodeBag));

        // Cleared first because typeKeys appends to whatever the field already holds.
        field(screen, R.id.txtFieldCodeBag).setText("");
        // Lowercase fghij5678 is refused as the same code as FGHIJ5678, so the comparison ignores
        // case and the inserted space.
        typeKeys(screen, R.id.txtFieldCodeBag, "fghij5678");
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        assertEquals(screen.getString(R.string.code_are_same), FakeVestService.error(screen, R.id.txtFieldCodeNewBag));
        // Neither refusal finishes the screen.
        assertEquals(false, screen.isFinishing());
    }

    @Test
    public void scannedCodeFillsTheField() {
        FakeVestService.dealerWithVest("+393339560003", 0, 6, 0, "TA7S0560003"); // TECH_7: scanning offered
        ServiceBagInsertCodesActivity screen = Robolectric.buildActivity(ServiceBagInsertCodesActivity.class, new Intent()).setup().get();

        // The camera button beside the new-code field starts the scan screen.
        screen.findViewById(R.id.btn_camera_new).performClick();
        Intent toScan = shadowOf(screen).getNextStartedActivity();
        assertEquals(ScanServiceAirbagCodeActivity.class.getName(), toScan.getComponent().getClassName());
        Intent scanned = new Intent().putExtra(IntentsParameters.Extra.EXTRA_KEY_SERVICE_SCANNED_CODE, "QRBAG0001");
        // The scan result is handed back by hand with the intent that started the scan screen.
        shadowOf(screen).receiveResult(toScan, Activity.RESULT_OK, scanned);
        assertEquals("QRBAG0001", field(screen, R.id.txtFieldCodeNewBag).getText().toString());
    }

    private static EditText field(Activity screen, int id) {
        // The id names a TextField wrapper, and the typed text lives in its editText.
        return ((TextField) screen.findViewById(id)).editText;
    }

    /** Types one key at a time, as the keyboard does. */
    private static void typeKeys(Activity screen, int id, String keys) {
        // One append per character fires the text watchers once per key, which a single setText
        // would not reproduce.
        for (char key : keys.toCharArray()) field(screen, id).append(String.valueOf(key));
    }
}
