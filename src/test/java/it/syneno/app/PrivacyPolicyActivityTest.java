/*
 * Robolectric tests of the privacy policy screen under two device locales. The first checks that
 * an intent for the screen resolves, which requires a manifest entry, and that British English
 * shows privacy/privacy_en.txt. The second checks that German shows the same English text. asset
 * reads a whole asset as UTF-8 for the comparison.
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The privacy policy screen, opened with an intent; the asset follows the device language. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    @Test
    @Config(qualifiers = "en-rGB")
    public void registeredAndShowsTheTextOfTheDeviceLanguage() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PrivacyPolicyActivity.class);
        // A non-null result means the activity is declared in the manifest.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));

        PrivacyPolicyActivity screen = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        String english = asset("privacy/privacy_en.txt");
        // Guards against two empty texts matching.
        assertTrue(english.length() > 0);
        assertEquals(english, ((TextView) screen.findViewById(R.id.txtPrivacy)).getText().toString());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void languageWithoutItsTextFallsBackToEnglish() throws IOException {
        // Under de-rDE the screen must show the English asset.
        PrivacyPolicyActivity screen = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrivacyPolicyActivity.class)).setup().get();
        assertEquals(asset("privacy/privacy_en.txt"), ((TextView) screen.findViewById(R.id.txtPrivacy)).getText().toString());
    }

    /**
     * try-with-resources closes the asset stream even when reading fails.
     */
    private static String asset(String path) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
