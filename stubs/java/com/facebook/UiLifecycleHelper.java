// A plain stand-in for the Facebook SDK 3 UiLifecycleHelper, because the served SDK signs in only
// through Facebook's own screens and servers (see Session). onCreate leaves an active, not yet
// opened session; the other hooks have nothing to do, as no login screen is ever started.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Activity activity;

    // The session calls back through the callback given when it is opened.
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session(activity));
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
