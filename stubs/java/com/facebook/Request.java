// A plain stand-in for the Facebook SDK 3 Request, because the served SDK talks only to Facebook's
// own servers. The "me" request answers on the main thread with the stand-in's own account, read
// from account.json next to this file.
package com.facebook;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Like the real request, an unopened session gets no user.
                GraphUser user = session != null && session.isOpened() ? readAccount() : null;
                callback.onCompleted(user, new Response());
            }
        });
    }

    private static GraphUser readAccount() {
        InputStream in = Request.class.getResourceAsStream("account.json");
        if (in == null) {
            return null;
        }
        try {
            Map<String, Object> map = new Gson().fromJson(new InputStreamReader(in, "UTF-8"),
                    new TypeToken<Map<String, Object>>() {}.getType());
            return new GraphUser(map);
        } catch (IOException e) {
            Log.e("Request", "account.json", e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
