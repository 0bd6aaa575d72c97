/*
 * Shows the travellers of one ride event as a list, built from the event the hosting
 * RideDetailActivity supplies rather than from its own load. Confirmed travellers come first; when
 * the current user owns the event, requesters not yet on the travellers list follow. Each row can
 * open a profile, confirm a requester or dial a mobile number. Confirming goes through a dialog
 * whose positive button posts a confirm-seat request, and a success flips the row's confirmed flag
 * in place. All Volley requests share one tag so onPause can cancel them together, and mobile
 * numbers can also be fetched per profile and merged into rows by name.
 */
package com.drabetro.ride;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.drabetro.DrabeTroApplication;
import com.drabetro.R;
import com.drabetro.cache.SimpleImageLoader;
import com.drabetro.entity.Event;
import com.drabetro.entity.ProfileDetail;
import com.drabetro.entity.Traveller;
import com.drabetro.entity.TravellerDetails;
import com.drabetro.misc.DrabeTroGsonRequest;
import com.drabetro.misc.DrabeTroStringRequest;
import com.drabetro.misc.S3Helper;
import com.drabetro.misc.Utils;
import com.drabetro.profile.ProfileDetailActivity;
import com.drabetro.ui.CircularImageView;

import dev.seltadex.libs.actionbarplus.app.ActionBarListFragment;
import dev.seltadex.libs.actionbarplus.dialog.BaseDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.ProgressDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RideTravellerFragment extends ActionBarListFragment implements
        BaseDialogFragment.SimpleDialogListener,
        Response.Listener<ProfileDetail>, Response.ErrorListener {


    private static final String ARG_EVENT_ID = "event_id";
    private static final String ARG_EVENT = "event";
    /**
     * Volley tag set on the confirmation and profile requests, so cancelAll(TAG) in onPause
     * reaches them together.
     */
    private static final String TAG = "ride_travellers";

    /**
     * Read from the arguments and sent as the event_id parameter of the confirm request; the list
     * itself is built from the activity's event.
     */
    private String event_id;

    private SimpleImageLoader mImageLoader;

    /**
     * User id saved in default shared preferences, or an empty string when none is stored;
     * compared against the event owner and each row.
     */
    private String current_userid;
    /**
     * Progress dialog of the current confirmation; while it is still added, a request is taken to
     * be in flight.
     */
    private DialogFragment progressFragment;
    /**
     * Row picked in showConfirmMessage, held until the dialog's positive button or a resume
     * resends it.
     */
    private Traveller traveller;

    private SharedPreferences mSharedPreferences;

    /**
     * Backing list of the adapter; loadTravellers appends to it and markConfirmed and onResponse
     * change its items in place.
     */
    private ArrayList<Traveller> travellers = new ArrayList<Traveller>();
    /**
     * Maps each confirmed traveller's userid to the mobile from travellers_details; rebuilt on
     * every load.
     */
    private HashMap<String, String> mobileNumbers = new HashMap<String, String>();

    private Event event;
    /**
     * True only when the current user owns the event; gates requester rows, confirm buttons and
     * part of the call-button rule.
     */
    private boolean showOptions;

    private TravellerAdapter mAdapter;

    private S3Helper s3Helper;

    /**
     * Replaces the container's content with a new instance; commitAllowingStateLoss lets this run
     * after the activity saved its state, though the change is then not kept if that state is
     * restored.
     */
    public static void show(FragmentManager fm, String event_id) {
        Bundle args = new Bundle();
        args.putString(ARG_EVENT_ID, event_id);
        FragmentTransaction ft = fm.beginTransaction();
        RideTravellerFragment fragment = new RideTravellerFragment();
        fragment.setArguments(args);
        ft.replace(R.id.container, fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Builds the same arguments as show but leaves adding the fragment to the caller.
     */
    public static RideTravellerFragment newInstance(String event_id) {
        RideTravellerFragment fragment = new RideTravellerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EVENT_ID, event_id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor, needed for the framework to recreate the fragment; state comes
     * from the arguments.
     */
    public RideTravellerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        current_userid = mSharedPreferences.getString("user_id", "");
        if (getArguments() != null) {
            event_id = getArguments().getString(ARG_EVENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ride_traveller, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The event comes only from a RideDetailActivity host, and all code below reads it.
        if (getActivity() instanceof RideDetailActivity) {
            event = ((RideDetailActivity) getActivity()).getEvent();
        }
        mImageLoader = DrabeTroApplication.getInstance().getImageLoader();
        s3Helper = DrabeTroApplication.getInstance().getS3Helper();
        // Owner check; event.userid must be non-null for equals to run.
        if (event.userid.equals(current_userid)) {
            showOptions = true;
        }
        loadTravellers();
    }

    @Override
    public void onPause() {
        super.onPause();
        DrabeTroApplication.getInstance().getRequestQueue().cancelAll(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A confirmation cancelled in onPause calls nothing back: its dialog is still up, so it is
        // closed and the confirmation sent again.
        if (progressFragment != null && progressFragment.isAdded()) {
            progressFragment.dismiss();
            confirmRide(traveller);
        }
    }

    /**
     * Builds the rows once: confirmed travellers from travellers_details, then, for the owner,
     * requesters from requested_user_details. Example: travellers_list [B], requested [B, C]
     * viewed by the owner gives the confirmed row B and one unconfirmed row C; B is not added
     * twice.
     */
    private void loadTravellers() {
        storeMobileNumber();
        // Whether the viewer is among the confirmed travellers; the adapter uses it to decide
        // whether any call button shows.
        boolean currentUserConfirmed = false;
        for (String userId : event.travellers_list) {
            if (current_userid.equals(userId)) {
                currentUserConfirmed = true;
                break;
            }
        }

        for (int i = 0; i < event.travellers_details.size(); i++) {
            String userid = event.travellers_details.get(i).userid;
            // Entries with an empty or null userid get no row.
            if (!TextUtils.isEmpty(userid)) {
                Traveller traveller = new Traveller();
                traveller.userid = userid;
                traveller.confirmed = true;
                traveller.userName = event.travellers_details.get(i).name;
                traveller.mobileNumber = mobileNumbers.get(userid);
                travellers.add(traveller);
            }
        }

        if (showOptions) {
            for (int i = 0; i < event.requested_user_details.size(); i++) {
                String userid = event.requested_user_details.get(i).userid;
                if (!TextUtils.isEmpty(userid)) {
                    // A requester already in travellers_list is skipped, so they keep only their
                    // confirmed row.
                    if (!event.travellers_list.contains(userid)) {
                        Traveller traveller = new Traveller();
                        traveller.userid = userid;
                        traveller.userName = event.requested_user_details.get(i).name;
                        traveller.confirmed = false;
                        travellers.add(traveller);
                    }
                }
            }
        }

        setListShown(true);
        mAdapter = new TravellerAdapter(getActivity(), 0, travellers, currentUserConfirmed);
        setListAdapter(mAdapter);
    }

    /**
     * If two details share a userid, the later mobile overwrites the earlier one.
     */
    private void storeMobileNumber() {
        mobileNumbers.clear();
        for (TravellerDetails tDetails: event.travellers_details) {
            mobileNumbers.put(tDetails.userid, tDetails.mobile);
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled by back or outside touch, then posts a
     * confirm-seat request for one seat for the given traveller; the dialog is closed in both the
     * success and error callbacks.
     */
    public void confirmRide(final Traveller traveller) {
        progressFragment = ProgressDialogFragment
                .createBuilder(getActivity(), getActivity()
                        .getSupportFragmentManager())
                .setMessage("Confirming Ride...")
                .setCancelable(false).setCancelableOnTouchOutside(false)
                .show();
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("userid", mSharedPreferences.getString("user_id", ""));
        params.put("access_token", mSharedPreferences.getString("access_token", ""));
        params.put("event_id", event_id);
        params.put("friend_id", traveller.userid);
        params.put("seats_count", "1");
        DrabeTroStringRequest request = new DrabeTroStringRequest(Request.Method.POST,
                getString(R.string.url_base, getString(R.string.url_confirm_seat)), params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Success is a present, non-empty status value: {"status":"ok"} confirms
                        // the row, {"status":""} shows the failure toast, and a body without
                        // status shows no toast but still closes the dialog.
                        final String key = "status";
                        try {
                            JSONObject object = new JSONObject(response);
                            boolean hasStatus = object.has(key);
                            if (hasStatus) {
                                String result = object.getString(key);
                                if (!TextUtils.isEmpty(result)) {
                                    Toast.makeText(getActivity(), "Ride Confirmed Successfully.",
                                            Toast.LENGTH_SHORT).show();
                                    markConfirmed(traveller.userid);
                                } else {
                                    Toast.makeText(getActivity(), "Rides Confirmation Failed. Try" +
                                            " Again.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Rides Confirmation Failed. Try" +
                                    " Again.", Toast.LENGTH_SHORT).show();
                        }
                        // Reached after either branch and after a parse failure, so the dialog
                        // never stays open once a response arrives.
                        progressFragment.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressFragment.dismiss();
                Toast.makeText(getActivity(), "Rides Confirmation Failed. Try" +
                        " Again.", Toast.LENGTH_SHORT).show();
            }
        });
        request.setTag(TAG);
        RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
        rq.add(request);
        // Start is called on the shared queue after adding; the request runs once the queue is
        // running.
        rq.start();
    }

    /**
     * Marks only the first row with that userid and refreshes, so its confirm button hides and a
     * call button can appear.
     */
    private void markConfirmed(String userid) {
        for (Traveller traveller : travellers) {
            if (traveller.userid.equals(userid)) {
                traveller.confirmed = true;
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Saves the row for the positive-button callback and asks for confirmation; the message names
     * the user of the row at position, which matches the passed traveller when called from the
     * adapter.
     */
    public void showConfirmMessage(Traveller traveller, int position) {
        this.traveller = traveller;

        Calendar selectedDateTime = Calendar.getInstance();
        selectedDateTime.setTime(Utils.getStandardCalendar(event.date_time));

        String requestConfirmMessage = String.format(getString(R.string
                        .confirm_ride_confirmation_message),
                Utils.getUserName(travellers.get(position).userid));
        // Targeting this fragment with request code 201 routes the dialog's button clicks to
        // onPositiveButtonClicked and onNegativeButtonClicked.
        SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                .setTitle(getString(R.string.confirm_ride_confirmation_title))
                .setMessage(requestConfirmMessage)
                .setPositiveButtonText("Confirm Now")
                .setNegativeButtonText("Cancel")
                .setTargetFragment(this, 201)
                .show();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        final Traveller traveller = mAdapter.getItem(position);
        Intent profileIntent = new Intent(getActivity(), ProfileDetailActivity.class);
        // CLEAR_TOP reuses an existing profile screen in the task instead of stacking another on
        // top.
        profileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        profileIntent.putExtra("bundle_user_id", traveller.userid);
        profileIntent.putExtra("bundle_user_name", Utils.getUserName(traveller.userid));
        startActivity(profileIntent);
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // The request code is not checked; it confirms the traveller saved by showConfirmMessage.
        confirmRide(traveller);
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
    }

    /**
     * Sends one request per id; each response arrives on its own through onResponse, in no fixed
     * order.
     */
    public void fetchMobileNumbers(ArrayList<String> userIds) {
        for (String userId: userIds) {
            fetchMobileNumber(userId);
        }
    }

    public void fetchMobileNumber(String userId) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("userid", mSharedPreferences.getString("user_id", ""));
        params.put("access_token", mSharedPreferences
                .getString("access_token", ""));
        // With an empty id no friend_id is sent.
        if (!TextUtils.isEmpty(userId)) {
            params.put("friend_id", userId);
        }
        // Parsed into ProfileDetail; this fragment is both the success and error listener.
        DrabeTroGsonRequest<ProfileDetail> request = new DrabeTroGsonRequest<ProfileDetail>(
                Request.Method.POST, getString(R.string.url_base,
                getString(R.string.url_my_profile_detail)),
                ProfileDetail.class, null, params, this, this);
        request.setTag(TAG);
        RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
        rq.add(request);
        rq.start();
    }

    /**
     * A failed profile fetch leaves the row's mobile number as it was.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onResponse(ProfileDetail response) {
        // Matches by display name, not userid: the first row whose userName equals the profile
        // name gets its mobile and the list redraws; rows need a non-null userName.
        for (Traveller traveller : travellers) {
            if (traveller.userName.equals(response.result.data.name)) {
                traveller.mobileNumber = response.result.data.mobile;
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Renders one row per traveller; currentUserConfirmed is fixed when the adapter is built.
     */
    private class TravellerAdapter extends ArrayAdapter<Traveller> implements View.OnClickListener {

        private LayoutInflater mInflater;
        private boolean currentUserConfirmed;

        public TravellerAdapter(Context context, int resource, List<Traveller> objects, boolean
                currentUserConfirmed) {
            // Resource 0 is never used, because getView inflates its own row layout.
            super(context, resource, objects);
            this.currentUserConfirmed = currentUserConfirmed;
            mInflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_traveller_list, parent, false);
            }

            // Child lookups go through ViewHolder, so a recycled row does findViewById only once
            // per id.
            TextView name = ViewHolder.get(convertView, R.id.name);
            CircularImageView image = ViewHolder.get(convertView, R.id.image);
            final Button confirm_ride = ViewHolder.get(convertView, R.id.confirm_ride);
            Button call = ViewHolder.get(convertView, R.id.call);
            // The confirm button shares the adapter's onClick, which finds the row from the list
            // position of the view.
            confirm_ride.setOnClickListener(this);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent profileIntent = new Intent(getActivity(), ProfileDetailActivity.class);
                    profileIntent.putExtra("bundle_user_id", getItem(position).userid);
                    profileIntent.putExtra("bundle_user_name", Utils.getUserName(getItem(position).userid));
                    startActivity(profileIntent);
                }
            });

            final Traveller traveller = getItem(position);
            if (traveller != null) {
                final String nameStr = Utils.getUserName(traveller.userid);
                name.setText(traveller.userName);
                // Confirm shows only for the owner on unconfirmed rows.
                confirm_ride.setVisibility(showOptions &&
                        !traveller.confirmed ? View.VISIBLE : View.GONE);
                // A call button needs the viewer confirmed, a different row user, a known number,
                // and the viewer being owner or the row being the owner. Example: a confirmed
                // non-owner sees it only on the owner's row.
                if (currentUserConfirmed && !current_userid.equals(traveller.userid)
                        && !TextUtils.isEmpty(traveller.mobileNumber)
                        && (showOptions || event.userid.equals(traveller.userid))) {
                    showCallButton(call, traveller);
                } else {
                    call.setVisibility(View.GONE);
                }
                // Avatar URL comes from the S3 helper by userid; the name is passed alongside to
                // the image view.
                image.setImageUrl(s3Helper.getUrl(traveller.userid), nameStr, mImageLoader);
            }
            return convertView;
        }

        private void showCallButton(Button call, final Traveller traveller) {
            // Even after the checks in getView, the button stays hidden for unconfirmed rows.
            call.setVisibility(traveller.confirmed ? View.VISIBLE : View.GONE);
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.call) {
                        call(traveller.mobileNumber);
                    }
                }
            });
        }

        public void call(String mobileNumber) {
            // ACTION_CALL dials at once rather than opening the dialer, which needs the CALL_PHONE
            // permission.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + mobileNumber));
            getActivity().startActivity(callIntent);
        }

        @Override
        public void onClick(View v) {
            // A view that is no longer in the list yields INVALID_POSITION, and the click is then
            // ignored.
            int position = getListView().getPositionForView(v);
            if (position != ListView.INVALID_POSITION) {
                if (v.getId() == R.id.call) {
                    Toast.makeText(getActivity(), "Mobile Number not given.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    showConfirmMessage(getItem(position), position);
                }
            }
        }
    }

    /**
     * Caches child views in a SparseArray kept as the row's tag, keyed by id; the first lookup per
     * id calls findViewById, later ones reuse it. The row's tag must not be used for anything
     * else.
     */
    public static class ViewHolder {
        @SuppressWarnings("unchecked")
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

}
