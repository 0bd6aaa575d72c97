/*
 * Lets a user pick a vehicle make and model from lists built from a bundled JSON asset, enter a
 * vehicle number, and post them to the server. onCreate builds the spinners in initControls before
 * setProfile runs, because setProfile needs the parsed vehicle list and the spinners to preselect
 * the stored make and model. Choosing a make in onItemSelected refills the model adapter with a
 * "Select Model" placeholder followed by that make's models. The Done button in the custom action
 * bar sends a tagged Volley POST; on success the activity finishes, on failure the progress dialog
 * is dismissed and a toast is shown, and onDestroy cancels any request still pending under that
 * tag.
 */
package com.drabetro.profile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.google.gson.Gson;
import com.drabetro.DrabeTroApplication;
import com.drabetro.R;
import com.drabetro.entity.Vehicles;
import com.drabetro.misc.DrabeTroStringRequest;
import com.drabetro.misc.Utils;
import com.drabetro.ui.Spinner;

import dev.seltadex.libs.actionbarplus.app.ActionBarActivityPlus;
import dev.seltadex.libs.actionbarplus.dialog.BaseDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.ProgressDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.SimpleDialogFragment;
import dev.seltadex.libs.actionbarplus.widget.AdapterViewICS;

import java.util.ArrayList;

