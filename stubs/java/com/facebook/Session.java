// A plain stand-in for the Facebook SDK 3 Session, because the served SDK 3.23.1 signs in only
// through Facebook's own login screens and servers, which cannot be had here. A session opens at
// once with a generated access token and calls back with OPENED.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        // No permission is asked of anyone here, so the list is not kept.
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.open(callback);
        return session;
    }

    public void openForRead(OpenRequest openRequest) {
        open(openRequest.callback);
    }

    private void open(StatusCallback callback) {
        accessToken = UUID.randomUUID().toString().replace("-", "");
        state = SessionState.OPENED;
        if (callback != null) {
            callback.call(this, state, null);
        }
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    // Nothing closes a session in this stand-in.
    public boolean isClosed() {
        return false;
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    // No login screen is ever started, so there is no result to take.
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
