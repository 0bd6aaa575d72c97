/*
 * Runs the signed-in shell of the app. On create it reads the stored login flags and either sends
 * the user to the launch screen or builds a navigation drawer whose five entries each show a
 * fragment. It then asks the server whether the profile has a linked Facebook id and subscribes
 * the device for push. A drawer tap only records the chosen position, and the fragment is swapped
 * once the drawer settles idle; the title, logo and menu visibility follow the drawer's open
 * state. Logout and the Facebook-friends prompt answer through dialog request codes 100 and 500,
 * and every network call goes through the application's shared Volley queue.
 */
package com.drabetro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.drabetro.browse.BrowseRidesFragment;
import com.drabetro.browse.NearbyMapFragment;
import com.drabetro.entity.AppUsers;
import com.drabetro.entity.Logout;
import com.drabetro.entity.ProfileDetail;
import com.drabetro.friends.FriendDetailFragment;
import com.drabetro.login.DrabetroLaunch;
import com.drabetro.misc.GCMUtils;
import com.drabetro.misc.DrabeTroGsonRequest;
import com.drabetro.profile.DetailFragment;
import com.drabetro.profile.RidesListFragment;
import com.drabetro.support.SupportFragment;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import dev.seltadex.libs.actionbarplus.app.ActionBarActivityPlus;
import dev.seltadex.libs.actionbarplus.dialog.BaseDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.ProgressDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.SimpleDialogFragment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Main Activity of App
 */
