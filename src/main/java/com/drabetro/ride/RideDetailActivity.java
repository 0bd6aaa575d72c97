/*
 * Hosts one ride's detail screen: it takes the event from the launching intent or, when none is
 * passed, fetches it by id, then shows it in a RideDetailFragment. When the ride's user id matches
 * the stored one, the ride_detail menu is inflated; otherwise ride_share is. Editing starts
 * AddRideActivity for a result and refetches the event on return, and deleting asks for
 * confirmation in a dialog whose positive button sends a delete POST. Child fragments read the
 * current event through getEvent, and all requests share one tag so onDestroy can cancel them.
 */
package com.drabetro.ride;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.drabetro.DrabeTroApplication;
import com.drabetro.R;
import com.drabetro.entity.Event;
import com.drabetro.entity.EventDetail;
import com.drabetro.misc.DrabeTroGsonRequest;
import com.drabetro.misc.DrabeTroStringRequest;
import com.drabetro.misc.Utils;

import dev.seltadex.libs.actionbarplus.dialog.BaseDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.ProgressDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.SimpleDialogFragment;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RideDetailActivity extends ActionBarActivity 
implements BaseDialogFragment.SimpleDialogListener, Response.Listener<EventDetail>, Response.ErrorListener{

	private static final String TAG = "ride_detail";
	private String event_id ;
	private SharedPreferences mSharedPreferences;
	private Event event;
	/**
	 * Chooses the menu; set only in onCreate, from an event passed with the intent.
	 */
	private boolean showEditOptions = false;
	Date date;
	private RideDetailFragment fragment;
	private DialogFragment progressFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ride_detail);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// After a restore the fragment manager already holds the detail fragment; keeping the
		// reference stops a second one being added on top.
		if (savedInstanceState != null) {
			fragment = (RideDetailFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
		event_id = getIntent().getStringExtra("bundle_event_id");
		event = (Event) getIntent().getSerializableExtra("bundle_event");

		// Without a passed event, the fragment is built later in onResponse, once the details
		// arrive.
		if(event == null){
			getEventDetails();
		}
		else{
			if(fragment == null){
				fragment = RideDetailFragment.newInstance(event_id, event);
				getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
			}
			String current_userid =  mSharedPreferences.getString("user_id", "");
			// event.userid must be non-null here; a match with the stored user id turns on the
			// owner menu.
			if(event.userid.equals(current_userid)){
				showEditOptions = true;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(showEditOptions){
			getMenuInflater().inflate(R.menu.ride_detail, menu);
		}
		else{
			getMenuInflater().inflate(R.menu.ride_share, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.action_share:
			// Any exception while building or starting the chooser is swallowed, so the menu keeps
			// working.
			try{
				CharSequence title = event.from_location_name + " to " + event.to_location_name;
				String message = "Hey, I'm travelling from "+ title +". Catch me on drabetro if you are looking for a ride. http://www.drabetro.mobi";
				final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "drabetro - Intercity ride-sharing app.");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(Intent.createChooser(sharingIntent, "Share via"));
			}
			catch(Exception e){

			}
			break;

		case R.id.action_edit_ride:
			Intent eventIntent = new Intent(this, AddRideActivity.class);
			eventIntent.putExtra("bundle_event_id", event_id);
			eventIntent.putExtra("bundle_event", event);
			// Request code 205 routes the edit screen's return to onActivityResult.
			startActivityForResult(eventIntent, 205);
			break;

		case R.id.action_delete_ride:
			// Request code 202 routes the confirmation back to onPositiveButtonClicked, which
			// starts the delete.
			SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
			.setTitle("Delete Ride").setMessage("Want to delete this ride?")
			.setPositiveButtonText("Delete").setNegativeButtonText("Cancel")
			.setRequestCode(202).show();
			break;

		case R.id.action_user_share:
			CharSequence title = event.from_location_name + " to " + event.to_location_name;
			String message = "Hey, there is a ride from "+ title +" on www.drabetro.mobi. Check it out!";
			final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "drabetro - Intercity ride-sharing app.");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 205:
			// Refetches on any return from the edit screen, whatever the result code; onResponse
			// then swaps in a fragment built from the fresh event.
			getEventDetails();
			break;

		default:
			break;
		}
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {

		switch (requestCode) {
		case 202:
			deleteRide();
			break;

		default:
			break;
		}
	}

	/**
	 * Posts the delete for event_id behind a modal progress dialog. A non-empty "result" shows a
	 * success toast, sets RESULT_FIRST_USER for the caller and finishes; an empty one shows a
	 * failure toast and keeps the screen open. A reply without "result", one that is not JSON, or
	 * a network error only closes the dialog.
	 */
	private void deleteRide() {
		progressFragment = ProgressDialogFragment.createBuilder(this, getSupportFragmentManager())
				.setMessage("Deleting Ride...").setCancelable(false).setCancelableOnTouchOutside(false).show();

		final ArrayMap<String,String> params = new ArrayMap<String,String>();
		params.put("userid", mSharedPreferences.getString("user_id", ""));
		params.put("access_token", mSharedPreferences.getString("access_token", ""));
		params.put("event_id", event_id);

		final DrabeTroStringRequest request = new DrabeTroStringRequest
				(Method.POST, getString(R.string.url_base, getString(R.string.url_delete_event)), params,new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						final String key = "result";
						try {
							JSONObject object = new JSONObject(response);
							if(object.has(key)){
								String result  = object.getString(key);
								if(!TextUtils.isEmpty(result)){
									Toast.makeText(RideDetailActivity.this, "Ride Deleted Successfully.", Toast.LENGTH_SHORT).show();
									setResult(RESULT_FIRST_USER);
									finish();
								}
								else{
									Toast.makeText(RideDetailActivity.this, "Ride Deletion Failed. Try Again.", Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						progressFragment.dismiss();

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressFragment.dismiss();
					}
				});
		request.setTag(TAG);
		final RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
		rq.add(request);
		rq.start();
	}

	/**
	 * Returns the event last set; it is null until a fetch succeeds when none came with the
	 * intent.
	 */
	public Event getEvent(){
		return this.event;
	}
	/**
	 * Posts the stored user id, access token and event_id to the event-detail URL; the parsed
	 * EventDetail reaches onResponse and failures reach onErrorResponse, both on this activity.
	 */
	public void getEventDetails(){

		final ArrayMap<String,String> params = new ArrayMap<String,String>();
		params.put("userid", mSharedPreferences.getString("user_id", ""));
		params.put("access_token", mSharedPreferences.getString("access_token", ""));
		params.put("event_id", event_id);

		final DrabeTroGsonRequest<EventDetail> gsonRequest = new DrabeTroGsonRequest<EventDetail>
		(Method.POST, getString(R.string.url_base, getString(R.string.url_event_detail)), EventDetail.class, null,params, this, this);
		gsonRequest.setTag(TAG);
		final RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
		rq.add(gsonRequest);
		rq.start();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		Utils.handleError(this, error);
	}

	@Override
	public void onResponse(EventDetail response) {
		// Only the first entry of the result list is used; an empty list (a deleted ride) is
		// reported as an error.
		if (response.result.isEmpty()) {
			onErrorResponse(null);
			return;
		}
		this.event = response.result.get(0);

		fragment = RideDetailFragment.newInstance(event_id, event);
		// Uses replace so a fragment already shown (e.g. after an edit) is swapped for one built
		// from the fresh event. The reply may come after the state is saved, which a plain commit
		// refuses.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A reply arriving after the screen is gone would commit to a destroyed fragment manager.
		DrabeTroApplication.getInstance().getRequestQueue().cancelAll(TAG);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("event", event);
	}
}
