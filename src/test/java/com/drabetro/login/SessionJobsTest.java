/*
 * Drives the app's start, Facebook and e-mail sign-in, password recovery, sign-up with a photo,
 * phone verification, logout, push registration and Facebook friend sync through their real
 * screens under Robolectric. Each test then checks what the flow left in shared preferences and on
 * the stub backend. Each test builds its own starting state with helpers such as signIn, account
 * or a preference edit. It then starts a screen, types into and clicks its views, and waits for
 * the next started activity, toast or dialog. Where the network path matters, watchConnections
 * records every address the app resolves, with "main " in front when the lookup ran on the main
 * thread.
 */
package com.drabetro.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.drabetro.DrabeTroApplication;
import com.drabetro.MainActivity;
import com.drabetro.R;
import com.drabetro.misc.GCMUtils;
import com.drabetro.support.SupportDetailActivity;
import com.facebook.Session;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

/** One test per start-and-session feature. */
public class SessionJobsTest extends SessionTestBase {

    @Test
    public void launchRouting() {
        // Only the old login_status flag is set, not login_status_new, so the app must treat this
        // as signed out: it routes to the launch screen, finishes itself, and every stored
        // preference is expected to be wiped.
        prefs().edit().putBoolean("login_status", true).putString("user_id", "old@example.com").commit();
        MainActivity main = start(MainActivity.class, new Intent());
        assertEquals(DrabetroLaunch.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(prefs().getAll().isEmpty());
    }

    /**
     * The profile picture comes from Facebook's own host, out of reach here: the app goes on
     * without it and there is nothing to upload. It is asked for off the main thread.
     */
    @Test
    public void facebookSignIn() throws Exception {
        // A null path can equal no request path, so the local server answers nothing; every
        // connection is only recorded and then passed to the app's usual selector.
        List<String> seen = watchConnections(null, null);
        DrabetroLaunch launch = start(DrabetroLaunch.class, new Intent());
        click(root(launch), R.id.fb);
        waitForStart(MainActivity.class);
        assertTrue(prefs().getBoolean("login_status_new", false));
        assertEquals("asha.rao@example.com", prefs().getString("user_id", null));
        assertNotNull(prefs().getString("Fb_Access_Token", null));
        // The backend's profile for the new user must carry the Facebook id, so the sign-in
        // registered it there.
        assertTrue(call("my_profile_detail").contains("\"facebookid\":\"100000000000001\""));
        String picture = "https://graph.facebook.com/100000000000001/picture?type=large";
        // The picture address must appear, but never with the "main " prefix, so its lookup ran
        // off the main thread.
        assertTrue(seen.contains(picture) && !seen.contains("main " + picture));
    }

    @Test
    public void infoButtonOpensSupport() {
        DrabetroLaunch launch = start(DrabetroLaunch.class, new Intent());
        click(root(launch), R.id.info_image);
        Intent support = nextStarted();
        assertEquals(SupportDetailActivity.class.getName(), support.getComponent().getClassName());
        // Starting the support screen with the exact intent the launch screen sent must not make
        // it finish at once, so that intent holds what the screen needs.
        assertFalse(start(SupportDetailActivity.class, support).isFinishing());
    }

    @Test
    public void emailLogin() throws Exception {
        // The account is created on the backend first, so the form login has something to match.
        account(EMAIL, "Ravi");
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.email, EMAIL);
        type(login, R.id.password, "secret1");
        click(root(login), R.id.login_button);
        waitForStart(MainActivity.class);
        // The login screen closes itself once the main screen has been started.
        assertTrue(login.isFinishing());
        assertEquals(EMAIL, prefs().getString("user_id", null));
        assertTrue(call("my_profile_detail").contains("\"name\":\"Ravi\""));
    }

    @Test
    public void forgotPassword() throws Exception {
        signIn(EMAIL, "Ravi");
        PasswordActivity password = start(PasswordActivity.class, new Intent());
        type(password, R.id.email, EMAIL);
        click(root(password), R.id.recover_button);
        // Recovery is confirmed only by this toast; the screen then closes.
        waitForToast("Password sent to your email.");
        assertTrue(password.isFinishing());
    }

    @Test
    public void signUp() throws Exception {
        // Recorded so the photo upload can be counted once sign-up is done.
        List<String> seen = watchConnections(null, null);
        PasswordActivity password = start(PasswordActivity.class, new Intent());
        click(root(password), R.id.signup);
        // The sign-up link only starts an intent; the test starts the register screen from that
        // same intent.
        RegisterActivity register = start(RegisterActivity.class, waitForStart(RegisterActivity.class));
        type(register, R.id.name, "Meera");
        type(register, R.id.email, "meera@example.com");
        type(register, R.id.password, "secret2");
        click(root(register), R.id.female);
        click(root(register), R.id.terms);
        dialogButton("Terms and Conditions", "OK");
        // The terms dialog is found by its fragment tag; the acceptance box is then ticked
        // directly rather than through the dialog.
        assertTrue(register.getSupportFragmentManager().findFragmentByTag("TermsAndServiceDialog").isAdded());
        ((CheckBox) register.findViewById(R.id.terms_accepted)).setChecked(true);
        // takePhoto waits until the image view shows something other than its placeholder, so a
        // photo is in place before registering.
        takePhoto(register);
        click(root(register), R.id.register);
        // Registration ends with this alert; confirming it closes the screen.
        dialogButton("Registeration Successful. Please verify your email before you login.", "OK");
        assertTrue(register.isFinishing());
        // The photo went up once.
        assertEquals(1, Collections.frequency(seen, "http://127.0.0.1:18080/images/meera%40example.com.jpg"));
        // The new account must log in with the password typed at sign-up.
        assertTrue(post("login", "userid", "meera@example.com", "password", "secret2").contains("success"));
        // The stored image is named by the URL-encoded email, with the @ becoming %40.
        waitForImage("meera%40example.com.jpg");
    }

