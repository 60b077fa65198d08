/*
 * Drives the checklist photo screen under Robolectric in its two modes: opened by the intent of
 * the settings row, and opened with a calling activity so that it acts for a result. Both tests
 * share the pick helper, which taps the preview, answers the gallery intent with a file written to
 * the cache folder and returns the bytes it wrote. Each test then compares those bytes with what
 * the screen stored. The mode has to be fixed before setup: the second test sets the calling
 * activity on the shadow first, so the screen sees a caller as it is created.
 */
package it.syneno.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import entities.User;

import it.syneno.Fixtures;
import it.syneno.SettingsFixtures;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import tools.intents.IntentsParameters;

/** The dealers' service checklist photo, from the settings tab or for a service screen's result. */
@RunWith(RobolectricTestRunner.class)
public class CheckListServiceActivityTest {

    /** Opened from the settings row, the button reads Upload and the picked photo goes to the dealer's checklist folder. */
    @Test
    public void pickedPhotoIsUploaded() throws Exception {
        User dealer = Fixtures.signIn("+393331150001", true, 1);
        MainActivity main = SettingsFixtures.openSettings();
        // The checklist row must be visible for this signed-in dealer before it can be clicked;
        // clickRow hands back the intent the row would start, and that intent builds the screen.
        assertEquals(View.VISIBLE, SettingsFixtures.settingsView(main).findViewById(R.id.view_service_checklist).getVisibility());
        Intent intent = SettingsFixtures.clickRow(main, R.id.view_service_checklist);
        // Built from the row's intent with no calling activity, the screen is in upload mode,
        // which the Upload label checked next confirms.
        CheckListServiceActivity screen = Robolectric.buildActivity(CheckListServiceActivity.class, intent).setup().get();
        assertEquals(screen.getString(R.string.Upload_Button), ((TextView) screen.findViewById(R.id.tv_btn_chk_list)).getText().toString());

        // nothing to upload before a photo is picked: the action is disabled
        SettingsFixtures.tap(screen.findViewById(R.id.view_action_send_photo));
        // The select hint is still visible after this tap, so no photo was taken up; pick later
        // expects the hint to be invisible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_pic_select).getVisibility());

        byte[] photo = pick(screen);
        SettingsFixtures.tap(screen.findViewById(R.id.view_action_send_photo));
        // The upload is expected under the app's storage-bucket directory, in the checklist folder
        // named by the dealer's uid.
        File folder = new File(screen.getFilesDir(), "storage-bucket/users/" + dealer.getUid() + "/checklist");
        String uploaded = screen.getString(R.string.Successful_Upload_Popup);
        // The upload finishes asynchronously, so the test idles until the success text is the
        // latest toast instead of checking at once.
        assertTrue(Fixtures.idleUntil(() -> uploaded.equals(ShadowToast.getTextOfLatestToast())));
        // Exactly one file must be in the folder, its bytes must equal the picked photo, and in
        // this mode the screen stays open.
        assertEquals(1, folder.listFiles().length);
        assertArrayEquals(photo, Files.readAllBytes(folder.listFiles()[0].toPath()));
        assertFalse(screen.isFinishing());
    }

    /** Opened for a result, the button reads Save and the picked photo's path is returned. */
    @Test
    public void pickedPhotoPathIsReturnedToTheCaller() throws Exception {
        User dealer = Fixtures.signIn("+393331150002", true, 1);
        ActivityController<CheckListServiceActivity> controller = Robolectric.buildActivity(CheckListServiceActivity.class);
        // The calling activity is set on the controller's activity before setup, so the screen
        // already has a caller when it is created and shows Save.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), ServiceBatteryCodeActivity.class));
        CheckListServiceActivity screen = controller.setup().get();
        assertEquals(screen.getString(R.string.Save), ((TextView) screen.findViewById(R.id.tv_btn_chk_list)).getText().toString());

        byte[] photo = pick(screen);
        SettingsFixtures.tap(screen.findViewById(R.id.view_action_send_photo));
        ShadowActivity shadow = shadowOf(screen);
        // In result mode the send tap finishes the screen with RESULT_OK, and the file path extra
        // names a copy of the photo whose path contains the dealer's uid.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        File saved = new File(shadow.getResultIntent().getStringExtra(IntentsParameters.Extra.EXTRA_KEY_FILE_PATH));
        assertTrue(saved.getPath().contains(dealer.getUid()));
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
    }

    /** The preview's tap opens the gallery, which hands back a photo. */
    private static byte[] pick(CheckListServiceActivity screen) throws Exception {
        ShadowActivity shadow = shadowOf(screen);
        // Tapping the preview must start a GET_CONTENT intent; the shadow only records it, and no
        // gallery opens.
        screen.findViewById(R.id.img_preview).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        byte[] photo = "photo of the filled checklist".getBytes();
        // The gallery photo is a real file in the cache folder, so the screen reads actual bytes
        // from the file URI it gets back.
        File picked = new File(screen.getCacheDir(), "gallery.jpg");
        Files.write(picked.toPath(), photo);
        // receiveResult delivers the file URI against the recorded pick intent, as if the gallery
        // had answered. Idling afterwards lets the screen handle it before the hint is checked.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Fixtures.idle();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.img_pic_select).getVisibility());
        return photo;
    }
}
