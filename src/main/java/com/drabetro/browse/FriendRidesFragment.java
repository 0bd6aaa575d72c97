/*
 * Shows the rides of the user's friends, fetched in a single request with no paging. loadEvents
 * posts the user id and token tagged "feed". onResponse hands the result to setEvents, which keeps
 * it in mEvents and builds a new adapter over its list. mEvents is written to the instance state;
 * when onCreate restores it, onActivityCreated shows it without a request. onPause cancels the
 * tagged request, and onResume sends it again if one was pending.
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
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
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

public class FriendRidesFragment extends ActionBarListFragment implements
        Listener<Events>, ErrorListener {

    /**
     * Differs from the "all" tag in AllRidesFragment, so pausing this fragment leaves that
     * fragment's requests alone.
     */
    private static final String TAG = "feed";
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * A new adapter is made by each setEvents call, and this stays null until the first rides
     * arrive.
     */
    private RideAdapter mAdapter;
    /**
     * The last response shown; onSaveInstanceState saves it.
     */
    private Events mEvents;
    private S3Helper s3Helper;
    private SharedPreferences mSharedPreferences;
    private SimpleImageLoader mImageLoader;
    /**
     * True while a request is out. onPause cancels it and notes that in mCancelled, so onResume
     * sends it again.
     */
    private boolean mLoading;
    private boolean mCancelled;
    public FriendRidesFragment() {
    }

    public static void show(FragmentManager fm) {
        Bundle args = new Bundle();
        FragmentTransaction ft = fm.beginTransaction();
        FriendRidesFragment fragment = new FriendRidesFragment();
        fragment.setArguments(args);
        ft.replace(R.id.container, fragment);
        ft.commitAllowingStateLoss();
    }

    public static FriendRidesFragment newInstance(String type) {
        FriendRidesFragment fragment = new FriendRidesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mImageLoader = DrabeTroApplication.getInstance().getImageLoader();
        s3Helper = DrabeTroApplication.getInstance().getS3Helper();
        if (savedInstanceState != null) {
            mEvents = (Events) savedInstanceState
                    .getSerializable("events");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupSwipeRefresh(view);
        super.onViewCreated(view, savedInstanceState);

    }

    private void setupSwipeRefresh(View view) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        mSwipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }
    
    /**
     * Sends the same request again, and with no paging the response replaces the whole list.
     */
    protected void refresh() {
        loadEvents();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This text appears whenever the list is shown with no rows, including after an error.
        setEmptyText("Your friends are waiting for u. Lets share our ride.");
        super.onActivityCreated(savedInstanceState);
        // Restored rides are shown at once; otherwise the progress view stays until a response or
        // an error arrives.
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
        DrabeTroApplication.getInstance().getRequestQueue()
        .cancelAll(TAG);
        // Volley does not deliver responses for cancelled requests, so mLoading would stay true.
        // mCancelled records that a reload is owed.
        mCancelled = mLoading;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so one pause leads to at most one resend.
        if (mCancelled) {
            mCancelled = false;
            loadEvents();
        }
    }

    private void loadEvents() {
        // Every call sends a request; unlike the all-rides list, no page or date is added.
        mLoading = true;
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        // Missing preferences are sent as empty strings.
        params.put("userid", mSharedPreferences.getString("user_id", ""));
        params.put("access_token", mSharedPreferences.getString("access_token", ""));

        DrabeTroGsonRequest<Events> request = new DrabeTroGsonRequest<Events>(
                Method.POST,
                getString(R.string.url_base, getString(R.string.url_friends_activity)),
                Events.class, null, params, this, this);
        request.setTag(TAG);
        RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
        rq.add(request);
        rq.start();

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Showing the list swaps the progress view for the empty text when a first load fails, and
        // the swipe indicator is stopped.
        mLoading = false;
        setEmptyText("Your friends are waiting for u. Lets share our ride.");
        setListShown(true);
        mSwipeRefreshLayout.setRefreshing(false);
        Utils.handleError(getActivity(), error);
    }

    @Override
    public void onResponse(Events response) {
        setEvents(response);
    }

    private void setEvents(Events response) {
        // Keeping the response lets it survive recreation through onSaveInstanceState.
        mEvents = response;
        mLoading = false;
        setListShown(true);
        mSwipeRefreshLayout.setRefreshing(false);
        // ArrayAdapter uses the given list as its own storage, so the adapter and mEvents share
        // the same rows.
        mAdapter = new RideAdapter(getActivity(), 0, response.result.data);
        setListAdapter(mAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("events", mEvents);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // mAdapter is the one from the last setEvents call, and position indexes its list.
        Event event = mAdapter.getItem(position);
        final String event_id = "" + event.id;
        Intent eventIntent = new Intent(getActivity(), RideDetailActivity.class);
        eventIntent.putExtra("bundle_event_id", event_id);
        eventIntent.putExtra("bundle_event", event);
        startActivity(eventIntent);
    }

    /**
     * Same row layout and binding as the all-rides adapter, but built over a fixed list instead of
     * filled through setData.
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
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.item_search_ride_list, parent, false);
            }
            TextView name = ViewHolder.get(convertView, R.id.name);
            CircularImageView image = ViewHolder
                    .get(convertView, R.id.image);
            TextView route_name = ViewHolder.get(convertView,
                    R.id.route_name);
            TextView time = ViewHolder.get(convertView, R.id.time);
            Event event = getItem(position);

            if (event != null) {
                if (event.user_type.startsWith("owner")) {

                }
                name.setText(event.name);
                CharSequence ride_name = new StringBuilder()
                        .append(event.from_location_name).append(" to ")
                        .append(event.to_location_name);
                route_name.setText(ride_name);
                time.setText(Utils.getDisplayDateTime(event.date_time));
                // The image URL is built by S3Helper from the event's userid.
                image.setImageUrl(s3Helper.getUrl(event.userid), event.name, mImageLoader);
            }

            return convertView;
        }

    }

    /**
     * Same tag-based cache as in AllRidesFragment: each row keeps a SparseArray of its children,
     * so findViewById runs once per id. The row's tag must hold nothing else, or the cast throws
     * ClassCastException.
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
