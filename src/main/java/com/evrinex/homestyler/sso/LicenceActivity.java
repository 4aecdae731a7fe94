/*
 * Shows the registration licence. configureWindow reads a JSON asset into one string, and Gson
 * parses it into a map. onCreate then shows the map's "title", plus its "items" list as a single
 * text with each entry followed by a CRLF. The asset must hold an object with both keys, since
 * items is read without a null check.
 */
package com.evrinex.homestyler.sso;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.TemBaseActivity;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

/**
 * This class used for user licence activity
 */
public class LicenceActivity extends TemBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_licence);

        setupCloseButton();
        String licenceJson = configureWindow();

        Map<?, ?> result = new Gson().fromJson(licenceJson, Map.class);
        ArrayList items = (ArrayList) result.get("items");
        String licenceTitle = (String) result.get("title");

        StringBuilder termBuilder = new StringBuilder();
        String licenceContent = null;

        // Each entry is appended through its toString, so ["A","B"] becomes "A\r\nB\r\n", ending
        // with a line break.
        for (int i = 0; i < items.size(); i++) {
            termBuilder.append(items.get(i));
            termBuilder.append("\r\n");
        }
        licenceContent = termBuilder.toString();

        TextView licenceContentView = (TextView) findViewById(R.id.txt_sso_license_value);
        TextView licenceTitleView = (TextView) findViewById(R.id.sso_licence_title);
        licenceTitleView.setText(licenceTitle);
        licenceContentView.setText(licenceContent);

    }

    /**
     * Reads the registration agreement JSON from the assets.
     */
    public String configureWindow() {

        StringBuilder licence = new StringBuilder();

        AssetManager mngr = getAssets();
        InputStream in = null;
        try {
            in = mngr.open("registrationg_areement.json");
            // Lines are joined with no separator because readLine drops line endings. For JSON
            // this changes nothing, since line breaks between tokens carry no meaning.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
            String s;

            while ((s = reader.readLine()) != null) {
                licence.append(s);
            }
        } catch (IOException e) {
            // On a read failure, whatever text was read so far is returned, which may be empty.
            e.printStackTrace();
        }

        return licence.toString();
    }

    private void setupCloseButton() {
        ImageView licenceCloseButton = (ImageView) findViewById(R.id.img_sso_licence_delete);
        licenceCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only finishes the activity.
                finish();
            }
        });
    }

}
