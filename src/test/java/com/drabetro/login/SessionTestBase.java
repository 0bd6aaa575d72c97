package com.drabetro.login;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabetro.R;
import com.drabetro.testing.AppTestBase;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubserver.BackendServer;

/** Screen helpers shared by the start-and-session tests. */
abstract class SessionTestBase extends AppTestBase {

    static final String EMAIL = "ravi@example.com";
    static final String IMAGES = "http://127.0.0.1:" + BackendServer.DEFAULT_PORT + "/images/";

    /** Registers EMAIL (with the field register reads) and signs the app in with it. */
    static String account() throws Exception {
        post("register", "email", EMAIL, "name", "Ravi", "password", "secret1", "gender", "male");
        return signIn(EMAIL, "Ravi");
    }

    static String profile(String token) throws Exception {
        return post("my_profile_detail", "userid", prefs().getString("user_id", ""), "access_token", token);
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    static Intent waitForStart(final Class<?> type) {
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

    static void waitForShown(final String toast) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(toast);
            }
        });
    }

    /** The content of the dialog fragment shown under tag, once it shows text. */
    static View waitForDialog(final FragmentActivity activity, final String tag, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
                return d != null && d.getView() != null && find(d.getView(), text, false) != null;
            }
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The first view showing text (a Button showing exactly text, with button). */
    static TextView find(View view, String text, boolean button) {
        if (view instanceof TextView && (button ? view instanceof Button && text.equals(((TextView) view).getText().toString())
                : String.valueOf(((TextView) view).getText()).contains(text))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text, button);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void clickText(View root, String text) {
        find(root, text, true).performClick();
        idle();
    }

    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The image store's copy of name, or null. */
    static byte[] storedImage(String name) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(IMAGES + name).openConnection();
        if (c.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static void waitForImage(final String name) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return storedImage(name) != null;
            }
        });
    }

    /** Picks the sign-up photo with the camera: the camera app writes a JPEG where it was asked to. */
    static void takePhoto(RegisterActivity register) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Drawable placeholder = ((ImageView) register.findViewById(R.id.image)).getDrawable();
        photoChooser(register, R.id.button_camera);
        ShadowActivity.IntentForResult camera = shadowOf(register).getNextStartedActivityForResult();
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Files.write(Media.picture.toPath(), jpeg());
        shadowOf(register).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitForPhoto(register, placeholder);
    }

    /**
     * The media store as the camera and gallery apps meet it, holding one picture file: the file a
     * camera intent names (the platform has the store scan it) or the one the test picks.
     */
    public static class Media extends ContentProvider {
        static File picture;

        public Bundle call(String method, String arg, Bundle extras) {
            picture = new File(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picture.getPath()});
            return cursor;
        }

        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the sign-up photo chooser and takes the camera or gallery button. */
    static void photoChooser(RegisterActivity register, int button) {
        click(root(register), R.id.image);
        ((DialogFragment) register.getSupportFragmentManager().findFragmentByTag("Dailog")).getView()
                .findViewById(button).performClick();
        idle();
    }

    static void waitForPhoto(final RegisterActivity register, final Drawable placeholder) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) register.findViewById(R.id.image)).getDrawable() != placeholder;
            }
        });
    }
}
