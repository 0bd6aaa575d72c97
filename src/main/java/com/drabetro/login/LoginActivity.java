/*
 * Handles email and password sign-in. The form is validated, then login posts the credentials and
 * disables the inputs until Volley calls onResponse or onErrorResponse. A success reply replaces
 * the stored preferences with the user id and server token and opens MainActivity. Every failure
 * path goes through resetLogin, which shows a message and re-enables the form. Device account
 * names that look like email addresses are offered as suggestions, and a link opens
 * PasswordActivity.
 */
package com.drabetro.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.drabetro.DrabeTroApplication;
import com.drabetro.MainActivity;
import com.drabetro.R;
import com.drabetro.entity.BaseEntity;
import com.drabetro.entity.Login;
import com.drabetro.misc.GTVolleyError;
import com.drabetro.misc.DrabeTroGsonRequest;
import com.drabetro.misc.Utils;

import dev.seltadex.libs.actionbarplus.app.ActionBarActivityPlus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LoginActivity extends ActionBarActivityPlus implements View.OnClickListener, Response.Listener<Login>,
		Response.ErrorListener {

	private TextView forgot_password;
	private AutoCompleteTextView email;
	private TextView password;
	private TextView login_button;
	/**
	 * Set in login and read in onResponse, so the stored user id is the text that was actually
	 * sent.
	 */
	private String useridString;
	private SharedPreferences mSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		initControls();
		initData();
	}

	private void initControls() {
		
		email = (AutoCompleteTextView) findViewById(R.id.email);
		password = (TextView) findViewById(R.id.password);
		login_button = (TextView) findViewById(R.id.login_button);
		login_button.setOnClickListener(this);

		forgot_password = (TextView) findViewById(R.id.forgot_password);
		forgot_password.setOnClickListener(this);
		

	}

	
	/**
	 * Keeps only account names matching the platform email pattern; the HashSet drops duplicates,
	 * so the suggestions have no fixed order.
	 */
	private void initData() {
		Account[] accounts = AccountManager.get(this).getAccounts();
		Set<String> emailSet = new HashSet<String>();
		for (Account account : accounts) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				emailSet.add(account.name);
			}
		}
		List<String> emails = new ArrayList<String>(emailSet);
		email.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, emails));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_button:
			if (valid()) {
				login();
			}
			break;
		case R.id.forgot_password:{
			Intent forgotIntent = new Intent(this, PasswordActivity.class);
			startActivity(forgotIntent);}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks stop at the first problem: empty email, then bad format as judged by
	 * Utils.isValidEmail, then empty password. Only one field shows an error at a time. The local
	 * useridString shadows the field.
	 */
	private boolean valid() {
		boolean flag = false;
		String useridString = email.getText().toString();
		String passString = password.getText().toString();
		if (TextUtils.isEmpty(useridString)) {
			email.setError("Username is empty!");
			email.requestFocus();
		} else if (!Utils.isValidEmail(useridString)) {
			email.setError("Username is invalid!");
			email.requestFocus();
		} else if (TextUtils.isEmpty(passString)) {
			password.setError("Password is empty!");
			password.requestFocus();
		} else {
			flag = true;
		}
		return flag;
	}

	private void login() {
		email.setError(null);
		// The inputs and button stay disabled until a reply arrives, so the form cannot be
		// submitted twice while a request is pending.
		email.setEnabled(false);
		password.setError(null);
		password.setEnabled(false);
		login_button.setEnabled(false);
		login_button.setText("Working...");

		useridString = email.getText().toString();
		String passString = password.getText().toString();
		ArrayMap<String, String> params = new ArrayMap<>();
		params.put("userid", useridString);
		params.put("password", passString);

		DrabeTroGsonRequest<Login> loginRequest = new DrabeTroGsonRequest<Login>(
				Method.POST,
				getString(R.string.url_base, getString(R.string.url_login)),
				Login.class,null, params, this, this);
		loginRequest.setTag("login");
		RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
		rq.add(loginRequest);
		rq.start();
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
	
	@Override
	public void onErrorResponse(VolleyError error) {
		// A server error object, when present, supplies the message; any other error falls back to
		// resetLogin's default text.
		if(error instanceof GTVolleyError) {
			BaseEntity.Error errorObj = ((GTVolleyError) error).error;
			if(errorObj != null)
				resetLogin(errorObj.description);
			else
				resetLogin(null);
		}else {
			resetLogin(null);
		}		
	}

	@Override
	public void onResponse(Login response) {
		if (response != null && response.result.status.equals("success")) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			// Every preference is cleared and committed before the new login values are written
			// and committed again.
			editor.clear().commit();
			editor.putBoolean("login_status_new", true);
			editor.putString("user_id", useridString);
			editor.putString("access_token", response.result.token);
			editor.commit();
			startActivity(new Intent(LoginActivity.this, MainActivity.class));
			finish();
		} else {
			Utils.sendEvent("login", "login_call", "failed", 1L);
			// response.meta is shown as the message; if the response or its meta is null or empty,
			// the generic text is used.
			resetLogin(response != null ? response.meta : null);
		}
	}
	
	/**
	 * Shows errorMsg, or "Login Failed. Try Again." when it is null or empty, and returns the form
	 * to its state before login.
	 */
	private void resetLogin(String errorMsg){		
		Toast.makeText(this, TextUtils.isEmpty(errorMsg)?"Login Failed. Try Again.":errorMsg, Toast.LENGTH_SHORT).show();
		email.setError(null);
		email.setEnabled(true);
		password.setError(null);
		password.setEnabled(true);
		login_button.setEnabled(true);
		login_button.setText("Login");
	}
}
