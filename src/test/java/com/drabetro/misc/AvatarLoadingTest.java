/*
 * Uploads a small JPEG to the address S3Helper gives for one email, then binds CircularImageView
 * instances to that address through the app's SimpleImageLoader. It checks the loaded bitmap's
 * size and colour. It checks that a view rebound before the load finishes never shows the stale
 * photo. It also checks that, once cached, the bitmap is reused at once and is dropped when a view
 * is rebound to someone else.
 */
package com.drabetro.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.drabetro.DrabeTroApplication;
import com.drabetro.cache.SimpleImageLoader;
import com.drabetro.testing.AppTestBase;
import com.drabetro.ui.CircularImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class AvatarLoadingTest extends AppTestBase {

    @Test
    public void avatarLoading() throws Exception {
        S3Helper store = DrabeTroApplication.getInstance().getS3Helper();
        SimpleImageLoader loader = DrabeTroApplication.getInstance().getImageLoader();
        // The same address serves as the upload target and as the URL the loader fetches.
        String url = store.getUrl("ann@x.com");
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(jpeg(64, 48, Color.BLUE));
        }
        assertEquals(200, put.getResponseCode());

        final CircularImageView avatar = new CircularImageView(RuntimeEnvironment.getApplication());
        CircularImageView recycled = new CircularImageView(RuntimeEnvironment.getApplication());
        avatar.setImageUrl(url, "Ann Lee", loader);
        // A list row asked for Ann's photo, then was rebound to a contact without one.
        recycled.setImageUrl(url, "Ann Lee", loader);
        // Rebinding to a null URL before the load ends must leave this view empty even after Ann's
        // image arrives.
        recycled.setImageUrl(null, "Bob Roy", loader);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return avatar.getDrawable() != null;
            }
        });
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
        assertEquals(48, shown.getHeight());
        // The centre pixel of the 64 by 48 image; the margins in the check below allow for JPEG
        // colour error.
        int pixel = shown.getPixel(32, 24);
        assertTrue(Color.blue(pixel) > 0xF0 && Color.red(pixel) < 0x10);
        assertNull(recycled.getDrawable());

        // Once loaded, the photo comes from the memory cache at once; a row rebound to someone
        // without a photo drops it.
        recycled.setImageUrl(url, "Ann Lee", loader);
        // The very same Bitmap object, in place before setImageUrl returns, shows it came from
        // memory.
        assertSame(shown, ((BitmapDrawable) recycled.getDrawable()).getBitmap());
        recycled.setImageUrl(store.getUrl("bob@x.com"), "Bob Roy", loader);
        assertNull(recycled.getDrawable());
    }
}
