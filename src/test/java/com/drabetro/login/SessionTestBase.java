package com.drabetro.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabetro.R;
import com.drabetro.testing.AppTestBase;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Screen helpers shared by the start-and-session tests. */
abstract class SessionTestBase extends AppTestBase {

    static final String EMAIL = "ravi@example.com";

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
