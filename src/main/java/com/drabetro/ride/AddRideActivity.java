/*
 * Hosts AddRideFragment as the whole content view, passing it the event id and serialized event
 * from the launching Intent, and closes when the action bar's up button is pressed.
 */
package com.drabetro.ride;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import dev.seltadex.libs.actionbarplus.app.ActionBarActivityPlus;

public class AddRideActivity extends ActionBarActivityPlus {
	private Fragment addRideFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Adds the fragment only when the content container is empty, so after a configuration
		// change the restored fragment is kept instead of stacked with a new one.
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			Bundle args = new Bundle();
            args.putString("bundle_event_id", getIntent().getStringExtra("bundle_event_id"));
			args.putSerializable("bundle_event", getIntent().getSerializableExtra("bundle_event"));
			addRideFragment = Fragment.instantiate(this, AddRideFragment.class.getName(), args);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(android.R.id.content, addRideFragment);
			transaction.commit();
		}
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        // Home finishes the activity with no break, so the item still reaches the superclass
	        // handler.
	        case android.R.id.home:
	        	finish();
	    }
        return super.onOptionsItemSelected(item);
    }
}
