/*
 * Small replacement for the request layer the app imports (com.android.volley), written from the
 * app's callers. A memory cache of bitmaps by URL, handing on to android.util.LruCache.
 */
package com.android.volley.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapImageCache {

    private final LruCache<String, Bitmap> cache;

    /** maxSize is in bytes of bitmap pixels. */
    public BitmapImageCache(int maxSize) {
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void invalidateBitmap(String url) {
        cache.remove(url);
    }
}
