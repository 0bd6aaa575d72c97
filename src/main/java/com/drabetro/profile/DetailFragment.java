/*
 * Builds the profile screen in code as a pager of two tab pages, under a floating header with the
 * photo, the name and the tabs, and keeps the header in step with whichever page is current. Pages
 * register in mPages as the pager instantiates them. A page's onScroll moves the header. On a page
 * change, the header height still on screen goes to the new page through adjustScroll. The name
 * and photo come from preferences for the own profile, or from the arguments for another user, and
 * are refreshed on resume and whenever "user_name" changes while resumed.
 */
package com.drabetro.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.drabetro.DrabeTroApplication;
import com.drabetro.MainActivity;
import com.drabetro.R;
import com.drabetro.misc.Utils;
import com.drabetro.ui.CircularImageView;
import com.drabetro.ui.FragmentTabAdapter;
import com.drabetro.ui.ScrollFragmentCallback;
import com.drabetro.ui.ScrollTabCallback;

/**
 * Profile section: a header (photo, name, tabs) over a pager with ProfileFragment (tab 0) and
 * RidesListFragment (tab 1). The header scrolls away with the current tab until only the tabs
 * remain; each tab starts with a spacer of HEADER_DP. With "bundle_user_id" it shows that user,
 * else the own profile, whose photo opens Profile_edit_image and whose menu holds the logout.
 */
