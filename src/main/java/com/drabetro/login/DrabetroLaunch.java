/*
 * Runs the Facebook sign-in screen. A tap on the Facebook button opens a Facebook session with
 * read permissions, the Graph "me" request fills the fb* fields in setDetails, and fbregister
 * posts them to the app server. A success reply replaces the stored preferences with the new login
 * data. A background task then fetches the profile picture and hands it to S3Helper before
 * MainActivity starts and this screen finishes. The progress dialog created in updateDataFromFB is
 * shared by the error, failure and completion paths, and each of them dismisses it.
 */
package com.drabetro.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.drabetro.DrabeTroApplication;
import com.drabetro.MainActivity;
import com.drabetro.R;
import com.drabetro.cache.SimpleImageLoader;
import com.drabetro.entity.BaseEntity;
import com.drabetro.entity.FbRegister;
import com.drabetro.misc.GTVolleyError;
import com.drabetro.misc.DrabeTroGsonRequest;
import com.drabetro.misc.S3Helper;
import com.drabetro.misc.Utils;
import com.drabetro.support.SupportDetailActivity;

import dev.seltadex.libs.actionbarplus.app.ActionBarActivityPlus;
import dev.seltadex.libs.actionbarplus.dialog.BaseDialogFragment;
import dev.seltadex.libs.actionbarplus.dialog.ProgressDialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class DrabetroLaunch extends ActionBarActivityPlus
		implements Response.Listener<FbRegister>, Response.ErrorListener, View.OnClickListener,
				BaseDialogFragment.SimpleDialogListener {

	/**
	 * Read permissions asked for when the session opens; email and birthday back the properties
	 * that setDetails reads from the Graph user.
	 */
	private static final List<String> PERMISSIONS = Arrays
			.asList("public_profile", "user_friends", "email", "user_about_me",
					"user_birthday");
	
	private TextView drabetroLogo;
	ImageView info_image;
	private DialogFragment progressFragment;
	SharedPreferences mSharedPreferences;
	/**
	 * Filled by setDetails and read by fbregister and onResponse; all start null, and a field
	 * keeps its earlier value when its property is missing.
	 */
	private String fbName, fbEmail, fbGender, fbId, fbDob, fbAbout,fbToken;
	ImageView image;
	Bitmap bitmap;
	private S3Helper s3Helper;
	private SimpleImageLoader mImageLoader;
	
	Session session;
	
	/**
	 * Every session state change is routed through this callback to updateDataFromFB.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drabetro_launch);
		getSupportActionBar().hide();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		initControls();
	}

	private void initControls() {
		LinearLayout fb = (LinearLayout)findViewById(R.id.fb);
		fb.setOnClickListener(this);
		
		drabetroLogo = (TextView) findViewById(R.id.drabetro_logo);
		Typeface font = Typeface.createFromAsset(this.getAssets(),"fonts/albaregular.ttf");
		drabetroLogo.setTypeface(font);
		
		info_image = (ImageView) findViewById(R.id.info_image);
		info_image.setOnClickListener(this);	
		
		mImageLoader = DrabeTroApplication.getInstance().getImageLoader();
		s3Helper = DrabeTroApplication.getInstance().getS3Helper();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/*****************************************************
	 * Login with Facebook
	 ***************************************************/	

	private void loginWithFacebook() {
		// Reuses the active session when there is one, otherwise creates one for this activity. It
		// is then made active so onActivityResult can pass the login result to it.
		session = Session.getActiveSession();
		if (session == null) {
			session = new Session(this);
		}
		Session.setActiveSession(session);

		// A session that is neither opened nor closed has not been used yet, so it is opened for
		// read with PERMISSIONS; any other session goes through openActiveSession, which also
		// reports to statusCallback.
		if (!session.isOpened() && !session.isClosed()) {
			Session.OpenRequest request = new Session.OpenRequest(this);
			request.setPermissions(PERMISSIONS);
			session.openForRead(request.setCallback(statusCallback));

			// This me request is sent right after the open call, and updateDataFromFB sends the
			// same request once the callback sees an opened session; both end in setDetails.
			Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user,
						com.facebook.Response response) {
					setDetails(user);
				}
			}).executeAsync();

		} else {
			Session.openActiveSession(this, true, statusCallback);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// A GTVolleyError carries the server's error object; when that object is null, the generic
		// message is shown.
		if (error instanceof GTVolleyError && ((GTVolleyError) error).error != null) {
			BaseEntity.Error errorObj = ((GTVolleyError) error).error;
			Toast.makeText(getApplicationContext(), errorObj.description,
					Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(getApplicationContext(),"Something went wrong, please try again", Toast.LENGTH_LONG).show();
		}
		// dismissAllowingStateLoss does not throw if the activity state was already saved when the
		// reply arrives.
		progressFragment.dismissAllowingStateLoss();
	}

	public class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			updateDataFromFB(session, state, exception);
		}

	}
	
	/**
	 * Builds the registration form from the fb* fields and posts it, with replies going to
	 * onResponse or onErrorResponse. Optional fields follow Utils.isStringAvailable. Without a
	 * birthday, the about text is sent and date_of_birth is not. With a birthday but no about
	 * text, only date_of_birth is added. With both, both are sent. Email, gender, name, id and the
	 * session token go in every branch.
	 */
	private void fbregister() {
		ArrayMap<String, String> params = new ArrayMap<>();
		
		if(!Utils.isStringAvailable(getApplicationContext(), fbDob)){
			params.put("email", fbEmail);
			params.put("gender",fbGender);
			params.put("name", fbName);
			params.put("facebookid", fbId);
			// session is the field set in loginWithFacebook, so registration depends on that
			// method having run first.
			params.put("fb_token", session.getAccessToken());
			params.put("profile_description", fbAbout);
		}else if (!Utils.isStringAvailable(getApplicationContext(), fbAbout)) {
			params.put("email", fbEmail);
			params.put("gender",fbGender);
			params.put("name", fbName);
			params.put("facebookid", fbId);
			params.put("fb_token", session.getAccessToken());
			params.put("date_of_birth", fbDob);
		}else if (
				Utils.isStringAvailable(getApplicationContext(), fbAbout) && 
				Utils.isStringAvailable(getApplicationContext(), fbDob)) {
			params.put("email", fbEmail);
			params.put("gender",fbGender);
			params.put("name", fbName);
			params.put("facebookid", fbId);
			params.put("fb_token", session.getAccessToken());
			params.put("date_of_birth", fbDob);
			params.put("profile_description", fbAbout);
		}else{
			params.put("email", fbEmail);
			params.put("gender",fbGender);
			params.put("name", fbName);
			params.put("facebookid", fbId);
			params.put("fb_token", session.getAccessToken());
			}
		// The URL is the url_base format string filled with the url_fb path, and this activity is
		// both the listener and the error listener.
		DrabeTroGsonRequest<FbRegister> fbRequest = new DrabeTroGsonRequest<FbRegister>(
				Method.POST,
				getString(R.string.url_base, getString(R.string.url_fb)),
				FbRegister.class, null, params, this, this);
		
		// Shares the "login" tag with LoginActivity's request, so cancelling the queue by that tag
		// covers both.
		fbRequest.setTag("login");
		RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
		rq.add(fbRequest);
		rq.start();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.fb:
				loginWithFacebook();
				break;
			case R.id.info_image:
				startActivityForResult(new Intent(DrabetroLaunch.this, SupportDetailActivity.class), 0);
				break;
			default:
					break;
		}
	}
	
	/**
	 * Continues only for an opened session with a non-empty token. A failure that carries an
	 * exception is told to the user; other states are ignored.
	 */
	private void updateDataFromFB(Session session, SessionState state,
			Exception exception) {

		if (session.isOpened()) {
			fbToken = session.getAccessToken();
			
			if(!TextUtils.isEmpty(fbToken)){
				// Created only here; onErrorResponse, onResponse's failure branch, the task's
				// onCancelled and updateDone all dismiss it and rely on it existing.
				progressFragment = ProgressDialogFragment
						.createBuilder(DrabetroLaunch.this,
								getSupportFragmentManager())
						.setMessage("Logging in...").setCancelable(true)
						.setCancelableOnTouchOutside(true).show();
				
				Request.newMeRequest(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user,
							com.facebook.Response response) {
						setDetails(user);
					}
				}).executeAsync();
			}else {
				// An opened session with an empty token is only logged as a failed registration
				// event; no dialog or message appears.
				Utils.sendEvent("registration", "facebook_connect", "failed", 1L);
			}
		} else if (exception != null) {
			Toast.makeText(getApplicationContext(),"Something went wrong, please try again", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A null user ends the flow without registering. Each property read has its own
	 * NullPointerException catch, so a missing property leaves only its own field unchanged before
	 * fbregister runs.
	 */
	protected void setDetails(GraphUser user) {
		if (user != null) {
			fbId = user.getId();
			Log.d("id", fbId);

			try {
				fbName = user.getName();
			} catch (NullPointerException e) {

			}
			try {
				fbGender = (user.asMap().get("gender")).toString();
			} catch (NullPointerException e) {

			}
			try {
				fbEmail = (user.getProperty("email")).toString();
			} catch (NullPointerException e) {
				fbEmail = fbId.concat("@facebook.com");
			}
			try {
				fbDob = user.getBirthday();
			}
			catch (NullPointerException e) {
			}
			try {
				fbAbout = user.getProperty("bio").toString();
			}
			catch (NullPointerException e) {
			}
			fbregister();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try{
			// The Facebook login dialog returns here, and passing the result to the active session
			// completes the open and triggers statusCallback. Any exception, such as one from
			// having no active session, is discarded.
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}catch(Exception e){
			
		}
	}
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		switch (requestCode) {
		case 994:
			finish();
			break;
		}
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		
	}

	@Override
	public void onResponse(FbRegister response) {
		// Success needs a non-null reply whose result status is exactly "success".
		if (response != null && response.result.status.equals("success")) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			// The clear is committed on its own first, so all earlier preferences are gone before
			// the new login data is written in a second commit.
			editor.clear().commit();
			editor.putBoolean("login_status_new", true);
			// The Facebook email, or its id-based replacement, becomes the stored user id and the
			// S3 key below.
			editor.putString("user_id", fbEmail);
			editor.putString("access_token", response.result.token);
			editor.putString("Fb_Access_Token", session.getAccessToken());
			editor.commit();
					
			// Download the profile picture and upload it to S3 in the background
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(final Void... arg0) {
					try {
						URL pictureUrl = new URL(
								Utils.getFBProfilePicURL(fbId));
						InputStream is = (InputStream) pictureUrl.getContent();
						bitmap = BitmapFactory.decodeStream(is);
						is.close();
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// If the fetch failed, bitmap keeps its earlier value (null on first use) and
					// putImage is still called with it.
					Log.d("Bitmap", "" + bitmap);
					s3Helper.putImage(fbEmail,
							bitmap);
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
			else {
				// A failed registration is logged as an analytics event and told to the user.
				Utils.sendEvent("login", "login_call", "failed", 1L);
				Toast.makeText(getApplicationContext(),"Something went wrong, please try again", Toast.LENGTH_LONG).show();
				progressFragment.dismissAllowingStateLoss();
			}
	}
	
	/**
	 * Closes the dialog, opens MainActivity and finishes this activity, so Back does not return to
	 * the launch screen.
	 */
	protected void updateDone() {
		progressFragment.dismissAllowingStateLoss();
		startActivity(new Intent(DrabetroLaunch.this, MainActivity.class));
		finish();
	}
}
