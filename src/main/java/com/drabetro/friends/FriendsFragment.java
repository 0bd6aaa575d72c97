/*
 * Fetches the user's friends from the server with a Volley POST and lists them with names and
 * profile images. Tapping a row opens ProfileDetailActivity for that friend, and the facebook
 * button calls initFB on the host, which must be a MainActivity. A load starts in
 * onActivityCreated and on swipe-to-refresh; onResponse builds a new adapter, while
 * onErrorResponse only reveals the empty text. mLoading and mCancelled tie the request to the
 * lifecycle: onPause cancels every "friends"-tagged request, and onResume resends a load that was
 * cut off.
 */
package com.drabetro.friends;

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
import com.drabetro.MainActivity;
import com.drabetro.R;
import com.drabetro.cache.SimpleImageLoader;
import com.drabetro.entity.Friends;
import com.drabetro.entity.Friends.Friend;
import com.drabetro.misc.DrabeTroGsonRequest;
import com.drabetro.misc.S3Helper;
import com.drabetro.profile.ProfileDetailActivity;
import com.drabetro.ui.CircularImageView;

import dev.seltadex.libs.actionbarplus.app.ActionBarListFragment;

import java.util.List;

public class FriendsFragment extends ActionBarListFragment implements
        Response.Listener<Friends>, Response.ErrorListener, View.OnClickListener {
    private static final String TAG = "friends";

    private SharedPreferences mSharedPreferences;
    private SimpleImageLoader mImageLoader;
    private Friends mFriends;
    private FriendAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
	private CharSequence mFBId;
	private S3Helper s3Helper;
    /**
     * True while a request is out. onPause cancels it and notes that in mCancelled, so onResume
     * sends it again.
     */
    private boolean mLoading;
    private boolean mCancelled;

	public FriendsFragment() {
    }

    /**
     * Puts a new instance in R.id.container with empty arguments; commitAllowingStateLoss lets
     * this run after state saving, though the change can then be lost on restore.
     */
    public static void show(FragmentManager fm) {

        Bundle args = new Bundle();

        FragmentTransaction ft = fm.beginTransaction();
        FriendsFragment fragment = new FriendsFragment();
        fragment.setArguments(args);
        ft.replace(R.id.container, fragment);
        ft.commitAllowingStateLoss();
    }

    public static FriendsFragment newInstance(String param1) {
        FriendsFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        mImageLoader = DrabeTroApplication.getInstance().getImageLoader();
        s3Helper = DrabeTroApplication.getInstance().getS3Helper();
		mFBId = mSharedPreferences.getString("user_fbid", "");
        // The restored list only fills mFriends; the adapter is built only in setFriends, so
        // onActivityCreated's load is what fills the screen again.
        if (savedInstanceState != null) {
            mFriends = (Friends) savedInstanceState.getSerializable("Friends");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friends, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupSwipeRefresh(view);
        view.findViewById(R.id.facebook).setOnClickListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    private void setupSwipeRefresh(View view) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light, R.color.holo_orange_light,
                R.color.holo_red_light);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FriendsFragment.this.refresh();
            }
        });
    }

    protected void refresh() {
        loadFriends();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setEmptyText("Sharing rides is fun. Tell your friends and get most of it :)");
        super.onActivityCreated(savedInstanceState);
        loadFriends();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Volley delivers nothing for a cancelled request, so no answer reaches a view that is gone.
        DrabeTroApplication.getInstance().getRequestQueue().cancelAll(TAG);
        // mCancelled is true only when a load was still out at pause time; a pause with nothing
        // pending leaves onResume with nothing to do.
        mCancelled = mLoading;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCancelled) {
            mCancelled = false;
            loadFriends();
        }
    }

    private void loadFriends() {
        mLoading = true;
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        // Missing preferences fall back to empty strings, so the request is still sent, with an
        // empty user id and token.
        params.put("userid", mSharedPreferences.getString("user_id", ""));
        params.put("access_token",
                mSharedPreferences.getString("access_token", ""));
        // The URL is the url_base format string with url_get_friends filled in; this fragment
        // serves as both the success and the error listener.
        DrabeTroGsonRequest<Friends> request = new DrabeTroGsonRequest<Friends>(
                Request.Method.POST, getString(R.string.url_base, getString(R.string.url_get_friends)),
                Friends.class, null, params, this, this);

        // InviteFriendsFragment uses the same "friends" tag on the shared queue, so its onPause
        // cancelAll also drops this load (this onPause notes it and onResume sends it again).
        request.setTag(TAG);
        RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
        rq.add(request);
        rq.start();
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        mLoading = false;
        // The spinner stops and the list is shown so the empty text replaces the progress view; an
        // adapter set by an earlier success stays in place.
        setEmptyText("Sharing rides is fun. Tell your friends and get most of it :)");
        setListShown(true);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(Friends response) {
        setFriends(response);
    }

    private void setFriends(Friends response) {
        mFriends = response;
        mLoading = false;
        setListShown(true);
        mSwipeRefreshLayout.setRefreshing(false);
        // Each response gets a fresh adapter over response.result.data, which replaces the rows
        // shown before; response.result must be non-null here.
        mAdapter = new FriendAdapter(getActivity(), 0, response.result.data);
        setListAdapter(mAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // mFriends is null until a load succeeds, and the null is then saved as is.
        outState.putSerializable("Friends", mFriends);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The row position indexes straight into mAdapter, which exists only after a successful
        // load.
        Friend friend = mAdapter.getItem(position);

        Intent profileIntent = new Intent(getActivity(), ProfileDetailActivity.class);
        profileIntent.putExtra("bundle_user_id", friend.user_id);
        profileIntent.putExtra("bundle_user_name", friend.name);
        startActivity(profileIntent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.facebook:
                ((MainActivity)getActivity()).initFB();
                break;
        }
    }

    private class FriendAdapter extends ArrayAdapter<Friend> {

        private LayoutInflater mInflater;

        public FriendAdapter(Context context, int resource, List<Friend> objects) {
            super(context, resource, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row is inflated only when the list offers none to reuse,
            // and ViewHolder caches the child lookups on the row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_friend_list, parent, false);
            }
            TextView name = ViewHolder.get(convertView, R.id.name);
            CircularImageView image = ViewHolder.get(convertView, R.id.image);

            Friend friend = getItem(position);
            // A null item skips binding, so a recycled row then keeps the name and image of the
            // friend it showed before.
            if (friend != null) {
                name.setText(friend.name);
                // The image URL is derived from the friend's user id by S3Helper; the name goes
                // along with it to the image view.
                image.setImageUrl(s3Helper.getUrl(friend.user_id), friend.name, mImageLoader);
            }

            return convertView;
        }

    }

    /**
     * Caches a row's child views in a SparseArray stored as the row's tag, so findViewById runs
     * once per id per row. For a new row, the first get for R.id.name creates the array, finds the
     * view and stores it; later calls return the stored view. The tag must not be used for
     * anything else, or the cast throws ClassCastException.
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
            // A null result is not told apart from an empty slot, so an id absent from the row is
            // searched for again on every call.
            if (childView == null) {
                childView = view.findViewById(id);
                viewHolder.put(id, childView);
            }
            return (T) childView;
        }

    }

}
