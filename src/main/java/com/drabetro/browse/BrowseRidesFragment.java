/*
 * Hosts the ride browsing screen. An action bar dropdown with three entries swaps the matching
 * rides fragment into R.id.container_browse, and a button opens the add-ride screen. Dropdown
 * positions 0, 1 and 2 follow the order of the string array built in initControls and the cases in
 * onNavigationItemSelected, so the two must change together. The selected position is saved with
 * the instance state and reselected after recreation. The add button checks two saved preferences
 * before starting AddRideActivity.
 */
package com.drabetro.browse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drabetro.R;
import com.drabetro.ride.AddRideActivity;

import dev.seltadex.libs.actionbarplus.ActionBarFragment;

public class BrowseRidesFragment extends ActionBarFragment implements
        View.OnClickListener, ActionBar.OnNavigationListener {

    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    private View root;
    private ImageButton add_ride;
    private SharedPreferences mSharedPreferences;
    /**
     * Read once in onCreate, so a vehicle saved while this fragment exists is not seen until the
     * fragment is created again.
     */
    private String vehicle_make;
    
    public BrowseRidesFragment() {
    }

    public static void show(FragmentManager fm) {
        Bundle args = new Bundle();
        FragmentTransaction ft = fm.beginTransaction();
        BrowseRidesFragment fragment = new BrowseRidesFragment();
        fragment.setArguments(args);
        ft.replace(R.id.container, fragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        vehicle_make = mSharedPreferences.getString("vehicle_make", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_browse_rides, container,
                false);
        initControls();
        return root;
    }

    /**
     * Runs on each view creation. The action bar reports the chosen position to
     * onNavigationItemSelected.
     */
    private void initControls() {
        getActionBarActivity().getSupportActionBar()
                .setListNavigationCallbacks(
                        new BrowseRidesAdapter(getActionBarActivity().getSupportActionBar()
                .getThemedContext(), R.layout.item_navigation_list, new String[] { "All Rides", "Friend Rides", "Nearby Rides" }),
                        this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        add_ride = (ImageButton) view.findViewById(R.id.add_ride);
        add_ride.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null
                && savedInstanceState
                        .containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
            // Reselects only when the action bar is in list mode; otherwise the saved index is
            // ignored.
            if (getActionBarActivity().getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
                getActionBarActivity().getSupportActionBar().setSelectedNavigationItem(
                        savedInstanceState
                                .getInt(STATE_SELECTED_NAVIGATION_ITEM));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the index the action bar reports, which onActivityCreated reads back.
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM,
                getActionBarActivity().getSupportActionBar().getSelectedNavigationIndex());

    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

        // Each case builds a new child fragment, so switching entries discards the previous list
        // and its loaded rides.
        switch (itemPosition) {
        case 0:
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.container_browse, AllRidesFragment.newInstance("all_rides"));
            ft.commitAllowingStateLoss();
            break;

        case 1:
            getFragmentManager().beginTransaction()
                    .replace(R.id.container_browse, FriendRidesFragment.newInstance("friend_rides")).commit();
            break;

        case 2:
            getFragmentManager().beginTransaction()
                    .replace(R.id.container_browse, NearbyRidesFragment.newInstance("nearby_rides")).commit();
            break;

        default:
            break;
        }

        // Returning true marks the selection as handled, including for positions outside 0 to 2.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.add_ride:
            // Posting needs both a saved vehicle make and a mobile_verified value equal to "true"
            // in any letter case. Example: "TRUE" passes, but "yes" or an empty value shows the
            // verify-phone toast instead.
            if (!TextUtils.isEmpty(vehicle_make)) {
                String mobile_verified = mSharedPreferences.getString("mobile_verified", ""); 
                if (!TextUtils.isEmpty(mobile_verified) && mobile_verified.compareToIgnoreCase("true") == 0) {
                    // Request code 204 identifies this launch when the result comes back.
                    startActivityForResult(new Intent(getActivity(), AddRideActivity.class), 204);
                } else {
                    Toast.makeText(getActivity(), "Please verify your phone in profile, before posting a ride.", Toast.LENGTH_SHORT).show();
                }
            } else { 
                Toast.makeText(getActivity(), "Add your vehicle details in your profile, to post a ride.", Toast.LENGTH_SHORT).show();
            } 
            break;
        default:
            break;
        }

    }
    
    /**
     * Supplies the dropdown entries: getView draws the collapsed selection and getDropDownView
     * draws each row of the open list.
     */
    private class BrowseRidesAdapter extends ArrayAdapter<String> {

        public BrowseRidesAdapter(Context context, int resource,
                String[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_navigation_list, parent, false);
            }
            TextView title = (TextView) convertView
                    .findViewById(android.R.id.title);
            String name = getItem(position);
            title.setText(name);
            // Padding is removed only on the collapsed view, not on the dropdown rows.
            convertView.setPadding(0, 0, 0, 0);
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_navigation_list, parent, false);
            }
            ImageView view = (ImageView) convertView
                    .findViewById(R.id.subdir);
            TextView title = (TextView) convertView
                    .findViewById(android.R.id.title);
            String name = getItem(position);
            title.setText(name);
            return convertView;
        }

    }

}