    @Test
    public void signUpPhotoFromGallery() throws Exception {
        mediaStore();
        // The file the gallery hands back, filled with a 300 by 200 black JPEG.
        Media.picture = File.createTempFile("pick", ".jpg");
        Files.write(Media.picture.toPath(), jpeg(300, 200, Color.BLACK));
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        // Kept so waitForPhoto can tell by identity when the view's drawable changes.
        Drawable placeholder = ((ImageView) register.findViewById(R.id.image)).getDrawable();
        photoChooser(register, R.id.button_gallery);
        Intent pick = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick with a media content address, as a gallery app would.
        shadowOf(register).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitForPhoto(register, placeholder);
    }

    /** The camera app outlives the sign-up window; the new window still finds the photo. */
    @Test
    public void signUpPhotoAfterRecreation() throws Exception {
        mediaStore();
        // setup() takes the screen through create, start and resume so the photo chooser can be
        // opened.
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        photoChooser(controller.get(), R.id.button_camera);
        // The camera's JPEG is written only after the chooser has run, into the file the camera
        // was asked to fill.
        Files.write(Media.picture.toPath(), jpeg(300, 200, Color.BLACK));
        // recreate() destroys the screen and builds a new one, as when the system reclaims it
        // while the camera is in front.
        RegisterActivity register = controller.recreate().get();
        Drawable placeholder = ((ImageView) register.findViewById(R.id.image)).getDrawable();
        // The result comes back with no data intent, so the new screen can find the photo only
        // through the file path it kept across recreation.
        register.onActivityResult(800, Activity.RESULT_OK, null);
        waitForPhoto(register, placeholder);
        // The copy to upload was made from the camera's file, beside it.
        assertTrue(new File(Media.picture.getParentFile().getParentFile(), "upload/" + Media.picture.getName()).exists());
    }

    @Test
    public void phoneVerification() throws Exception {
        signIn(EMAIL, "Ravi");
        VerifyActivity verify = start(VerifyActivity.class, new Intent());
        type(verify, R.id.mobile, "9876543210");
        // sendPin also confirms the number in the alert that follows the verify button.
        sendPin(verify);
        waitForToast("Verficaiton code has been sent.");
        assertEquals(View.VISIBLE, verify.findViewById(R.id.confirmation).getVisibility());
        // The stub backend's last pin for this user is typed in, as the user would type it from
        // the message.
        type(verify, R.id.code, BackendServer.lastPin(EMAIL));
        click(root(verify), R.id.check_button);
        waitForToast("Mobile number is verified.");
        // Stored as the string "true", not as a boolean.
        assertEquals("true", prefs().getString("mobile_verified", null));
        assertTrue(call("my_profile_detail").contains("\"phone_verified\":\"true\""));
    }

    @Test
    public void logout() throws Exception {
        signIn(EMAIL, "Ravi");
        MainActivity main = start(MainActivity.class, new Intent());
        shadowOf(main).clickMenuItem(R.id.action_logout);
        // The logout menu asks for confirmation; its Logout button starts the sign-out.
        dialogButton("Logout from drabetro", "Logout");
        // Logout restarts the main screen; the test starts it from that intent, and with no one
        // signed in it routes on to the launch screen.
        start(MainActivity.class, waitForStart(MainActivity.class));
        waitForStart(DrabetroLaunch.class);
        assertTrue(main.isFinishing());
        assertFalse(prefs().contains("access_token"));
        // The backend now refuses the old user's profile call, so logout also ended the session on
        // the server.
        assertTrue(as(EMAIL, "my_profile_detail").contains("Please log in again."));
    }

    @Test
    public void pushRegistrationAtStart() throws Exception {
        signIn(EMAIL, "Ravi");
        start(MainActivity.class, new Intent());
        // Push registration runs in the background after start, so the test polls until a
        // registration id is stored.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GCMUtils.getRegistrationId(DrabeTroApplication.getInstance()).length() > 0;
            }
        });
        // The same id must have been handed to the Parse installation as its device token.
        assertEquals(ParseInstallation.getCurrentInstallation().get("deviceToken"),
                GCMUtils.getRegistrationId(DrabeTroApplication.getInstance()));
    }

    @Test
    public void facebookFriendsSync() throws Exception {
        facebookAccount("asha@example.com", "Asha", "4242");
        // Writes the signed-in preferences for the account directly, skipping the login screen.
        signedIn("asha@example.com").commit();
        // Clearing the active Facebook session makes the app open a new one itself.
        Session.setActiveSession(null);
        start(MainActivity.class, new Intent());
        // The own profile names a Facebook id, so the session opens and the friends request goes out;
        // Facebook's host is out of reach, and its failure must end quietly.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Session.getActiveSession().isOpened() && !offsite.isEmpty();
            }
        });
        // The friends call must be among the off-site addresses the app tried.
        assertTrue(offsite.contains(java.net.URI.create("https://graph.facebook.com/me/friends")));
    }
}
