/*
 * Shows a user profile that it fetches with a POST request on the app's shared Volley queue. With
 * no "bundle_user_id" argument it shows the signed-in user's own profile: each response is written
 * to the default SharedPreferences and then drawn back from there. With a user id it shows another
 * user's profile: the response is drawn directly and the edit icons are hidden. Requests carry TAG
 * and are cancelled in onPause. Scroll events go to the parent fragment's ScrollTabCallback
 * together with this tab's position.
 */
package com.drabetro.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.drabetro.DrabeTroApplication;
import com.drabetro.R;
import com.drabetro.entity.ProfileDetail;
import com.drabetro.login.VerifyActivity;
import com.drabetro.misc.DrabeTroGsonRequest;
import com.drabetro.misc.Utils;
import com.drabetro.ui.ObservableScrollView;
import com.drabetro.ui.ScrollFragmentCallback;
import com.drabetro.ui.ScrollTabCallback;

import dev.seltadex.libs.actionbarplus.app.ActionBarContentFragment;

import java.text.ParseException;

/**
 * The fragment is its own response, error, click and scroll listener, which is why loadProfile()
 * passes this for both request callbacks.
 */
public class ProfileFragment extends ActionBarContentFragment implements Response.Listener<ProfileDetail>, Response.ErrorListener, ScrollFragmentCallback, ObservableScrollView.ScrollCallbacks, View.OnClickListener {
	
	private ObservableScrollView mScrollView;
	private ScrollTabCallback mScrollTabHolder;


	/**
	 * TAG has two jobs: it tags the profile request so onPause() can cancel it, and it is the
	 * Bundle key for the saved ProfileDetail.
	 */
	private static final String TAG = "profile_detail";

	private static final String ARG_POSITION = "position1";
	/**
	 * Tab index taken from the arguments; it is passed along with every scroll event so the parent
	 * knows which tab moved.
	 */
	private int mPosition;

	/**
	 * A non-empty value means another user's profile is shown; null or empty means the user's own
	 * profile.
	 */
	private String mUserId;

	/**
	 * Only storeProfile() or a restored instance state sets this, so it stays null in the
	 * other-user path unless state was restored.
	 */
	private ProfileDetail mProfileDetail;

	private TextView profile_gender, profile_vehicle, profile_about, profile_dob, title_vehicle, title_gender, title_about, title_dob, profile_mobile_verified;
	private TextView verify_mobile, facebookVerified;
	private ImageView edit_mobile, edit_vehicle, edit_personal;
	private LinearLayout layout_vehicle, layout_fb, top_layout;
	private SharedPreferences mSharedPreferences;

	private int age;
	/**
	 * Date of birth last read from preferences by setProfile().
	 */
	private String dob;

	/**
	 * The position is written into the caller's own args bundle, which then becomes the fragment's
	 * arguments; the caller may also put "bundle_user_id" in it.
	 */
	public static ProfileFragment newInstance(int position, Bundle args) {

		ProfileFragment f = new ProfileFragment();
		args.putInt(ARG_POSITION, position);
		f.setArguments(args);
		return f;

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		if (savedInstanceState != null) {
			// Restores the detail that onSaveInstanceState() stored under TAG; the value may be
			// null.
			mProfileDetail = (ProfileDetail) savedInstanceState.getSerializable(TAG);
		}

		if(getArguments()!= null){
			mUserId = getArguments().getString("bundle_user_id");
		}
		mPosition = getArguments().getInt(ARG_POSITION);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile, container, false);
		mScrollView = (ObservableScrollView) view.findViewById(R.id.scrollView);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		title_gender = (TextView) view.findViewById(R.id.title_gender);
		edit_personal = (ImageView) view.findViewById(R.id.edit_personal);
		edit_vehicle = (ImageView) view.findViewById(R.id.edit_vehicle);
		title_dob = (TextView) view.findViewById(R.id.title_dob);
		title_about = (TextView) view.findViewById(R.id.title_about);
		profile_dob = (TextView) view.findViewById(R.id.profile_dob);
		title_vehicle = (TextView) view.findViewById(R.id.title_vehicle);
		profile_gender = (TextView) view.findViewById(R.id.profile_gender);
		profile_vehicle = (TextView) view.findViewById(R.id.profile_vehicle);
		profile_about = (TextView) view.findViewById(R.id.profile_about);
		layout_vehicle = (LinearLayout) view.findViewById(R.id.layout_vehicle);
		layout_fb = (LinearLayout) view.findViewById(R.id.layout_fb);
		top_layout = (LinearLayout) view.findViewById(R.id.top_layout);

