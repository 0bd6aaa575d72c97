/*
 * Lets a driver post a new ride or edit an existing one: pick origin and destination from place
 * suggestions, date, time and seat count, then confirm and send the form. When a serialized Event
 * arrives in the arguments the fragment is in edit mode and prefills places, date, time, price and
 * seats; otherwise it starts at the current date and time. Picking both places computes the
 * distance and a suggested price. Posting runs validate, then a confirmation dialog, then
 * onPositiveButtonClicked queues a Volley POST whose result reaches onResponse or onErrorResponse;
 * success shows a share prompt and finishes the activity.
 */
package com.drabetro.ride;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.google.android.gms.maps.model.LatLng;
import com.drabetro.DrabeTroApplication;
import com.drabetro.R;
import com.drabetro.adapter.PlacesAutoCompleteAdapter;
import com.drabetro.entity.Event;
import com.drabetro.entity.EventResult;
import com.drabetro.entity.Place;
import com.drabetro.misc.AppState;
import com.drabetro.misc.DrabeTroGsonRequest;
import com.drabetro.misc.Utils;
import com.drabetro.ui.DelayAutoCompleteTextView;

import dev.seltadex.libs.actionbarplus.dialog.BaseDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.ProgressDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.SimpleDialogFragment;

import java.util.Calendar;

