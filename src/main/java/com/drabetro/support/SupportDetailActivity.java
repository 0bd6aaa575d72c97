package com.drabetro.support;

import android.os.Bundle;
import android.view.MenuItem;

import dev.seltadex.libs.actionbarplus.app.ActionBarActivityPlus;

/**
 * The support screen for a user who is not signed in, opened from the launch screen.
 */
public class SupportDetailActivity extends ActionBarActivityPlus {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Support");
        // After recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SupportFragment.newInstance(null))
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