public class MainActivity extends ActionBarActivityPlus implements
        NearbyMapFragment.OnFragmentInteractionListener,
        Response.Listener<Object>,
        Response.ErrorListener,
        BaseDialogFragment.SimpleDialogListener {

    /**
     * The drawer fields stay null when the user is not logged in, because initControls is then
     * skipped and the activity finishes; onPrepareOptionsMenu, onPostCreate and
     * onConfigurationChanged check for null for that reason.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    private CharSequence mTitle;
    private String[] mSectionTitles;

    /**
     * Set by a drawer row click and consumed in onDrawerStateChanged at STATE_IDLE, so the
     * fragment is swapped only after the drawer has stopped moving.
     */
    public boolean mSelected;
    /**
     * Index into mSectionTitles and into the selectItem and getIconResId switches, where 0 to 4
     * are browse, search, friends, profile and support; saved under "position" in
     * onSaveInstanceState.
     */
    private int mPosition;
    /**
     * mLoginStatusLegacy mirrors the "login_status" preference and mLoginStatus mirrors
     * "login_status_new"; only the second one lets the user into this screen.
     */
    private boolean mLoginStatus, mLoginStatusLegacy;

    /**
     * Default preferences holding user_id, access_token, the login flags and allow_fb_friends;
     * both logout and the legacy check clear the whole file.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Assigned in logout() and dismissed by this activity's own onResponse and onErrorResponse;
     * only the logout request passes this activity as its listener, the other requests use
     * anonymous listeners.
     */
    private DialogFragment progressFragment;

    private UiLifecycleHelper uiHelper;
    /**
     * Facebook session callback; each state change reported while logged in starts a friend-list
     * fetch.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    /**
     * gcm, context and regid are shared between initParse and the background registration task; an
     * empty regid means no registration id is stored yet.
     */
    GoogleCloudMessaging gcm;
    Context context;
    String regid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper must see the same lifecycle events as the activity, so onResume, onPause,
        // onDestroy, onSaveInstanceState and onActivityResult below forward to it as well.
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which comes next.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_main);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mLoginStatusLegacy = mSharedPreferences.getBoolean("login_status", false);
        mLoginStatus = mSharedPreferences.getBoolean("login_status_new", false);
        // Example: login_status=true and login_status_new=false means old-format preferences, so
        // they are wiped before the launch screen opens; finish() keeps this activity out of the
        // back stack.
        if (!mLoginStatus) {
            if (mLoginStatusLegacy)
                mSharedPreferences.edit().clear().commit();
            startActivity(new Intent(this, DrabetroLaunch.class));
            finish();
        } else {
            // The drawer and first fragment are set up before the profile and push requests are
            // sent, since those only run on the logged-in path.
            initControls(savedInstanceState);
            checkFBStatus();
            initParse();
        }
    }

    /**
     * Subscribes to the Parse broadcast channel, then, when GCMUtils has no stored id, saves the
     * current Parse installation and passes its deviceToken to registerParseBackground for server
     * registration.
     */
    private void initParse() {
        ParsePush.subscribeInBackground("", new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d("com.parse.push", "successfully subscribed to the broadcast channel.");
                } else {
                    Log.e("com.parse.push", "failed to subscribe for push", e);
                }
            }
        });

        context = getApplicationContext();
        regid = GCMUtils.getRegistrationId(context);
        // A non-empty stored id means the server already has this device, so the installation save
        // and registration are skipped.
        if (regid.length() == 0) {
            ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                    // Read inside the save callback, after the installation has been saved in the
                    // background.
                    String token = (String) installation.get("deviceToken");
                    registerParseBackground(token);
                }
            });
        }
    }

    private void initGCM() {
        context = getApplicationContext();
        regid = GCMUtils.getRegistrationId(context);
        gcm = GoogleCloudMessaging.getInstance(this);
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0) {
            if (regid.length() == 0) {
                registerBackground();
            }
        }
    }

    /**
     * Sets up the home button, drawer toggle, drawer shadow and adapter, then shows the fragment
     * for the restored or default position, checks its row and refreshes the title and logo.
     */
    private void initControls(Bundle savedInstanceState) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.string.drawer_open,
                R.string.drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerListener);
        mDrawerLayout.setDrawerShadow(R.drawable.ic_drawer_shadow, GravityCompat.START);
        // Locks the right-hand drawer closed, so only the start drawer can be opened.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mTitle = getTitle();
        // Entry i of this array is the label for the fragment that selectItem shows at position i.
        mSectionTitles = getResources().getStringArray(R.array.planets_array);
        mDrawerList.setAdapter(new NavigationAdapter(this, R.layout.list_item, android.R.id.text1, mSectionTitles));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // On a fresh start mPosition keeps its default of 0, so the browse fragment is shown
        // first.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt("position", 0);
        }
        selectItem(mPosition);
        mDrawerList.setSelection(mPosition);
        mDrawerList.setItemChecked(mPosition, true);
        updateActionBar();
    }

    /**
     * Drawer row adapter that reuses recycled row views and sets each row's text plus a left icon
     * from getIconResId; a position without an icon gets resource 0, which sets no drawable.
     */
    public class NavigationAdapter extends ArrayAdapter<String> {
        private LayoutInflater mInflater;

        public NavigationAdapter(Context context, int resourceId, int textViewResourceId, String[] objects) {
            super(context, resourceId, textViewResourceId, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.list_item, parent, false);
            }
            TextView textView = RidesListFragment.ViewHolder.get(convertView, android.R.id.text1);
            String item = getItem(position);
            textView.setText(item);
            textView.setCompoundDrawablesWithIntrinsicBounds(getIconResId(position), 0, 0, 0);
            return convertView;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While the start drawer is open every menu item is hidden; mDrawerLayout is null on the
        // not-logged-in path, where nothing is changed.
        if (mDrawerLayout != null)
            hideMenuItems(menu, !mDrawerLayout.isDrawerOpen(GravityCompat.START));
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Besides toggling visibility, picks the action bar navigation mode: list mode only when items
     * are visible and the browse section (0) is shown. Example: drawer closed on search (1) gives
     * standard mode.
     */
    private void hideMenuItems(Menu menu, boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(visible);
        }
        int navigationMode = ActionBar.NAVIGATION_MODE_STANDARD;
        if (visible && mPosition == 0) {
            navigationMode = ActionBar.NAVIGATION_MODE_LIST;
        }
        getSupportActionBar().setNavigationMode(navigationMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle action buttons
        switch (item.getItemId()) {
            // Shows a confirmation dialog; its positive button comes back as request code 100 in
            // onPositiveButtonClicked, which calls logout().
            case R.id.action_logout:
                SimpleDialogFragment
                        .createBuilder(this, getSupportFragmentManager())
                        .setTitle("Logout")
                        .setMessage("Logout from drabetro")
                        .setPositiveButtonText("Logout")
                        .setNegativeButtonText("Cancel")
                        .setRequestCode(100)
                        .show();
                break;
        }
        // Reached after the dialog is shown as well, so the superclass still sees every item.
        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        // Non-cancellable, so the user cannot leave the screen while the logout request is in
        // flight.
        progressFragment = ProgressDialogFragment
                .createBuilder(this, getSupportFragmentManager())
                .setMessage("Logging out")
                .setCancelable(false)
                .setCancelableOnTouchOutside(false)
                .show();

        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("userid", mSharedPreferences.getString("user_id", ""));
        params.put("access_token", mSharedPreferences.getString("access_token", ""));
        // url_base is a format string filled with the logout path; the parsed result arrives in
        // onResponse, which acts only when it is a Logout instance.
        DrabeTroGsonRequest<Object> jsObjRequest = new DrabeTroGsonRequest<Object>(Request.Method.POST,
                getString(R.string.url_base, getString(R.string.url_logout)),
                Object.class, null, params, this, this);
        jsObjRequest.setTag("logout");
        jsObjRequest.setClass(Logout.class);
        RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
        rq.add(jsObjRequest);
        rq.start();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        if (mDrawerToggle != null) mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * With the drawer open the bar shows the full logo and the app name. With it closed it shows
     * the small logo and the section title, or no title for browse (0), whose bar uses list
     * navigation instead. Example: position 3 sets mSectionTitles[3].
     */
    public void updateActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (mDrawerToggle != null)
            mDrawerToggle.setDrawerIndicatorEnabled(true);

        if (isRootsDrawerOpen()) {
            actionBar.setTitle(null);
            actionBar.setLogo(R.drawable.logo_full);
            actionBar.setTitle(R.string.app_name);
        } else {
            setTitle(mPosition != 0 ? mSectionTitles[mPosition] : null);
            actionBar.setLogo(R.drawable.ic_logo);
        }
    }

    /**
     * Only valid after initControls has assigned mDrawerLayout and mDrawerList.
     */
    private boolean isRootsDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mDrawerList);
    }

    /**
     * Forwards each drawer event to the toggle so the home indicator animates, and refreshes the
     * bar and menu on open and close.
     */
    private DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.DrawerListener() {

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            mDrawerToggle.onDrawerOpened(drawerView);
            updateActionBar();
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            mDrawerToggle.onDrawerClosed(drawerView);
            updateActionBar();
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            mDrawerToggle.onDrawerStateChanged(newState);
            switch (newState) {
                // The drawer reaches STATE_IDLE after the close started by a row click, so the
                // pending selection is applied here exactly once and the flag is reset.
                case DrawerLayout.STATE_IDLE:
                    if (mSelected) {
                        selectItem(mPosition);
                        mSelected = false;
                    }
                    break;
            }
        }
    };

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only records the choice and closes the drawer; selectItem runs later from the drawer
            // listener.
            mSelected = true;
            mPosition = position;
            mDrawerLayout.closeDrawer(mDrawerList);
            mDrawerList.setItemChecked(mPosition, true);
        }
    }

    @Override
    public void onFragmentInteraction(Bundle bundle) {
    }

    /**
     * Routes Activity.setTitle to the support action bar and keeps mTitle in step; updateActionBar
     * relies on this override.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * Stores the position and shows the matching fragment through its static show helper; a
     * position outside 0 to 4 only updates mPosition.
     */
    private void selectItem(int position) {
        mPosition = position;
        switch (position) {
            case 0:
                BrowseRidesFragment.show(getSupportFragmentManager());
                break;
            case 1:
                SearchFragment.show(getSupportFragmentManager());
                break;
            case 2:
                FriendDetailFragment.show(getSupportFragmentManager());
                break;
            case 3:
                DetailFragment.show(getSupportFragmentManager());
                break;
            case 4:
                SupportFragment.show(getSupportFragmentManager());
                break;
        }
    }

    /**
     * Icon for each drawer row, in the same position order as selectItem; other positions return
     * 0.
     */
    private int getIconResId(int position) {
        int tabResId = 0;
        switch (position) {
            case 0:
                tabResId = R.drawable.ic_feed;
                break;
            case 1:
                tabResId = R.drawable.ic_search;
                break;
            case 2:
                tabResId = R.drawable.ic_friends;
                break;
            case 3:
                tabResId = R.drawable.ic_profile;
                break;
            case 4:
                tabResId = R.drawable.ic_about;
                break;
        }
        return tabResId;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Only the logout request uses this listener, so the progress dialog is dismissed and the
        // user stays logged in and can retry.
        progressFragment.dismiss();
        Toast.makeText(this, "Logout Failed. Try Again.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(Object response) {
        // Clearing all preferences resets login_status_new to false, so the relaunched activity's
        // onCreate sends the user to the launch screen.
        if (response instanceof Logout) {
            progressFragment.dismiss();
            mSharedPreferences.edit().clear().commit();
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Code 100 is the logout confirmation; code 500 records consent to Facebook friend sharing
        // and starts the Facebook session.
        switch (requestCode) {
            case 100:
                logout();
                break;
            case 500:
                mSharedPreferences.edit().putBoolean("allow_fb_friends", true).commit();
                initFB();
                break;
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        // Declining the 500 prompt stores the refusal; cancelling logout (100) needs no action.
        switch (requestCode) {
            case 500:
                mSharedPreferences.edit().putBoolean("allow_fb_friends", false).commit();
                break;
        }
    }

    /*************************** Facebook changes *****************************/

    public void initFB() {
        // No active session opens a new one with the login UI allowed; a session that exists but
        // is not open is opened for read; an open session is used at once. In the first two cases
        // the token arrives through SessionStatusCallback, which calls updateDataFromFB.
        if (mLoginStatus) {
            Session session = Session.getActiveSession();
            if (session == null) {
                Session.openActiveSession(this, true, statusCallback);
            } else if (!session.getState().isOpened()) {
                Session.OpenRequest request = new Session.OpenRequest(this);
                request.setCallback(statusCallback);
                session.openForRead(request);
            } else {
                updateDataFromFB(session.getAccessToken());
            }
        }
    }

    /**
     * Fetches the user's friend list from the Graph API with the session token and joins the
     * friend ids with commas. Example: ids 11, 22 and 33 become "11,22,33"; an empty list sends
     * nothing to the server.
     */
    public void updateDataFromFB(String accessToken) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("access_token", accessToken);
        DrabeTroGsonRequest<AppUsers> jsObjRequest = new DrabeTroGsonRequest<AppUsers>(Request.Method.GET, "https://graph.facebook.com/me/friends",
                AppUsers.class, null, params, new Response.Listener<AppUsers>() {
            @Override
            public void onResponse(AppUsers response) {
                if (response.data.size() > 0) {
                    StringBuilder stringBuilder = new StringBuilder(response.data.size());
                    // The first id is added before the loop so commas go only between ids.
                    stringBuilder.append(response.data.get(0).id);
                    for (int i = 1; i < response.data.size(); i++) {
                        stringBuilder.append(",");
                        stringBuilder.append(response.data.get(i).id);
                    }
                    String friends = stringBuilder.toString();
                    updateFriends(friends);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        jsObjRequest.setTag("fbusers");
        jsObjRequest.setSuccessKey("data");
        RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
        rq.add(jsObjRequest);
        rq.start();
    }

    /**
     * Posts the comma-separated friend ids together with the stored user id and access token; the
     * server's reply is ignored.
     */
    protected void updateFriends(String friends) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("userid", mSharedPreferences.getString("user_id", ""));
        params.put("access_token", mSharedPreferences.getString("access_token", ""));
        params.put("facebook_friends", friends);
        DrabeTroGsonRequest<Object> jsObjRequest = new DrabeTroGsonRequest<Object>(Request.Method.POST, getString(R.string.url_base, getString(R.string.url_update_friends)),
                Object.class, null, params, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {

            }
        }, null);
        jsObjRequest.setTag("update_friends");
        RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
        rq.add(jsObjRequest);
        rq.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the Facebook helper in step with the activity lifecycle; onPause and onDestroy
        // below do the same.
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // initControls reads this back, so the same section is shown after recreation.
        outState.putInt("position", mPosition);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the active Facebook session and the helper first; request codes 200
        // and 400 then reload the current fragment.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 200:
            case 400:
                selectItem(mPosition);
                break;
        }
        if (isFBAllowed()) {
            try {
                Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
                // When logged in and the friends section (2) is shown, it is reloaded after the
                // session handles the result; any exception here is swallowed.
                if (mPosition == 2) {
                    selectItem(mPosition);
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * True whenever the user is logged in under the new flag.
     */
    boolean isFBAllowed() {
        return mLoginStatus;
    }

    /**
     * Every state change reported while logged in starts a friend fetch with the session's current
     * access token.
     */
    private class SessionStatusCallback implements Session.StatusCallback {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (mLoginStatus) { //allow
                Log.d("Access Token", session + " - State: " + state);
                updateDataFromFB(session.getAccessToken());
            }
        }
    }

    /********************************* Push Notifications Changes *********************************/

    private void registerBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register("YOUR_GCM_SENDER_ID");
                    msg = "Device registered, registration id=" + regid;
                    boolean success = GCMUtils.register(context, regid);
                    if (success) {
                        GCMUtils.storeRegistrationId(context, regid);
                    }
                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    private void registerParseBackground(final String regid) {
        // Registers the given token with the server off the main thread; the id is stored only
        // when registration succeeds, so initParse tries again on the next launch after a failure.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    msg = "Device registered, registration id=" + regid;
                    boolean success = GCMUtils.register(context, regid);
                    if (success) {
                        GCMUtils.storeRegistrationId(context, regid);
                    }
                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    private void printKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.drabetro", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("KeyHash:", e.toString());
        } catch (NoSuchAlgorithmException e) {

            Log.d("KeyHash:", e.toString());
        }
    }

    /**
     * Requests the user's own profile; a non-empty facebookid starts the Facebook flow through
     * initFB, and a failed request leaves Facebook untouched.
     */
    private void checkFBStatus() {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("userid", mSharedPreferences.getString("user_id", ""));
        params.put("access_token", mSharedPreferences.getString("access_token", ""));
        DrabeTroGsonRequest<ProfileDetail> jsObjRequest = new DrabeTroGsonRequest<ProfileDetail>(Request.Method.POST,
                getString(R.string.url_base, getString(R.string.url_my_profile_detail)),
                ProfileDetail.class, null, params, new Response.Listener<ProfileDetail>() {
            @Override
            public void onResponse(ProfileDetail response) {
                String facebookid = response.result.data.facebookid;
                if (!TextUtils.isEmpty(facebookid)) {
                    initFB();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        jsObjRequest.setTag("profile");
        RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
        rq.add(jsObjRequest);
        rq.start();
    }
}
