/*
 * Shows one ride on a map, with the driver's details, and lets the signed-in user request a seat
 * or call the driver. onViewCreated and onActivityCreated add the map fragment and start
 * getEventDetails. That method takes the event from the hosting RideDetailActivity, or fetches it
 * with a tagged POST whose first result onResponse keeps. loadEvent fills the views and calls
 * drawRoute; drawRoute and onMapReady share mMap and bounds, so the route is drawn whichever of
 * map and event arrives last. A confirmed request calls bookRide; onPause cancels every request
 * tagged TAG, and onResume resends what was lost.
 */
package com.drabetro.ride;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.drabetro.DrabeTroApplication;
import com.drabetro.R;
import com.drabetro.cache.SimpleImageLoader;
import com.drabetro.entity.Event;
import com.drabetro.entity.EventDetail;
import com.drabetro.entity.TravellerDetails;
import com.drabetro.misc.AppState;
import com.drabetro.misc.DrabeTroGsonRequest;
import com.drabetro.misc.DrabeTroStringRequest;
import com.drabetro.misc.RouteManager;
import com.drabetro.misc.S3Helper;
import com.drabetro.misc.Utils;
import com.drabetro.profile.ProfileDetailActivity;
import com.drabetro.ui.CircularImageView;

import dev.seltadex.libs.actionbarplus.app.ActionBarContentFragment;
import dev.seltadex.libs.actionbarplus.dialog.BaseDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.ProgressDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the listener for the detail request, its errors, map readiness, clicks
 * and the confirmation dialog's buttons.
 */