		profile_mobile_verified = (TextView) view.findViewById(R.id.profile_mobile_verified);

		edit_mobile = (ImageView) view.findViewById(R.id.edit_mobile);
		verify_mobile = (TextView) view.findViewById(R.id.verify_mobile);
		facebookVerified= (TextView)view.findViewById(R.id.facebook_verified);

		// These four views all route to onClick(), which switches on the view id.
		verify_mobile.setOnClickListener(this);
		edit_mobile.setOnClickListener(this);
		// Placeholder text, and the Facebook row stays hidden until a response shows a Facebook
		// id.
		profile_about.setText("Not Available");
		layout_fb.setVisibility(View.GONE);

		edit_vehicle.setOnClickListener(this);
		edit_personal.setOnClickListener(this);

	}

    @Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
            // The parent fragment becomes the receiver of scroll events; a failed cast is rethrown
            // as a ClassCastException with a clearer message.
            mScrollTabHolder = (ScrollTabCallback) getParentFragment();
        } catch (Exception e) {
            throw new ClassCastException("Parent Fragment must implement ScrollTabHolder");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onScrollChanged() stops forwarding once the fragment is detached.
        mScrollTabHolder = null;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // mScrollView is only assigned in onCreateView(), so the callbacks are attached here, after
        // the view exists.
        mScrollView.setCallbacks(this);
	}


	@Override
	public void onResume() {
		super.onResume();
		// The path depends on whether another user's id was given: the other-user path loads only
		// when no detail is held.
		if(!TextUtils.isEmpty(mUserId)){
			if(mProfileDetail == null) {
				loadProfile();
			}
		}else{

			if(mProfileDetail == null) {
				loadProfile();
			}
			loadProfile();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops in-flight requests tagged TAG, so no response reaches the views while the fragment
		// is paused.
		DrabeTroApplication.getInstance().getRequestQueue().cancelAll(TAG);
	}


	private void loadProfile() {

		// Content stays hidden until onResponse() or onErrorResponse() calls
		// setContentShown(true).
		setContentShown(false);

        ArrayMap<String, String> params = new ArrayMap<String, String>();
		// Credentials come from the default preferences; if a key is absent it is sent as an empty
		// string.
		params.put("userid", mSharedPreferences.getString("user_id", ""));
        params.put("access_token", mSharedPreferences.getString("access_token", ""));
		// Viewing another user's profile: hide the edit controls
		if (!TextUtils.isEmpty(mUserId)) {
			// friend_id asks the server for that user's profile instead of the caller's own.
			params.put("friend_id", mUserId);
			edit_personal.setVisibility(View.GONE);
			edit_mobile.setVisibility(View.GONE);
			edit_vehicle.setVisibility(View.GONE);
		}

		DrabeTroGsonRequest<ProfileDetail> request = new DrabeTroGsonRequest<ProfileDetail>(
				Request.Method.POST,
				getString(R.string.url_base,getString(R.string.url_my_profile_detail)),
				ProfileDetail.class,
				null,
				params,
				this,
				this);
		request.setTag(TAG);

		RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
		rq.add(request);
		rq.start();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
        // Shows the content again so a failed request does not leave the fragment stuck in its
        // loading state.
        setContentShown(true);
		Utils.handleError(getActivity(),error);
	}

	@Override
	public void onResponse(ProfileDetail response) {

		// Another user's data goes straight to the views; the user's own data is first saved to
		// preferences and then drawn from there.
		if(!TextUtils.isEmpty(mUserId)){
			setProfile(response);
		}else {
			storeProfile(response);
			setProfile();
		}

	}

	/**
	 * Copies every field of the response into preferences under fixed keys, and setProfile() reads
	 * the same keys back. A key renamed here must also be renamed there.
	 */
	private void storeProfile(ProfileDetail response) {
		mProfileDetail = response;

		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("user_name", response.result.data.name);
		editor.putString("user_mobile", response.result.data.mobile);
		editor.putString("user_gender", response.result.data.gender);
		editor.putString("user_dob", response.result.data.date_of_birth);

		editor.putString("user_education", response.result.data.education);
		editor.putString("profile_description", response.result.data.profile_description);

		editor.putString("vehicle_make", response.result.data.vehicle_make);
		editor.putString("vehicle_model", response.result.data.vehicle_model);
		editor.putString("vehicle_number", response.result.data.vehicle_number);
		editor.putString("vehicle_color", response.result.data.vehicle_color);
		editor.putString("licesnse_number", response.result.data.licesnse_number);

		editor.putString("home_place", response.result.data.home_place);
		editor.putString("home_place_name", response.result.data.home_place_name);

		editor.putString("current_lat", response.result.data.current_lat);
		editor.putString("current_lon", response.result.data.current_lon);

		editor.putString("work_place", response.result.data.work_place);
		editor.putString("work_place_name", response.result.data.work_place_name);
		editor.putString("mobile_verified", response.result.data.phone_verified);
		editor.putString("user_fbid", response.result.data.facebookid);
		// commit() updates the in-memory values as it writes, so setProfile() called right after
		// sees the new data.
		editor.commit();

	}




	/**
	 * Draws the user's own profile from preferences, where each missing key reads as "". A gender,
	 * vehicle, birth-date or Facebook row is made visible only when its value is present;
	 * otherwise it keeps its layout visibility.
	 */
	private void setProfile(){
		String name = mSharedPreferences.getString("user_name", "");
		String mobile = mSharedPreferences.getString("user_mobile", "");
		String gender = mSharedPreferences.getString("user_gender", "");
		dob = mSharedPreferences.getString("user_dob", "");

		String education = mSharedPreferences.getString("user_education", "");
		String profile_description = mSharedPreferences.getString("profile_description", "");

		String vehicle_make = mSharedPreferences.getString("vehicle_make", "");
		String vehicle_model = mSharedPreferences.getString("vehicle_model", "");
		String vehicle_number = mSharedPreferences.getString("vehicle_number", "");
		String vehicle_color = mSharedPreferences.getString("vehicle_color", "");
		String licesnse_number = mSharedPreferences.getString("licesnse_number", "");

		String home_place = mSharedPreferences.getString("home_place", "");
		String home_place_name = mSharedPreferences.getString("home_place_name", "");

		String current_lat = mSharedPreferences.getString("current_lat", "");
		String current_lon = mSharedPreferences.getString("current_lon", "");

		String work_place = mSharedPreferences.getString("work_place", "");
		String work_place_name = mSharedPreferences.getString("work_place_name", "");
		String mobile_verified = mSharedPreferences.getString("mobile_verified", "");
		final String facebookid=mSharedPreferences.getString("user_fbid", "");

		// The verified state is stored as a string; setMobileVerifyUI() decides how to show it.
		setMobileVerifyUI(mobile_verified);

		if(!TextUtils.isEmpty(gender)) {
			profile_gender.setText(gender);
			profile_gender.setVisibility(View.VISIBLE);
			title_gender.setVisibility(View.VISIBLE);
		}

		if(!TextUtils.isEmpty(vehicle_make)){
			// Make "A" with model "B" shows "A B"; an empty model still leaves a trailing space
			// after the make.
			profile_vehicle.setText(vehicle_make+" "+vehicle_model);
			profile_vehicle.setVisibility(View.VISIBLE);
			title_vehicle.setVisibility(View.VISIBLE);
			layout_vehicle.setVisibility(View.VISIBLE);
		}
		if(!TextUtils.isEmpty(profile_description)){
			profile_about.setText(profile_description);
		}
		// A description of a single space counts as unset and is shown as "Not Available".
		if(profile_description.equalsIgnoreCase(" ")) {
			profile_about.setVisibility(View.VISIBLE);
			profile_about.setText("Not Available");
		}
		// The date is turned into an age string by Utils.getage(). If parsing fails, the old text
		// remains but the row is still made visible.
		if(Utils.isStringAvailable(getActivity(),dob))
		{
			try {
				String age = Utils.getage(dob);
				profile_dob.setText(age);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			profile_dob.setVisibility(View.VISIBLE);
			title_dob.setVisibility(View.VISIBLE);
		}
		// The click handler captures the final facebookid, so a later call to setProfile()
		// replaces the listener with one for the new id.
		if(!TextUtils.isEmpty(facebookid))
		{
			facebookVerified.setVisibility(View.VISIBLE);
			layout_fb.setVisibility(View.VISIBLE);
			facebookVerified.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Log.d("Facebook id", ""+facebookid);
					// Prefer the Facebook app, fall back to the browser
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/"+ facebookid));
						startActivity(intent);
					}
					catch (Exception e) {
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.facebook.com/"+facebookid)));
					}
				}
			});
		}
		if(TextUtils.isEmpty(facebookid))
		{
			facebookVerified.setVisibility(View.GONE);
			layout_fb.setVisibility(View.GONE);
			// With no Facebook id, top_layout is hidden along with the Facebook row.
			top_layout.setVisibility(View.GONE);
		}
		setContentShown(true);

	}

	/**
	 * The comparison ignores case, so "TRUE" or "True" counts as verified. Any other value, or an
	 * empty one, shows the verify link instead.
	 */
	private void setMobileVerifyUI(String mobile_verified){
		if(!TextUtils.isEmpty(mobile_verified) && mobile_verified.compareToIgnoreCase("true") == 0){
			profile_mobile_verified.setVisibility(View.VISIBLE);
			verify_mobile.setText("Verified");
			edit_mobile.setImageResource(R.drawable.ic_verified);
			// Turning off clickability stops the listeners set in onViewCreated() from opening
			// VerifyActivity again.
			edit_mobile.setClickable(false);
			verify_mobile.setClickable(false);
		}else {
				verify_mobile.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Draws another user's profile straight from the response without storing it. Apart from the
	 * green verified text and the own-profile check before showing the verify link, it follows the
	 * same visibility rules as setProfile().
	 */
	private void setProfile(ProfileDetail response) {
		String name = response.result.data.name;
		String mobile = response.result.data.mobile;
		String gender = response.result.data.gender;
		String dateOfBirth = response.result.data.date_of_birth;
		String education = response.result.data.education;
		String profile_description = response.result.data.profile_description;

		String vehicle_make = response.result.data.vehicle_make;
		String vehicle_model = response.result.data.vehicle_model;
		String vehicle_number = response.result.data.vehicle_number;
		String vehicle_color = response.result.data.vehicle_color;
		String licesnse_number = response.result.data.licesnse_number;

		String home_place = response.result.data.home_place;
		String home_place_name = response.result.data.home_place_name;

		String current_lat = response.result.data.current_lat;
		String current_lon = response.result.data.current_lon;

		String work_place = response.result.data.work_place;
		String work_place_name = response.result.data.work_place_name;
		String mobile_verified = response.result.data.phone_verified;
		final String facebookid = response.result.data.facebookid;

		if (!TextUtils.isEmpty(mobile_verified) && mobile_verified.compareToIgnoreCase("true") == 0) {
			profile_mobile_verified.setVisibility(View.VISIBLE);
			verify_mobile.setText("Verified");
			// Green colour for the verified label; the preferences-based path leaves the default
			// colour.
			verify_mobile.setTextColor(Color.parseColor("#20BB9A"));
			edit_mobile.setImageResource(R.drawable.ic_verified);
			edit_mobile.setClickable(false);
			verify_mobile.setClickable(false);
		} else {
			// The verify link is offered only on the user's own profile.
			if (TextUtils.isEmpty(mUserId)) {
				verify_mobile.setVisibility(View.VISIBLE);
			}
		}

		if(Utils.isStringAvailable(getActivity(),dateOfBirth))
		{
			try {
				String age = Utils.getage(dateOfBirth);
				profile_dob.setText(age);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			profile_dob.setVisibility(View.VISIBLE);
			title_dob.setVisibility(View.VISIBLE);
		}

		if(!TextUtils.isEmpty(gender)) {
			profile_gender.setText(gender);
			profile_gender.setVisibility(View.VISIBLE);
			title_gender.setVisibility(View.VISIBLE);
		}

		if(!TextUtils.isEmpty(vehicle_make)){
			profile_vehicle.setText(vehicle_make+" "+vehicle_model);
			profile_vehicle.setVisibility(View.VISIBLE);
			title_vehicle.setVisibility(View.VISIBLE);
			layout_vehicle.setVisibility(View.VISIBLE);
		}
		if(!TextUtils.isEmpty(profile_description)){
			profile_about.setText(profile_description);
		}
		// The literal comes first, so a null description does not throw here.
		if(" ".equalsIgnoreCase(profile_description)) {
			profile_about.setVisibility(View.VISIBLE);
			profile_about.setText("Not Available");
		}
		if(!TextUtils.isEmpty(facebookid))
		{
			facebookVerified.setVisibility(View.VISIBLE);
			layout_fb.setVisibility(View.VISIBLE);
			facebookVerified.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Log.d("Facebook id", ""+facebookid);
					// Prefer the Facebook app, fall back to the browser
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/"+ facebookid));
						startActivity(intent);
					}
					catch (Exception e) {
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.facebook.com/"+facebookid)));
					}
				}
			});
		}
		if(TextUtils.isEmpty(facebookid))
		{
			facebookVerified.setVisibility(View.GONE);
			layout_fb.setVisibility(View.GONE);
			top_layout.setVisibility(View.GONE);
		}
		setContentShown(true);
	}

	/**
	 * Opens the given URI in any app that can view it, starting it in a new task.
	 */
	private void openClient(Uri uri) {
		Intent intent = new Intent();
		intent.setData(uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null detail is also saved; onCreate() then restores null and the next resume loads
		// again.
		outState.putSerializable(TAG, mProfileDetail);
	}

    @Override
    public void adjustScroll(int scrollHeight) {
        // A height of zero is ignored; any other value resets this tab's scroll to the top.
        if (scrollHeight == 0) {
            return;
        }
        mScrollView.scrollTo(0,0);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (mScrollTabHolder != null){
			// Only the scroll view and the tab position carry information here; the three offsets
			// are always sent as 0.
			mScrollTabHolder.onScroll(mScrollView, 0, 0, 0, mPosition);
		}
	}


	@Override
	public void onClick(View view) {
		// Each edit or verify view starts its screen for a result with request code 0, and both
		// mobile views open VerifyActivity.
		switch (view.getId()) {
			case R.id.edit_personal:
				startActivityForResult(new Intent(getActivity(), ProfileAddEditActivity.class), 0);
				break;
			case R.id.edit_vehicle:
				startActivityForResult(new Intent(getActivity(), ProfileAddVehicle.class), 0);
				break;
			case R.id.verify_mobile:
				startActivityForResult(new Intent(getActivity(), VerifyActivity.class), 0);
				break;
			case R.id.edit_mobile:
				startActivityForResult(new Intent(getActivity(), VerifyActivity.class), 0);
				break;
			default:
				break;
		}
	}
}