public class DetailFragment extends Fragment implements ScrollTabCallback,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /** Height of the header; view_header_placeholder and fragment_profile's top spacer match it. */
    private static final int HEADER_DP = 180;
    /**
     * Height of the tab strip. The header never moves further up than HEADER_DP minus this, so the
     * tabs stay pinned.
     */
    private static final int TABS_DP = 48;

    /**
     * Null or empty means the own profile; it is set only once, in onCreate, from the arguments.
     */
    private String mUserId;
    private SharedPreferences mSharedPreferences;
    private View mHeader;
    private CircularImageView mPhoto;
    private TextView mName;
    private TabHost mTabHost;
    private ViewPager mPager;
    /**
     * Pages keyed by pager position and filled in instantiateItem. A position that has not been
     * created yet reads null, and every use checks for that.
     */
    private final SparseArray<ScrollFragmentCallback> mPages = new SparseArray<ScrollFragmentCallback>();
    /**
     * Pixel values of HEADER_DP and TABS_DP, truncated; at density 2 they are 360 and 96.
     */
    private int mHeaderHeight;
    private int mTabsHeight;

    /**
     * The arguments are empty, so mUserId stays null and the own profile is shown in
     * R.id.container. commitAllowingStateLoss lets this run after the state has been saved, but
     * the change may then be lost on restore.
     */
    public static void show(FragmentManager fm) {
        Bundle args = new Bundle();
        FragmentTransaction ft = fm.beginTransaction();
        DetailFragment fragment = new DetailFragment();
        fragment.setArguments(args);
        ft.replace(R.id.container, fragment);
        ft.commitAllowingStateLoss();
    }

    private boolean isOwnProfile() {
        return TextUtils.isEmpty(mUserId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Without arguments mUserId stays null and the own profile is shown.
        if (getArguments() != null) {
            mUserId = getArguments().getString("bundle_user_id");
        }
        // MainActivity handles action_logout.
        setHasOptionsMenu(isOwnProfile() && getActivity() instanceof MainActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        float density = getResources().getDisplayMetrics().density;
        mHeaderHeight = (int) (HEADER_DP * density);
        mTabsHeight = (int) (TABS_DP * density);

        // The header is added after the pager, so the FrameLayout draws it over the pager's top
        // HEADER_DP.
        FrameLayout root = new FrameLayout(context);
        mPager = new ViewPager(context);
        mPager.setId(R.id.pager);
        root.addView(mPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackgroundColor(Color.WHITE);
        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setGravity(Gravity.CENTER);
        mPhoto = new CircularImageView(context, null);
        top.addView(mPhoto, new LinearLayout.LayoutParams((int) (80 * density), (int) (80 * density)));
        mName = new TextView(context);
        mName.setTextSize(18);
        mName.setTextColor(Color.DKGRAY);
        mName.setGravity(Gravity.CENTER);
        top.addView(mName);
        // Zero height with weight 1 gives the photo and name whatever the fixed header height
        // leaves above the tabs.
        header.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // TabHost.setup() needs the children android:id/tabs and android:id/tabcontent.
        mTabHost = new TabHost(context, null);
        LinearLayout tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.VERTICAL);
        TabWidget tabs = new TabWidget(context);
        tabs.setId(android.R.id.tabs);
        tabLayout.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mTabsHeight));
        FrameLayout tabContent = new FrameLayout(context);
        tabContent.setId(android.R.id.tabcontent);
        // The tab content area is zero-size because the pager shows the pages.
        tabLayout.addView(tabContent, new LinearLayout.LayoutParams(0, 0));
        mTabHost.addView(tabLayout);
        header.addView(mTabHost, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mTabsHeight));

        root.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight));
        mHeader = header;
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before any addTab, and only after onCreateView has added the tabs and
        // tabcontent children.
        mTabHost.setup();
        FragmentTabAdapter adapter = new FragmentTabAdapter(this, mTabHost, mPager) {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object page = super.instantiateItem(container, position);
                // Both page classes must implement ScrollFragmentCallback, or this cast throws.
                mPages.put(position, (ScrollFragmentCallback) page);
                return page;
            }
        };
        // Carries mUserId so that both pages show the same user as the header.
        Bundle args = new Bundle();
        args.putString("bundle_user_id", mUserId);
        args.putInt("position1", 0);
        adapter.addTab(mTabHost.newTabSpec("Profile").setIndicator("Profile"), ProfileFragment.class, args);
        args.putInt("position2", 1);
        adapter.addTab(mTabHost.newTabSpec("Rides").setIndicator("Rides"), RidesListFragment.class, args);

        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ScrollFragmentCallback page = mPages.get(position);
                if (page != null) {
                    // Passes the header height still on screen. At density 2 with the header fully
                    // up this is 360 + (-264) = 96, only the tabs.
                    page.adjustScroll((int) (mHeaderHeight + mHeader.getTranslationY()));
                }
                // ProfileFragment answers adjustScroll by scrolling to its top.
                if (position == 0) {
                    mHeader.setTranslationY(0);
                }
            }
        });

        // Only the own photo is clickable; another user's photo has no click action.
        if (isOwnProfile()) {
            mPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // MainActivity reloads the section for request code 400.
                    getActivity().startActivityForResult(new Intent(getActivity(), Profile_edit_image.class), 400);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // ProfileFragment stores the own name after its first load.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // Refreshes on every resume, which covers any change made while paused and unregistered.
        updateHeader();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the name key triggers a refresh.
        if ("user_name".equals(key)) {
            updateHeader();
        }
    }

    private void updateHeader() {
        String id;
        String name;
        if (isOwnProfile()) {
            id = mSharedPreferences.getString("user_id", "");
            name = mSharedPreferences.getString("user_name", "");
        } else {
            id = mUserId;
            // mUserId can be non-empty only when arguments exist, so getArguments() is not null
            // here, though "bundle_user_name" may still be missing.
            name = getArguments().getString("bundle_user_name");
        }
        // A missing or empty name falls back to Utils.getUserName(id).
        if (TextUtils.isEmpty(name)) {
            name = Utils.getUserName(id);
        }
        mName.setText(name);
        DrabeTroApplication app = DrabeTroApplication.getInstance();
        // The name also sets the initials and colour that CircularImageView draws while no image
        // is loaded.
        mPhoto.setImageUrl(app.getS3Helper().getUrl(id), name, app.getImageLoader());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Holds action_logout, which MainActivity handles.
        inflater.inflate(R.menu.profile, menu);
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        // Forwards to the current page only; if that page has not been instantiated, nothing
        // happens.
        ScrollFragmentCallback page = mPages.get(mPager.getCurrentItem());
        if (page != null) {
            page.adjustScroll(scrollHeight);
        }
    }

    /**
     * Moves the header with the current tab's scroll, stopping when only the tabs show.
     */
    @Override
    public void onScroll(View view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount, int tabPosition) {
        // mPager is null before onCreateView. Pages that are not current can still report scrolls,
        // and those must not move the header.
        if (mPager == null || mPager.getCurrentItem() != tabPosition) {
            return;
        }
        // Once row 0 is off screen its offset can't be read, so scrollY is taken as the full
        // header height, and the clamp below turns that into the pinned position.
        int scrollY;
        if (view instanceof AbsListView) {
            View first = ((AbsListView) view).getChildAt(0);
            // A list with no rows laid out has no offset to read.
            if (first == null) {
                return;
            }
            // Row 0 is the header placeholder.
            scrollY = firstVisibleItem > 0 ? mHeaderHeight : -first.getTop();
        } else {
            // Any other view reports its own scroll offset.
            scrollY = view.getScrollY();
        }
        // Clamps the upward shift so the tabs stay visible. At density 2, scrollY 100 gives -100,
        // and scrollY 400 gives max(-400, 96 - 360) = -264.
        mHeader.setTranslationY(Math.max(-scrollY, mTabsHeight - mHeaderHeight));
    }
}
