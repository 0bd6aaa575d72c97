package com.drabetro.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabetro.R;
import com.drabetro.testing.AppTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Screen helpers shared by the start-and-session tests. */
abstract class SessionTestBase extends AppTestBase {

    static final String EMAIL = "ravi@example.com";

    private static ProxySelector appSelector;
    private static HttpServer fake;

    @After
    public void unwatch() {
        if (appSelector != null) {
            ProxySelector.setDefault(appSelector);
            fake.stop(0);
            appSelector = null;
        }
    }

    /**
     * From now on records each address the app connects to ("main " first when asked on the main
     * thread), and answers the backend path, if any, with reply from a server of its own.
     */
    static List<String> watchConnections(final String path, final String reply) throws IOException {
        final List<String> seen = new CopyOnWriteArrayList<String>();
        final ProxySelector app = appSelector = ProxySelector.getDefault();
        fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = reply.getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        fake.start();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                seen.add((Looper.myLooper() == Looper.getMainLooper() ? "main " : "") + uri);
                return uri.getPath().equals(path) ? Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                        fake.getAddress())) : app.select(uri);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return seen;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    /** Asks for a pin for the typed number and confirms the number in the alert. */
    static void sendPin(VerifyActivity verify) {
        click(root(verify), R.id.verify_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
        mediaStore();
        Drawable placeholder = ((ImageView) register.findViewById(R.id.image)).getDrawable();
        photoChooser(register, R.id.button_camera);
        camera(register, jpeg(300, 200, Color.BLACK));
        waitForPhoto(register, placeholder);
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
