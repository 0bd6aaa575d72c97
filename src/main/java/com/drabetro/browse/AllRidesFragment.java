/*
 * Shows a paged list of rides from the browse endpoint and loads the next page as the user scrolls
 * near the end. loadEvents posts a request tagged "all" with the page number in mNextPage.
 * onResponse hands the result to setEvents, which replaces the adapter's rows for page one or
 * appends them for later pages, then stores total_pages and advances mNextPage. A swipe to
 * refresh, or an AppState flag seen in onResume, resets paging so the next response starts the
 * list over. onPause cancels the tagged request and onResume sends it again.
 */
package com.drabetro.browse;

import android.annotation.SuppressLint;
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
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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
import com.drabetro.entity.AllEvents;
import com.drabetro.entity.Event;
import com.drabetro.misc.AppState;
import com.drabetro.misc.DrabeTroGsonRequest;
import com.drabetro.misc.S3Helper;
import com.drabetro.misc.Utils;
import com.drabetro.ride.RideDetailActivity;
import com.drabetro.ui.CircularImageView;

import dev.seltadex.libs.actionbarplus.app.ActionBarListFragment;

import java.util.List;

public class AllRidesFragment extends ActionBarListFragment implements
        Listener<AllEvents>, ErrorListener, OnScrollListener {

    private static final String TAG = "all";
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RideAdapter mAdapter;
    private AllEvents mEvents;
    private S3Helper s3Helper;
    private SharedPreferences mSharedPreferences;
    private SimpleImageLoader mImageLoader;
    /**
     * Page number sent in the next request; it starts at 1 and goes up by one after each
     * successful response.
     */
    private int mNextPage = 1;
    /**
     * Page count from the last response, or -1 before any response, which loadEvents reads as no
     * limit known yet.
     */
    private int mTotalPages = -1;
    /**
     * Set when onScroll starts a page load, so repeated scroll callbacks don't send duplicate
     * requests. It is cleared in setEvents and onErrorResponse.
     */
    private boolean mIsLoadingMore;
    /**
     * Last state passed to onScrollStateChanged; onScroll loads more only while it is not idle.
     */
    private int mCurrentScrollState;
    /**
     * True while a request is out. onPause cancels it and notes that in mCancelled, so onResume
     * sends it again.
     */
    private boolean mLoading;
    private boolean mCancelled;

    public AllRidesFragment() {
    }

    /**
     * Replaces whatever is in R.id.container with a new instance, committing even if the activity
     * state was already saved.
     */
    public static void show(FragmentManager fm) {
        Bundle args = new Bundle();
        FragmentTransaction ft = fm.beginTransaction();
        AllRidesFragment fragment = new AllRidesFragment();
        fragment.setArguments(args);
        ft.replace(R.id.container, fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * The type argument is not stored, and the arguments bundle stays empty.
     */
    public static AllRidesFragment newInstance(String type) {
        AllRidesFragment fragment = new AllRidesFragment();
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
        // Restores rides written by onSaveInstanceState; onActivityCreated then shows them instead
        // of sending a request.
        if (savedInstanceState != null) {
            mEvents = (AllEvents) savedInstanceState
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
     * Resetting both counters lets loadEvents send page 1 even after the last page was reached,
     * and makes setEvents replace the rows instead of appending them.
     */
    protected void refresh() {
        mTotalPages = -1; mNextPage = 1;
        loadEvents();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText("Sharing rides is fun :) Common lets try it.");
        // Scroll callbacks drive both image loading and paging; see onScrollStateChanged and
        // onScroll.
        getListView().setOnScrollListener(this);
        mAdapter = new RideAdapter(getActivity(), 0);
        setListAdapter(mAdapter);
        // A new instance starts with mNextPage at 1, so restored rides go in as page one. Without
        // them the progress view shows until the first response or error.
        if (mEvents != null) {
            setEvents(mEvents);
        } else {
            setListShown(false);
            loadEvents();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A refresh asked for through AppState wins over resending a cancelled request, because
        // refresh reloads from page one anyway. The flag is cleared first so the next resume does
        // not reload again.
        if(AppState.getInstance().shouldRefreshAllRides()) {
            AppState.getInstance().setRefreshAllRides(false);
            refresh();
        } else if (mCancelled) {
            loadEvents();
        }
        // Cleared in every case, so one cancelled request is resent at most once.
        mCancelled = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Volley does not deliver responses for cancelled requests, so mLoading would stay true.
        // It is copied into mCancelled so onResume knows a reload is owed.
        DrabeTroApplication.getInstance().getRequestQueue()
        .cancelAll(TAG);
        mCancelled = mLoading;
    }

    private void loadEvents() {
        // Example: with total_pages 3, mNextPage becomes 4 after page 3 arrives. No further
        // request is sent until refresh resets the counters.
        if(mTotalPages == -1 || mNextPage <= mTotalPages) {
            mLoading = true;
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            // Empty strings are sent when no user id or token has been saved.
            params.put("userid", mSharedPreferences.getString("user_id", ""));
            params.put("access_token", mSharedPreferences.getString("access_token", ""));
            params.put("page", ""+mNextPage);
            params.put("date", Utils.getCurrentFormattedDateTime());

            DrabeTroGsonRequest<AllEvents> request = new DrabeTroGsonRequest<AllEvents>(
                    Method.POST,
                    getString(R.string.url_base, getString(R.string.url_browse_rides)),
                    AllEvents.class, null, params, this, this);
            request.setTag(TAG);
            RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
            rq.add(request);
            rq.start();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Showing the list swaps the progress view for the empty text and stops the refresh
        // indicator. A failed page can be asked for again by scrolling.
        mLoading = mIsLoadingMore = false;
        setEmptyText("Sharing rides is fun :) Common lets try it.");
        setListShown(true);
        mSwipeRefreshLayout.setRefreshing(false);
        Utils.handleError(getActivity(), error);
    }

    @Override
    public void onResponse(AllEvents response) {
        setEvents(response);
    }

    private void setEvents(AllEvents response) {
        // Clearing both flags lets onScroll ask for the next page and tells onPause that nothing
        // is pending.
        mLoading = mIsLoadingMore = false;
        // mNextPage is 1 for a first load, a refresh or a restore, so the rows are replaced. Any
        // later page is appended to the adapter, and also to mEvents when it holds restored rides.
        if(mNextPage==1) {
            mAdapter.setData(response.result.data, false);
        } else {
            if(mEvents != null) { mEvents.result.data.addAll(response.result.data); }
            mAdapter.setData(response.result.data, true);
        }
        // Read from every response, so the paging limit follows the latest count the server
        // reports.
        mTotalPages = response.result.total_pages;
        // Advances even when the response had no rows.
        mNextPage ++;
        mSwipeRefreshLayout.setRefreshing(false);
        mAdapter.notifyDataSetChanged();
        setListShown(true);
    }
    

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back.
        outState.putSerializable("events", mEvents);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The row's Event is passed whole, and its id is also passed as a string.
        Event event = mAdapter.getItem(position);
        final String event_id = "" + event.id;
        Intent eventIntent = new Intent(getActivity(), RideDetailActivity.class);
        eventIntent.putExtra("bundle_event_id", event_id);
        eventIntent.putExtra("bundle_event", event);
        startActivity(eventIntent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mCurrentScrollState = scrollState;
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                mImageLoader.startProcessingQueue();
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mImageLoader.startProcessingQueue();
                break;
            // Image loading pauses during a fling and resumes once the list is touched or idle, so
            // images are not fetched for rows that fly past.
            case OnScrollListener.SCROLL_STATE_FLING:
                mImageLoader.stopProcessingQueue();
                break;
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // True once the row after the last visible one is the final row. Example: rows 15 to 18
        // visible out of 20 gives 15 + 4 + 1 = 20 >= 20, so the load starts one row before the
        // end.
        final boolean loadPast = firstVisibleItem + visibleItemCount + 1 >= totalItemCount;
        // mCurrentScrollState is 0 until the first state change, and 0 is the idle value. Layout
        // passes alone therefore never start a load; only user scrolling does.
        if(mCurrentScrollState != OnScrollListener.SCROLL_STATE_IDLE
                && !mIsLoadingMore && loadPast) {
            mIsLoadingMore = true;
            loadEvents();
        }
    }

    /**
     * Row adapter for rides; it starts empty and is filled through setData.
     */
    private class RideAdapter extends ArrayAdapter<Event> {

        private LayoutInflater mInflater;

        public RideAdapter(Context context, int resource) {
            super(context, resource);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @SuppressLint("NewApi")
        public void setData(List<Event> data, boolean add) {
            if(!add) {
                clear();
            }
            // ArrayAdapter.addAll exists from Honeycomb on. Older versions add each event in turn
            // and skip a null list.
            if (com.android.volley.misc.Utils.hasHoneycomb()) {
                addAll(data);
            } else if (data != null) {
                for (Event event : data) {
                    add(event);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and their children are looked up through the ViewHolder
            // cache.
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
                // The route text reads "<from> to <to>".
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
     * Caches a row's child views in a SparseArray kept as the row's tag, so findViewById runs once
     * per id per row. The tag must hold nothing else, or the cast throws ClassCastException.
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
            // A child that is not found is stored as null and looked up again on the next call.
            if (childView == null) {
                childView = view.findViewById(id);
                viewHolder.put(id, childView);
            }
            // The cast is unchecked: the caller's target type decides it, and a mismatch throws
            // ClassCastException at the call site.
            return (T) childView;
        }
    }

}
