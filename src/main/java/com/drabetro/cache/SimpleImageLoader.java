package com.drabetro.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Loads images into views: http(s) URLs through the request queue, content:// URIs (contact
 * photos) from their provider. Bitmaps are kept in the memory cache. Each view shows only the
 * last URL asked for it, so a recycled list row never shows a late image meant for an earlier
 * row. While paused (a list flinging) no new loads start and loaded images wait until resumed.
 * All methods run on the main thread.
 */
public class SimpleImageLoader {

    /**
     * Longest side, in pixels, a downloaded image is decoded to at most.
     */
    private static final int MAX_SIZE = 512;

    private final Context mContext;
    private final RequestQueue mQueue;
    private final BitmapImageCache mCache;
    /**
     * The URL each view still waits for.
     */
    private final Map<ImageView, String> mWaiting = new WeakHashMap<ImageView, String>();
    private final Set<String> mInFlight = new HashSet<String>();
    private boolean mPaused;

    public SimpleImageLoader(Context context, RequestQueue queue, BitmapImageCache cache) {
        mContext = context.getApplicationContext();
        mQueue = queue;
        mCache = cache;
    }

    /**
     * Shows the image of requestUrl in imageView, at once when it is cached, otherwise when it
     * has loaded. The view keeps what it shows until then. An empty URL only cancels what the
     * view was waiting for.
     */
    public void get(String requestUrl, ImageView imageView) {
        mWaiting.remove(imageView);
        if (TextUtils.isEmpty(requestUrl)) {
            return;
        }
        Bitmap bitmap = mCache.getBitmap(requestUrl);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        mWaiting.put(imageView, requestUrl);
        if (!mPaused) {
            load(requestUrl);
        }
    }

    /**
     * Caches bitmap under requestUrl and shows it in imageView.
     */
    public void set(String requestUrl, ImageView imageView, Bitmap bitmap) {
        mWaiting.remove(imageView);
        mCache.putBitmap(requestUrl, bitmap);
        imageView.setImageBitmap(bitmap);
        deliver(requestUrl);
    }

    /**
     * Resumes loading: shows what loaded while paused and starts the loads asked for meanwhile.
     */
    public void startProcessingQueue() {
        mPaused = false;
        for (String url : new HashSet<String>(mWaiting.values())) {
            if (mCache.getBitmap(url) != null) {
                deliver(url);
            } else {
                load(url);
            }
        }
    }

    public void stopProcessingQueue() {
        mPaused = true;
    }

    private void load(final String url) {
        if (!mInFlight.add(url)) {
            return;
        }
        if (url.startsWith(ContentResolver.SCHEME_CONTENT + ":")) {
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    InputStream in = null;
                    try {
                        in = mContext.getContentResolver().openInputStream(Uri.parse(url));
                        return BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        return null;
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    loaded(url, bitmap);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mQueue.add(new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    loaded(url, bitmap);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loaded(url, null);
                }
            }));
            mQueue.start();
        }
    }

    private void loaded(String url, Bitmap bitmap) {
        mInFlight.remove(url);
        if (bitmap == null) {
            // Nothing to show: the views keep what they show and stop waiting.
            mWaiting.values().removeAll(Collections.singleton(url));
            return;
        }
        mCache.putBitmap(url, bitmap);
        if (!mPaused) {
            deliver(url);
        }
    }

    private void deliver(String url) {
        Bitmap bitmap = mCache.getBitmap(url);
        if (bitmap == null) {
            return;
        }
        Iterator<Map.Entry<ImageView, String>> it = mWaiting.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ImageView, String> entry = it.next();
            if (url.equals(entry.getValue())) {
                entry.getKey().setImageBitmap(bitmap);
                it.remove();
            }
        }
    }

    /**
     * GET of an image, decoded on the queue's worker thread.
     */
    private static class ImageRequest extends Request<Bitmap> {
        private final Response.Listener<Bitmap> mListener;

        ImageRequest(String url, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            mListener = listener;
        }

        @Override
        protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(response.data, 0, response.data.length, options);
            int sampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIZE) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeByteArray(response.data, 0, response.data.length, options);
            if (bitmap == null) {
                return Response.error(new VolleyError(response));
            }
            return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(Bitmap response) {
            mListener.onResponse(response);
        }
    }
}
