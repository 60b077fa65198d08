/*
 * Robolectric tests of SendReportActivity, opened from the settings tab's report row. Each test
 * fills a date through the Material date picker's text mode, picks a topic in the spinner (4 gives
 * System status, 0 General use) and taps Save, then looks up the stored reports by vest serial. A
 * status report carries the diagnostic log read over BLE and needs a connected vest, while a
 * general-use report needs only the date. A vest lost while its log is being read leaves an error
 * dialog and no report.
 */
package it.syneno.app;

import static it.syneno.FakeVestService.reports;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.firestore.DocumentSnapshot;

import entities.User;

import it.syneno.FakeVest;
import it.syneno.FakeVestService;
import it.syneno.FakeVestSettings;
import it.syneno.Fixtures;
import it.syneno.SettingsFixtures;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tools.Utils;

/** Send a report with the vest's diagnostic log read over BLE, from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class SendReportActivityTest {
    /**
     * Default time zone captured at construction (one instance per test), so the restore below
     * undoes the zone change one test makes.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void systemStatusReportCarriesTheVestsDiagnosticLog() throws Exception {
        User user = Fixtures.signIn("+393331210001", false, 0);
        FakeVest vest = new FakeVest("C0210001", Utils.TechVestType.TECH_5).workingMinutes(0x0102).advertise();
        FakeVestSettings.paired(user, vest, 0);
        SendReportActivity screen = open(FakeVestSettings.connected(vest));
        // The fake vest will answer the log request with these two chunks.
        FakeVestSettings.sendsDiagnosticLog(vest, "T=25C".getBytes(), "V=12.4".getBytes());

        pickDate(screen, "03/14/2026");
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(4);
        ((EditText) screen.findViewById(R.id.txtNote)).setText("airbag light blinks");
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        // Waits for the report document, then idles three more seconds so the log file and the
        // screen's finish are in place before the checks.
        Fixtures.idleUntil(() -> !reports("C0210001").isEmpty());
        Fixtures.idleFor(3000);

        DocumentSnapshot report = reports("C0210001").get(0);
        Map<String, Object> data = report.getData();
        assertEquals("System status", data.get("topic"));
        // The date typed month/day/year is stored day/month/year.
        assertEquals("14/03/2026", data.get("date"));
        assertEquals("airbag light blinks", data.get("note"));
        assertEquals("sendFeedback", data.get("type"));
        assertEquals(user.getUid(), data.get("uid"));
        assertTrue(data.containsKey("appVersion"));
        // The uploaded log is read from the app's files dir under the user's uid and the report's
        // id.
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "storage-bucket/users/" + user.getUid() + "/reports/" + report.getId() + "/diagnosticLog.txt");
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(4, lines.size());
        assertTrue(lines.get(1).replace(" ", "").toUpperCase().contains("0102"));
        assertTrue(lines.get(2).replace(" ", "").toUpperCase().contains("543D323543"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sendWaitsForADateAndAStatusReportForTheVest() {
        User user = Fixtures.signIn("+393331210002", false, 0);
        FakeVestService.vest(user, "C0210002", 0, 0, null);
        SendReportActivity screen = open(SettingsFixtures.openSettings());
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); // the picked day stays the day, west of UTC too
        // No date is set yet, so Save must show no toast at all; comparing the counts proves
        // nothing was shown.
        int toasts = ShadowToast.shownToastCount();
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        assertEquals(toasts, ShadowToast.shownToastCount());

        pickDate(screen, "03/14/2026");
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(4);
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        // A status report with no connected vest stops at a toast and sends nothing.
        assertEquals(screen.getString(R.string.no_vest_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(reports("C0210002").isEmpty());

        // a general-use report needs no log: it goes without the vest
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(0);
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        Fixtures.idleUntil(() -> !reports("C0210002").isEmpty());
        assertEquals("General use", reports("C0210002").get(0).getData().get("topic"));
        assertEquals("14/03/2026", reports("C0210002").get(0).getData().get("date"));
    }

    @Test
    public void vestLostDuringTheLogShowsTheErrorAndSendsNothing() {
        User user = Fixtures.signIn("+393331210003", false, 0);
        FakeVest vest = new FakeVest("C0210003", Utils.TechVestType.TECH_5).advertise();
        FakeVestSettings.paired(user, vest, 0);
        SendReportActivity screen = open(FakeVestSettings.connected(vest));
        // the vest starts sending its log and is gone before the first chunk
        vest.setWriteListener((c, packet) -> {
            // Each write starting 0x95 gets two notifications on FILES, the first one byte shorter
            // than the second; a write starting 0x27 switches the vest off before any chunk
            // arrives.
            if (packet[0] == (byte) 0x95) vest.notify(FakeVest.FILES, (byte) 21, (byte) 0, (byte) 0, (byte) 0); // too short: ignored
            if (packet[0] == (byte) 0x95) vest.notify(FakeVest.FILES, (byte) 21, (byte) 0, (byte) 0, (byte) 0, (byte) 1);
            if (packet[0] == 0x27) vest.switchOff();
        });

        pickDate(screen, "03/14/2026");
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(4);
        SettingsFixtures.tap(screen.findViewById(R.id.btnSave));
        // the main screen takes the lost link first; the report gives up when the vest stays silent
        Fixtures.idleFor(16000);

        // Sixteen idle seconds cover the main screen handling the drop and the report's own wait.
        // The error dialog's message begins with the generic error text, and the screen stays
        // open.
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(((TextView) error.findViewById(R.id.dialogMessage)).getText().toString()
                .startsWith(screen.getString(R.string.error_generic)));
        assertTrue(reports("C0210003").isEmpty());
        assertFalse(screen.isFinishing());
    }

    /**
     * Taps the settings row, checks that the intent targets SendReportActivity and builds that
     * activity from it through setup.
     */
    private static SendReportActivity open(MainActivity main) {
        Intent intent = SettingsFixtures.clickRow(SettingsFixtures.settingsTab(main), R.id.viewSendReport);
        assertEquals(SendReportActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SendReportActivity.class, intent).setup().get();
    }

    /** The date field opens the calendar; the user switches it to typing, types the day and confirms. */
    private static void pickDate(SendReportActivity screen, String monthDayYear) {
        screen.findViewById(R.id.txtDate).performClick();
        Fixtures.idle();
        DialogFragment picker = null;
        // The last DialogFragment in the manager is taken as the date picker the tap opened.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) picker = (DialogFragment) f;
        }
        Dialog dialog = picker.getDialog();
        // The header toggle switches the picker from calendar to text input, so the date can be
        // typed into the EditText inside the calendar frame.
        dialog.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick();
        Fixtures.idle();
        EditText day = findEditText(dialog.findViewById(com.google.android.material.R.id.mtrl_calendar_frame));
        day.setText(monthDayYear);
        Fixtures.idle();
        dialog.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        Fixtures.idle();
    }

    private static EditText findEditText(View view) {
        // Depth-first search returning the first EditText in view order, or null when the tree
        // holds none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
