/*
 * Opens a full-screen WebView on the URL from the "Url" extra under a fixed title, with an up
 * button that finishes the activity.
 */
package com.drabetro.support;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dev.seltadex.libs.actionbarplus.app.ActionBarActivityPlus;

/**
 * Shows the page given in the "Url" extra in a WebView; links open in the same view.
 */
public class TermsAndConditions extends ActionBarActivityPlus {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // PrivacyPolicy replaces this title by calling setTitle after super.onCreate.
        setTitle("Terms of Service");
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("Url");
        // Without the extra, the WebView stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
