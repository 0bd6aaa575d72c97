package com.drabetro;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.RequestQueue;
import com.drabetro.cache.BitmapImageCache;
import com.drabetro.cache.DiskLruBasedCache;
import com.drabetro.cache.SimpleImageLoader;
import com.drabetro.misc.S3Helper;

import java.io.File;
import java.util.Locale;

/**
 * The application: holds the helpers every screen shares.
 */
public class DrabeTroApplication extends Application {

    /**
     * Version name and code of the build, set first thing in onCreate (GTGLogger reads them once).
     */
    public static String APP_VERSION = "";
    public static int APP_VERSION_CODE = 0;

    private static DrabeTroApplication sInstance;

    private RequestQueue mRequestQueue;
    private SimpleImageLoader mImageLoader;
    private S3Helper mS3Helper;
    private Locale mLocale;

    public static DrabeTroApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            APP_VERSION = info.versionName;
            APP_VERSION_CODE = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        super.onCreate();
        sInstance = this;
        mLocale = Locale.getDefault();
        // One queue for every request; its disk cache lives in the cache directory.
        mRequestQueue = new RequestQueue(new DiskLruBasedCache(new File(getCacheDir(), "volley")));
        mRequestQueue.start();
        // An eighth of the heap for decoded images.
        mImageLoader = new SimpleImageLoader(this, mRequestQueue,
                new BitmapImageCache((int) (Runtime.getRuntime().maxMemory() / 8)));
        mS3Helper = new S3Helper(getString(R.string.url_images));
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public SimpleImageLoader getImageLoader() {
        return mImageLoader;
    }

    public S3Helper getS3Helper() {
        return mS3Helper;
    }

    public Locale getLocale() {
        return mLocale;
    }
}
