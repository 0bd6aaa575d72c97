/*
 * Shows a ride history list inside a tabbed parent that has a shared scrolling header. It loads
 * the rides with a POST tagged TAG, for the signed-in user or, when the arguments carry
 * "bundle_user_id", for that friend. It keeps the response across recreation and reloads after a
 * pause cancelled a load or when the ride detail screen returns RESULT_FIRST_USER. A placeholder
 * row sits above the rides so the list can scroll under the parent's header, which is why list
 * positions are offset by one. Scroll events and adjustScroll calls keep the parent header in
 * step, and each event carries this tab's position.
 */
package com.drabetro.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.drabetro.DrabeTroApplication;
import com.drabetro.R;
import com.drabetro.entity.Event;
import com.drabetro.entity.Events;
import com.drabetro.misc.DrabeTroGsonRequest;
import com.drabetro.misc.Utils;
import com.drabetro.ride.RideDetailActivity;
import com.drabetro.ui.ScrollFragmentCallback;
import com.drabetro.ui.ScrollTabCallback;

import dev.seltadex.libs.actionbarplus.app.ActionBarListFragment;

import java.util.List;

public class RidesListFragment extends ActionBarListFragment implements
		Response.Listener<Events>, Response.ErrorListener,
		ScrollFragmentCallback, AbsListView.OnScrollListener {

	private static final String TAG = "ride_list";
	private static final String ARG_POSITION = "position2";

	private int mPosition;
	private Events mEvents;
	private ScrollTabCallback mScrollTabHolder;
	private RideAdapter mAdapter;
	private SharedPreferences mSharedPreferences;
	private String mUserId;
	private ListView mListView;
	/**
	 * mLoading is true from sending a request until either callback runs; mCancelled records that
	 * onPause cancelled such a request, so onResume sends it again.
	 */
	private boolean mLoading, mCancelled;

	/**
	 * Writes the position into the caller's bundle before using it as the arguments, so bundle
	 * must not be null; it also carries the friend id.
	 */
	public static RidesListFragment newInstance(int position, Bundle bundle) {
		RidesListFragment f = new RidesListFragment();
		bundle.putInt(ARG_POSITION, position);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		if (savedInstanceState != null) {
			// A restored list lets onActivityCreated skip the network.
			mEvents = (Events) savedInstanceState.getSerializable("events");
		}
		if (getArguments() != null) {
			mUserId = getArguments().getString("bundle_user_id");
		}
		// Arguments are required here; newInstance always sets them.
		mPosition = getArguments().getInt(ARG_POSITION);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rides_list, container,
				false);
		mListView = (ListView) view.findViewById(android.R.id.list);
		// Placeholder row at list position 0 that leaves room for the parent's header; adapter
		// item n sits at list position n+1.
		View placeHolderView = inflater.inflate(
				R.layout.view_header_placeholder, mListView, false);
		mListView.addHeaderView(placeHolderView);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	protected void refresh() {
		loadEvents();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Casting a null parent does not throw, so mScrollTabHolder can be null; onScroll
			// checks for that.
			mScrollTabHolder = (ScrollTabCallback) getParentFragment();
		} catch (Exception e) {
			throw new ClassCastException(
					"Target Fragment must implement ScrollTabHolder");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mScrollTabHolder = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView.setOnScrollListener(this);
		setEmptyText("We haven't met you on road. Its cool, give a try :)");
		if (mEvents != null) {
			setEvents(mEvents);
		} else {
			// Hides the list behind the progress view until onResponse or onErrorResponse calls
			// setListShown(true).
			setListShown(false);
			loadEvents();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mCancelled) {
			mCancelled = false;
			loadEvents();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels in-flight requests tagged with TAG so their responses do not arrive after pause;
		// onResume sends a cancelled load again.
		mCancelled = mLoading;
		DrabeTroApplication.getInstance().getRequestQueue()
				.cancelAll(TAG);
	}

	private void loadEvents() {
		ArrayMap<String, String> params = new ArrayMap<String, String>();
		params.put("userid",
				mSharedPreferences.getString("user_id", ""));
		params.put("access_token",
				mSharedPreferences.getString("access_token", ""));
		// Without a friend id the server gets only the signed-in user's credentials; with one, the
		// id is added as friend_id.
		if (!TextUtils.isEmpty(mUserId)) {
			params.put("friend_id", mUserId);
		}
		DrabeTroGsonRequest<Events> request = new DrabeTroGsonRequest<Events>(
				Request.Method.POST, getString(R.string.url_base,
						getString(R.string.url_my_activity)), Events.class,
				null, params, this, this);
		request.setTag(TAG);
		mLoading = true;
		RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
		rq.add(request);
		rq.start();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		mLoading = false;
		// On error the list is shown empty with the fallback text, and the error itself goes to
		// Utils.handleError.
		setEmptyText("We haven't met you on road. Its cool, give a try :)");
		setListShown(true);
		Utils.handleError(getActivity(), error);
	}

	@Override
	public void onResponse(Events response) {
		mLoading = false;
		setEvents(response);
	}

	private void setEvents(Events response) {
		mEvents = response;
		setListShown(true);
		// Each load replaces the adapter, and the new adapter holds response.result.data as its
		// backing list.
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
		// position 0 is the header placeholder
		if (position != 0) {
			// For example, tapping list position 3 opens adapter item 2. Request code 200 is
			// started on the activity and matched in onActivityResult below.
			Event event = mAdapter.getItem(position - 1);
			String event_id = "" + event.id;
			Intent eventIntent = new Intent(getActivity(),
					RideDetailActivity.class);
			eventIntent.putExtra("bundle_event_id", event_id);
			eventIntent.putExtra("bundle_event", event);
			getActivity().startActivityForResult(eventIntent, 200);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 200:
			// RESULT_FIRST_USER from the detail screen triggers a reload.
			if (resultCode == Activity.RESULT_FIRST_USER) {
				refresh();
			}
			break;
		}
	}

	public static class ViewHolder {
		/**
		 * Caches child views in a SparseArray stored as the row's tag: the first lookup per id
		 * calls findViewById, and later lookups read the cache. The row's tag must not be used for
		 * anything else, or the cast fails.
		 */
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

	private class RideAdapter extends ArrayAdapter<Event> {
		private LayoutInflater mInflater;

		public RideAdapter(Context context, int resource, List<Event> objects) {
			super(context, resource, objects);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.item_ride_list, parent,
						false);
			}
			TextView name = ViewHolder.get(convertView, R.id.name);
			TextView time = ViewHolder.get(convertView, R.id.time);
			ImageView icon = ViewHolder.get(convertView, R.id.icon);
			Event event = getItem(position);
			if (null != event) {
				int res = R.drawable.ic_traveller;
				// Any user_type beginning with "owner" gets the owner icon; every other type gets
				// the traveller icon.
				if (event.user_type.startsWith("owner")) {
					res = R.drawable.ic_owner;
				}
				icon.setImageResource(res);
				CharSequence ride_name = event.from_location_name + " to "
						+ event.to_location_name;
				name.setText(ride_name);
				time.setText(Utils.getDisplayDateTime(event.date_time));
			}
			return convertView;
		}
	}

	@Override
	public void adjustScroll(int scrollHeight) {
		// With scrollHeight 0 and the placeholder already off screen, the list keeps its position.
		// Otherwise row 1, the first ride, is placed scrollHeight pixels below the list top; for
		// example, 120 leaves a 120-pixel gap.
		if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
			return;
		}
		mListView.setSelectionFromTop(1, scrollHeight);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Forwards every scroll with mPosition so the parent knows which tab moved; skipped after
		// onDetach or when there is no callback parent.
		if (mScrollTabHolder != null)
			mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount, mPosition);
	}
}