public class AddRideFragment extends Fragment implements
		View.OnClickListener, Utils.OnPickerInteractionListener, NumberPickerDialogFragment.NumberPickerDialogHandler,
		Response.Listener<EventResult>, Response.ErrorListener, View.OnFocusChangeListener,
		BaseDialogFragment.SimpleDialogListener {
	
	private static final String TAG = "add_event";
	/**
	 * Holds the ride's chosen date and time; each picker updates only its own fields, and the
	 * whole value is sent as the ride date.
	 */
	private Calendar mCalendar;
	private Place fromPlace;
	private Place toPlace;
	/**
	 * Distance in metres between the two places, set by calculateCost and reset to 0 when a short
	 * ride is refused.
	 */
	float distance;
	/**
	 * Price per kilometre used for the suggested cost.
	 */
	private static final float RATE = (float) 1.5;

	private static final String ARG_EVENT_ID 	= "event_id";
    private static final String ARG_EVENT 		= "event";

	private String event_id;
	/**
	 * Non-null only when editing; isEdit and every edit/create branch below test it.
	 */
	private Event event;

	private SharedPreferences mSharedPreferences;

    private TextView when;
    private TextView at;
    private TextView cost;
    private TextView count;
    private DelayAutoCompleteTextView from_location;
    private DelayAutoCompleteTextView to_location;
	/**
	 * Upper bound given to the seat-count number picker.
	 */
	private static final int MAX_COUNT = 9;
	private DialogFragment progressFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mCalendar = Calendar.getInstance();
		
		if (getArguments() != null) {
            event_id = getArguments().getString(ARG_EVENT_ID);
            // Read under "bundle_event", the key AddRideActivity fills; its presence switches the
            // fragment to edit mode.
            event = (Event) getArguments().getSerializable("bundle_event");
		}
		
		if(isEdit()) {
			((android.support.v7.app.ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.action_edit_ride);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_add_ride, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LatLng latlon = null;
		// The last location is stored as raw double bits in long preferences, so longBitsToDouble
		// restores the exact coordinates; without the flag both adapters get a null location.
		if(mSharedPreferences.getBoolean("current_location_set", false)) {
			latlon = new LatLng(Double.longBitsToDouble(mSharedPreferences.getLong("current_location_lat", 0)),
					Double.longBitsToDouble(mSharedPreferences.getLong("current_location_long", 0)));
		}
        from_location = (DelayAutoCompleteTextView) view.findViewById(R.id.from_location);
        from_location.setLoadingIndicator((ProgressBar) view.findViewById(R.id.from_location_progress));
        from_location.setAdapter(new PlacesAutoCompleteAdapter(getActivity(), R.layout.places_list_item,
        		android.R.id.text1, latlon));
        from_location.setOnFocusChangeListener(this);
        from_location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only a place picked from the list is kept; typed text alone leaves fromPlace
                // null, which validate and onFocusChange depend on.
                fromPlace = (Place) adapterView.getItemAtPosition(position);
                from_location.setError(null);
                from_location.setText(fromPlace.name);
                from_location.setSelection(from_location.getText().length());
                // Cost is computed once both ends are chosen, whichever of them is picked last.
                if(toPlace != null) {
                    calculateCost();
                }
            }
        });
        
        to_location = (DelayAutoCompleteTextView) view.findViewById(R.id.to_location);
        to_location.setLoadingIndicator((ProgressBar) view.findViewById(R.id.to_location_progress));
        to_location.setAdapter(new PlacesAutoCompleteAdapter(getActivity(), R.layout.places_list_item,
        		android.R.id.text1, latlon));
        to_location.setOnFocusChangeListener(this);
        to_location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                toPlace = (Place) adapterView.getItemAtPosition(position);
                to_location.setError(null);
                to_location.setText(toPlace.name);
                to_location.setSelection(to_location.getText().length());
                if(fromPlace != null) {
                    calculateCost();
                }
            }
        });
        
		when = (TextView) view.findViewById(R.id.when);
		when.setOnClickListener(this);
		at = (TextView) view.findViewById(R.id.at);
		at.setOnClickListener(this);
        cost = (TextView) view.findViewById(R.id.cost);
        count = (TextView) view.findViewById(R.id.count);
        count.setOnClickListener(this);
	}
	
	/**
	 * Location.distanceBetween writes the distance in metres into results[0]; the method then
	 * either refuses the ride or fills in a price.
	 */
	protected void calculateCost() {
		if(toPlace != null && fromPlace != null) {
        	float[] results = new float[1];
        	// Coordinates are held as strings, so a non-numeric value throws NumberFormatException
        	// here.
        	Location.distanceBetween(Double.valueOf(fromPlace.latitude), Double.valueOf(fromPlace.longitude),
        	        Double.valueOf(toPlace.latitude), Double.valueOf(toPlace.longitude), results);
        	if(results != null) {
        		distance = results[0];
        		// Rides of at least 1 m but under 50 km are refused: Ok clears both places, both
        		// text fields, the cost and the distance, so the user must choose again.
        		if(distance < 50000 && distance >= 1) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
					alertDialog.setTitle("drabetro");
					alertDialog.setMessage(R.string.alert_add_rides);
					alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
		        			to_location.setText("");
		            		from_location.setText("");
		            		cost.setText("");
		        			toPlace = null;
		        			fromPlace = null;
		        			distance = 0;
						}
					});
					alertDialog.show();
        		} else {
            		// Price is kilometres times RATE truncated to an int: 73400 m gives 73.4 × 1.5
            		// = 110.1, shown as 110, and a distance below 1 m gives 0.
            		int costRs = (int)((distance/1000) * RATE) ;
            		cost.setText(costRs + "" );
        		}
        	}
		}
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views exist by this point, so edit mode can write the event's values into them; a new
		// ride shows the current date and time.
		if(event != null) {
			setEventDetails();
        } else {
            setDate(mCalendar);
            setTime(mCalendar);
		}
	}

	private boolean isEdit() {
		return event != null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.request_passenger, menu);
		MenuItem postAction = menu.findItem(R.id.action_post);
		// The post action is relabelled in edit mode; postRideRequest and onPositiveButtonClicked
		// branch on the same test.
		if(isEdit()) {
			postAction.setTitle("Update Ride");
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	 
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.action_post:
	        	// A failed check consumes the click; a valid form only opens the confirmation
	        	// dialog and then still falls through to the superclass.
	        	if(!validate()) {
	        		return true;
	        	}
	        	postRideRequest();
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
        case R.id.when:
            showDatePickerDialog(view);
        	break;
        case R.id.at:
            showTimePickerDialog(view);
        	break;
        case R.id.cost:
            showNumberPickerDialog(view, view.getId(), 0, true);
            break;
        case R.id.count:
            // Seat count is capped at MAX_COUNT; the cost case passes 0, which
            // showNumberPickerDialog treats as no maximum to set.
            showNumberPickerDialog(view, view.getId(), MAX_COUNT, false);
            break;
		}
	}
	
	public void showDatePickerDialog(View v) {
	    DialogFragment newFragment = new DatePickerFragment();
	    newFragment.show(getChildFragmentManager(), "datePicker");
	}

	public void showTimePickerDialog(View v) {
	    DialogFragment newFragment = new TimePickerFragment();
	    newFragment.show(getChildFragmentManager(), "timePicker");
	}

    /**
     * The view id passed as ref returns as the reference in onDialogNumberSet, which uses it to
     * route the number to cost or count; max 0 skips setMaxNumber, and show_symbol adds the rupee
     * label.
     */
    public void showNumberPickerDialog(View v, int ref, int max, boolean show_symbol) {
        NumberPickerBuilder npb = new NumberPickerBuilder()
                .setFragmentManager(getChildFragmentManager())
                .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                .setDecimalVisibility(View.GONE)
                .setPlusMinusVisibility(View.GONE)
                .setReference(ref)
                .setTargetFragment(this);

        if(show_symbol){
            npb.setLabelText(getString(R.string.rupee));
        }
        if(max != 0) {
            npb.setMaxNumber(max);
        }
        npb.show();
    }

    @Override
    public void onPickerInteraction(Bundle bundle) {
        // Type 0 is the date picker and 1 the time picker, and a missing type counts as a date;
        // each case copies only its own fields into mCalendar, so picking a time keeps the earlier
        // date and the reverse.
        int type = bundle.getInt("bundle_picker_type", 0);

        Calendar calendar = (Calendar) bundle.getSerializable("bundle_calendar");
        switch (type) {
	        case 0:
	            mCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
	            mCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
	            mCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
	            setDate(mCalendar);
	        	break;
	        case 1:
	            mCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
	            mCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
	            setTime(mCalendar);
	        	break;
	    }
    }
	
	/**
	 * Rebuilds both Place objects from the stored names and coordinates so that validate passes
	 * and getParams can resend them without reselection; distance is not computed here and stays 0
	 * unless a place is picked again.
	 */
	private void setEventDetails() {
		fromPlace = new Place(event.from_location_name, "");
		fromPlace.setLatLong(event.fromLatitude, event.fromLongitude);
		from_location.setText(fromPlace.name);
		from_location.setSelection(from_location.getText().length());

		toPlace = new Place(event.to_location_name, "");
		toPlace.setLatLong(event.toLatitude, event.toLongitude);
		to_location.setText(toPlace.name);
		to_location.setSelection(to_location.getText().length());
		
		Calendar selectedDateTime = Calendar.getInstance();
		selectedDateTime.setTime(Utils.getStandardCalendar(event.date_time));
		// Seconds and milliseconds are not copied, so mCalendar keeps the ones it had when
		// created.
		mCalendar.set(Calendar.YEAR, selectedDateTime.get(Calendar.YEAR));
		mCalendar.set(Calendar.MONTH, selectedDateTime.get(Calendar.MONTH));
		mCalendar.set(Calendar.DAY_OF_MONTH, selectedDateTime.get(Calendar.DAY_OF_MONTH));
		mCalendar.set(Calendar.HOUR_OF_DAY, selectedDateTime.get(Calendar.HOUR_OF_DAY));
		mCalendar.set(Calendar.MINUTE, selectedDateTime.get(Calendar.MINUTE));
		
		setDate(selectedDateTime);
		setTime(selectedDateTime);
		// Price and seats come straight from the event's values, not through the pickers.
		cost.setText(event.seat_price);
		count.setText(event.seats);
    }

    private void setTime(Calendar calendar) {
		String timetext= DateUtils.formatDateTime(getActivity(), calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_TIME);
		at.setText(timetext);
	}

	private void setDate(Calendar calendar) {
		// Shows an abbreviated weekday and month with the day and year, in the device locale's
		// order.
		String datetext= DateUtils.formatDateTime(getActivity(), calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY 
					| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
		when.setText(datetext);
	}

	@Override
	public void onDialogNumberSet(int reference, int number, double decimal,
			boolean isNegative, double fullNumber) {
		// The reference is the view id given to setReference, so the number lands in the matching
		// field.
		switch(reference) {
		case R.id.cost:
			cost.setText(String.valueOf(number));
			break;
        case R.id.count:
        	count.setText(String.valueOf(number));
        	break;
		}
	}
	
	/**
	 * Requires picked places, not typed text; only the first missing one, checking from before to,
	 * gets focus and an error.
	 */
	private boolean validate() {
		boolean isValid = false;
		if(fromPlace == null) {
			from_location.requestFocus();
			from_location.setError("Select from location. Can't be empty");
		} else if(toPlace == null) {
			to_location.requestFocus(); 
			to_location.setError("Select to location. Can't be empty");
		} else {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Fills the confirmation text in order with both place names, the vehicle make and model saved
	 * in preferences, the day and month, and the seat count; the dialog's positive button reaches
	 * onPositiveButtonClicked through the target fragment with request code 204.
	 */
	private void postRideRequest() {
		boolean isEdit = isEdit();
        String vehicle_make_data = mSharedPreferences.getString("vehicle_make", "");
        String vehicle_model_data = mSharedPreferences.getString("vehicle_model", "");
		String postRideConfirmMessage = String.format(getString(isEdit ? R.string.edit_ride_confirmation_message: R.string.post_ride_confirmation_message)
                , fromPlace.name, toPlace.name, (vehicle_make_data+" "+ vehicle_model_data), Utils.getDayMonthFormatted(mCalendar), count.getText().toString());

		SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
		.setTitle(getString(isEdit ? R.string.edit_ride_confirmation_title : R.string.post_ride_confirmation_title))
		  .setMessage(postRideConfirmMessage)
		  .setPositiveButtonText(isEdit ? "Edit Ride" : "Confirm")
		  .setNegativeButtonText(getString(R.string.msg_cancel))
		  .setTargetFragment(this, 204)
		  .show();
	}
	
	private ArrayMap<String, String> getParams(boolean isEdit) {
        // isOwner is never changed, so user_type is always "owner".
        boolean isOwner = true;
		ArrayMap<String, String> params = new ArrayMap<String, String>();
        // An edit identifies the event by id, while a new ride adds a creation time and the
        // poster's user id as the traveller list; both send the stored user id and access token.
        if(isEdit){
			params.put("event_id", ""+event.id);
        }

        params.put("userid", mSharedPreferences.getString("user_id", ""));
        params.put("access_token", mSharedPreferences.getString("access_token", ""));

        if(!isEdit) {
            params.put("created_date", Utils.getCurrentFormattedDateTime());
            params.put("travellers_list", mSharedPreferences.getString("user_id", ""));
        }

        if(toPlace != null) {
        	params.put("tolatitude", toPlace.latitude);
        	params.put("tolongitude", toPlace.longitude);
        	params.put("to_location_name", toPlace.name);
        }
        
        if(fromPlace != null) {
        	params.put("fromlatitude", fromPlace.latitude);
        	params.put("fromlongitude", fromPlace.longitude);
        	params.put("from_location_name", fromPlace.name);
        }
        
        params.put("user_type", (isOwner ? "owner" : "passenger"));
        params.put("event_type", "everybody");
        
        // Seats and price are sent only when their fields are non-empty; the seat text is parsed
        // with Integer.valueOf for the analytics event, so a non-numeric value throws there.
        String seat_count = count.getText().toString();
        String seat_price = cost.getText().toString();
        if(!TextUtils.isEmpty(seat_count)) {
        	params.put("seats", seat_count);
        	Utils.sendEvent("post_ride", "post_ride", "seat_count", Integer.valueOf(seat_count).intValue());
        }

        if(!TextUtils.isEmpty(seat_price)) {
        	params.put("price", seat_price);
        }

        params.put("date", Utils.getFormattedDateTime(mCalendar.getTime()));
        // distance is truncated to whole metres; in edit mode it is 0 unless a place was picked
        // again.
        Utils.sendEvent("post_ride", "post_ride", "distance", (long) distance);
        // Reports the days between the ride date and now, taking now from a calendar in the
        // application's locale.
        Utils.sendEvent("post_ride", "post_ride", "created_days_before", Utils.daysBetween(mCalendar.getTime(), Calendar.getInstance(DrabeTroApplication.getInstance().getLocale()).getTime()));
        return params;
    }

    @Override
	public void onErrorResponse(VolleyError error) {
		// progressFragment is shown in onPositiveButtonClicked before the request is queued, so it
		// is set when either callback runs.
		progressFragment.dismiss();
		Toast.makeText(getActivity(), isEdit() ? "Edit Failed. Try Again" : "Request Failed. Try Again.", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResponse(EventResult response) {
		progressFragment.dismiss();
		showSharePrompt();
	}

	/**
	 * Both buttons end the same way: a toast, a refresh-all-rides flag in AppState,
	 * RESULT_FIRST_USER for the caller, then the activity finishes; Share first opens a chooser
	 * with a plain-text ride summary.
	 */
	private void showSharePrompt() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle("drabetro");
		alertDialog.setMessage("Congratulations! you have successfully posted your ride.\n"
				+ "Share this ride details on any of your social networks to inform"
				+ " your friends first.");
		alertDialog.setPositiveButton("Share", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String ride_details = fromPlace.name + " to " + toPlace.name;
				String ride_share_message = "Hey, I'm going from "+ride_details+"."+" Catch me on drabetro if you are looking for a ride. http://www.carpool-app.example";
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Ride Sharing with drabetro");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, ride_share_message);
				startActivity(Intent.createChooser(intent, "Share via"));
				Toast.makeText(getActivity(), isEdit() ? "Ride updated successfully" : "Ride posted successfully", Toast.LENGTH_SHORT).show();
				AppState.getInstance().setRefreshAllRides(true);
				getActivity().setResult(Activity.RESULT_FIRST_USER);
				getActivity().finish();
				dialog.cancel();
			}
	    });
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Toast.makeText(getActivity(), isEdit() ? "Ride updated successfully" : "Ride posted successfully", Toast.LENGTH_SHORT).show();
				AppState.getInstance().setRefreshAllRides(true);
				getActivity().setResult(Activity.RESULT_FIRST_USER);
				getActivity().finish();
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On leaving a location field, typed text without a picked Place is cleared, so unpicked
        // text does not stay in the field.
        if(!hasFocus){
            switch (v.getId()){
                case R.id.from_location:
                    if(!TextUtils.isEmpty(from_location.getText().toString()) && fromPlace == null) {
                        from_location.setText(null);
                    }
                break;
                case R.id.to_location:
                    if(!TextUtils.isEmpty(to_location.getText().toString()) && toPlace == null) {
                        to_location.setText(null);
                    }
                break;
            }
        }
    }

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Back and outside taps cannot close the progress dialog; it is dismissed in onResponse or
		// onErrorResponse.
		progressFragment = ProgressDialogFragment.createBuilder(getActivity(), getFragmentManager())
		.setMessage("Posting Ride...")
		.setCancelable(false)
		.setCancelableOnTouchOutside(false)
		.show();
		
		ArrayMap<String, String> params = getParams(isEdit());

		// The URL is the url_base format filled with the edit or create endpoint; this fragment
		// receives both the success and the error callback.
		DrabeTroGsonRequest<EventResult> request = new DrabeTroGsonRequest<EventResult>(Method.POST,
				getString(R.string.url_base, getString(isEdit() ? R.string.url_edit_event : R.string.url_create_event)),
				EventResult.class, null, params, this, this);
		// The tag lets this screen's queued requests be cancelled together through
		// RequestQueue.cancelAll.
		request.setTag(TAG);
		RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
		rq.add(request);
		rq.start();
	}

	/**
	 * Cancelling the confirmation sends nothing and leaves the form as filled.
	 */
	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}
}
