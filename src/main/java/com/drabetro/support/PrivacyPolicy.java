package com.drabetro.support;

import android.os.Bundle;

/**
 * Shows the privacy page given in the "Url" extra, like TermsAndConditions.
 */
public class PrivacyPolicy extends TermsAndConditions {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Privacy Policy");
    }
}
