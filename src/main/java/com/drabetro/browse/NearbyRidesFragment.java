/*
 * Shows rides near the signed-in user as a pull-to-refresh list and opens a ride's detail screen
 * on tap. loadEvents posts the stored user id and access token to the around-me endpoint, and this
 * fragment receives both the success and the error callback. A success goes through setEvents,
 * which builds a RideAdapter over result.data. The last Events is kept in mEvents and written to
 * the saved state, so a recreated fragment redraws without a new request. onPause cancels requests
 * tagged "feed" and onResume resends one that was cut off.
 */
package com.drabetro.browse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.drabetro.DrabeTroApplication;
import com.drabetro.R;
import com.drabetro.cache.SimpleImageLoader;
import com.drabetro.entity.Event;
import com.drabetro.entity.Events;
import com.drabetro.misc.DrabeTroGsonRequest;
import com.drabetro.misc.S3Helper;
import com.drabetro.misc.Utils;
import com.drabetro.ride.RideDetailActivity;
import com.drabetro.ui.CircularImageView;

import dev.seltadex.libs.actionbarplus.app.ActionBarListFragment;

import java.util.List;

public class NearbyRidesFragment extends ActionBarListFragment implements Response.Listener<Events>,
        Response.ErrorListener {

    /**
     * Tag set on every request from loadEvents. onPause cancels by it, which also drops any other
     * request in the shared queue that carries the same tag.
     */
    private static final String TAG = "feed";

    /**
     * Rebuilt on each setEvents call; onListItemClick reads the tapped Event from it.
     */
    private RideAdapter mAdapter;

    /**
     * Last loaded result. It is null until the first response or a restore, and it is the value
     * written to the saved state.
     */
    private Events mEvents;

    private SimpleImageLoader mImageLoader;

    private S3Helper s3Helper;

    private SharedPreferences mSharedPreferences;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * True while a request is out. onPause cancels it and notes that in mCancelled, so onResume
     * sends it again.
     */
    private boolean mLoading;
    private boolean mCancelled;

    /**
     * Puts a new instance into R.id.container, replacing whatever is there.
     * commitAllowingStateLoss lets this run after the activity has saved its state, but the change
     * may then be lost if the activity is recreated.
     */
    public static void show(FragmentManager fm) {
        Bundle args = new Bundle();

        FragmentTransaction ft = fm.beginTransaction();

        NearbyRidesFragment fragment = new NearbyRidesFragment();
        fragment.setArguments(args);
        ft.replace(R.id.container, fragment);
        ft.commitAllowingStateLoss();
    }

    public static NearbyRidesFragment newInstance(String type) {
        NearbyRidesFragment fragment = new NearbyRidesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public NearbyRidesFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Read in loadEvents for the user id and the token.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mImageLoader = DrabeTroApplication.getInstance().getImageLoader();
        s3Helper = DrabeTroApplication.getInstance().getS3Helper();
        // A saved list is restored here so onActivityCreated can show it without a network call.
        if (savedInstanceState != null) {
            mEvents = (Events) savedInstanceState.getSerializable("events");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupSwipeRefresh(view);
        super.onViewCreated(view, savedInstanceState);
    }

    private void setupSwipeRefresh(View view) {
        // The layout fragment_feed must contain a SwipeRefreshLayout with id swiperefresh, or this
        // setup throws.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);

        // Set the color scheme of the SwipeRefreshLayout by providing 4 color resource ids
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);

        // Set the listener to be notified when a refresh is triggered via the swipe gesture
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts a new request even if one is already out, and each answer replaces
                // the list.
                refresh();
            }
        });
    }

    protected void refresh() {
        loadEvents();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setEmptyText("No Rides near you :( Lets share our ride.");

        super.onActivityCreated(savedInstanceState);
        // Cached or restored data is drawn at once. Otherwise the list stays hidden until
        // setEvents or onErrorResponse calls setListShown(true).
        if (mEvents != null) {
            setEvents(mEvents);
        } else {
            setListShown(false);
            loadEvents();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled request reports to neither listener. So mLoading is still true here when a
        // load was in flight, and that value is carried into mCancelled.
        DrabeTroApplication.getInstance().getRequestQueue().cancelAll(TAG);
        mCancelled = mLoading;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resends only a request that onPause cut off; a load that already finished is not
        // repeated.
        if (mCancelled) {
            mCancelled = false;
            loadEvents();
        }
    }

    private void loadEvents() {
        // Cleared again by setEvents or onErrorResponse.
        mLoading = true;
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        // Missing preferences are sent as empty strings; the request is not skipped.
        params.put("userid", mSharedPreferences.getString("user_id", ""));
        params.put("access_token", mSharedPreferences.getString("access_token", ""));
        // POST whose URL is url_base formatted with url_around_me. This fragment is both the
        // success listener and the error listener.
        DrabeTroGsonRequest<Events> request = new DrabeTroGsonRequest<Events>(Request.Method.POST,
                getString(R.string.url_base, getString(R.string.url_around_me)), Events.class, null,
                params, this, this);
        request.setTag(TAG);
        RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
        rq.add(request);
        rq.start();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Keeps any rows already shown, restores the empty text, stops the refresh spinner and
        // passes the error with the activity to Utils.handleError.
        mLoading = false;
        setEmptyText("No Rides near you :( Lets share our ride.");
        setListShown(true);
        mSwipeRefreshLayout.setRefreshing(false);
        Utils.handleError(getActivity(), error);
    }

    @Override
    public void onResponse(Events response) {
        setEvents(response);
    }

    private void setEvents(Events response) {
        // Shared by the network path and the restore path in onActivityCreated. It always replaces
        // the adapter rather than updating the old one.
        mEvents = response;
        mLoading = false;
        setListShown(true);
        mSwipeRefreshLayout.setRefreshing(false);

        // Resource 0 is never inflated, because getView inflates item_search_ride_list itself.
        mAdapter = new RideAdapter(getActivity(), 0, response.result.data);
        setListAdapter(mAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This may store null when no load has finished; onCreate then leaves mEvents null and a
        // new load runs.
        outState.putSerializable("events", mEvents);
    }



    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);

        Event event = mAdapter.getItem(position);
        // The long id becomes its decimal text (42 gives "42"). It is sent alongside the whole
        // serialized Event.
        String event_id = event.id + "";
        Intent eventIntent = new Intent(getActivity(), RideDetailActivity.class);
        eventIntent.putExtra("bundle_event_id", event_id);
        eventIntent.putExtra("bundle_event", event);
        startActivity(eventIntent);
    }

    /**
     * Binds each Event to a row showing name, route, date and the user's image, and reuses
     * recycled rows.
     */
    private class RideAdapter extends ArrayAdapter<Event> {

        private LayoutInflater mInflater;

        public RideAdapter(Context context, int resource, List<Event> objects) {
            super(context, resource, objects);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // Recycled rows are reused; only a fresh row is inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.item_search_ride_list, parent, false);
            }
            // ViewHolder caches these lookups on the row, so recycled rows skip findViewById.
            TextView name = ViewHolder.get(convertView, R.id.name);
            CircularImageView image = ViewHolder.get(convertView, R.id.image);
            TextView route_name = ViewHolder.get(convertView, R.id.route_name);
            TextView time = ViewHolder.get(convertView, R.id.time);
            Event event = getItem(position);
            if (null != event) {
                if (event.user_type.startsWith("owner")) {

                }
                name.setText(event.name);
                // For example, from "A" and to "B" gives the route line "A to B".
                CharSequence ride_name = event.from_location_name + " to " + event.to_location_name;
                route_name.setText(ride_name);
                time.setText(Utils.getDisplayDateTime(event.date_time));
                // The image URL comes from S3Helper for the event's userid and is fetched through
                // the shared image loader.
                image.setImageUrl(s3Helper.getUrl(event.userid), event.name, mImageLoader);
            }
            return convertView;
        }
    }

    /**
     * Per-row cache of child lookups, kept in the row's tag as a SparseArray keyed by view id. The
     * tag must not be used for anything else, or the cast fails. A child that is not found is
     * cached as null and looked up again on each call. The return type follows the caller's
     * target, so a wrong type fails with ClassCastException at the call site.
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
