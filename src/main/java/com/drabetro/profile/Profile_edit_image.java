/*
 * Lets the user replace their profile picture with a camera shot or a gallery pick, resize it and
 * upload it. The action bar's edit button shows AddFileFragment, and its buttons call onClick: the
 * camera path writes into a cache file named by uniqueName and returns with code 800, while the
 * gallery path returns a content URI with code 801. Both results run a background task that writes
 * a copy bounded to 768x768 under the uniqueName folder, shows a 120x120 preview and passes the
 * copy to uploadImage. uploadImage sends it through S3Helper and finishes the activity. uniqueName
 * survives recreation, so a pending capture still finds its files.
 */
package com.drabetro.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.misc.AsyncTask;
import com.android.volley.misc.Utils;
import com.drabetro.DrabeTroApplication;
import com.drabetro.R;
import com.drabetro.cache.SimpleImageLoader;
import com.drabetro.entity.Vehicles;
import com.drabetro.misc.S3Helper;

import dev.seltadex.libs.actionbarplus.app.ActionBarActivityPlus;
import dev.seltadex.libs.actionbarplus.dialog.BaseDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.ProgressDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.SimpleDialogFragment;
import dev.seltadex.libs.actionbarplus.widget.AdapterViewICS;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The Volley listener and item-selection callbacks have empty bodies; only View.OnClickListener
 * does work, for the chooser dialog's two buttons.
 */
