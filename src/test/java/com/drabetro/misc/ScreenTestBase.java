package com.drabetro.misc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetro.MainActivity;
import com.drabetro.R;
import com.drabetro.testing.AppTestBase;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Helpers the people, support and parts tests share: backend calls, drawer sections, views by text. */
public abstract class ScreenTestBase extends AppTestBase {

    /** Calls the backend as the signed-in user. */
    protected static String call(String endpoint, String... keyValues) throws Exception {
        String[] all = new String[keyValues.length + 4];
        all[0] = "userid";
        all[1] = prefs().getString("user_id", "");
        all[2] = "access_token";
        all[3] = prefs().getString("access_token", "");
        System.arraycopy(keyValues, 0, all, 4, keyValues.length);
        return post(endpoint, all);
    }

    /** Opens a section of the main window the way a tap in its drawer does. */
    protected static MainActivity section(int position) {
        MainActivity main = start(MainActivity.class, null);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /** The first fragment of that type in the activity, its fragments' children included. */
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        if (fm.getFragments() != null) {
            for (Fragment f : fm.getFragments()) {
                T found = f == null ? null : type.isInstance(f) ? type.cast(f) : find(f.getChildFragmentManager(), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view under root that reads text, or null. */
    protected static TextView text(View root, String text) {
        return view(root, TextView.class, text);
    }

    /** The first shown view of that type under root, or null. */
    protected static <T extends View> T first(View root, Class<T> type) {
        return view(root, type, null);
    }

    private static <T extends View> T view(View root, Class<T> type, String text) {
        if (type.isInstance(root) && root.isShown()
                && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = view(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits until a view under root reads text and returns it. */
    protected static TextView waitForText(final View root, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(root, text) != null;
            }
        });
        return text(root, text);
    }

    protected static void waitForFinish(final Activity activity) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** Base of the other apps' providers a test plays: answers nothing unless overridden. */
    public abstract static class OtherAppProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
