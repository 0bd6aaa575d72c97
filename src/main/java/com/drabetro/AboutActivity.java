/*
 * Builds the about screen in code, a centered column with the app name above the build's version,
 * and closes it when the action bar's up arrow is tapped.
 */
package com.drabetro;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.seltadex.libs.actionbarplus.app.ActionBarActivityPlus;

/**
 * About page: the app's name and version.
 */
public class AboutActivity extends ActionBarActivityPlus {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the up arrow, whose taps reach onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("About us");

        // Stays empty if the package lookup fails, leaving a blank line under the name; e.g. name
        // "1.2" and code 7 give "Version 1.2 (7)".
        String version = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = "Version " + info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // Own package; cannot happen.
        }
        // 16dp in whole pixels, e.g. 32 at density 2.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);
        TextView name = new TextView(this);
        name.setText(R.string.app_name);
        name.setTextSize(24);
        TextView versionView = new TextView(this);
        versionView.setText(version);
        layout.addView(name);
        layout.addView(versionView);
        setContentView(layout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to whichever screen opened this one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
