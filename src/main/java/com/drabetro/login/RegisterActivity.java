/*
 * Registers a new user from a form of name, email, password, gender, a profile picture and a terms
 * checkbox. The first failing check in validateRegister reports its message and stops there. A
 * valid form is posted through the application's shared Volley queue, and a successful reply leads
 * to uploading the shown picture with S3Helper under the entered email. The picture comes from the
 * camera (request 800) or the gallery (request 801). Each source runs a background task that
 * writes a 768-limited copy under a folder named by uniqueName and shows a 120-size preview. The
 * success dialog carries request code 994, and its positive button closes the activity.
 */
package com.drabetro.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import com.drabetro.entity.BaseEntity;
import com.drabetro.entity.Register;
import com.drabetro.misc.GTVolleyError;
import com.drabetro.misc.DrabeTroGsonRequest;
import com.drabetro.misc.S3Helper;
import com.drabetro.misc.Utils;
import com.drabetro.ui.TermsAndServiceDialog;

import dev.seltadex.libs.actionbarplus.app.ActionBarActivityPlus;
import dev.seltadex.libs.actionbarplus.dialog.BaseDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.ProgressDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.SimpleDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RegisterActivity extends ActionBarActivityPlus implements Response.Listener<Register>, Response.ErrorListener,
		RadioGroup.OnCheckedChangeListener, View.OnClickListener, BaseDialogFragment.SimpleDialogListener {

	/**
	 * Form fields, looked up once in initControls and read again when validating and registering.
	 */
	private TextView name, password;
	private RadioGroup sex;
	/**
	 * Stays null until a gender radio button is checked; validateRegister treats null as not
	 * chosen.
	 */
	private String sexValue;
	private Button register;
	private AutoCompleteTextView email;
	private TextView terms;
	private CheckBox terms_accepted;
	private ImageView image;

	private ProgressDialog progressDialog;
	private DialogFragment progressFragment;
	private S3Helper s3Helper;
	/**
	 * mImageChanged is set only after a background task puts a decoded BitmapDrawable into image,
	 * so onResponse can cast the drawable to BitmapDrawable.
	 */
	private boolean mImageChanged, mTermsAccepted=false;
	private String fbId;
	private AddFileFragment addFileFragment;
	private File profileCacheFolder;
	private Uri profileFileUri;
	/**
	 * Millisecond timestamp naming both the capture folder and the file; it must be set before any
	 * getPath call.
	 */
	private String uniqueName;
	Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Restores the capture name so that ProfileImageTask, run from onActivityResult after
		// recreation, resolves the same file the camera wrote.
		s3Helper = DrabeTroApplication.getInstance().getS3Helper();
		if (savedInstanceState != null) {
			uniqueName = savedInstanceState.getString("uniqueName");
		}
		initControls();
		initData();
	}

	private void initControls() {
		// One picker dialog instance, shown by addImage and dismissed from onClick when either of
		// its buttons is pressed.
		addFileFragment = new AddFileFragment();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Changing image...");
		name = (TextView) findViewById(R.id.name);
		password = (TextView) findViewById(R.id.password);
		email = (AutoCompleteTextView) findViewById(R.id.email);
		sex = (RadioGroup) findViewById(R.id.sex);
		image = (ImageView) findViewById(R.id.image);
		image.setOnClickListener(this);
		register = (Button) findViewById(R.id.register);
		register.setOnClickListener(this);
		terms = (TextView) findViewById(R.id.terms);
		terms.setOnClickListener(this);
		terms_accepted = (CheckBox) findViewById(R.id.terms_accepted);
		terms_accepted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mTermsAccepted = isChecked;
				
			}
		});
	}

	private void initData() {
		// Suggests the device's account names that look like email addresses; the HashSet drops
		// duplicates, so suggestion order is not fixed.
		Account[] accounts = AccountManager.get(this).getAccounts();
		Set<String> emailSet = new HashSet<String>();
		for (Account account : accounts) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				emailSet.add(account.name);
			}
		}

		List<String> emails = new ArrayList<String>(emailSet);
		email.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, emails));

		sex.setOnCheckedChangeListener(this);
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

	/**
	 * Checks run in a fixed order and only the first failure is shown, either as a field error
	 * with focus or as a toast. Example: a name "ab" fails the length check even if every other
	 * field is empty. A name of 3 characters passes that check.
	 */
	private boolean validateRegister() {
		boolean result = false;
		String nameString = name.getText().toString();
		String useridString = email.getText().toString();
		String passString = password.getText().toString();

		if (TextUtils.isEmpty(nameString)) {
			name.setError("Username is empty!");
			name.requestFocus();
		} else if (!TextUtils.isEmpty(nameString) && nameString.length() < 3) {
			name.setError("Username should be atleast 4 characters!");
			name.requestFocus();
		} else if (TextUtils.isEmpty(useridString)) {
			email.setError("Email is empty!");
			email.requestFocus();
		} else if (!Utils.isValidEmail(useridString)) {
			email.setError("Email is invalid!");
			email.requestFocus();
		} else if (TextUtils.isEmpty(passString)) {
			password.setError("Password is empty!");
			password.requestFocus();
		} else if (TextUtils.isEmpty(sexValue)) {
			Toast.makeText(getApplicationContext(), "Select Gender.", Toast.LENGTH_SHORT).show();
		} else if (!mImageChanged) {
			Toast.makeText(this, "Please select a profile picture", Toast.LENGTH_SHORT).show();
		} else if (!mTermsAccepted) {
			Toast.makeText(this, "Please accept terms and conditions", Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * A non-cancelable progress fragment stays up until onResponse, onErrorResponse or the upload
	 * task dismisses it.
	 */
	private void register() {

		if (validateRegister()) {

			progressFragment = ProgressDialogFragment.createBuilder(this, getSupportFragmentManager())
					.setMessage("Registering...").setCancelable(false).setCancelableOnTouchOutside(false).show();
			Log.d("Data retreived: ", email.getText().toString() + name.getText().toString() + sexValue);

			ArrayMap<String, String> params = new ArrayMap<String, String>();
			params.put("email", email.getText().toString());
			params.put("name", name.getText().toString());
			params.put("password", password.getText().toString());
			params.put("gender", sexValue);
			// Form values are read again from the views rather than from validateRegister, so they
			// match what was just validated only because both run in the same click.
			params.put("fb_token", "kvnl");

			@SuppressWarnings("unchecked")
			DrabeTroGsonRequest<Register> registerRequest = new DrabeTroGsonRequest<Register>(Request.Method.POST, getString(
					R.string.url_base, getString(R.string.url_register)), Register.class, null, params, this, this);

			// The tag lets requests in the shared queue be found or cancelled as a group.
			registerRequest.setTag("register");

			RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();

			rq.add(registerRequest);
			rq.start();
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		progressFragment.dismiss();

		if (error instanceof GTVolleyError) {
			BaseEntity.Error errorObj = ((GTVolleyError) error).error;
			if (errorObj != null && !TextUtils.isEmpty(errorObj.description)) {
				progressFragment.dismissAllowingStateLoss();
				SimpleDialogFragment.createBuilder(RegisterActivity.this,
						getSupportFragmentManager()).setMessage(errorObj.description).setCancelableOnTouchOutside(true).setRequestCode(1001).show();
			}
		}
	}

	@Override
	public void onResponse(Register response) {

		// A missing response or a status other than "success" (compared ignoring case) is reported
		// as an analytics event and to the user; nothing is uploaded.
		if (response == null || response.result.status.compareToIgnoreCase("success") != 0) {
			Utils.sendEvent("registration", "registration_call", "failed", 1L);
			progressFragment.dismissAllowingStateLoss();
			Toast.makeText(this, "Registration Failed. Try Again.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The bitmap is captured on the main thread before the background upload starts.
		bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// The upload is keyed by the entered email, and the success dialog appears only
				// after putImage returns.
				s3Helper.putImage(email.getText().toString(), bitmap);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				progressFragment.dismissAllowingStateLoss();
				SimpleDialogFragment.createBuilder(RegisterActivity.this,
						getSupportFragmentManager()).setMessage("Registeration Successful. Please verify your email before you login.")
						.setCancelableOnTouchOutside(false).setRequestCode(994).show();

				super.onPostExecute(result);
			}

			@Override
			protected void onCancelled(Void result) {
				progressFragment.dismissAllowingStateLoss();

				super.onCancelled(result);
			}

		}.execute();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.male:
			sexValue = "male";
			break;
		case R.id.female:
			sexValue = "female";
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image:
			addImage();
			break;
		case R.id.terms:
			// Terms text is loaded from a string resource and rendered as HTML.
			SimpleDialogFragment.createBuilder(this,getSupportFragmentManager()).setTitle("Terms and Conditions").setMessage(Html.fromHtml(getString(R.string.terms_and_conditions))).show();
			TermsAndServiceDialog dial = new TermsAndServiceDialog();
			dial.show(getSupportFragmentManager(), "TermsAndServiceDialog");
			break;
		case R.id.register:
			register();
			break;
		// The camera and gallery buttons live in AddFileFragment's layout and reach this method
		// because that fragment sets this activity as their listener.
		case R.id.button_camera:
			addFileFragment.dismiss();
			changeProfileImage();
			break;

		case R.id.button_gallery:
			addFileFragment.dismiss();
			Intent intentSelect = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Request code 801 sends the picked image to ProfileImageGalleryTask in
			// onActivityResult.
			startActivityForResult(intentSelect, 801);
			break;

		default:
			break;
		}
	}

	/**
	 * Cancelled or failed results are ignored. For 800 no intent data is read, because the camera
	 * wrote to the file URI chosen in changeProfileImage. For 801 a fresh uniqueName gives the
	 * gallery copy its own folder.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 800:
				new ProfileImageTask().execute();
				break;
			case 801:
				Uri targetUri = data.getData();
				uniqueName = getUniqueTimestamp();
				new ProfileImageGalleryTask().execute(targetUri);
				break;
			default:
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera app may outlive this window; ProfileImageTask needs the same name back.
		outState.putString("uniqueName", uniqueName);
	}

	/**
	 * Builds the capture target from a new uniqueName. With uniqueName "123" the camera writes
	 * <cache>/profile_files/123/original/123.jpg.
	 */
	public void changeProfileImage() {

		uniqueName = getUniqueTimestamp();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			createFolder();
			File profileImagePath = getPath(profileCacheFolder.getPath(), true);
			// Called only for its side effect of creating the upload folder; the returned path is
			// dropped.
			getPath(profileCacheFolder.getPath(), false);

			profileFileUri = Uri.fromFile(profileImagePath);
			if (profileFileUri == null) {
				Toast.makeText(this, "Cannot take a new picture.\nPlease check if storage is mounted.", Toast.LENGTH_LONG).show();
			} else {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, profileFileUri);
				// Request code 800 runs ProfileImageTask once the camera returns RESULT_OK.
				startActivityForResult(intent, 800);
			}
		} else {
			Toast.makeText(this, "Cannot take a new picture.\nPlease check if storage is mounted.", Toast.LENGTH_LONG).show();
		}
	}

	private void createFolder() {
		// Resolves the "profile_files" folder under the disk cache and creates it if missing.
		// Callers check exists() afterwards, since the mkdirs result is not checked here.
		profileCacheFolder = com.android.volley.misc.Utils.getDiskCacheDir(this, "profile_files");
		if (!profileCacheFolder.exists()) {
			profileCacheFolder.mkdirs();
		}
	}

	private String getUniqueTimestamp() {
		// Milliseconds since the epoch as a decimal string, taken from a Calendar in the
		// application's locale.
		return "" + Calendar.getInstance(DrabeTroApplication.getInstance().getLocale()).getTimeInMillis();
	}

	/**
	 * Makes <path>/<uniqueName>/<original|upload>/ if needed and returns the .jpg named after
	 * uniqueName inside it, so both variants share one file name.
	 */
	private File getPath(String path, boolean original) {
		String subFolder = original ? "original" : "upload";
		File imageFolder = new File(path + File.separator + uniqueName + File.separator + subFolder);
		if (!imageFolder.exists()) {
			imageFolder.mkdirs();
		}
		File imagePath = new File(imageFolder.getPath() + File.separator + uniqueName + ".jpg");
		return imagePath;
	}

	/**
	 * Returns "" when the query gives no cursor or no row; otherwise reads the DATA column of the
	 * first row.
	 */
	public String getRealPathFromURI(final Uri contentUri) {
		String path = "";
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {
				path = cursor.getString(column_index);
			}
			cursor.close();
		}
		return path;
	}

	private void addImage() {
		// Shows the camera/gallery chooser; the choice comes back to onClick.
		addFileFragment.show(getSupportFragmentManager(), "Dailog");
	}

	/**
	 * Inner non-static fragment bound to this activity, hence the ValidFragment suppression.
	 */
	@SuppressLint("ValidFragment")
	public class AddFileFragment extends SimpleDialogFragment {

		@Override
		public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
			// Uses the dailog_file_add layout as the dialog body, which holds the camera and
			// gallery buttons.
			builder.setView(LayoutInflater.from(getActivity()).inflate(R.layout.dailog_file_add, null));
			return builder;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			view.findViewById(R.id.button_camera).setOnClickListener(RegisterActivity.this);
			view.findViewById(R.id.button_gallery).setOnClickListener(RegisterActivity.this);
		}
	}

	public class ProfileImageGalleryTask extends AsyncTask<Uri, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Uri... params) {
			// Resolves the gallery URI to a file path, then writes a copy sampled to at most 768
			// into the upload folder. If the cache folder is unavailable, the original file path
			// is returned instead.
			String path = "";

			path = getRealPathFromURI(params[0]);

			createFolder();
			if (profileCacheFolder != null && profileCacheFolder.exists()) {
				File uploadFile = getPath(profileCacheFolder.getPath(), false);
				path = Utils.decodeSampledBitmap(path, uploadFile.getPath(), 768, 768, true);
			}
			return path;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed only while the activity is alive; the preview is still set
			// either way.
			if (!isFinishing()) {
				progressDialog.dismiss();
			}
			// An empty result leaves both the preview and mImageChanged unchanged, so validation
			// still asks for a picture.
			if (!TextUtils.isEmpty(result)) {
				BitmapDrawable drawable = new BitmapDrawable(getResources(), Utils.decodeSampledBitmap(result, 120, 120));
				if (image != null) {
					mImageChanged = true;
					image.setImageDrawable(drawable);
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Camera counterpart of the gallery task. It reads the captured file from the "original"
	 * folder and writes the sampled copy to "upload" under the same uniqueName.
	 */
	private class ProfileImageTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows "Changing image..." during decoding; onPostExecute hides it.
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String path = "";
			createFolder();
			if (profileCacheFolder != null && profileCacheFolder.exists()) {
				File originalFile = getPath(profileCacheFolder.getPath(), true);
				File uploadFile = getPath(profileCacheFolder.getPath(), false);

				path = Utils.decodeSampledBitmap(originalFile.getPath(), uploadFile.getPath(), 768, 768, true);
			}
			// Returns "" when the cache folder cannot be made, which onPostExecute treats as no
			// picture.
			return path;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isFinishing()) {
				progressDialog.dismiss();
			}
			if (!TextUtils.isEmpty(result)) {
				BitmapDrawable drawable = new BitmapDrawable(getResources(), Utils.decodeSampledBitmap(result, 120, 120));
				if (image != null) {
					mImageChanged = true;
					image.setImageDrawable(drawable);
				}
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		switch(requestCode) {
		case 994:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		
	}

}
