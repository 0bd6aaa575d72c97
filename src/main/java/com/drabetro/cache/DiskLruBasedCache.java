/*
 * Disk cache that files every entry under Utils.extractBaseUrl of its key. Requests whose keys
 * reduce to the same base URL therefore read, write, invalidate and remove one shared entry.
 */
package com.drabetro.cache;

import com.android.volley.Cache;
import com.drabetro.misc.Utils;

import java.io.File;

public class DiskLruBasedCache extends com.android.volley.cache.DiskLruBasedCache {
    /**
     * Construct DiskLruBasedCache
     *
     * @param diskCacheDir
     */
    public DiskLruBasedCache(File diskCacheDir) {
        // The directory is handed unchanged to the library cache.
        super(diskCacheDir);
    }

    /**
     * Construct DiskLruBasedCache
     *
     * @param cacheParams
     */
    public DiskLruBasedCache(com.android.volley.cache.DiskLruBasedCache.ImageCacheParams cacheParams) {
        // Location and sizing come from cacheParams unchanged.
        super(cacheParams);
    }

    /**
     * Each key method must normalize the key the same way, or put and get would use different
     * entries.
     */
    @Override
    public Cache.Entry get(String key) {
        return super.get(Utils.extractBaseUrl(key));
    }


    @Override
    public void put(String key, Cache.Entry value) {
        super.put(Utils.extractBaseUrl(key), value);
    }

    @Override
    public void invalidate(String key, boolean fullExpire) {
        super.invalidate(Utils.extractBaseUrl(key), fullExpire);
    }

    @Override
    public void remove(String key) {
        super.remove(Utils.extractBaseUrl(key));
    }
}
