/*
 * Small replacement for the request layer the app imports (com.android.volley), written from the
 * app's callers. Platform helpers: SDK level check and the disk cache folder.
 */
package com.android.volley.misc;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class Utils {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** uniqueName under the external cache folder when storage is mounted, else the internal one. */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? context.getExternalCacheDir() : null;
        return new File(external != null ? external : context.getCacheDir(), uniqueName);
    }
}
