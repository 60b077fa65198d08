/*
 * Shows the privacy text from the app's assets, picking a file by the device locale. It looks for
 * "privacy_<language>.txt", or "privacy_en-US.txt" for US English, inside the "privacy" asset
 * folder. If that file is not listed, it falls back to "privacy_en.txt". The whole file is read
 * into one string and set on the TextView.
 */
package it.syneno.app;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PrivacyPolicyActivity extends AppCompatActivity {

    TextView txtPrivacy;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        txtPrivacy = findViewById(R.id.txtPrivacy);

        AssetManager assetManager = getAssets();
        InputStream inputStream;

        String language = Locale.getDefault().getLanguage();
        String fileName = "privacy_" + language + ".txt";
        String country = Locale.getDefault().getCountry();
        // Only US English gets the country suffix. For example, en-US gives "privacy_en-US.txt",
        // en-GB gives "privacy_en.txt", and it-IT gives "privacy_it.txt".
        if (country.equals("US") && language.equals("en")) {
            fileName = "privacy_" + language + "-" + country + ".txt";
        }

        try {

            List<String> files = Arrays.asList(getResources().getAssets().list("privacy"));
            // Checks against the folder listing so a missing translation falls back to English
            // instead of throwing.
            if (files.contains(fileName)) {
                inputStream = assetManager.open("privacy/" + fileName);
            } else {
                inputStream = assetManager.open("privacy/privacy_en.txt");
            }

            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String text = new String(buffer);

            txtPrivacy.setText(text);


        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void onClickLeftButton(View view) {
        finish();
    }

}
