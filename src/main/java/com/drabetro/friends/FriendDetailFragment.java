/*
 * Holds a TabHost and a ViewPager joined by FragmentTabAdapter, with one tab for FriendsFragment
 * and one for InviteFriendsFragment. newInstance stores a user id under "bundle_user_id", onCreate
 * reads it into mUserId, and addTabs passes it to the tabs once the view exists. show() instead
 * puts a fresh instance in R.id.container with empty arguments, so mUserId stays null there and
 * the null is handed to both tabs.
 */
package com.drabetro.friends;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.drabetro.R;
import com.drabetro.ui.FragmentTabAdapter;

import dev.seltadex.libs.actionbarplus.ActionBarFragment;

public class FriendDetailFragment extends ActionBarFragment {

    private String mUserId;
    private TabHost mTabHost;
    private FragmentTabAdapter mTabsAdapter;
    private ViewPager mViewPager;

    public FriendDetailFragment() {
    }

    public static void show(FragmentManager fm) {

        Bundle args = new Bundle();

        // Replaces whatever R.id.container holds; commitAllowingStateLoss lets this run after the
        // activity saved its state, at the cost that the change can be lost on restore.
        FragmentTransaction ft = fm.beginTransaction();
        FriendDetailFragment fragment = new FriendDetailFragment();
        fragment.setArguments(args);
        ft.replace(R.id.container, fragment);
        ft.commitAllowingStateLoss();
    }

    public static FriendDetailFragment newInstance(String userId) {
        FriendDetailFragment fragment = new FriendDetailFragment();
        Bundle args = new Bundle();
        args.putString("bundle_user_id", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mUserId = getArguments().getString("bundle_user_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ride_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addTabs();
    }

    private void addTabs() {
        // getView() is non-null here only because addTabs is called from onViewCreated. A TabHost
        // found by id needs setup() before any tab is added.
        mTabHost = (TabHost) getView().findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mViewPager = (ViewPager) getView().findViewById(R.id.pager);
        mTabsAdapter = new FragmentTabAdapter(this, mTabHost, mViewPager);
        // The same Bundle object goes to both addTab calls, and its "label" is overwritten between
        // the two calls; "bundle_user_id" is set once and stays for both.
        Bundle bundle = new Bundle();
        bundle.putString("label", "FRIENDS");
        bundle.putString("bundle_user_id", mUserId);
        bundle.putInt("icon", -1);
        // The tab tags and indicators ("Details", "Rides") differ from the labels in the bundle
        // ("FRIENDS", "INVITE FRIENDS"); the first tab shows FriendsFragment.
        mTabsAdapter.addTab(mTabHost.newTabSpec("Details").setIndicator("Details"),
                FriendsFragment.class, bundle);
        bundle.putString("label", "INVITE FRIENDS");
        bundle.putInt("icon", -1);
        mTabsAdapter.addTab(mTabHost.newTabSpec("Rides").setIndicator("Rides"),
                InviteFriendsFragment.class, bundle);
    }
}