public class Profile_edit_image extends ActionBarActivityPlus implements
		Response.Listener<String>, Response.ErrorListener, View.OnClickListener,
		AdapterViewICS.OnItemSelectedListener {

	/**
	 * Spinner shown by the two image tasks while the picked picture is resized; progressFragment
	 * covers the later upload.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Disk cache folder "profile_files", set by createFolder; getPath builds every capture and
	 * upload file under it.
	 */
	private File profileCacheFolder;
	/**
	 * File URI handed to the camera as EXTRA_OUTPUT; it points at the original file for the
	 * current uniqueName.
	 */
	private Uri profileFileUri;
	/**
	 * Decimal millisecond timestamp that names both the folder and the file of the current pick;
	 * it must be set before getPath runs.
	 */
	private String uniqueName;
	private SharedPreferences mSharedPreferences;
	private AddFileFragment addFileFragment;
	private ImageView image;
	/**
	 * Set true by the image tasks just before they call uploadImage; when false, uploadImage skips
	 * the upload and only reports success.
	 */
	public boolean mImageChanged;

	private SimpleImageLoader mImageLoader;
	/**
	 * Non-cancelable upload dialog created in uploadImage and dismissed by updateDone or when the
	 * upload task is cancelled.
	 */
	private DialogFragment progressFragment;
	private S3Helper s3Helper;
	/**
	 * Current user's id from preferences, or "" if none is stored; it names the S3 object that
	 * setProfile reads and uploadImage writes.
	 */
	private String mUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		setContentView(R.layout.activity_profile_change_edit);


		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		mImageLoader = DrabeTroApplication.getInstance().getImageLoader();
		s3Helper = DrabeTroApplication.getInstance().getS3Helper();
		mUserId = mSharedPreferences.getString("user_id", "");
		// A capture started before the screen was recreated still names its files by uniqueName.
		uniqueName = savedInstanceState == null ? null : savedInstanceState.getString("unique_name");

		// initControls must run before setProfile, because setProfile loads into the ImageView
		// that initControls looks up.
		initControls();
		setProfile();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("unique_name", uniqueName);
	}

	@SuppressWarnings("deprecation")
	private void setupActionBar() {
		// Custom action bar view: its edit button opens the source chooser, and its cancel button
		// closes the screen without uploading.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customActionBarView = inflater.inflate(
				R.layout.action_custon_view_edit, null);
		customActionBarView.findViewById(R.id.actionbar_edit)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addImage();

					}
				});
		customActionBarView.findViewById(R.id.actionbar_cancel)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();

					}
				});
		// Show the custom action bar view and hide the normal Home icon and
		// title.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
						| ActionBar.DISPLAY_SHOW_TITLE);

		actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void initControls() {
		// After recreation the fragment manager holds the restored chooser, which onClick dismisses.
		addFileFragment = (AddFileFragment) getSupportFragmentManager().findFragmentByTag("Dailog");
		// The tag here must equal the one addImage shows the dialog with, or the lookup never
		// finds the restored instance.
		if (addFileFragment == null) {
			addFileFragment = new AddFileFragment();
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Changing image...");
		image = (ImageView) findViewById(R.id.image);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setProfile() {
		// Shows the currently stored picture by asking the image loader for the S3 URL derived
		// from mUserId.
		mImageLoader.get(s3Helper.getUrl(mUserId), image);
		@SuppressWarnings("unused")
		String name = mSharedPreferences.getString("user_name", "");
		@SuppressWarnings("unused")
		String phone = mSharedPreferences.getString("user_mobile", "");
		@SuppressWarnings("unused")
		String gender = mSharedPreferences.getString("user_gender", "");
		@SuppressWarnings("unused")
		String dob = mSharedPreferences.getString("user_dob", "");
		@SuppressWarnings("unused")
		String education = mSharedPreferences.getString("user_education", "");
		@SuppressWarnings("unused")
		String details = mSharedPreferences.getString("profile_description", "");
		@SuppressWarnings("unused")
		String make = mSharedPreferences.getString("vehicle_make", "");
		@SuppressWarnings("unused")
		String model = mSharedPreferences.getString("vehicle_model", "");
		@SuppressWarnings("unused")
		String vehicle_number = mSharedPreferences
				.getString("vehicle_number", "");
		@SuppressWarnings("unused")
		String vehicle_color = mSharedPreferences.getString("vehicle_color", "");
		@SuppressWarnings("unused")
		String licesnse_number = mSharedPreferences.getString(
				"licesnse_number", "");
		@SuppressWarnings("unused")
		String home_place = mSharedPreferences.getString("home_place", "");
		@SuppressWarnings("unused")
		String home_place_name = mSharedPreferences.getString("home_place_name",
				"");
		@SuppressWarnings("unused")
		String home_lat = mSharedPreferences.getString("current_lat", "");
		@SuppressWarnings("unused")
		String home_lon = mSharedPreferences.getString("current_lon", "");
		@SuppressWarnings("unused")
		String work_place = mSharedPreferences.getString("work_place", "");
		@SuppressWarnings("unused")
		String work_place_name = mSharedPreferences.getString(
				"work_place_name", "");
		@SuppressWarnings("unused")
		String mobile_verified = mSharedPreferences.getString(
				"mobile_verified", "");
	}

	/**
	 * When no new image was picked, this goes straight to updateDone. Otherwise it shows a
	 * non-cancelable progress dialog, uploads the image file at path off the main thread, then
	 * finishes.
	 */
	private void uploadImage(final String path) {
		if (!mImageChanged) {
			updateDone();
		} else {
			progressFragment = ProgressDialogFragment
					.createBuilder(Profile_edit_image.this,
							getSupportFragmentManager())
					.setMessage("Saving Profile...").setCancelable(false)
					.setCancelableOnTouchOutside(false).show();
			// This is the drawable the image tasks set just before, decoded from the resized file
			// with 120x120 bounds; it only seeds the loader. The cast needs it to be a BitmapDrawable.
			final Bitmap bitmap = ((BitmapDrawable) image.getDrawable())
					.getBitmap();
			// Decoding the full upload file and the put run off the main thread; only
			// onPostExecute touches the views and the loader.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Uploads the file the image task prepared, bounded to 768x768.
					s3Helper.putImage(mUserId, BitmapFactory.decodeFile(path));
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Runs on the main thread after putImage has returned; updateDone then closes
					// the dialog and the activity.
					mImageLoader.set(s3Helper.getUrl(mUserId), image, bitmap);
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
	}

	@SuppressWarnings("deprecation")
	protected void updateDone() {
		Toast.makeText(getApplicationContext(),
				"Profile edited Successfully.", Toast.LENGTH_SHORT).show();
		progressFragment.dismissAllowingStateLoss();
		finish();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
	}

	@Override
	public void onResponse(String response) {
	}

	@Override
	public void onClick(View v) {
		// Both buttons dismiss the chooser first, so it is gone when the picker or camera returns.
		// The gallery pick uses MediaStore's picker with request code 801.
		switch (v.getId()) {
		case R.id.button_gallery:
			addFileFragment.dismiss();
			Intent intentSelect = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intentSelect, 801);

			break;
		case R.id.button_camera:
			addFileFragment.dismiss();
			changeProfileImage();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored and leave the current picture in place. Code 800 relies on
		// the uniqueName set by changeProfileImage, since the camera wrote to that file; code 801
		// gets a fresh uniqueName here, because the gallery returns a URI rather than one of this
		// screen's files.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 800:
				new ProfileImageTask().execute();
				break;
			case 801:
				Uri targetUri = data.getData();
				uniqueName = getUniqueTimestamp();
				new ProfileImageGalleryTask().execute(targetUri);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void changeProfileImage() {
		// A new name per capture gives each attempt its own folder; for example, name 12345 gives
		// profile_files/12345/original/12345.jpg for the camera.
		uniqueName = getUniqueTimestamp();
		Intent intent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			createFolder();
			// Only the original file goes to the camera; the next call just creates the upload
			// folder, whose file ProfileImageTask writes later.
			File profileImagePath = getPath(profileCacheFolder.getPath(), true);
			getPath(profileCacheFolder.getPath(), false);
			profileFileUri = Uri.fromFile(profileImagePath);
			if (profileFileUri == null) {
				Toast.makeText(
						this,
						"Cannot take a new picture.\nPlease check if storage is mounted.",
						Toast.LENGTH_LONG).show();
			} else {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, profileFileUri);
				startActivityForResult(intent, 800);
			}
		} else {
			Toast.makeText(
					this,
					"Cannot take a new picture.\nPlease check if storage is mounted.",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gallery form of the resize step: it resolves the picked content URI to a file path, then
	 * writes a copy bounded to 768x768 into the upload file for the current uniqueName.
	 */
	public class ProfileImageGalleryTask extends AsyncTask<Uri, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Uri... params) {
			// Empty when MediaStore yields no DATA value for the URI.
			String path = getRealPathFromURI(params[0]);
			createFolder();
			// If the cache folder cannot be created, the gallery file's own path is returned
			// unresized and uploaded as is.
			if (profileCacheFolder != null && profileCacheFolder.exists()) {
				File uploadFile = getPath(profileCacheFolder.getPath(), false);
				path = com.drabetro.misc.Utils.decodeSampledBitmap(path,
						uploadFile.getPath(), 768, 768, true);
			}
			return path;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			if (!isFinishing()) {
				progressDialog.dismiss();
			}
			// An empty result leaves the screen unchanged and uploads nothing.
			if (!TextUtils.isEmpty(result)) {
				BitmapDrawable drawable = new BitmapDrawable(getResources(),
						com.drabetro.misc.Utils.decodeSampledBitmap(result, 120, 120));
				if (image != null) {
					mImageChanged = true;
					image.setImageDrawable(drawable);
					uploadImage(result);
					image.setImageDrawable(drawable);
				}
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Camera form of the resize step: it reads the photo the camera wrote to the original file and
	 * writes the bounded copy to the upload file, both under uniqueName.
	 */
	private class ProfileImageTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Stays "" when the cache folder is missing; onPostExecute then treats the result as
			// nothing to show or upload.
			String path = "";
			createFolder();
			if (profileCacheFolder != null && profileCacheFolder.exists()) {
				File originalFile = getPath(profileCacheFolder.getPath(), true);
				File uploadFile = getPath(profileCacheFolder.getPath(), false);
				path = com.drabetro.misc.Utils.decodeSampledBitmap(originalFile.getPath(),
						uploadFile.getPath(), 768, 768, true);
			}
			return path;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			if (!isFinishing()) {
				progressDialog.dismiss();
			}
			if (!TextUtils.isEmpty(result)) {
				BitmapDrawable drawable = new BitmapDrawable(getResources(),
						com.drabetro.misc.Utils.decodeSampledBitmap(result, 120, 120));
				if (image != null) {
					mImageChanged = true;
					image.setImageDrawable(drawable);
					uploadImage(result);
					image.setImageDrawable(drawable);
				}
			}

			super.onPostExecute(result);
		}
	}

	private void createFolder() {
		// Uses the Volley Utils disk cache helper, not com.drabetro.misc.Utils. The mkdirs result
		// is not checked, so callers test exists() themselves.
		profileCacheFolder = Utils.getDiskCacheDir(this, "profile_files");
		if (!profileCacheFolder.exists()) {
			profileCacheFolder.mkdirs();
		}
	}

	private String getUniqueTimestamp() {
		// Milliseconds since the epoch as a decimal string; the locale picks which Calendar is
		// built but not the value. Two calls in the same millisecond give the same name.
		return ""
				+ Calendar.getInstance(DrabeTroApplication.getInstance().getLocale())
						.getTimeInMillis();
	}

	/**
	 * Builds <path>/<uniqueName>/<original|upload>/<uniqueName>.jpg and creates both folder
	 * levels; for example, uniqueName 12345 with original false gives .../12345/upload/12345.jpg.
	 * If uniqueName is still null, string concatenation writes the text "null" into both names.
	 */
	private File getPath(String path, boolean original) {
		String folderName = "upload";
		if (original) {
			folderName = "original";
		}
		File dir = new File(path + File.separator + uniqueName
				+ File.separator + folderName);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		return new File(dir.getPath() + File.separator + uniqueName
				+ ".jpg");
	}

	/**
	 * Reads the DATA column of the first row. Returns "" when the query gives no cursor, no row or
	 * no DATA column.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String path = "";
		// Asks only for the DATA column, the one file-path field read below.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null,
				null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst()) {
				path = cursor.getString(column_index);
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * Adapter that shows each Vehicle's make in item_list with the padding cleared, reusing
	 * convertView when one is given.
	 */
	private class MakeAdapter extends ArrayAdapter<Vehicles.Vehicle> {

		public MakeAdapter(Context context, int resource,
				ArrayList<Vehicles.Vehicle> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_list, parent, false);
			}
			TextView title = (TextView) convertView
					.findViewById(android.R.id.title);
			Vehicles.Vehicle vehicle = getItem(position);
			title.setText(vehicle.make);
			convertView.setPadding(0, 0, 0, 0);
			return convertView;
		}

		/**
		 * Same layout for plain strings; in the drop-down, row 0 is drawn in translucent black and
		 * later rows in opaque black, so the first entry reads as a hint.
		 */
		private class ModelAdapter extends ArrayAdapter<String> {

			public ModelAdapter(Context context, int resource) {
				super(context, resource);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (null == convertView) {
					convertView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.item_list, parent, false);
				}
				TextView title = (TextView) convertView
						.findViewById(android.R.id.title);
				String name = getItem(position);
				title.setText(name);
				convertView.setPadding(0, 0, 0, 0);
				return convertView;
			}

			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				if (null == convertView) {
					convertView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.item_list, parent, false);
				}
				TextView title = (TextView) convertView
						.findViewById(android.R.id.title);
				String name = getItem(position);
				title.setText(name);
				title.setTextColor(position == 0 ? Color
						.parseColor("#66000000") : Color
						.parseColor("#ff000000"));
				return convertView;
			}
		}

	}

	@Override
	public void onItemSelected(AdapterViewICS<?> parent, View view,
			int position, long id) {
	}

	@Override
	public void onNothingSelected(AdapterViewICS<?> parent) {
	}

	private void addImage() {
		// The "Dailog" tag is also how initControls finds the restored dialog after recreation.
		addFileFragment.show(getSupportFragmentManager(), "Dailog");
	}

	/**
	 * Dialog offering camera and gallery buttons. Their clicks go to the activity's onClick, which
	 * dismisses the dialog. The class is static so that it can be restored after recreation.
	 */
	public static class AddFileFragment extends SimpleDialogFragment {

		@Override
		public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
			// The chooser body is the dailog_file_add layout; its buttons get listeners in
			// onViewCreated, once the view exists.
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.dailog_file_add, null);
			builder.setView(view);

			return builder;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// Requires the host activity to be Profile_edit_image, since the cast fails for any
			// other host; clicks land in the activity's onClick.
			view.findViewById(R.id.button_camera).setOnClickListener(
					(Profile_edit_image) getActivity());
			view.findViewById(R.id.button_gallery).setOnClickListener(
					(Profile_edit_image) getActivity());

		}
	}

}
