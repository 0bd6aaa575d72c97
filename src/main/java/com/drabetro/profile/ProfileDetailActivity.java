/*
 * Hosts DetailFragment full-screen, passes the launching intent's extras on as its arguments,
 * titles the action bar with the user's name and adds an up button that closes the screen.
 */
package com.drabetro.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import dev.seltadex.libs.actionbarplus.app.ActionBarActivityPlus;

/**
 * Another user's profile and rides, from the "bundle_user_id" and "bundle_user_name" extras.
 * Without extras it shows the signed-in user's own profile.
 */
public class ProfileDetailActivity extends ActionBarActivityPlus {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String name = getIntent().getStringExtra("bundle_user_name");
        // Without a name the title stays "Profile".
        setTitle(TextUtils.isEmpty(name) ? "Profile" : name);
        // After recreation the fragment manager restores the fragment; adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras();
            DetailFragment fragment = new DetailFragment();
            // Null extras become an empty bundle, so DetailFragment sees no user id and shows the
            // own profile.
            fragment.setArguments(args != null ? args : new Bundle());
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