public class RideMapFragment extends ActionBarContentFragment implements
        Response.Listener<EventDetail>, Response.ErrorListener, OnMapReadyCallback, View.OnClickListener,
        BaseDialogFragment.SimpleDialogListener {
    /**
     * Used as the Volley tag on both the detail and the booking request, so one cancelAll in
     * onPause drops both.
     */
    private static final String TAG = "ride_detail";
    private static final String ARG_EVENT_ID = "event_id";
    private static final String ARG_EVENT = "event";
    private SharedPreferences mSharedPreferences;
    /**
     * Sent as the event_id parameter of both the detail and the booking request.
     */
    private String event_id;
    /**
     * Null until the host activity supplies it or the first detail result arrives; onResume
     * refetches while it is still null.
     */
    private Event event;
    private SupportMapFragment supportMapFragment;
    /**
     * Set only in onMapReady; changeCamera dereferences it without a check, so camera moves run
     * only from onMapReady.
     */
    private GoogleMap mMap;
    private LatLng from_latlon;
    private LatLng to_latlon;
    private CircularImageView user_image;
    private TextView user_name;
    private TextView ride_time;
    private TextView ride_seat_count;
    private TextView ride_seat_cost;
    private Button request_ride, call_mobile;
    private S3Helper s3Helper;
    private SimpleImageLoader mImageLoader;
    private View user_block;
    /**
     * Null until drawRoute computes it from the event; onMapReady fits the camera and draws the
     * route only once it is set.
     */
    private LatLngBounds bounds;
    /**
     * The booking progress dialog; onResume treats one that is still added as a booking cancelled
     * by onPause.
     */
    private DialogFragment progressFragment;
    private TextView vehicleDetails;
    /**
     * Cached by getMobileNumber, so it keeps an earlier value when no traveller entry matches the
     * driver.
     */
    private String mobileNumber;
    /**
     * Set in onPause and cleared at the end of onResume, so the first onResume after creation does
     * not refetch what onActivityCreated already requested.
     */
    private boolean paused;

    /**
     * The event id travels in the arguments and is read back in onCreate.
     */
    public static RideMapFragment newInstance(String event_id, Event event) {
        RideMapFragment fragment = new RideMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EVENT_ID, event_id);
        args.putSerializable(ARG_EVENT, event);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These preferences supply user_id, access_token, mobile_verified and the stored current
        // location.
        mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        if (getArguments() != null) {
            event_id = getArguments().getString(ARG_EVENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The ride layout goes inside the base view's android.R.id.content container, and the base
        // view is what is returned.
        View view = inflater.inflate(R.layout.fragment_ride_map, container, false);
        ((ViewGroup) rootView.findViewById(android.R.id.content)).addView(view);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Also called from onActivityCreated and onResponse; the null check inside means the map
        // fragment is added only once.
        setUpMapIfNeeded();

        user_block = view.findViewById(R.id.user_block);
        user_block.setOnClickListener(this);
        user_name = (TextView) view.findViewById(R.id.user_name);
        user_image = (CircularImageView) view.findViewById(R.id.user_image);
        ride_time = (TextView) view.findViewById(R.id.ride_time);
        ride_seat_count = (TextView) view.findViewById(R.id.ride_seat_count);
        ride_seat_cost = (TextView) view.findViewById(R.id.ride_seat_cost);
        request_ride = (Button) view.findViewById(R.id.request_ride);
        request_ride.setOnClickListener(this);
        call_mobile = (Button) view.findViewById(R.id.call_mobile);
        call_mobile.setOnClickListener(this);
        vehicleDetails = (TextView) view.findViewById(R.id.vehicle_details);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map fragment was added through the activity's fragment manager, so it is removed
        // there too; any exception from the commit is swallowed so teardown continues.
        SupportMapFragment f = (SupportMapFragment) getActionBarActivity()
                .getSupportFragmentManager().findFragmentById(R.id.route_map);
        if (f != null) {
            try {
                getActionBarActivity().getSupportFragmentManager().beginTransaction().remove(f).commit();
            }catch (Exception ex){

            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With any other host the event stays null and getEventDetails fetches it from the server.
        if (getActivity() instanceof RideDetailActivity) {
            event = ((RideDetailActivity) getActivity()).getEvent();
        }
        mImageLoader = DrabeTroApplication.getInstance().getImageLoader();
        s3Helper = DrabeTroApplication.getInstance().getS3Helper();
        setUpMapIfNeeded();
        // Runs after the image loader and S3 helper are set, because loadEvent uses both for the
        // driver's picture.
        getEventDetails();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelled requests deliver no callback, so listeners never touch views of a paused
        // fragment.
        DrabeTroApplication.getInstance().getRequestQueue().cancelAll(TAG);
        paused = true;
    }

    /**
     * The requests cancelled in onPause deliver nothing, so on return a booking whose dialog is
     * still up is sent again, and so are the details if they had not arrived.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (progressFragment != null && progressFragment.isAdded()) {
            progressFragment.dismiss();
            bookRide();
        }
        // Refetch only after a real pause and only while no event has been loaded.
        if (paused && event == null) {
            getEventDetails();
        }
        paused = false;
    }

    private void setUpMapIfNeeded() {
        if (supportMapFragment == null) {
            GoogleMapOptions options = new GoogleMapOptions();
            // Ties the map view's lifecycle to the map fragment's view.
            options.useViewLifecycleInFragment(true);
            supportMapFragment = SupportMapFragment.newInstance(options);
            // Replaces whatever sits in R.id.route_map, a container in this fragment's layout;
            // getMapAsync later calls onMapReady on this fragment.
            getActionBarActivity().getSupportFragmentManager().beginTransaction().replace(R.id.route_map, supportMapFragment).commit();
            supportMapFragment.getMapAsync(this);
        }
    }

    private void getEventDetails() {
        // Content stays hidden until loadEvent or onErrorResponse shows it again.
        setContentShown(false);
        if (event != null) {
            loadEvent(event);
        } else {
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            // Missing credentials are sent as empty strings.
            params.put("userid", mSharedPreferences.getString("user_id", ""));
            params.put("access_token", mSharedPreferences.getString("access_token", ""));
            params.put("event_id", event_id);
            DrabeTroGsonRequest<EventDetail> request = new DrabeTroGsonRequest<EventDetail>(Request.Method.POST, getString(R.string.url_base, getString(R.string.url_event_detail)),
                    EventDetail.class, null, params, this, this);
            request.setTag(TAG);
            RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
            rq.add(request);
            // Starting the shared queue again is needed only if it was stopped.
            rq.start();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Content is shown again so the screen is not left loading; onResponse passes null here
        // for an empty result.
        setContentShown(true);
        Utils.handleError(getActivity(), error);
    }

    @Override
    public void onResponse(EventDetail response) {
        // Same guard as before, so this adds the map only if no map fragment exists yet.
        setUpMapIfNeeded();
        // Only the first result is used; an empty result list (a deleted ride) is an error.
        if (response.result.isEmpty()) {
            onErrorResponse(null);
            return;
        }
        event = response.result.get(0);
        loadEvent(event);
    }

    private void loadEvent(Event event) {
        setContentShown(true);
        drawRoute(event);
        CharSequence title = event.from_location_name + " to "
                + event.to_location_name;
        getActionBarActivity().getSupportActionBar().setTitle(title);

        // The signed-in user is compared with the driver, the travellers and the pending
        // requesters.
        String current_userid = mSharedPreferences.getString("user_id", "");
        String seats = event.seats;
        int seatCount;
        // isDigitsOnly is true for an empty string, hence the extra check: "3" gives 3, while ""
        // or "2.5" gives -1 and so hides the request button.
        if(TextUtils.isDigitsOnly(seats) && !TextUtils.isEmpty(seats)) {
            seatCount = Integer.valueOf(seats);
        }else {
            seatCount = -1;
        }
        // The button is hidden for the user's own ride, a ride already joined, no seats left, or
        // an event Utils.isEventValid rejects; a pending request disables it as "Request Sent";
        // otherwise it keeps its layout state.
        if(Utils.isEventValid(event.date_time)) {
            if (event.userid.equals(current_userid) || event.travellers_list.contains(current_userid) || seatCount <= 0 ) {
                request_ride.setVisibility(View.GONE);
            }else if (event.requested_users.contains(current_userid)) {
                request_ride.setText("Request Sent");
                request_ride.setTextColor(getResources().getColor(android.R.color.black));
                request_ride.setEnabled(false);
            }
        }else {
            request_ride.setVisibility(View.GONE);
        }
        user_name.setText(event.name);
        ride_time.setText(Utils.getDisplayDateTime(event.date_time));
        ride_seat_count.setText(event.seats);
        ride_seat_cost.setText(event.seat_price);

        // Vehicle text is set only when both make and model are non-empty, joined by a space.
        if (event.vehicle_details != null && !TextUtils.isEmpty(event.vehicle_details.make) && !TextUtils.isEmpty(event.vehicle_details.model)) {
            vehicleDetails.setText(String.format("%s %s", event.vehicle_details.make, event.vehicle_details.model));
        }

        String mobileNumber = getMobileNumber();
        // The call button appears only for a traveller other than the driver and only when the
        // driver's number was found.
        if (shouldShowMobileNumber(current_userid) && !TextUtils.isEmpty(mobileNumber)) {
                call_mobile.setVisibility(View.VISIBLE);
        }
        // The avatar URL comes from S3Helper keyed by the driver's userid, with the driver's name
        // passed alongside.
        user_image.setImageUrl(s3Helper.getUrl(event.userid), event.name, mImageLoader);
    }

    /**
     * This computes the endpoints and bounds; the route itself is drawn in onMapReady, here at
     * once when the map is already ready. Double.valueOf throws on a missing or non-numeric
     * coordinate.
     */
    private void drawRoute(Event event) {
        from_latlon = new LatLng(Double.valueOf(event.fromLatitude),
                Double.valueOf(event.fromLongitude));
        to_latlon = new LatLng(Double.valueOf(event.toLatitude),
                Double.valueOf(event.toLongitude));
        bounds = LatLngBounds.builder().include(from_latlon).include(to_latlon)
                .build();
        if (mMap != null) {
            onMapReady(mMap);
        }
    }

    private boolean shouldShowMobileNumber(String current_userid) {
        // True only when the user is not the driver but is listed among the travellers.
        return !event.userid.equals(current_userid) && event.travellers_list.contains(current_userid);
    }

    private void changeCamera(CameraUpdate update) {
        changeCamera(update, null, true);
    }

    /**
     * Animates with an optional callback, or jumps at once when animate is false; the one-argument
     * overload always animates.
     */
    private void changeCamera(CameraUpdate update, GoogleMap.CancelableCallback callback, boolean animate) {
        if (animate) {
            mMap.animateCamera(update, callback);
        } else {
            mMap.moveCamera(update);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on the user block and the request button are ignored until an event is loaded.
        switch (v.getId()) {
            case R.id.user_block:
                if (event != null) {
                    Intent profileIntent = new Intent(getActivity(), ProfileDetailActivity.class);
                    // CLEAR_TOP reuses an existing profile activity in the task instead of
                    // stacking another.
                    profileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    profileIntent.putExtra("bundle_user_id", event.userid);
                    profileIntent.putExtra("bundle_user_name", event.name);
                    startActivity(profileIntent);
                }
                break;
            case R.id.call_mobile:
                call();
                break;
            case R.id.request_ride:
                if(event != null) {
                    String mobile_verified = mSharedPreferences.getString("mobile_verified", "");
                    // Requesting needs mobile_verified to equal "true", ignoring case; request
                    // code 201 reaches onPositiveButtonClicked, which does not check it.
                    if (!TextUtils.isEmpty(mobile_verified) && mobile_verified.compareToIgnoreCase("true") == 0) {
                        Calendar selectedDateTime = Calendar.getInstance();
                        // The ride's date, formatted as day and month, goes into the confirmation
                        // message with both place names and the driver.
                        selectedDateTime.setTime(Utils.getStandardCalendar(event.date_time));
                        String requestConfirmMessage = String.format(getString(R.string.request_ride_confirmation_message), Utils.getDayMonthFormatted(selectedDateTime), event.from_location_name, event.to_location_name, event.name);
                        SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                                .setTitle(getString(R.string.request_ride_confirmation_title))
                                .setMessage(requestConfirmMessage)
                                .setPositiveButtonText("Request now")
                                .setNegativeButtonText("Cancel")
                                .setTargetFragment(this, 201).show();
                    }else {
                        Toast.makeText(getActivity(), "Please verify your phone in profile, before requesting ride.",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    public void call() {
        // ACTION_CALL dials at once rather than opening the dialer, which needs the CALL_PHONE
        // permission.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + getMobileNumber()));
        getActivity().startActivity(callIntent);
    }

    private String getMobileNumber() {
        // Takes the first traveller entry whose userid equals the driver's, so the number shown is
        // the driver's own.
        ArrayList<TravellerDetails> travellers_details = event.travellers_details;
        for(TravellerDetails tdetails : travellers_details) {
            if(tdetails.userid.equals(event.userid)) {
                mobileNumber = tdetails.mobile;
                break;
            }
        }
        return mobileNumber;
    }

    private void bookRide() {
        // Non-cancellable, and kept in progressFragment so onResume can tell an interrupted
        // booking.
        progressFragment = ProgressDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                .setMessage("Requesting Ride...").setCancelable(false).setCancelableOnTouchOutside(false).show();
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("userid", mSharedPreferences.getString("user_id", ""));
        params.put("access_token", mSharedPreferences.getString("access_token", ""));
        params.put("event_id", event_id);
        // Each booking asks for exactly one seat.
        params.put("seats_count", "1");
        DrabeTroStringRequest request = new DrabeTroStringRequest(Request.Method.POST,
                getString(R.string.url_base, getString(R.string.url_book_seat)),
                params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Success means a JSON body with a non-empty "result"; a body without that
                        // key shows no toast, and a parse failure is only logged.
                        String key = "result";
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.has(key)) {
                                String result = object.getString(key);
                                if (!TextUtils.isEmpty(result)) {
                                    // Refreshes the host's copy of the event and flags the ride
                                    // lists for reload.
                                    if (getActivity() != null && getActivity() instanceof RideDetailActivity) {
                                        ((RideDetailActivity) getActivity()).getEventDetails();
                                    }
                                    AppState.getInstance().setRefreshAllRides(true);
                                    request_ride.setText("Request Sent");
                                    request_ride.setEnabled(false);
                                    Toast.makeText(getActivity(), "Ride Requested Successfully.", Toast.LENGTH_SHORT).show();
                                    // Log ride request
                                    Utils.sendEvent("ride_details", "book_seat", "booked_days_before",
                                            Utils.daysBetween(Utils.getStandardCalendar(event.date_time), Calendar.getInstance(
                                                    DrabeTroApplication.getInstance().getLocale()).getTime()));
                                } else {
                                    Toast.makeText(getActivity(), "Rides Request Failed. Try Again.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached after every parsed or unparsed response, so the dialog never
                        // stays up after an answer.
                        progressFragment.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or server failures dismiss the dialog and invite a retry.
                        progressFragment.dismiss();
                        Toast.makeText(getActivity(), "Rides Request Failed. Try Again.", Toast.LENGTH_SHORT).show();
                    }
                });
        request.setTag(TAG);
        RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
        rq.add(request);
        rq.start();
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
            // Books directly; the dialog has already checked verification and the event.
            bookRide();
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    /**
     * The camera first centres on the stored current location, then, if the route bounds are
     * already known, refits to both ends with 80 px padding and draws the route. Bounds are set
     * only by drawRoute, which calls this again when the map became ready before the event loaded.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (mMap != null) {
            UiSettings uiSettings = mMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);
            try {
                // The location is stored as the raw long bits of each double; with nothing stored,
                // 0 bits decode to 0.0, giving (0, 0); any exception here is swallowed.
                LatLng latlon = new LatLng(
                        Double.longBitsToDouble(mSharedPreferences.getLong("current_location_lat", 0)),
                        Double.longBitsToDouble(mSharedPreferences.getLong("current_location_long", 0)));
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latlon)
                        .zoom(15.5f)
                        .build(); // Creates a CameraPosition from the builder
                changeCamera(
                        CameraUpdateFactory
                                .newCameraPosition(cameraPosition));
            }catch (Exception ex) {

            }
        }
        if (bounds != null) {
            // Fits both ends with 80 px padding, then a new RouteManager draws the path between
            // them in English.
            changeCamera(CameraUpdateFactory.newLatLngBounds(bounds, 80));
            RouteManager routeManager = new RouteManager(getActivity(), mMap, RouteManager.LANGUAGE_ENGLISH);
            routeManager.drawRoute(from_latlon, to_latlon, false);
        }
    }
}