public class ProfileAddVehicle extends ActionBarActivityPlus implements
		Response.Listener<String>, Response.ErrorListener, View.OnClickListener, AdapterViewICS.OnItemSelectedListener {

	private AddFileFragment addFileFragment;

	private DialogFragment progressFragment;
	private ProgressDialog progressDialog;
	private Vehicles mVehicles;
	private Vehicles.Vehicle selectedVehicle;
	/**
	 * Values sent as make and model on save; an empty string means the placeholder row at position
	 * 0 was chosen.
	 */
	private String selectedModel, selectedMake;
	private Spinner vehicle_make, vehicle_model;
	/**
	 * selectedModelIndex counts the placeholder row, so it is one more than the index in the
	 * make's model list; onItemSelected resets it to 0 after applying it once.
	 */
	private int selectedMakeIndex, selectedModelIndex;
	private ModelAdapter adapterModel;
	private boolean vehicleChanged;
	private SharedPreferences mSharedPreferences;
	private String mUserId;
	private TextView vehicle_number;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupActionBar();
		setContentView(R.layout.profile_vehicle);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mUserId = mSharedPreferences.getString("user_id","");
		initControls();
		setProfile();
	}

	/**
	 * Replaces the action bar content with a Done/Cancel view: Done starts the save, and Cancel
	 * finishes without sending anything.
	 */
	private void setupActionBar(){
		LayoutInflater inflator =  (LayoutInflater) this
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.actionbar_custom_view_done_cancel, null);
		v.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveProfileDetails();
			}
		});
		v.findViewById(R.id.actionbar_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ProfileAddVehicle.this.finish();
			}
		});

		final ActionBar actionBar = getSupportActionBar();
		// The mask covers home, title and custom, but only custom is in the value, so the home
		// icon and title are hidden and only the Done/Cancel view shows.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

	}

	/**
	 * Shows a non-cancelable progress dialog, then posts the user id, access token, vehicle
	 * number, make and model, with color always empty. Errors reach onErrorResponse, which
	 * dismisses this same progressFragment, so it is assigned before the request is queued.
	 */
	private void saveProfileDetails(){
		progressFragment = ProgressDialogFragment.createBuilder(this, getSupportFragmentManager())
						.setMessage("Saving Profile...")
						.setCancelable(false)
						.setCancelableOnTouchOutside(false)
						.show();
		String vNumber = vehicle_number.getText().toString();
		ArrayMap<String, String> params = new ArrayMap<String, String>();
		params.put("userid", mSharedPreferences.getString("user_id",""));
		params.put("access_token", mSharedPreferences.getString("access_token",""));
		params.put("vehicle_number", TextUtils.isEmpty(vNumber) ? "" : vNumber);
		params.put("make", selectedMake);
		params.put("model", selectedModel);
		params.put("color", "");

		DrabeTroStringRequest vehicleRequest = new DrabeTroStringRequest(
						Request.Method.POST,
						getString(R.string.url_base,
				getString(R.string.url_add_vehicle)),
						params,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								complete();
							}
						}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ProfileAddVehicle.this.onErrorResponse(error);
			}
		});
		// This tag must match the one onDestroy passes to cancelAll, or a pending save is not
		// cancelled.
		vehicleRequest.setTag("vehicle");
		RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
		rq.add(vehicleRequest);
		rq.start();
	}

	private void initControls() {
		addFileFragment = new AddFileFragment();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Changing image...");
		vehicle_number = (TextView)findViewById(R.id.vehicle_number);

		// The make list comes from a bundled asset. MakeAdapter shows its entries in order, so
		// make spinner position i maps to mVehicles.vehicles.get(i).
		Gson gson = new Gson();
		String json = Utils.getStringAsset(this,"json/vehicles.json");
		mVehicles = gson.fromJson(json, Vehicles.class);

		MakeAdapter adapter = new MakeAdapter(this, R.layout.item_list, mVehicles.vehicles);
		adapter.setDropDownViewResource(R.layout.item_list);
		vehicle_make = (Spinner)findViewById(R.id.vehicle_make);
		vehicle_make.setOnItemSelectedListener(this);
		vehicle_make.setAdapter(adapter);

		// Starts empty; onItemSelected fills it once a make other than position 0 is chosen.
		adapterModel = new ModelAdapter(this, R.layout.item_list);
		adapterModel.setDropDownViewResource(R.layout.item_list);
		vehicle_model = (Spinner)findViewById(R.id.vehicle_model);
		vehicle_model.setOnItemSelectedListener(this);
		vehicle_model.setAdapter(adapterModel);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Home finishes the activity, but the item is still passed to the superclass, whose result
		// is returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Preselects the spinners by prefix match: a vehicle matches when the stored make starts with
	 * its make. The loop has no break, so when several makes match, the last one wins; for
	 * example, stored make "AB" against list entries "A" at 2 and "AB" at 4 selects index 4.
	 */
	private void setProfile() {
		String storedNumber = "";
		String storedMake = mSharedPreferences.getString("vehicle_make","");
		String storedModel = mSharedPreferences.getString("vehicle_model","");
		storedNumber = mSharedPreferences.getString("vehicle_number","");
		mSharedPreferences.getString("vehicle_color","");
		mSharedPreferences.getString("licesnse_number","");
		mSharedPreferences.getString("home_place","");
		mSharedPreferences.getString("home_place_name","");
		mSharedPreferences.getString("current_lat","");
		mSharedPreferences.getString("current_lon","");
		mSharedPreferences.getString("work_place","");
		mSharedPreferences.getString("work_place_name","");
		mSharedPreferences.getString("mobile_verified","");
		vehicle_number.setText(storedNumber);
		for(int i =0;i<mVehicles.vehicles.size();i++){
			if(storedMake.startsWith(mVehicles.vehicles.get(i).make)){
				selectedMakeIndex = i;
				selectedVehicle = mVehicles.vehicles.get(i);
				vehicle_make.setSelection(selectedMakeIndex,true);
			}
		}
		// No stored make matched, so the model loop is skipped and selectedModelIndex stays 0.
		if(selectedVehicle == null){
			return;
		}
		// the model adapter starts with a "Select Model" entry, so indices are shifted by one
		for(int i = 0 ;i<selectedVehicle.model.size();i++){
			if(storedModel.startsWith(selectedVehicle.model.get(i))){
				selectedModelIndex = i + 1;
				vehicle_model.setSelection(selectedModelIndex,true);
			}
		}
	}

	@Override
	public void onResponse(String response) {
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// In this class it is reached only through the error listener in saveProfileDetails, after
		// progressFragment has been assigned. dismissAllowingStateLoss avoids an exception if the
		// activity state has already been saved.
		progressFragment.dismissAllowingStateLoss();
		Toast.makeText(getApplicationContext(), "Profile edit Failed. Try Again.", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A save still out would answer into this destroyed screen.
		DrabeTroApplication.getInstance().getRequestQueue().cancelAll("vehicle");
	}

	/**
	 * Called from the success listener of the save request.
	 */
	public void complete(){
		finish();
	}

	protected void updateDone(){
		Toast.makeText(getApplicationContext(), "Profile edited Successfully.", Toast.LENGTH_SHORT).show();
		progressFragment.dismissAllowingStateLoss();
		finish();
	}

	@Override
	public void onItemSelected(AdapterViewICS<?> adapterView, View view, int position, long id) {
		vehicleChanged = true;
		// Both spinners share this listener, so the view id tells which selection changed.
		switch (adapterView.getId()){
			case R.id.vehicle_make:
				// Make position 0 counts as no make. The model list and selectedModel are left as
				// they were.
				if(position == 0){
					selectedMake = "";
				}else {
					// The position indexes mVehicles.vehicles directly, since MakeAdapter was
					// built on that same list.
					selectedVehicle = mVehicles.vehicles.get(position);
					selectedMake = selectedVehicle.make;
					selectedModel = "";
					// Clearing and re-adding keeps "Select Model" at position 0, so model position
					// p maps to selectedVehicle.model index p - 1.
					adapterModel.clear();
					adapterModel.add("Select Model");
					adapterModel.addAll(selectedVehicle.model);
					// Shows the stored model that setProfile() found on the first call, then resets
					// the model spinner to the placeholder, so an old model index cannot point
					// into the new list.
					vehicle_model.setSelection(selectedModelIndex);
					selectedModelIndex = 0;
				}
				break;
			case R.id.vehicle_model:
				if(position == 0){
					selectedModel = "";
				}else {
					// Reads from the refilled adapter, so position 3 returns the make's third
					// model.
					selectedModel = adapterModel.getItem(position);
				}
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterViewICS<?> adapterView) {
	}

	/**
	 * Shows each Vehicle by its make field rather than by toString. The item_list layout must
	 * contain a TextView with id android.R.id.title, or the lookups here fail.
	 */
	private class MakeAdapter extends ArrayAdapter<Vehicles.Vehicle> {
		public MakeAdapter(Context context, int resource, ArrayList<Vehicles.Vehicle> objects) {
			super(context, resource, objects);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.item_list, parent, false);
			}
			TextView title = (TextView) convertView.findViewById(android.R.id.title);
			Vehicles.Vehicle item = getItem(position);
			title.setText(item.make);
			// Zero padding applies only to the closed spinner view, not to the drop-down rows.
			convertView.setPadding(0, 0, 0, 0);

			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.item_list, parent, false);
			}
			TextView title = (TextView) convertView.findViewById(android.R.id.title);
			Vehicles.Vehicle item = getItem(position);
			title.setText(item.make);
				// In the drop-down, row 0 is drawn in black at 0x66 alpha (about 40 percent) so it
				// reads as a hint; the other rows are opaque black.
				title.setTextColor(position == 0?Color.parseColor("#66000000"):Color.parseColor("#ff000000"));
			return convertView;
		}
	}
	private void addImage() {
	addFileFragment.show(getSupportFragmentManager(), "Dailog");
}

	/**
	 * The dialog content is the inflated dailog_file_add layout. As a non-static inner class it
	 * holds a reference to this activity, hence the ValidFragment suppression.
	 */
	@SuppressLint("ValidFragment")
	public class AddFileFragment extends SimpleDialogFragment {

		@Override
		public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.dailog_file_add, null);
			builder.setView(view);
			return builder;
		}

		@Override
		public void onViewCreated(View v, Bundle state) {
			super.onViewCreated(v, state);

		}

	}
	/**
	 * Renders plain model strings the same way MakeAdapter renders makes; it starts with no items
	 * and is filled by onItemSelected.
	 */
	private class ModelAdapter extends ArrayAdapter<String> {
		public ModelAdapter(Context context, int resource) {
			super(context, resource);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.item_list, parent, false);
			}
			TextView title = (TextView) convertView.findViewById(android.R.id.title);
			String item = getItem(position);
			title.setText(item);
			convertView.setPadding(0, 0, 0, 0);
			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.item_list, parent, false);
			}
			TextView title = (TextView) convertView.findViewById(android.R.id.title);
			String item = getItem(position);
			title.setText(item);
			// Row 0 here is the "Select Model" placeholder, dimmed the same way as make row 0.
			title.setTextColor(position == 0?Color.parseColor("#66000000"):Color.parseColor("#ff000000"));
			return convertView;
		}
	}

}
