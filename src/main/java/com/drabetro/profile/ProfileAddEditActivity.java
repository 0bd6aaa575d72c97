/*
 * Lets the user edit their profile: setProfile fills the name, description, birth date and gender
 * controls from the default shared preferences, and Done validates them and posts them through the
 * application's shared Volley queue. The request is tagged "profile" so onDestroy can cancel it; a
 * response closes the screen and an error shows a toast so the user can retry. The same activity
 * handles picking a profile image. Buttons in AddFileFragment route through onClick to the camera
 * or gallery, results return in onActivityResult, and background tasks write a downscaled copy
 * into a cache folder named by the uniqueName timestamp. The date picker reports back through
 * onPickerInteraction, which writes the chosen date into the "when" field that the save request
 * sends.
 */
package com.drabetro.profile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.misc.AsyncTask;
import com.drabetro.DrabeTroApplication;
import com.drabetro.R;
import com.drabetro.cache.SimpleImageLoader;
import com.drabetro.entity.Vehicles;
import com.drabetro.misc.DrabeTroStringRequest;
import com.drabetro.misc.S3Helper;
import com.drabetro.misc.Utils;
import com.drabetro.ride.DatePickerFragment;

import dev.seltadex.libs.actionbarplus.app.ActionBarActivityPlus;
import dev.seltadex.libs.actionbarplus.dialog.BaseDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.ProgressDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.SimpleDialogFragment;
import dev.seltadex.libs.actionbarplus.widget.AdapterViewICS;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The activity is the listener for network results, gender changes, clicks on its own views and
 * the dialog's buttons, and picker callbacks, so each callback switches on view ids, request codes
 * or types to route the event.
 */
