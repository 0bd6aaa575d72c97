/*
 * Builds a one-button alert whose message is the HTML terms resource turned into styled text; OK
 * has no listener, so tapping it only closes the dialog.
 */
package com.drabetro.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;

import com.drabetro.R;

/**
 * Shows the terms of service (an HTML string resource).
 */
public class TermsAndServiceDialog extends DialogFragment {

    /**
     * The framework recreates dialog fragments through this no-argument constructor.
     */
    public TermsAndServiceDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Terms of Service")
                .setMessage(Html.fromHtml(getString(R.string.terms_and_conditions)))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
