/*
 * Keeps this device's push registration id in the default shared preferences and reports it to the
 * backend. register posts the id with the stored user id and access token as a form and reads the
 * JSON answer; storeRegistrationId and getRegistrationId write and read the id under one key.
 */
package com.drabetro.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.drabetro.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Push registration of this device with the backend.
 */
public class GCMUtils {

    private static final String PROPERTY_REG_ID = "registration_id";

    /**
     * The id the backend accepted for this device, or "" when there is none.
     */
    public static String getRegistrationId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Posts userid, access_token and the device id to the backend's device registration. Blocks;
     * true only when the backend answers with result "success".
     */
    public static boolean register(Context context, String regId) throws IOException, JSONException {
        // An empty id gives false without any network call.
        if (TextUtils.isEmpty(regId)) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each value is URL-encoded so a '&' or '=' inside it cannot split the form; a missing
        // user id or token is sent empty.
        String body = "userid=" + URLEncoder.encode(prefs.getString("user_id", ""), "UTF-8")
                + "&access_token=" + URLEncoder.encode(prefs.getString("access_token", ""), "UTF-8")
                + "&device_id=" + URLEncoder.encode(regId, "UTF-8");
        byte[] bytes = body.getBytes("UTF-8");
        // url_base is a format string that takes the register path as its argument.
        String url = context.getString(R.string.url_base, context.getString(R.string.url_register_device));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Counts bytes of the UTF-8 body, not characters, since non-ASCII characters take
            // several bytes.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            // An HTTP error status makes getInputStream throw IOException, which reaches the
            // caller.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                response.write(buffer, 0, read);
            }
            in.close();
            // A missing result field reads as "" and gives false; a body that is not a JSON object
            // throws JSONException.
            return "success".equals(new JSONObject(response.toString("UTF-8")).optString("result"));
        } finally {
            connection.disconnect();
        }
    }

    public static void storeRegistrationId(Context context, String regId) {
        // commit writes synchronously, so the id is stored when this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }
}
