/*
 * Lets the user pick a from place and a to place from autocomplete suggestions, plus a date and
 * time, then posts a ride search and lists the rides it returns. A suggestion click stores a Place
 * and sets the field text to its name; validate and onFocusChange both compare that name with the
 * field text, so only picked places survive. searchEvents builds the request from the fields,
 * mCalendar and stored credentials, and its two callbacks bring the list back and switch to
 * results through setSearchShow. isSearch and the form's visibility together mark a sent search,
 * which onPause cancels and onResume sends again.
 */
package com.drabetro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.drabetro.adapter.PlacesAutoCompleteAdapter;
import com.drabetro.cache.SimpleImageLoader;
import com.drabetro.entity.Event;
import com.drabetro.entity.Events;
import com.drabetro.entity.Place;
import com.drabetro.misc.DrabeTroGsonRequest;
import com.drabetro.misc.S3Helper;
import com.drabetro.misc.Utils;
import com.drabetro.ride.DatePickerFragment;
import com.drabetro.ride.RideDetailActivity;
import com.drabetro.ride.TimePickerFragment;
import com.drabetro.ui.CircularImageView;
import com.drabetro.ui.DelayAutoCompleteTextView;

import dev.seltadex.libs.actionbarplus.app.ActionBarListFragment;

import java.util.Calendar;
import java.util.List;

public class SearchFragment extends ActionBarListFragment implements View.OnClickListener, Response.Listener<Events>, Response.ErrorListener, Utils.OnPickerInteractionListener, View.OnFocusChangeListener {

	private static final String TAG = "SearchFragment";

	/**
	 * The text in each field is compared with the matching Place's name to decide whether that
	 * place still counts as picked.
	 */
	private DelayAutoCompleteTextView from_location;
	private DelayAutoCompleteTextView to_location;
	private TextView search;
	private View searchContainer;
	private TextView when;
	private TextView atTime;

	/**
	 * Assigned only in onResponse, so onListItemClick can only use it after a search has returned
	 * rows.
	 */
	private RideAdapter mAdapter;
	/**
	 * Holds the search date and time, starting at the moment the fragment is created; the pickers
	 * change only their own fields of it.
	 */
	private Calendar mCalendar;
	/**
	 * Set only by suggestion clicks and never cleared, so either one can be stale once the user
	 * edits the text.
	 */
	private Place toPlace;
	private Place fromPlace;

	private S3Helper s3Helper;
	private SimpleImageLoader mImageLoader;
	private SharedPreferences mSharedPreferences;
	private InputMethodManager inputMethodManager;
	/**
	 * True while the form is the active screen; starts true, changes only in setSearchShow, and
	 * drives the menu action and the resend in onResume.
	 */
	private boolean isSearch = true;

	public SearchFragment() {
		// Required empty public constructor
	}
	
