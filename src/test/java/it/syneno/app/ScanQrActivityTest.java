/*
 * Robolectric test of ScanQrActivity: setup shows a help dialog, and the screen holds a
 * BarcodeCapture fragment with a camera preview. Codes delivered through its reader callbacks
 * neither finish the screen nor open another dialog, and the Skip button finishes it.
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture;
import com.google.android.gms.samples.vision.barcodereader.ui.camera.CameraSourcePreview;
import com.google.android.gms.vision.barcode.Barcode;

import it.syneno.Fixtures;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The deprecated QR screen that nothing starts: its help, its camera preview, codes it reads but ignores, and Skip. */
@RunWith(RobolectricTestRunner.class)
public class ScanQrActivityTest {

    @Test
    public void helpClosesAndReadCodesLeaveTheScreenAsItIs() {
        ScanQrActivity screen = Robolectric.buildActivity(ScanQrActivity.class, new Intent()).setup().get();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.dialogBtnConfirm).performClick();
        assertFalse(help.isShowing());

        BarcodeCapture capture = (BarcodeCapture) screen.getSupportFragmentManager().findFragmentById(R.id.barcode);
        assertTrue(capture.getView().findViewById(R.id.preview) instanceof CameraSourcePreview);
        Barcode code = new Barcode();
        code.displayValue = "C1234567";
        // Both reader callbacks are called by hand; afterwards the latest dialog is still the help
        // one, so no new dialog was opened.
        screen.onRetrieved(code); // what the reader would call
        screen.onRetrievedMultiple(code, new ArrayList<>());
        Fixtures.idle();
        assertFalse(screen.isFinishing());
        assertEquals(help, ShadowDialog.getLatestDialog());

        ArrayList<View> skip = new ArrayList<>();
        // Skip is found by its label text in the decor view; findViewsWithText matches views whose
        // text contains the string, and the first match is clicked.
        screen.getWindow().getDecorView().findViewsWithText(skip, screen.getString(R.string.label_b_skip), View.FIND_VIEWS_WITH_TEXT);
        skip.get(0).performClick();
        assertTrue(screen.isFinishing());
    }
}
