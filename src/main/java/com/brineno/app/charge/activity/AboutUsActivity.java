/*
 * Shows the about screen. The action bar's logo area closes the activity, and tapping the
 * go-to-site row opens G.siteUrl in whatever app handles that link. Text views are filled with
 * G.appName, the installed version name and G.aboutUs rendered from HTML.
 */
package com.brineno.app.charge.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.NaskhTextView;

import ir.aftabcharge.app.R;

public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activty_about);

        setupActionBar();

        logoText.setText(G.appContext.getString(R.string.aboutUs));

        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        NaskhTextView aboutUsLink = (NaskhTextView) findViewById(R.id.txtAboutUsLink);
        NaskhTextView aboutVersion = (NaskhTextView) findViewById(R.id.txtAboutVersion);
        TextView aboutUsText = (TextView) findViewById(R.id.txtAboutUsText);
        final View lnrGoToSite = findViewById(R.id.lnrGoToSite);

        lnrGoToSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW with the parsed URL lets the system choose any installed app that
                // handles the link.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(G.siteUrl));
                startActivity(intent);
            }
        });

        // Starts empty so that, if the package lookup fails, the version line still shows the
        // label followed by two spaces.
        String versionName = "";

        try {
            // Reads this app's own package info; flag 0 requests only the basic fields, which
            // include versionName.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        aboutUsLink.setText(G.appName);
        aboutVersion.setText(getString(R.string.version) + "  " + versionName);
        aboutUsText.setText(Html.fromHtml(G.aboutUs));
    }
}
