/*
 * Tests the screen that adds an emergency contact, opened from the contacts list's plus button. A
 * complete entry with an international number is saved as one enabled contact, both in the user's
 * aMessages documents in Firestore and in the local eMessage table, and the screen then closes. A
 * number without a country prefix shows an error under the phone field, saves nothing and keeps
 * the screen open. openCreate() reaches the screen by the same path a user takes, and contacts()
 * reads the user's contacts back from Firestore.
 */
package it.syneno.app;

import static it.syneno.FakeVestService.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import entities.User;
import entities.eMessage;

import it.syneno.Fixtures;
import it.syneno.SettingsFixtures;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import supportUI.TextField;
import tools.manager.SessionManager;

/** Add an emergency contact, from the contacts list's plus button. */
@RunWith(RobolectricTestRunner.class)
public class eMessageCreateActivityTest {

    @Test
    public void newContactIsSavedAndTheScreenCloses() {
        User user = Fixtures.signIn("+393331130001", false, 0);
        eMessageCreateActivity create = openCreate();
        // Save starts dimmed while the fields are empty, and reaches full opacity only once name,
        // surname and phone have all been typed.
        assertFalse(create.findViewById(R.id.btnSave).getAlpha() == 1f);

        type(create, R.id.txtFieldName, "Bea");
        type(create, R.id.txtFieldSurname, "Neri");
        // The spaces are dropped before saving: "+39 347 113 0002" is stored as "+393471130002",
        // as checked below.
        type(create, R.id.txtFieldPhone, "+39 347 113 0002");
        assertEquals(1f, create.findViewById(R.id.btnSave).getAlpha(), 0f);
        SettingsFixtures.tap(create.findViewById(R.id.btnSave));
        Fixtures.idle();

        List<Map<String, Object>> docs = contacts(user);
        // Exactly one document, so a single tap writes the contact once.
        assertEquals(1, docs.size());
        assertEquals("Bea", docs.get(0).get("firstName"));
        assertEquals("+393471130002", docs.get(0).get("phone"));
        List<eMessage> local = SessionManager.getInstance(create).db.eMessageDao().getAll();
        assertEquals(1, local.size());
        assertEquals("Neri", local.get(0).getLastName());
        // A new contact starts enabled both in the local row and in the server document.
        assertTrue(local.get(0).isEnable());
        assertEquals(true, docs.get(0).get("enable"));
        // Closing is checked only after 2000 ms have been let pass, giving a delayed finish time
        // to run.
        Fixtures.idleFor(2000);
        assertTrue(create.isFinishing());
    }

    @Test
    public void phoneWithoutCountryCodeIsRefused() {
        User user = Fixtures.signIn("+393331130003", false, 0);
        eMessageCreateActivity create = openCreate();
        type(create, R.id.txtFieldName, "Carl");
        type(create, R.id.txtFieldSurname, "Neri");
        // A national number with no leading "+" and country prefix is the refused case.
        type(create, R.id.txtFieldPhone, "3331130004");
        SettingsFixtures.tap(create.findViewById(R.id.btnSave));
        Fixtures.idle();

        TextField phone = create.findViewById(R.id.txtFieldPhone);
        // The message appears in the TextField's own textError view, not in a toast.
        assertEquals(create.getString(R.string.Error_prefix_number),
                ((TextView) phone.findViewById(R.id.textError)).getText().toString());
        // Nothing reaches Firestore, and the screen stays open so the number can be corrected.
        assertTrue(contacts(user).isEmpty());
        assertFalse(create.isFinishing());
    }

    private static eMessageCreateActivity openCreate() {
        // Reuses the list test's helper: main screen, settings row, contacts list, then the plus
        // in the bar.
        eMessagesListActivity list = eMessagesListActivityTest.openList();
        list.findViewById(R.id.barImageRight).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(eMessageCreateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(eMessageCreateActivity.class, intent).setup().get();
    }

    private static List<Map<String, Object>> contacts(User user) {
        // Contacts sit in the shared aMessages collection and are matched by their uid field
        // rather than by a path under the user.
        com.google.android.gms.tasks.Task<QuerySnapshot> task = FirebaseFirestore.getInstance()
                .collection("aMessages").whereEqualTo("uid", user.getUid()).get();
        Fixtures.idleUntil(task::isComplete);
        // Copies each document's field map so the asserts read plain values; no matches give an
        // empty list.
        List<Map<String, Object>> docs = new java.util.ArrayList<>();
        task.getResult().getDocuments().forEach(d -> docs.add(d.getData()));
        return docs;
    }
}
