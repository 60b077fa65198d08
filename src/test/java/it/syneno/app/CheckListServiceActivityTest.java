package it.syneno.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import entities.User;

import it.syneno.Fixtures;
import it.syneno.SettingsFixtures;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import tools.intents.IntentsParameters;

/** J42: the dealers' service checklist photo, from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class CheckListServiceActivityTest {

    @Test
    public void pickedPhotoIsKeptAndItsPathReturned() throws Exception {
        User dealer = Fixtures.signIn("+393331150001", true, 1);
        MainActivity main = SettingsFixtures.openSettings();
        assertEquals(View.VISIBLE, SettingsFixtures.settingsView(main).findViewById(R.id.view_service_checklist).getVisibility());
        Intent intent = SettingsFixtures.clickRow(main, R.id.view_service_checklist);
        CheckListServiceActivity screen = Robolectric.buildActivity(CheckListServiceActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(screen);

        // nothing to save before a photo is picked: the action is disabled
        SettingsFixtures.tap(screen.findViewById(R.id.view_action_send_photo));
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_pic_select).getVisibility());

        screen.findViewById(R.id.img_preview).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        byte[] photo = "photo of the filled checklist".getBytes();
        File picked = new File(screen.getCacheDir(), "gallery.jpg");
        Files.write(picked.toPath(), photo);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Fixtures.idle();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.img_pic_select).getVisibility());

        SettingsFixtures.tap(screen.findViewById(R.id.view_action_send_photo));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        File saved = new File(shadow.getResultIntent().getStringExtra(IntentsParameters.Extra.EXTRA_KEY_FILE_PATH));
        assertTrue(saved.getPath().contains(dealer.getUid()));
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
    }
}
