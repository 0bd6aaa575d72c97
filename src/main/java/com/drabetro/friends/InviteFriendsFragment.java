/*
 * Lists the device contacts that have an e-mail address, read by a CursorLoader from
 * ContactsContract.Data, and sends an invitation to the address the user picks. Tapping a row
 * stores the address and name and shows a confirmation dialog aimed back at this fragment with
 * request code 300; its positive button calls inviteFriend, which shows a progress dialog and
 * POSTs the address. One invite at a time is tracked, through currentEmail, mSending and
 * progressFragment; onPause cancels tagged requests, and onResume resends an invite that was cut
 * off. While the list is flung, the image loader's queue is paused.
 */
package com.drabetro.friends;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.drabetro.DrabeTroApplication;
import com.drabetro.R;
import com.drabetro.cache.SimpleImageLoader;
import com.drabetro.misc.DrabeTroStringRequest;
import com.drabetro.misc.Utils;
import com.drabetro.ui.CircularImageView;

import dev.seltadex.libs.actionbarplus.app.ActionBarListFragment;
import dev.seltadex.libs.actionbarplus.dialog.BaseDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.ProgressDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.SimpleDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendsFragment extends ActionBarListFragment implements
        BaseDialogFragment.SimpleDialogListener, LoaderManager.LoaderCallbacks<Cursor>,
        AbsListView.OnScrollListener {
    /**
     * The same tag as FriendsFragment, so cancelAll here also drops a pending friends load on the
     * shared queue, and the other way round.
     */
    private static final String TAG = "friends";

    private SharedPreferences mSharedPreferences;
    private SimpleImageLoader mImageLoader;
    private SimpleCursorAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private String currentEmail;
    private String currentName;
    private String contactName;
    /**
     * Built in the constructor because it depends on contactName, which is picked by API level.
     */
    private String[] PROJECTION;
    private DialogFragment progressFragment;
    /**
     * True while an invite is out. onPause cancels it and notes that in mCancelled, so onResume
     * sends it again.
     */
    private boolean mSending;
    private boolean mCancelled;

    public static void show(FragmentManager fm) {

        Bundle args = new Bundle();

        FragmentTransaction ft = fm.beginTransaction();
        InviteFriendsFragment fragment = new InviteFriendsFragment();
        fragment.setArguments(args);
        ft.replace(R.id.container, fragment);
        ft.commitAllowingStateLoss();
    }

    public static InviteFriendsFragment newInstance(String param1) {
        InviteFriendsFragment fragment = new InviteFriendsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public InviteFriendsFragment() {
        // API 11 and later use the primary display-name column, older versions DISPLAY_NAME.
        // contactName is then the column used in the projection, selection, sort order, binder and
        // adapter mapping, so all of them agree.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            contactName = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY;
        } else {
            contactName = ContactsContract.Contacts.DISPLAY_NAME;
        }
        // _ID is needed because a CursorAdapter requires an _id column. Rows come from the Data
        // table, one per e-mail entry, so a contact with two addresses shows up twice.
        PROJECTION = new String[]{
                ContactsContract.Data._ID,
                contactName, ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        mImageLoader = DrabeTroApplication.getInstance().getImageLoader();
        // The confirmation dialog outlives a rotation; the address it asks about must too.
        if (savedInstanceState != null) {
            currentEmail = savedInstanceState.getString("current_email");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the address is kept across recreation; currentName and the sending state are not
        // saved.
        outState.putString("current_email", currentEmail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friends, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupSwipeRefresh(view);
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
                InviteFriendsFragment.this.refresh();
            }
        });
    }

    protected void refresh() {
        // Id 0 matches the loader started in onActivityCreated, so initLoader reconnects to it and
        // redelivers its cursor instead of starting a new query; onLoadFinished then stops the
        // spinner.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        DrabeTroApplication.getInstance().getRequestQueue().cancelAll(TAG);
        DrabeTroApplication.getInstance().getRequestQueue().cancelAll("fbusers");
        // True only when an invite was still out at pause time.
        mCancelled = mSending;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The progress dialog of the cancelled invite gives way to the one inviteFriend shows.
        if (mCancelled) {
            mCancelled = false;
            progressFragment.dismiss();
            inviteFriend(currentEmail);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setEmptyText("No Friends");
        super.onActivityCreated(savedInstanceState);

        // The adapter starts with no cursor; onLoadFinished swaps one in. Flags 0 means the
        // adapter neither requeries nor watches the data itself, leaving change tracking to the
        // loader.
        mAdapter = new SimpleCursorAdapter(
                getActivity(),
                R.layout.item_invite_friend_list,
                null,
                new String[]{contactName,
                        ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI,
                        ContactsContract.CommonDataKinds.Email.DATA
                }, new int[]{R.id.name, R.id.image, R.id.email}, 0
        );
        mAdapter.setViewBinder(viewBinder);
        setListAdapter(mAdapter);
        // Shows the progress view until onLoadFinished reveals the list.
        setListShown(false);
        getListView().setOnScrollListener(this);
        // Prepare the loader.  Either re-connect with an existing one, or start a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Field initializers run before the constructor body sets contactName, but the binder reads
     * contactName only when it binds a row, by which time it is set.
     */
    private SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view.getId() == R.id.image) {
                String photoUrl = cursor.getString(columnIndex);
                String name = cursor.getString(cursor.getColumnIndex(contactName));
                CircularImageView imageView = (CircularImageView) view;
                // The photo column can be null for a contact without a thumbnail; the name is
                // passed along with it.
                imageView.setImageUrl(photoUrl, name, mImageLoader);
                return true;
            } else if (view.getId() == R.id.email) {
                // Hide the e-mail line when the display name already is the address
                String name = cursor.getString(cursor.getColumnIndex(contactName));
                // When the contact's display name is itself a valid address, the same address
                // would appear twice, so the e-mail line is hidden.
                if (Utils.isValidEmail(name)) {
                    view.setVisibility(View.GONE);
                } else {
                    String email = cursor.getString(columnIndex);
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(email);
                }
                // Returning true stops the adapter's own binding for the image and e-mail views;
                // the name view falls through to false and gets the adapter's default text
                // binding.
                return true;
            }
            return false;
        }
    };

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        // The address and name are taken from the tapped row and kept until the dialog answers,
        // since the dialog carries only the request code.
        currentEmail = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        currentName = cursor.getString(cursor.getColumnIndex(contactName));
        // The target fragment and code 300 route the dialog's buttons back to
        // onPositiveButtonClicked and onNegativeButtonClicked here.
        SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                .setTitle("Invite " + currentName)
                .setMessage("Send an invite for drabetro?")
                .setPositiveButtonText("Send")
                .setNegativeButtonText("Cancel")
                .setTargetFragment(this, 300)
                .show();
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        switch (requestCode) {
            case 300:
                inviteFriend(currentEmail);
        }

    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    private void inviteFriend(String email) {
        mSending = true;
        // The dialog cannot be cancelled by the user; it closes only from the response, the error
        // handler or onResume.
        progressFragment = ProgressDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                .setMessage("Sending Invite...").setCancelable(false).setCancelableOnTouchOutside(false).show();

        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("userid", mSharedPreferences.getString("user_id", ""));
        params.put("access_token", mSharedPreferences.getString("access_token", ""));
        // One address is sent per invite, the one picked from the list.
        params.put("mail_ids", email);

        DrabeTroStringRequest request = new DrabeTroStringRequest(Request.Method.POST,
                getString(R.string.url_base, getString(R.string.url_send_invitation)),
                params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String RESULT_KEY = "result";
                try {
                    JSONObject object = new JSONObject(response);
                    // A reply without a "result" key shows no toast, and unparsable JSON is only
                    // printed; in both cases the dialog is still dismissed after the try block.
                    if (object.has(RESULT_KEY)) {
                        String result = object.getString(RESULT_KEY);
                        // A non-empty result counts as success, an empty one as failure.
                        if (!TextUtils.isEmpty(result)) {
                            Toast.makeText(getActivity(), "Invite sent Successfully.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "Sending Invite Failed. Try Again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mSending = false;
                progressFragment.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSending = false;
                progressFragment.dismiss();
                Utils.handleError(getActivity(), error);
            }
        });
        request.setTag(TAG);
        RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
        rq.add(request);
        rq.start();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Keeps rows whose display name is neither null nor empty and whose mimetype is the e-mail
        // type; rows sort ascending by name in the device locale.
        String selection = "((" + contactName + " NOTNULL) AND ("
            + contactName + " != '' )) AND mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";

        return new CursorLoader(getActivity(), ContactsContract.Data.CONTENT_URI, PROJECTION, selection, null,
                contactName + " COLLATE LOCALIZED ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // The list fades in only when the fragment is on screen; otherwise it appears without
        // animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
        // Stops the spinner after the first load as well as after a refresh.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A fling pauses the image loader's queue, touch scrolling restarts it, and idle restarts
        // it and rebinds the visible rows, which asks for their images again.
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                mImageLoader.startProcessingQueue();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                mImageLoader.startProcessingQueue();
                break;
            case SCROLL_STATE_FLING:
                mImageLoader.stopProcessingQueue();
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

}
