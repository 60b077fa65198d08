/*
 * Checks the documents list of model 3 against a Storage folder under the app's files directory
 * and a local copy beside it. The first test seeds three server files and one local file the
 * server lacks. Opening the screen must delete the local extra, download the server files, list
 * one row per document with the language suffix dropped, and open the English copy through the
 * app's file provider. The second test cuts the network while no documents are stored and checks
 * that the dialog's cancel button closes the screen.
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import entities.User;

import it.syneno.FakeVestService;
import it.syneno.Fixtures;
import it.syneno.HomeFixtures;
import it.syneno.SettingsFixtures;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The vest model's PDF documents, synced from Storage and opened in a viewer, from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsListActivityTest {

    @Test
    public void documentsAreSyncedListedOnceAndOpened() throws Exception {
        User user = Fixtures.signIn("+393331170001", false, 0);
        FakeVestService.vest(user, "C3170001", 3, 0, null);
        File server = new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage-bucket/TechAirModel/3/documentsPdf");
        server.mkdirs();
        Files.write(new File(server, "manual_en.pdf").toPath(), "english manual".getBytes());
        Files.write(new File(server, "manual_it.pdf").toPath(), "manuale".getBytes());
        Files.write(new File(server, "warranty_en.pdf").toPath(), "warranty".getBytes());
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "TechAirModel/3/documentsPdf");
        local.mkdirs();
        Files.write(new File(local, "recall_en.pdf").toPath(), "withdrawn".getBytes());

        DocumentsListActivity screen = open();
        // recall_en.pdf exists only locally, so the sync removes it, while manual_en.pdf is copied
        // down with the server's content.
        assertFalse(new File(local, "recall_en.pdf").exists());
        assertEquals("english manual", new String(Files.readAllBytes(new File(local, "manual_en.pdf").toPath())));
        RecyclerView rows = screen.findViewById(R.id.recycleView);
        // Measuring and laying out the list at 1080 by 1920 creates its view holders; without a
        // layout findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        // manual_en and manual_it fold into one manual.pdf row and warranty_en makes the second,
        // so three files give two rows.
        assertEquals(2, rows.getAdapter().getItemCount());
        android.view.View manual = null;
        for (int i = 0; i < 2; i++) {
            android.view.View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.txtName)).getText().toString().equals("manual.pdf")) manual = row;
        }

        manual.performClick();
        // The viewer intent is started through the application context, so it is read from the
        // application's shadow, not the screen's.
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The file is shared through the app's provider with read permission granted, and the URI
        // path ends in manual_en.pdf, the English copy.
        assertEquals("it.syneno.app.provider", viewer.getData().getAuthority());
        assertTrue(viewer.getData().getPath().endsWith("manual_en.pdf"));
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // with no app that shows a PDF the tap does nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        manual.performClick();
        // Once checkActivities is on, an intent no activity resolves cannot start, and the screen
        // must handle that and stay open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void offlineWithoutDocumentsOffersRetryOrLeave() {
        User user = Fixtures.signIn("+393331170002", false, 0);
        FakeVestService.vest(user, "C3170002", 3, 0, null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before the screen opens.
        shadowOf(cm).setActiveNetworkInfo(null);

        DocumentsListActivity screen = open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.Not_documents_local), ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
        // Cancel on the offline dialog closes the screen rather than retrying.
        dialog.findViewById(R.id.dialogBtnCancel).performClick();
        assertTrue(screen.isFinishing());
    }

    private static DocumentsListActivity open() {
        // Opens the main screen, then the documents screen from its settings row.
        return SettingsFixtures.open(HomeFixtures.openMain(), R.id.viewDocuments, DocumentsListActivity.class).get();
    }
}
