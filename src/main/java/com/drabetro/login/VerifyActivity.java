/*
 * Verifies a phone number in two steps, choosing which panel to show from the "mobile_status" flag
 * in default SharedPreferences. Step one validates the number for region "IN", asks for
 * confirmation, then posts it with the stored user_id and access_token. A non-empty reply sets and
 * saves the flag and switches to the code panel. Step two posts the entered pin; a non-empty reply
 * stores "mobile_verified" as "true" and closes the activity. Each request disables its input and
 * button until a reply comes, and a failure re-enables them.
 */
package com.drabetro.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.drabetro.DrabeTroApplication;
import com.drabetro.R;
import com.drabetro.misc.DrabeTroStringRequest;
import com.drabetro.misc.Utils;

import dev.seltadex.libs.actionbarplus.app.ActionBarActivityPlus;

public class VerifyActivity extends ActionBarActivityPlus implements View.OnClickListener, Response.Listener<String>,
		Response.ErrorListener {

	private EditText mobile;
	private View verification, confirmation;
	private EditText code;
	/**
	 * Because it is saved to preferences, reopening the activity after a pin was sent shows the
	 * code panel directly.
	 */
	private boolean mMobileStatus;
	private Button verify_button, check_button;
	private SharedPreferences mSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mMobileStatus = mSharedPreferences.getBoolean("mobile_status", false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		initControls();
	}

	private void initControls() {
		verification = findViewById(R.id.verification);
		mobile = (EditText) findViewById(R.id.mobile);
		verify_button = (Button) findViewById(R.id.verify_button);
		verify_button.setOnClickListener(this);
		confirmation = findViewById(R.id.confirmation);
		code = (EditText) findViewById(R.id.code);
		check_button = (Button) findViewById(R.id.check_button);
		check_button.setOnClickListener(this);
		initData();
	}

	/**
	 * Shows exactly one of the two panels, switching them according to mMobileStatus.
	 */
	private void initData() {
		if (mMobileStatus) {
			verification.setVisibility(View.GONE);
			confirmation.setVisibility(View.VISIBLE);
		} else {
			verification.setVisibility(View.VISIBLE);
			confirmation.setVisibility(View.GONE);
		}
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_button:
			if (validCode())
				checkCode();
			break;

		case R.id.verify_button:
			if (valid())
				verifyMobile();
			break;
		}
	}

	/**
	 * An empty number is reported first; otherwise the number must pass Utils.isValidMobile for
	 * region "IN".
	 */
	private boolean valid() {
		boolean result = false;
		String mobileString = mobile.getText().toString();

		if (TextUtils.isEmpty(mobileString)) {
			mobile.setError("mobile number is empty!");
			mobile.requestFocus();
		} else if (!Utils.isValidMobile(mobileString, "IN")) {
			mobile.setError("mobile number is invalid!");
			mobile.requestFocus();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Only emptiness is checked; any non-empty text is sent to the server as the pin.
	 */
	private boolean validCode() {
		boolean result = true;
		String codeString = code.getText().toString();
		if (TextUtils.isEmpty(codeString)) {
			code.setError("code is empty!");
			code.requestFocus();
			result = false;
		}

		return result;
	}

	/**
	 * Nothing is sent until the user presses YES; NO only closes the dialog.
	 */
	private void verifyMobile() {
		String mobileString = mobile.getText().toString();
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle("drabetro");

		alertDialog.setMessage("We will send a verification pin to " + mobileString + ". Please confirm");

		alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// sendPin reads the number from the field again rather than using mobileString.
				sendPin();
			}
		});

		alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		alertDialog.show();
	}

	private void checkCode() {
		code.setError(null);
		// Disabled while the request runs. A failure or an empty reply calls resetChecking.
		code.setEnabled(false);
		check_button.setEnabled(false);
		check_button.setText("Working...");
		final String codeStr = code.getText().toString();

		Log.d("Mobile no", codeStr);

		ArrayMap<String, String> params = new ArrayMap<String, String>();
		params.put("userid", mSharedPreferences.getString("user_id", ""));
		params.put("access_token", mSharedPreferences.getString("access_token", ""));
		params.put("pin", codeStr);

		DrabeTroStringRequest checkRequest = new DrabeTroStringRequest(
				Request.Method.POST,
				getString(R.string.url_base, getString(R.string.url_verify_user)),
				params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						// Any non-empty body counts as success; the flag is saved as the string
						// "true", not as a boolean.
						if (!TextUtils.isEmpty(response)) {
							mSharedPreferences.edit().putString("mobile_verified", "true").commit();
							Toast.makeText(VerifyActivity.this, "Mobile number is verified.", Toast.LENGTH_SHORT).show();
							finish();
						} else {
							resetChecking();
							Toast.makeText(VerifyActivity.this, "Mobile number could not be verified. Try Again.", Toast.LENGTH_SHORT)
									.show();
						}

					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						resetChecking();
						Toast.makeText(VerifyActivity.this, "Mobile number could not be verified. Try Again.", Toast.LENGTH_SHORT)
								.show();
					}
				});

		checkRequest.setTag("check");

		RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();

		rq.add(checkRequest);
		rq.start();
	}

	/**
	 * These activity-level listeners serve only the send-pin request made in sendPin. checkCode
	 * passes its own anonymous listeners.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		// Re-enables the number field and button that sendPin disabled.
		resetVerification();

		Toast.makeText(this, "Verification code could not be sent. Try Again.", Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onResponse(String response) {
		if (!TextUtils.isEmpty(response)) {
			Log.d("Response: ", response);
			Toast.makeText(this, "Verficaiton code has been sent.", Toast.LENGTH_SHORT).show();
			mMobileStatus = true;
			mSharedPreferences.edit().putBoolean("mobile_status", mMobileStatus).commit();
			initData();
		} else {
			// An empty reply is handled as a failure; the null argument is never read.
			onErrorResponse(null);
		}
	}

	/**
	 * Undoes sendPin's disabled state and restores the button label.
	 */
	private void resetVerification() {
		mobile.setError(null);
		mobile.setEnabled(true);
		verify_button.setEnabled(true);
		verify_button.setText("Verify");
	}

	/**
	 * Undoes checkCode's disabled state and restores the button label.
	 */
	private void resetChecking() {
		code.setError(null);
		code.setEnabled(true);
		check_button.setEnabled(true);
		check_button.setText("Check");
	}

	/**
	 * Input stays disabled until a reply arrives. The error path and an empty reply re-enable it
	 * through resetVerification.
	 */
	private void sendPin() {
		mobile.setError(null);
		mobile.setEnabled(false);
		verify_button.setEnabled(false);
		verify_button.setText("Working...");
		final String mobileNumber = mobile.getText().toString();

		Log.d("data", mobileNumber + " " + mSharedPreferences.getString("user_id", ""));

		ArrayMap<String, String> params = new ArrayMap<String, String>();
		params.put("userid", mSharedPreferences.getString("user_id", ""));
		params.put("access_token", mSharedPreferences.getString("access_token", ""));
		// The typed number is reformatted for region "IN" before sending.
		params.put("mobile_number", Utils.getFormattedPhoneNumber(mobileNumber, "IN"));

		// Only the parameter names are logged, not their values.
		Log.d("Parameters: ", "Data: " + params.keySet());

		@SuppressWarnings("unchecked")
		DrabeTroStringRequest pinRequest = new DrabeTroStringRequest(Request.Method.POST, getString(R.string.url_base,
				getString(R.string.url_send_pin)), params,this,this);

		pinRequest.setTag("verify");

		RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();

		rq.add(pinRequest);
		rq.start();
	}
}
