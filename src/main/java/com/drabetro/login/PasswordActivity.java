/*
 * Requests password recovery for an email address. Once valid accepts the input, recoverPassword
 * posts the address as a plain string request and the form stays disabled until a reply comes. A
 * non-empty reply shows a confirmation and closes the screen. An error or an empty reply
 * re-enables the form through resetRecovery and shows a failure toast. The email field suggests
 * device account names that look like email addresses.
 */
package com.drabetro.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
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
import com.drabetro.R;
import com.drabetro.misc.DrabeTroStringRequest;
import com.drabetro.misc.Utils;

import dev.seltadex.libs.actionbarplus.app.ActionBarActivityPlus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PasswordActivity extends ActionBarActivityPlus implements View.OnClickListener, Response.Listener<String>, Response.ErrorListener {

    private AutoCompleteTextView email;
    private TextView recover_button;
    /**
     * Holds the address last sent by recoverPassword.
     */
    private String useridString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initControls();
        initData();
    }

    private void initControls() {

        email = (AutoCompleteTextView) findViewById(R.id.email);
        recover_button = (TextView) findViewById(R.id.recover_button);
        recover_button.setOnClickListener(this);
    }

    /**
     * Offers device account names that match the platform email pattern as suggestions, with
     * duplicates removed by the set.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens RegisterActivity; initControls attaches this listener only to the recover
            // button.
            case R.id.signup: {
                Intent registerIntent = new Intent(this, RegisterActivity.class);
                startActivity(registerIntent);
            }
            break;
            case R.id.recover_button:
                if (valid()) {
                    recoverPassword();
                }
                break;
            default:
                break;
        }
    }

    /**
     * An empty field is reported before a bad format, and only the first problem is flagged; the
     * local useridString shadows the field.
     */
    private boolean valid() {
        boolean flag = false;
        String useridString = email.getText().toString();
        if (TextUtils.isEmpty(useridString)) {
            email.setError("email is empty!");
            email.requestFocus();
        } else if (!Utils.isValidEmail(useridString)) {
            email.setError("email is invalid!");
            email.requestFocus();
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * Disables the form until a reply arrives; onErrorResponse enables it again through
     * resetRecovery.
     */
    private void recoverPassword() {
        email.setError(null);
        email.setEnabled(false);
        recover_button.setEnabled(false);
        recover_button.setText("Working...");

        useridString = email.getText().toString();
        ArrayMap<String, String> params = new ArrayMap<>();
        // The address goes under the same "userid" key that the login form uses.
        params.put("userid", useridString);

        DrabeTroStringRequest recoverRequest = new DrabeTroStringRequest(
                Method.POST,
                getString(R.string.url_base, getString(R.string.url_forgot_password)),
                params, this, this);
        // The "forgot" tag keeps this request separate from "login" requests when the queue is
        // cancelled by tag.
        recoverRequest.setTag("forgot");
        RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
        rq.add(recoverRequest);
        rq.start();
    }

    /**
     * The error argument is never read, so onResponse can pass null here.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        resetRecovery();
        Toast.makeText(this, "Password Recovery Failed. Try Again.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(String response) {
        // Only a non-empty body counts as success. An empty body is handled as a failure.
        if (!TextUtils.isEmpty(response)) {
            Toast.makeText(this, "Password sent to your email.", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            onErrorResponse(null);
        }
    }

    /**
     * Undoes the disabled state set by recoverPassword and restores the button's original label.
     */
    private void resetRecovery() {
        email.setError(null);
        email.setEnabled(true);
        recover_button.setEnabled(true);
        recover_button.setText("Recover Password");
    }
}