	/**
	 * Factory method to create a new instance of this fragment.
	 *
	 * @param param1 Unused.
	 * @return A new instance of fragment SearchFragment.
	 */
	public static SearchFragment newInstance(String param1) {
		// param1 is ignored; the arguments bundle is empty.
		SearchFragment fragment = new SearchFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
		setHasOptionsMenu(true);
		// These preferences supply the saved location below and the user id and access token sent
		// with each search.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mImageLoader = DrabeTroApplication.getInstance().getImageLoader();
		s3Helper = DrabeTroApplication.getInstance().getS3Helper();
		mCalendar = Calendar.getInstance();
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// latlon stays null unless a location was saved. The coordinates are stored as the raw
		// long bits of doubles, so longBitsToDouble restores the exact values. Both adapters get
		// the same latlon.
		LatLng latlon = null;
		if (mSharedPreferences.getBoolean("current_location_set", false)) {
			latlon = new LatLng(
					Double.longBitsToDouble(mSharedPreferences.getLong("current_location_lat", 0)),
					Double.longBitsToDouble(mSharedPreferences.getLong("current_location_long", 0)));
		}

		from_location = (DelayAutoCompleteTextView) view.findViewById(R.id.from_location);
		from_location.setLoadingIndicator((ProgressBar) view.findViewById(R.id.from_location_progress));
		from_location.setOnFocusChangeListener(this);
		from_location.setAdapter(new PlacesAutoCompleteAdapter(getActivity(), R.layout.places_list_item, android.R.id.text1, latlon));
		from_location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The field text is set to exactly fromPlace.name, which is what validate and
				// onFocusChange later match against; the cursor then moves to the end.
				fromPlace = (Place) parent.getItemAtPosition(position);
				from_location.setError(null);
				from_location.setText(fromPlace.name);
				from_location.setSelection(from_location.getText().length());
			}
		});

		to_location = (DelayAutoCompleteTextView) view.findViewById(R.id.to_location);
		to_location.setLoadingIndicator((ProgressBar) view.findViewById(R.id.to_location_progress));
		to_location.setOnFocusChangeListener(this);
		to_location.setAdapter(new PlacesAutoCompleteAdapter(getActivity(), R.layout.places_list_item, android.R.id.text1, latlon));
		to_location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toPlace = (Place) parent.getItemAtPosition(position);
				to_location.setError(null);
				to_location.setText(toPlace.name);
				to_location.setSelection(to_location.getText().length());
			}
		});

		when = (TextView) view.findViewById(R.id.when);
		when.setOnClickListener(this);
		atTime = (TextView) view.findViewById(R.id.at);
		atTime.setOnClickListener(this);

		search = (TextView) view.findViewById(R.id.search);
		search.setOnClickListener(this);

		// Hidden while results are shown, and shown again through the menu action.
		searchContainer = view.findViewById(R.id.searchContainer);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both labels start with the creation time held in mCalendar.
		setDate(mCalendar);
		setTime(mCalendar);
		setEmptyText("No Rides found");
		// An empty list with its empty text is shown until the first search.
		setListShown(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels every request tagged "SearchFragment", including any search started by
		// searchEvents; onResume sends a cancelled search again.
		DrabeTroApplication.getInstance().getRequestQueue().cancelAll("SearchFragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		// A hidden form while isSearch still holds means a search that onPause cancelled.
		if(isSearch && searchContainer.getVisibility() == View.GONE) {
			searchEvents();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The action shows only on the results screen, so the user can reopen the form;
		// setSearchShow invalidates the menu to run this again.
		MenuItem menuItem = menu.findItem(R.id.action_search);
		if(menuItem != null) {
			menuItem.setVisible(! isSearch);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_search:
			// Reopens the form and keeps the places, date and time from the last search.
			setSearchShow(true);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.when:
			showDatePickerDialog(v);
			break;
		case R.id.at:
			showTimePickerDialog(v);
			break;
		case R.id.search:
			if(validate()) {
				// The form is hidden here but isSearch stays true until a response or error
				// arrives.
				searchContainer.setVisibility(View.GONE);
				setListShown(false);
				searchEvents();
			}
			break;
		}
	}

	/**
	 * The from field is checked first, so only one error is shown at a time and focus goes to the
	 * first missing place. A place whose name the field no longer shows counts as missing.
	 */
	private boolean validate() {

		boolean isValid = false;

		// Example: after picking a place named "Central Station" and then typing one more letter,
		// the names differ and this field fails.
		if(fromPlace == null || !fromPlace.name.equals(from_location.getText().toString())) {
			from_location.requestFocus();
			from_location.setError("Select from location. Can't be empty");
		} else if (toPlace == null || !toPlace.name.equals(to_location.getText().toString())) {
			to_location.requestFocus();
			to_location.setError("Select to location. Can't be empty");
		} else {
			isValid = true;
		}

		return isValid;
	}

	public void showDatePickerDialog(View v) {
		// Shown through the child fragment manager; the chosen value is handled in
		// onPickerInteraction.
		DialogFragment newFragment = new DatePickerFragment();
		newFragment.show(getChildFragmentManager(), "datePicker");
	}

	public void showTimePickerDialog(View v) {
		DialogFragment newFragment = new TimePickerFragment();
		newFragment.show(getChildFragmentManager(), "timePicker");
	}

	@Override
	public void onPickerInteraction(Bundle bundle) {

		// A missing type reads as 0 and is treated as a date pick.
		int type = bundle.getInt("bundle_picker_type", 0);
		Calendar calendar = (Calendar) bundle.getSerializable("bundle_calendar");

		switch (type) {
		case 0: // date picked
			// Only the date fields are copied, so the chosen time stays: 10:30 on 5 March plus a
			// pick of 7 April gives 10:30 on 7 April.
			mCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			mCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
			mCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));

			setDate(mCalendar);
			break;
		case 1: // time picked
			// Only hour and minute change; seconds and milliseconds stay from creation and are
			// still included in the search date.
			mCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
			mCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));

			setTime(mCalendar);
			break;
		}
	}

	private void setTime(Calendar calendar) {
		// Only the time of day is shown, in the device's time format.
		String dateText = DateUtils.formatDateTime(getActivity(), calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
		atTime.setText(dateText);
	}

	private void setDate(Calendar calendar) {
		String dateText = DateUtils.formatDateTime(getActivity(), calendar.getTimeInMillis(), 
				DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY | 
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
		when.setText(dateText);
	}

	private void searchEvents() {
		// Shows the progress state while the request is pending, including when onResume resends.
		setListShown(false);

		Log.d("Areas", "From: " + from_location.getText().toString().trim() + " to: " + to_location.getText().toString().trim());

		ArrayMap<String, String> params = new ArrayMap<String, String>();
		// If either credential is missing from preferences, an empty string is sent.
		params.put("userid", mSharedPreferences.getString("user_id", ""));
		params.put("access_token", mSharedPreferences.getString("access_token", ""));
		// The names come from the current, trimmed field text; coordinates are added only when the
		// matching Place is not null.
		params.put("source_name", from_location.getText().toString().trim());
		params.put("destination_name", to_location.getText().toString().trim());
		if(toPlace != null) {
			params.put("to_latitude", toPlace.latitude);
			params.put("to_longitude", toPlace.longitude);
		}

		if(fromPlace != null) {
			params.put("from_latitude", fromPlace.latitude);
			params.put("from_longitude", fromPlace.longitude);
		}

		// The date and time sent come from mCalendar, formatted by Utils.getFormattedDateTime.
		params.put("date", Utils.getFormattedDateTime(mCalendar.getTime()));
		params.put("user_type", "owner");

		DrabeTroGsonRequest<Events> request = new DrabeTroGsonRequest<Events>(
				Request.Method.POST,
				getString(R.string.url_base, getString(R.string.url_event_search)),
				Events.class,
				null, //headers
				params,
				this,
				this);
		// This tag is the one onPause cancels by.
		request.setTag("SearchFragment");
		RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
		rq.add(request);
		rq.start();

		// Logs how many days separate the searched date from now in the app's locale.
		Utils.sendEvent("search_ride", "search_ride", "searched_days_before", 
				Utils.daysBetween(mCalendar.getTime(), Calendar.getInstance(DrabeTroApplication.getInstance().getLocale()).getTime()));
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// An error also switches to the results screen and sets isSearch to false, so onResume
		// does not retry; the user reopens the form from the menu.
		setEmptyText("No Rides found");
		setListShown(true);
		setSearchShow(false);
		Utils.handleError(getActivity(), error);
	}

	@Override
	public void onResponse(Events response) {
		setEmptyText("No Rides found");
		setListShown(true);
		setSearchShow(false);
		// A new adapter is built for each response, replacing the previous results.
		mAdapter = new RideAdapter(getActivity(), 0, response.result.data);
		setListAdapter(mAdapter);
	}

	private void setSearchShow(boolean show) {
		isSearch = show;
		searchContainer.setVisibility(show ? View.VISIBLE : View.GONE);
		// The menu is invalidated so onPrepareOptionsMenu shows or hides the search action for the
		// new state.
		getActionBarActivity().setTitle(show ? "Search" : "Search Results");
		getActionBarActivity().supportInvalidateOptionsMenu();
		hideSoftKeyboard();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The row position indexes the adapter's list from the last response.
		Event event = mAdapter.getItem(position);

		// The event id is passed as a string, along with the whole event.
		String event_id = event.id + "";
		Intent eventIntent = new Intent(getActivity(), RideDetailActivity.class);
		eventIntent.putExtra("bundle_event_id", event_id);
		eventIntent.putExtra("bundle_event", event);
		startActivity(eventIntent);
	}

	/**
	 * Replaces whatever is in R.id.container with a new instance; commitAllowingStateLoss lets
	 * this run even after the activity's state was saved, in which case the change may be lost
	 * when that state is restored.
	 */
	public static void show(FragmentManager fm) {
		Bundle args = new Bundle();

		FragmentTransaction ft = fm.beginTransaction();
		SearchFragment fragment = new SearchFragment();
		fragment.setArguments(args);
		ft.replace(R.id.container, fragment);
		ft.commitAllowingStateLoss();

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// When a field loses focus, any typed text that does not match the picked suggestion is
		// cleared, so the field does not keep free text with no Place behind it.
		if(! hasFocus) {
			switch (v.getId()) {
			case R.id.from_location:
				if(!TextUtils.isEmpty(from_location.getText().toString())
						&& (fromPlace == null || !fromPlace.name.equals(from_location.getText().toString()))) {
					// The stored Place is kept, but an empty field no longer matches its name, so
					// validate rejects it until a suggestion is picked again.
					from_location.setText(null);
				}
				break;
			case R.id.to_location:
				if(!TextUtils.isEmpty(to_location.getText().toString())
						&& (toPlace == null || !toPlace.name.equals(to_location.getText().toString()))) {
					to_location.setText(null);
				}
				break;
			}
		}
	}
	
	/**
	 * Runs on every form/results switch so the keyboard does not stay over the list.
	 */
	private void hideSoftKeyboard() {
		if( inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}
	}	

	/**
	 * View holder that caches child views in the view's tag
	 */
	public static class ViewHolder {
		/**
		 * Caches child views per id in a SparseArray kept in the view's tag, so each id is looked
		 * up with findViewById only once per row view. The tag must hold nothing else, or the cast
		 * fails; an id not found caches null and is searched again next time.
		 */
		public static <T extends View> T get(View view, int id) {
			SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
			if (viewHolder == null) {
				viewHolder = new SparseArray<View>();
				view.setTag(viewHolder);
			}
			View childView = viewHolder.get(id);
			if (childView == null) {
				childView = view.findViewById(id);
				viewHolder.put(id, childView);
			}
			return (T) childView;
		}
	}

	private class RideAdapter extends ArrayAdapter<Event> {

		private LayoutInflater mInflater;

		public RideAdapter(Context context, int resource, List<Event> objects) {
			super(context, resource, objects);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled row views are reused, and their cached children come with them.
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.item_search_ride_list, parent, false);
			}

			// Every view is refilled on each call, so a recycled row never shows the previous
			// event's values.
			TextView name = ViewHolder.get(convertView, R.id.name);
			CircularImageView image = ViewHolder.get(convertView, R.id.image);
			TextView route_name = ViewHolder.get(convertView, R.id.route_name);
			TextView time = ViewHolder.get(convertView, R.id.time);

			Event event = getItem(position);

			if(event != null) {

				name.setText(event.name);

				// Example: from "Airport" to "Downtown" is shown as "Airport to Downtown".
				String ride_name = event.from_location_name + " to " + event.to_location_name;
				route_name.setText(ride_name);

				time.setText(Utils.getDisplayDateTime(event.date_time));

				// The avatar URL is built from the event's user id by s3Helper.
				mImageLoader.get(s3Helper.getUrl(event.userid), image);
				image.setImageUrl(s3Helper.getUrl(event.userid), event.name, mImageLoader);
			}

			return convertView;
		}

	}
}
