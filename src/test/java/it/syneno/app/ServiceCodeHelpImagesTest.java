/*
 * Checks the code-help dialogs of the ECU screen for a TECH_3 vest. The first link opens a dialog
 * with that type's ECU picture, which its confirm button closes, and the second link opens one
 * with the airbag-code picture; picture reads which drawable resource the dialog image was created
 * from.
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import it.syneno.FakeVestService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** "Where is the code?" shows the picture for the vest's type and closes. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCodeHelpImagesTest {

    @Test
    public void ecuScreenShowsTheEcuPictureOfTheVestThenTheAirbagOne() {
        FakeVestService.dealerWithVest("+393339500001", 2, 3, 0, "TA3S0500001"); // TECH_3
        ServiceECUCodeActivity screen = Robolectric.buildActivity(ServiceECUCodeActivity.class).setup().get();

        screen.findViewById(R.id.tv_where_is_code).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        // The title is the Code_bag string even though the picture shows the ECU.
        assertEquals(screen.getString(R.string.Code_bag), ((TextView) help.findViewById(R.id.dialogTitle)).getText().toString());
        assertEquals(R.drawable.ta3_ecu, picture(help));
        help.findViewById(R.id.dialogBtnConfirm).performClick();
        assertFalse(help.isShowing());

        screen.findViewById(R.id.tv_where_is_air_bag_code).performClick();
        assertEquals(R.drawable.immagine_help_code, picture(ShadowDialog.getLatestDialog()));
    }

    private static int picture(Dialog help) {
        // Robolectric's drawable shadow records the resource id the drawable came from, so
        // resource ids are compared instead of bitmaps.
        return shadowOf(((ImageView) help.findViewById(R.id.dialogImage)).getDrawable()).getCreatedFromResId();
    }
}
