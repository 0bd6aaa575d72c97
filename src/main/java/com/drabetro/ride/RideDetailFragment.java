/*
 * Lays out a ride's details as three swipeable tabs, Details, Travellers and Comments, backed by
 * RideMapFragment, RideTravellerFragment and RideCommentFragment. The ride layout is added inside
 * the superclass's content container, and the tabs are built in onViewCreated, once that view
 * exists. Each tab is given the fragment's argument bundle with a label and an icon value added.
 */
package com.drabetro.ride;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.drabetro.R;
import com.drabetro.entity.Event;
import com.drabetro.ui.FragmentTabAdapter;

import dev.seltadex.libs.actionbarplus.app.ActionBarContentFragment;

public class RideDetailFragment extends ActionBarContentFragment {

	private static final String ARG_EVENT_ID = "event_id";
	private static final String ARG_EVENT = "event";
	private static final String TAG = "ride_detail";
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private FragmentTabAdapter mTabsAdapter;
	private String event_id;

	public static RideDetailFragment newInstance(String event_id, Event event) {
		final RideDetailFragment fragment = new RideDetailFragment();
		Bundle args = new Bundle();
		args.putString(ARG_EVENT_ID, event_id);
		args.putSerializable(ARG_EVENT, event);
		fragment.setArguments(args);
		return fragment;
	}

	public RideDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			event_id = getArguments().getString(ARG_EVENT_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_ride_detail, container, false);
		((ViewGroup) rootView.findViewById(android.R.id.content)).addView(view);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		addTabs();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void addTabs(){

		mTabHost = (TabHost)getView().findViewById(android.R.id.tabhost);
		// setup must run before tabs are added, because this TabHost is found by id instead of
		// being hosted by a TabActivity.
		mTabHost.setup();
		mViewPager = (ViewPager)getView().findViewById(R.id.pager);
		mTabsAdapter = new FragmentTabAdapter(this, mTabHost, mViewPager);
		// One bundle object, holding the event id and event from the arguments, is reused for all
		// three tabs, with label and icon overwritten before each addTab.
		Bundle bundle;
		if (getArguments() != null) {
			bundle = getArguments();
		}
		else{
			bundle = new Bundle();
		}
		bundle.putString("label", "DETAILS");
		bundle.putInt("icon", -1);
		mTabsAdapter.addTab(mTabHost.newTabSpec("Details").setIndicator("Details"), RideMapFragment.class,bundle);

		bundle.putString("label", "TRAVELLERS");
		bundle.putInt("icon", -1);
		mTabsAdapter.addTab(mTabHost.newTabSpec("Travellers").setIndicator("Travellers"), RideTravellerFragment.class,bundle);

		bundle.putString("label", "MESSAGES");
		bundle.putInt("icon", -1);
		mTabsAdapter.addTab(mTabHost.newTabSpec("Comments").setIndicator("Comments"), RideCommentFragment.class,bundle);

		// Switches the superclass from its loading state to the content now that the tabs exist.
		setContentShown(true);
	}

	/**
	 * Asks the tab adapter to rebuild its pages; addTabs must have run first, since mTabsAdapter
	 * is null before that.
	 */
	public void refresh(){
		mTabsAdapter.notifyDataSetChanged();
	}
}
