package com.drabetro.misc;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The image store of the users' photos: one JPEG per user id under the store's base URL.
 */
public class S3Helper {

    private final String mBaseUrl;

    /**
     * @param baseUrl the store's URL, ending with '/'
     */
    public S3Helper(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /**
     * URL of the photo of userId, e.g. base + "a%40b.com.jpg".
     */
    public String getUrl(String userId) {
        try {
            return mBaseUrl + URLEncoder.encode(userId == null ? "" : userId, "UTF-8") + ".jpg";
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Uploads the bitmap as the photo of userId (HTTP PUT of a JPEG). A null bitmap uploads
     * nothing. Called on the main thread, the upload runs on a thread of its own.
     */
    public void putImage(String userId, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        final String url = getUrl(userId);
        final byte[] body = jpeg.toByteArray();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    upload(url, body);
                }
            }).start();
        } else {
            upload(url, body);
        }
    }

    private static void upload(String url, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "image/jpeg");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            GTGLogger.logInfo("image upload", url + " " + connection.getResponseCode());
        } catch (IOException e) {
            GTGLogger.logInfo("image upload", url + " " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
