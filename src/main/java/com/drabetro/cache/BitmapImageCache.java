/*
 * In-memory bitmap cache that keys each entry by Utils.extractBaseUrl of its URL, so get, put and
 * invalidate agree on one entry for URLs that reduce to the same base.
 */
package com.drabetro.cache;

import android.graphics.Bitmap;

import com.drabetro.misc.Utils;

public class BitmapImageCache extends com.android.volley.cache.BitmapImageCache {

    /**
     * maxSize goes straight to the library cache.
     */
    public BitmapImageCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public Bitmap getBitmap(String url) {
        return super.getBitmap(Utils.extractBaseUrl(url));
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        super.putBitmap(Utils.extractBaseUrl(url), bitmap);
    }

    @Override
    public void invalidateBitmap(String url) {
        super.invalidateBitmap(Utils.extractBaseUrl(url));
    }


}
