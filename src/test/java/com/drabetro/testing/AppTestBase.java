package com.drabetro.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetro.MainActivity;
import com.drabetro.R;
import com.drabetro.entity.Place;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.BackendServer;

/**
 * Runs the app under Robolectric against the backend replacement, started in-process on the port
 * the app's settings name. Requests go over real HTTP on worker threads, so tests wait for a
 * condition while the main looper delivers the replies.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    protected static BackendServer server;
    /** Addresses off this machine that the app asked for; none of them is reached. */
    protected static final List<URI> offsite = new CopyOnWriteArrayList<URI>();
    /** The tokens of the accounts a test made on the backend, by e-mail. */
    protected static final Map<String, String> tokens = new HashMap<String, String>();

    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(BackendServer.DEFAULT_PORT);
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                if ("127.0.0.1".equals(uri.getHost())) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                // A closed local port: the request fails as it would with no network, unresolved.
                offsite.add(uri);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Before
    public void resetServer() {
        server.reset();
        offsite.clear();
        tokens.clear();
    }

    @After
    public void settle() {
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, or fails after ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in time");
                }
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
            }
        });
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

    /** Waits for a showing dialog to offer the button, and clicks it. */
    protected static void dialogButton(String label) {
        dialogButton(label, label);
    }

    /** Waits for a showing dialog (the latest first) to read text, and clicks its button. */
    protected static void dialogButton(final String text, String label) {
        final View[] shown = new View[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<Dialog> dialogs = ShadowDialog.getShownDialogs();
                for (int i = dialogs.size() - 1; i >= 0 && shown[0] == null; i--) {
                    View root = dialogs.get(i).getWindow().getDecorView();
                    shown[0] = dialogs.get(i).isShowing() && text(root, text) != null ? root : null;
                }
                return shown[0] != null;
            }
        });
        view(shown[0], Button.class, label).performClick();
        idle();
    }

    /** Checks that every dialog the app showed is closed. */
    protected static void noDialogShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
    }

    /** Waits for the app to start that activity, passing over others, and returns the intent. */
    protected static Intent waitForStart(final Class<?> type) {
        final Intent[] seen = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = nextStarted();
                if (next != null && type.getName().equals(next.getComponent().getClassName())) {
                    seen[0] = next;
                }
                return seen[0] != null;
            }
        });
        return seen[0];
    }

    protected static void waitForFinish(final Activity activity) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Posts form fields to the backend replacement as the app does and returns the body. */
    protected static String post(String endpoint, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BackendServer.DEFAULT_PORT
                + "/api/" + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), "UTF-8");
    }

    /** The "result" object of a backend reply. */
    protected static JsonObject result(String body) {
        return new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("result");
    }

    /** Registers an account on the backend and returns its token (kept in tokens). */
    protected static String account(String email, String name) throws Exception {
        post("register", "email", email, "name", name, "password", "secret1", "gender", "male");
        return token(email, post("login", "userid", email, "password", "secret1"));
    }

    /** An account made by Facebook sign-in; returns its token (kept in tokens). */
    protected static String facebookAccount(String email, String name, String facebookId) throws Exception {
        return token(email, post("fb", "email", email, "facebookid", facebookId, "name", name));
    }

    private static String token(String email, String body) {
        String token = result(body).get("token").getAsString();
        tokens.put(email, token);
        return token;
    }

    /** The prefs login stores for an account made here; commit after adding what the profile would store. */
    protected static SharedPreferences.Editor signedIn(String email) {
        return prefs().edit().clear().putBoolean("login_status_new", true).putString("user_id", email)
                .putString("access_token", tokens.get(email));
    }

    /** Registers an account on the backend and signs the app in with it, as login would. */
    protected static String signIn(String email, String name) throws Exception {
        account(email, name);
        signedIn(email).commit();
        return tokens.get(email);
    }

    /** Calls the backend as an account made here. */
    protected static String as(String user, String endpoint, String... keyValues) throws Exception {
        return post(user, tokens.get(user), endpoint, keyValues);
    }

    /** Calls the backend as the app's signed-in user. */
    protected static String call(String endpoint, String... keyValues) throws Exception {
        return post(prefs().getString("user_id", ""), prefs().getString("access_token", ""), endpoint, keyValues);
    }

    private static String post(String user, String token, String endpoint, String[] keyValues) throws Exception {
        String[] all = new String[keyValues.length + 4];
        all[0] = "userid";
        all[1] = user;
        all[2] = "access_token";
        all[3] = token;
        System.arraycopy(keyValues, 0, all, 4, keyValues.length);
        return post(endpoint, all);
    }

    /** Posts a ride (3 seats at 180) as an account made here; from and to are {name, latitude, longitude}. */
    protected static long ride(String user, String[] from, String[] to, String date) throws Exception {
        return result(as(user, "create_event", "from_location_name", from[0], "fromlatitude", from[1],
                "fromlongitude", from[2], "to_location_name", to[0], "tolatitude", to[1], "tolongitude", to[2],
                "seats", "3", "price", "180", "date", date)).get("eventid").getAsLong();
    }

    /** The image store's copy of name, or null. */
    protected static byte[] storedImage(String name) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BackendServer.DEFAULT_PORT
                + "/images/" + name).openConnection();
        if (c.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controller.setup();
        idle();
        return controller.get();
    }

    /** Starts the main window with focus, as the launcher does. */
    protected MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().windowFocusChanged(true);
        idle();
        return main = controller.get();
    }

    /** Opens the drawer, picks a section and lets the drawer close, as a finger would. */
    protected void drawerTo(int position) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        ListView sections = (ListView) main.findViewById(R.id.left_drawer);
        sections.performItemClick(sections.getChildAt(position), position, position);
        settle(drawer);
    }

    /** Runs the drawer's slide to its end: the frames Robolectric does not draw. */
    protected static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        idle();
    }

    /** The fragment a container of the main window holds. */
    protected Fragment fragment(int container) {
        idle();
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    /** The first fragment of that type in the activity, its fragments' children included. */
    protected static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        return fragment(((FragmentActivity) activity).getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
        if (fm.getFragments() != null) {
            for (Fragment f : fm.getFragments()) {
                T found = f == null ? null : type.isInstance(f) ? type.cast(f) : fragment(f.getChildFragmentManager(), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** The shown view under root that reads text, or null. */
    protected static TextView text(View root, String text) {
        return view(root, TextView.class, text);
    }

    /** The first shown view of that type under root reading text (any text if null), or null. */
    protected static <T extends View> T view(View root, Class<T> type, String text) {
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

    /** Types the first four letters into a place field, waits for the named suggestion and taps it. */
    protected static void pick(final AutoCompleteTextView field, final String name) {
        field.requestFocus();
        field.setText(name.substring(0, 4));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return indexOf(field, name) >= 0;
            }
        });
        // Robolectric reports the window as gone, so the widget does not open its own drop-down.
        field.showDropDown();
        int i = indexOf(field, name);
        ListView shown = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        shown.performItemClick(shown.getAdapter().getView(i, null, shown), i, i);
        idle();
    }

    private static int indexOf(AutoCompleteTextView field, String name) {
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (name.equals(((Place) field.getAdapter().getItem(i)).name)) {
                return i;
            }
        }
        return -1;
    }

    /** A JPEG of one colour. */
    protected static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Mounts the storage and registers the media store the camera and gallery apps meet. */
    protected static void mediaStore() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** Plays the camera app for the capture the activity started: writes the picture where it was asked to. */
    protected static void camera(Activity activity, byte[] jpeg) throws Exception {
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Files.write(Media.picture.toPath(), jpeg);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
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

    /**
     * The media store as the camera and gallery apps meet it, holding one picture file: the file a
     * camera intent names (the platform has the store scan it) or the one the test picks.
     */
    public static class Media extends OtherAppProvider {
        public static File picture;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            picture = new File(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picture.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    /** Draws the activity's window into a PNG under target/screens. */
    protected static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