public class ProfileAddEditActivity extends ActionBarActivityPlus
		implements Response.Listener<String>, Response.ErrorListener, 
		RadioGroup.OnCheckedChangeListener, View.OnClickListener, AdapterViewICS.OnItemSelectedListener, Utils.OnPickerInteractionListener {

	/**
	 * These request codes tell camera and gallery results apart in onActivityResult; they only
	 * need to differ from each other and from any other request this activity starts.
	 */
	private static final int REQUEST_CODE_CAMERA = 800;
	private static final int REQUEST_CODE_GALLERY = 801;

	private RadioGroup user_gender;
	private TextView user_name, user_profile_description;
	private TextView when;
	private Calendar mCalendar;
	private SharedPreferences mSharedPreferences;
	private SimpleImageLoader mImageLoader;
	/**
	 * Holds "male" or "female". It is set in setProfile, kept in step with the radio group by
	 * onCheckedChanged, and sent as the gender parameter; validate rejects it when empty.
	 */
	private String sexValue;
	
	// Booleans
	public boolean mImageChanged;
	
	// Files
	private File profileCacheFolder;
	/**
	 * The camera is given this URI as EXTRA_OUTPUT, so the captured photo lands at the "original"
	 * path for the current uniqueName.
	 */
	private Uri profileFileUri;
	private ProgressDialog progressDialog;
	
	/**
	 * Shown while the save request is in flight and dismissed by onErrorResponse or updateDone, so
	 * those methods need it to have been created first.
	 */
	private DialogFragment progressFragment;
	
	// Helpers
	private S3Helper s3Helper;
	/**
	 * Names both the per-image folder and the image file, so getPath needs it set first.
	 * changeProfileImage and the gallery branch of onActivityResult assign it.
	 */
	private String uniqueName;
	/**
	 * Created once in initControls and reused for every show, so its buttons always route clicks
	 * to this activity's onClick.
	 */
	private AddFileFragment addFileFragment;

	// Values
	private String mUserId;

	/**
	 * Order matters: the preferences and helpers are fetched before initControls and setProfile
	 * use them, and the views must be found in initControls before setProfile fills them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		setContentView(R.layout.activity_profile_add_edit);
		mCalendar = Calendar.getInstance();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mImageLoader = DrabeTroApplication.getInstance().getImageLoader();
		s3Helper = DrabeTroApplication.getInstance().getS3Helper();
		mUserId = mSharedPreferences.getString("user_id", "");
		// A capture started before the screen was recreated still names its files by uniqueName.
		uniqueName = savedInstanceState == null ? null : savedInstanceState.getString("unique_name");

		initControls();
		setProfile();
	}

	/**
	 * Keeps uniqueName across recreation, so a camera result arriving after a restart rebuilds the
	 * same original and upload paths in ProfileImageTask.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("unique_name", uniqueName);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A save still out would answer into this destroyed screen.
		DrabeTroApplication.getInstance().getRequestQueue().cancelAll("profile");
	}

	/**
	 * Inflates a Done/Cancel bar: Done runs saveProfileDetails, and Cancel finishes without saving
	 * anything.
	 */
	private void setupActionBar() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customActionBarView = inflater.inflate(R.layout.actionbar_custom_view_done_cancel, null);
		customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveProfileDetails();
					}
				});
		customActionBarView.findViewById(R.id.actionbar_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// Show the custom action bar view and hide the normal Home icon and title.
		final ActionBar actionBar = getSupportActionBar();
		// The second argument is the mask of options being changed; only DISPLAY_SHOW_CUSTOM is
		// switched on, so the home icon and title are switched off.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setCustomView(customActionBarView,
				new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));

	}

	/**
	 * The ProgressDialog built here serves only the image tasks, while saving uses
	 * progressFragment. The date field and the gender group get listeners here; the camera and
	 * gallery buttons get theirs when the dialog view is created.
	 */
	private void initControls() {

		addFileFragment = new AddFileFragment();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Changing image...");
		
		user_name = (TextView) findViewById(R.id.name);
		user_profile_description = (TextView) findViewById(R.id.about);
		user_gender = (RadioGroup) findViewById(R.id.sex);
		
		when = (TextView) findViewById(R.id.when);
		when.setOnClickListener(this);

		user_gender.setOnCheckedChangeListener(this);

	}

	/**
	 * Home closes the screen without saving, and the super call still runs for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks run in order and stop at the first failure: an empty name, then a name shorter than
	 * three characters, then a missing gender. For "Al", the length 2 < 3 puts an error on the
	 * name field, focuses it, and false is returned.
	 */
	private boolean validate(){
		
		boolean valid = false;
		String nameString = user_name.getText().toString();
		if (TextUtils.isEmpty(nameString)) {
			user_name.setError("Username is empty!");
			user_name.requestFocus();
		}else if(!TextUtils.isEmpty(nameString) && nameString.length() < 3){
			user_name.setError("Username should be atleast 4 characters!");
			user_name.requestFocus();
		}else if (TextUtils.isEmpty(sexValue)) {
			Toast.makeText(getApplicationContext(), "Select Gender.",
					Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}		
		return valid;
	}

	/**
	 * Each value defaults to an empty string when its key is missing, so a fresh install shows an
	 * empty name and takes the gender branch below with "".
	 */
	private void setProfile(){
		
		final String name = mSharedPreferences.getString("user_name", "");
		final String mobile = mSharedPreferences.getString("user_mobile", "");
		final String gender = mSharedPreferences.getString("user_gender", "");
		final String dob = mSharedPreferences.getString("user_dob", "");
		final String education_level = mSharedPreferences.getString("user_education", "");
		final String profile_description = mSharedPreferences.getString("profile_description", "");
		final String vehicle_make = mSharedPreferences.getString("vehicle_make", "");
		final String vehicle_model = mSharedPreferences.getString("vehicle_model", "");
		final String vehicle_number = mSharedPreferences.getString("vehicle_number", "");
		final String vehicle_color = mSharedPreferences.getString("vehicle_color", "");
		final String licesnse_number = mSharedPreferences.getString("licesnse_number", "");
		final String home_place = mSharedPreferences.getString("home_place", "");
		final String home_place_name = mSharedPreferences.getString("home_place_name", "");
		final String current_lat = mSharedPreferences.getString("current_lat", "");
		final String current_lon = mSharedPreferences.getString("current_lon", "");
		final String work_place = mSharedPreferences.getString("work_place", "");
		final String work_place_name = mSharedPreferences.getString("work_place_name", "");
		final String mobile_verified = mSharedPreferences.getString("mobile_verified", "");

		user_name.setText(name);
		// The date and the description are set only when Utils.isStringAvailable accepts them;
		// otherwise the field keeps the layout's own text.
		if (Utils.isStringAvailable(getApplicationContext(), dob)) {
			when.setText(dob);
		}		
		if (Utils.isStringAvailable(getApplicationContext(), profile_description)) {
			user_profile_description.setText(profile_description);
		}		
		// Any stored gender other than a case-insensitive "male", including an empty one, selects
		// female; "MALE" selects male. sexValue is also set directly here, so it holds whether or
		// not the radio listener fires.
		if (gender
				.compareToIgnoreCase("male") == 0) {
			user_gender.check(R.id.male);
			sexValue = "male";
		} else {
			user_gender.check(R.id.female);
			sexValue = "female";
		} 
	}
	
	/**
	 * Nothing is sent when validate fails. Otherwise a non-cancelable progress dialog appears, and
	 * the form fields, together with the stored user id and access token, go out as a POST whose
	 * result returns to this activity.
	 */
	private void saveProfileDetails() {

		if (validate()) {
			
			progressFragment = ProgressDialogFragment.createBuilder(this,
					getSupportFragmentManager())
					.setMessage("Saving Profile...").setCancelable(false).
					setCancelableOnTouchOutside(false).show();

			ArrayMap<String, String> params = new ArrayMap<String, String>();
			params.put("userid", mSharedPreferences.getString("user_id", ""));
			params.put("access_token", mSharedPreferences.getString("access_token", ""));			
			params.put("name", user_name.getText().toString());
			params.put("gender", sexValue);
			// The date is sent exactly as displayed, for example "3/7/1990 " with its trailing
			// space from onPickerInteraction, or whatever text setProfile loaded.
			params.put("date_of_birth", when.getText().toString());
			params.put("profile_description", user_profile_description.getText().toString());
			
			DrabeTroStringRequest editRequest = new DrabeTroStringRequest(
					Request.Method.POST, getString(R.string.url_base, getString(R.string.url_edit_profile)),
							params, this, this);
			// The tag is what lets onDestroy cancel this request.
			editRequest.setTag("profile");
			RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
			rq.add(editRequest);
			rq.start();
		}
	}

	/**
	 * The dialog is dismissed allowing state loss because the callback can arrive after the
	 * activity's state has been saved. The screen stays open so Done can be pressed again.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		progressFragment.dismissAllowingStateLoss();
		Toast.makeText(getApplicationContext(), "Profile edit Failed. Try Again.", Toast.LENGTH_SHORT).show();
		
	}
	/**
	 * Any response that reaches this listener is treated as success and closes the screen; the
	 * response body is not read.
	 */
	@Override
	public void onResponse(String response) {
		finish();
	}
	
	

	/**
	 * With no changed image it finishes at once through updateDone. Otherwise updateDone runs from
	 * onPostExecute on the main thread after the background step, and cancelling dismisses the
	 * progress dialog instead.
	 */
	private void uploadImage(){


		if(!mImageChanged){
			updateDone();
			return;
		}		

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				updateDone();
				super.onPostExecute(result);
			}

			@Override
			protected void onCancelled(Void result) {
				progressFragment.dismissAllowingStateLoss();
				super.onCancelled(result);
			}
		}.execute();

	}

	/**
	 * Needs progressFragment to have been shown by saveProfileDetails before this runs.
	 */
	protected void updateDone() {
		Toast.makeText(getApplicationContext(), "Profile edited Successfully.", Toast.LENGTH_SHORT).show();
		progressFragment.dismissAllowingStateLoss();
		finish();
	}

	/**
	 * Ids other than male and female leave sexValue unchanged.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		switch (checkedId) {
		case R.id.male:
			sexValue = "male";
			break;

		case R.id.female:
			sexValue = "female";
			break;
		}
	}

	/**
	 * One handler serves the activity's own views and the two buttons inside AddFileFragment,
	 * which register this activity in onViewCreated. Both image buttons dismiss the dialog before
	 * leaving for the camera or gallery.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.image:
			addImage();
			break;
			
		case R.id.when:
			showDatePickerDialog(v);
			break;
		case R.id.register:
			saveProfileDetails();
			break;
		case R.id.button_camera:

			addFileFragment.dismiss();
			changeProfileImage();

			break;

		case R.id.button_gallery:
			addFileFragment.dismiss();
			// ACTION_PICK on the external images collection returns the chosen item's content URI
			// in data.getData().
			Intent intentSelect = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intentSelect, REQUEST_CODE_GALLERY);
			break;
		}
	}

	/**
	 * Results other than RESULT_OK are ignored. The camera result reuses the uniqueName set in
	 * changeProfileImage, which may have been restored after recreation. The gallery result makes
	 * a fresh uniqueName before its task builds paths.
	 */
	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {

		if (resultCode == RESULT_OK){

			switch (requestCode){
			case REQUEST_CODE_CAMERA:
				new ProfileImageTask().execute();
				break;
			case REQUEST_CODE_GALLERY:
				Uri targetUri = data.getData();
				uniqueName = getUniqueTimestamp();
				new ProfileImageGalleryTask().execute(targetUri);
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void showDatePickerDialog(View v) {
		DialogFragment newFragment = new DatePickerFragment();
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	/**
	 * The type defaults to 0 when absent, so a bundle without a type counts as a picked date. Only
	 * year, month and day are copied into mCalendar, leaving its time fields alone. Calendar
	 * months start at zero, so one is added: 7 March 1990 has MONTH 2 and becomes "3/7/1990 ".
	 */
	@Override
	public void onPickerInteraction(Bundle bundle) {
		int type = bundle.getInt("bundle_picker_type", 0);
		Calendar calendar = (Calendar) bundle
				.getSerializable("bundle_calendar");
		switch (type) {
		// date picked
		case 0:
			mCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			mCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
			mCalendar.set(Calendar.DAY_OF_MONTH,
					calendar.get(Calendar.DAY_OF_MONTH));
			int year = mCalendar.get(Calendar.YEAR);
			int month = mCalendar.get(Calendar.MONTH);
			int day = mCalendar.get(Calendar.DAY_OF_MONTH);
			StringBuilder date = new StringBuilder().append(month + 1)
					.append("/").append(day).append("/").append(year).append(" ");

			when.setText(date);
			break;
		}
	}

	/**
	 * FORMAT_NO_MONTH_DAY with date and year flags gives month and year without the day, in the
	 * device locale's format.
	 */
	private void setDate(Calendar calendar) {
		String datetime = DateUtils.formatDateTime(getApplicationContext(),
				calendar.getTimeInMillis(), DateUtils.FORMAT_NO_MONTH_DAY
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_SHOW_YEAR);
		when.setText(datetime);
	}

	private void addImage(){
		addFileFragment.show(getSupportFragmentManager(), "Dailog");
	}
	
	/**
	 * An inner, non-static fragment (hence the lint suppression), so it can hand its button clicks
	 * to the enclosing activity.
	 */
	@SuppressLint("ValidFragment")
	public class AddFileFragment extends SimpleDialogFragment{

		public AddFileFragment() {

		}


		@SuppressWarnings("deprecation")
		@Override
		public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {

			builder.setView(LayoutInflater.from(getActivity()).inflate(R.layout.dailog_file_add, null));
			return builder;
		}

		/**
		 * Listeners can only be attached once the dialog's view exists; each click reaches the
		 * activity's onClick, which dismisses this dialog.
		 */
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {

			super.onViewCreated(view, savedInstanceState);
			view.findViewById(R.id.button_camera).setOnClickListener(ProfileAddEditActivity.this);
			view.findViewById(R.id.button_gallery).setOnClickListener(ProfileAddEditActivity.this);
		}

	}

	/**
	 * Each capture gets a fresh uniqueName, and the camera is told to write to that name's
	 * original path. This happens only when external storage is mounted; otherwise a toast is
	 * shown. Calling getPath for the upload file also creates its folder ahead of time.
	 */
	public void changeProfileImage(){
		uniqueName = getUniqueTimestamp();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			createFolder();
			File profileImagePath = getPath(profileCacheFolder.getPath(), true);
			File profileUploadPath = getPath(profileCacheFolder.getPath(), false);
			profileFileUri = Uri.fromFile(profileImagePath);
			if(null == profileFileUri){
				Toast.makeText(this, "Cannot take a new picture.\nPlease check if storage is mounted.", Toast.LENGTH_LONG).show();
			}else{
				intent.putExtra(MediaStore.EXTRA_OUTPUT, profileFileUri);
				startActivityForResult(intent, REQUEST_CODE_CAMERA);
			}
		}else{
			Toast.makeText(this, "Cannot take a new picture.\nPlease check if storage is mounted.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Resolves the "profile_files" disk cache directory and creates it only when missing; callers
	 * in the tasks check exists() afterwards.
	 */
	private void createFolder(){
		profileCacheFolder = com.android.volley.misc.Utils
				.getDiskCacheDir(this, "profile_files");
		if(!profileCacheFolder.exists()){
			profileCacheFolder.mkdirs();
		}
	}

	/**
	 * The current time in milliseconds as decimal text, for example "123456789"; the locale
	 * chooses the calendar but not the millisecond value. Two calls in the same millisecond return
	 * the same name.
	 */
	private String getUniqueTimestamp(){
		return "" + Calendar.getInstance(DrabeTroApplication.getInstance().getLocale()).getTimeInMillis();
	}

	/**
	 * Builds <path>/<uniqueName>/<original|upload>/<uniqueName>.jpg and creates the folders if
	 * missing. With uniqueName "123" and original false, this gives
	 * .../profile_files/123/upload/123.jpg.
	 */
	private File getPath(String path, boolean original){

		String folderName = original ? "original" : "upload";
		File imageFolder = new File(path + File.separator + uniqueName + File.separator + folderName);
		if(!imageFolder.exists()){
			imageFolder.mkdirs();
		}
		File imagePath = new File(imageFolder.getPath() + File.separator + uniqueName + ".jpg");
		return imagePath;
	}

	/**
	 * Runs after the camera returns. The progress dialog is shown first; then both paths for the
	 * current uniqueName and 768-by-768 bounds go to Utils.decodeSampledBitmap, whose returned
	 * path is the result. If the cache folder is unavailable, the result is an empty string.
	 */
	public class ProfileImageTask extends AsyncTask<Void, Void, String>{

		public ProfileImageTask(){

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {

			String path = "";
			createFolder();
			if(null != profileCacheFolder && profileCacheFolder.exists()){
				File originalFile = getPath(profileCacheFolder.getPath(), true);
				File uploadFile = getPath(profileCacheFolder.getPath(), false);
				path = Utils.decodeSampledBitmap(originalFile.getPath(), uploadFile.getPath(), 768, 768, true);
			}

			return path;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			// The dismiss is skipped when the activity is already finishing.
			if(!isFinishing()){
				progressDialog.dismiss();
			}
			// A 120-by-120 preview is decoded only when a non-empty path came back.
			if(!TextUtils.isEmpty(result)){
				BitmapDrawable drawable = new BitmapDrawable(getResources() , Utils.decodeSampledBitmap(result, 120, 120));
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Works like ProfileImageTask, but the source is the gallery file, resolved from its content
	 * URI, and only the upload path is built. If the cache folder is unavailable, the resolved
	 * source path is returned unchanged, which can be empty.
	 */
	public class ProfileImageGalleryTask extends AsyncTask<Uri, Void, String>{

		public ProfileImageGalleryTask(){

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Uri... params) {

			String path = getRealPathFromURI(params[0]);
			createFolder();
			if(null != profileCacheFolder && profileCacheFolder.exists()){
				File uploadFile = getPath(profileCacheFolder.getPath(), false);
				path = Utils.decodeSampledBitmap(path, uploadFile.getPath(), 768, 768, true);
			}

			return path;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			if(!isFinishing()) {
				progressDialog.dismiss();
			}
			if(!TextUtils.isEmpty(result)) {
				BitmapDrawable drawable = new BitmapDrawable(getResources() , Utils.decodeSampledBitmap(result, 120, 120));
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Asks the content resolver for the MediaStore DATA column of the URI and reads only the first
	 * row.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String path = "";
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);

		// An empty path is returned when the query yields no cursor, no row or no path column.
		if(null != cursor){
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

			if(column_index >= 0 && cursor.moveToFirst()){
				path = cursor.getString(column_index);
			}
			cursor.close();
		}

		return path;
	}

	/**
	 * Spinner selection callbacks required by the interface; neither one does anything.
	 */
	@Override
	public void onItemSelected(AdapterViewICS<?> parent, View view,
			int position, long id) {
	}

	@Override
	public void onNothingSelected(AdapterViewICS<?> parent) {
	}
	
	/**
	 * Each row shows a vehicle's make in an item_list layout, reusing convertView when given. The
	 * closed view drops its padding, and in the dropdown row 0 is drawn in black at 0x66 alpha
	 * while the other rows are opaque black.
	 */
	private class MakeAdapter extends ArrayAdapter<Vehicles.Vehicle>{

		public MakeAdapter(Context context, int resource, ArrayList<Vehicles.Vehicle> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if(null == convertView){
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
			}

			TextView title = (TextView) convertView.findViewById(android.R.id.title);
			Vehicles.Vehicle vehicle = getItem(position);
			title.setText(vehicle.make);
			convertView.setPadding(0, 0, 0, 0);
			return convertView;
		}

		@Override
		public View getDropDownView(int position,
				View convertView, ViewGroup parent) {

			if(null == convertView){
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
			}

			TextView title = (TextView) convertView.findViewById(android.R.id.title);
			Vehicles.Vehicle vehicle = getItem(position);
			title.setText(vehicle.make);
			title.setTextColor(position == 0 ? Color.parseColor("#66000000") :
				Color.parseColor("#ff000000"));
			return convertView;
		}
	}
	
	/**
	 * The same rows for plain strings. This constructor starts with no items, so the adapter shows
	 * nothing until items are added.
	 */
	private class ModelAdapter extends ArrayAdapter<String>{

		public ModelAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if(null == convertView){
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
			}

			TextView title = (TextView) convertView.findViewById(android.R.id.title);
			String name = getItem(position);
			title.setText(name);
			convertView.setPadding(0, 0, 0, 0);
			return convertView;
		}

		@Override
		public View getDropDownView(int position,
				View convertView, ViewGroup parent) {

			if(null == convertView){
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
			}

			TextView title = (TextView) convertView.findViewById(android.R.id.title);
			String name = getItem(position);
			title.setText(name);
			title.setTextColor(position == 0 ? Color.parseColor("#66000000") :
				Color.parseColor("#ff000000"));
			return convertView;
		}
	}

}
