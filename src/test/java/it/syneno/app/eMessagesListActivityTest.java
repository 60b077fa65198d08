/*
 * Tests the emergency contacts list opened from settings. It checks the rows shown for seeded
 * contacts, that the enable switch and delete write through to both Firestore and the local
 * eMessage table, that the plus button locks at five contacts, and that delete is refused offline.
 * contact() seeds a contact in both stores the way a sign-in leaves it, doc() reads one Firestore
 * document back, and row() forces a layout so the RecyclerView has bound rows to touch.
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;

import entities.User;
import entities.eMessage;

import it.syneno.Fixtures;
import it.syneno.HomeFixtures;
import it.syneno.SettingsFixtures;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tools.manager.SessionManager;

/** The emergency contacts list, from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class eMessagesListActivityTest {

    @Test
    public void contactsAreListedSwitchedOnAndDeleted() {
        User user = Fixtures.signIn("+393331120001", false, 0);
        contact(user, "c-list-bea", "Bea", true);
        contact(user, "c-list-carl", "Carl", false);
        eMessagesListActivity list = openList();

        RecyclerView rows = list.findViewById(R.id.recycleView);
        // Two contacts give three items: position 0 holds a message text containing
        // name_in_message, and the contacts follow at positions 1 and 2 in the order they were
        // seeded.
        assertEquals(3, rows.getAdapter().getItemCount());
        // The second child of the list's parent stays invisible while there are contacts to show.
        assertEquals(View.INVISIBLE, ((ViewGroup) rows.getParent()).getChildAt(1).getVisibility());
        assertTrue(((TextView) row(rows, 0).findViewById(R.id.txtMessage)).getText().toString()
                .contains(list.getString(R.string.name_in_message)));
        View carl = row(rows, 2);
        // The name shown joins first and last name, and contact() always uses "Rossi" as the last
        // name.
        assertEquals("Carl Rossi", ((TextView) carl.findViewById(R.id.txtName)).getText().toString());

        // Carl was seeded disabled, so tapping his switch must turn him on in both Firestore and
        // the local row.
        SettingsFixtures.tap(carl.findViewById(R.id.switch_button));
        Fixtures.idleFor(1000);
        assertEquals(Boolean.TRUE, doc("c-list-carl").get("enable"));
        assertTrue(SessionManager.getInstance(list).db.eMessageDao().geteMessage("c-list-carl").isEnable());

        // Deleting Bea at position 1 must remove her document and her local row, and drop the list
        // from three items to two.
        row(rows, 1).findViewById(R.id.imgDelete).performClick();
        Fixtures.idle();
        assertNull(doc("c-list-bea"));
        assertNull(SessionManager.getInstance(list).db.eMessageDao().geteMessage("c-list-bea"));
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    @Test
    public void atFiveContactsThePlusIsInert() {
        User user = Fixtures.signIn("+393331120002", false, 0);
        // Four contacts leave the plus usable. The fifth makes it unclickable and dims it to alpha
        // 0.4, so five is where adding stops.
        for (int i = 0; i < 4; i++) contact(user, "c-five-" + i, "N" + i, true);
        // Each openList builds a new screen, so the second one sees the fifth contact from the
        // start.
        assertTrue(openList().findViewById(R.id.barImageRight).isClickable());

        contact(user, "c-five-4", "N4", true);
        View plus = openList().findViewById(R.id.barImageRight);
        assertFalse(plus.isClickable());
        assertEquals(0.4f, plus.getAlpha(), 0.001f);
    }

    @Test
    public void deleteOfflineIsRefused() {
        User user = Fixtures.signIn("+393331120003", false, 0);
        contact(user, "c-offline-dan", "Dan", true);
        eMessagesListActivity list = openList();
        // The network is cleared only after the list has opened, so loading still works and only
        // the delete runs offline.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        RecyclerView rows = list.findViewById(R.id.recycleView);
        row(rows, 1).findViewById(R.id.imgDelete).performClick();
        Fixtures.idle();
        // A refused delete shows the no-network toast, keeps the document and leaves both items in
        // the list.
        assertEquals(list.getString(R.string.Error_message_no_netowrk), ShadowToast.getTextOfLatestToast());
        assertNotNull(doc("c-offline-dan"));
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    static eMessagesListActivity openList() {
        // Opens the main screen, taps the contacts row in settings and returns the list activity
        // that it starts.
        return SettingsFixtures.open(HomeFixtures.openMain(), R.id.viewEMessage, eMessagesListActivity.class).get();
    }

    /** A contact added before, as the sign-in leaves it: its document and its local row. */
    static void contact(User user, String id, String name, boolean enable) {
        // The Firestore document and the local row share the same id, which doc() and geteMessage
        // use to find them again.
        Map<String, Object> data = new HashMap<>();
        data.put("firstName", name);
        data.put("lastName", "Rossi");
        data.put("phone", "+393471234567");
        data.put("enable", enable);
        data.put("uid", user.getUid());
        // Neither write is awaited here; the Fixtures.idle call at the end runs before the caller
        // opens the list.
        FirebaseFirestore.getInstance().collection("aMessages").document(id).set(data);
        eMessage message = new eMessage();
        message.setId(id);
        message.setFirstName(name);
        message.setLastName("Rossi");
        message.setPhone("+393471234567");
        message.setEnable(enable);
        message.setUid(user.getUid());
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).db.eMessageDao().inser(message);
        Fixtures.idle();
    }

    static Map<String, Object> doc(String id) {
        com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> task =
                FirebaseFirestore.getInstance().collection("aMessages").document(id).get();
        Fixtures.idleUntil(task::isComplete);
        // getData() is null for a document that does not exist, which is how the tests assert a
        // delete.
        return task.getResult().getData();
    }

    private static View row(RecyclerView rows, int position) {
        // Without a measure and layout the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null for every position.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }
}
