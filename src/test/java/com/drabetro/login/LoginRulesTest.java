/*
 * Runs the sign-in, sign-up, mobile-verification, password-recovery and logout screens against the
 * backend. Each test fills fields with type and clicks through root(activity), then checks the
 * field error, toast or dialog that each failing step shows. Validation is exercised in order:
 * each step fixes one field and clicks again, so the next check's error appears. The failure
 * branches then check that the screen is usable again and that stored preferences such as the
 * access token are left as they were. EMAIL and the session helpers come from SessionTestBase.
 */
package com.drabetro.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.drabetro.MainActivity;
import com.drabetro.R;

import org.junit.Test;

import stubserver.BackendServer;

/** The checks and failure branches the sign-in, sign-up and verification screens rest on. */
public class LoginRulesTest extends SessionTestBase {

    /** Clicks the button and returns the error the field then shows. */
    private static String errorAfter(Activity activity, int button, int field) {
        // String.valueOf turns a missing error into the text "null", so an absent error fails the
        // comparison instead of throwing.
        click(root(activity), button);
        return String.valueOf(error(activity, field));
    }

    @Test
    public void loginChecks() throws Exception {
        // The account exists, so the later login gets as far as the password check on the backend.
        account(EMAIL, "Ravi");
        LoginActivity login = start(LoginActivity.class, new Intent());
        assertEquals("Username is empty!", errorAfter(login, R.id.login_button, R.id.email));
        // "ravi@" has nothing after the at sign, so it fails the username check.
        type(login, R.id.email, "ravi@");
        assertEquals("Username is invalid!", errorAfter(login, R.id.login_button, R.id.email));
        type(login, R.id.email, EMAIL);
        assertEquals("Password is empty!", errorAfter(login, R.id.login_button, R.id.password));
        type(login, R.id.password, "wrong1");
        click(root(login), R.id.login_button);
        // The server's own message is shown and the form is usable again.
        waitForToast("Wrong password.");
        TextView button = (TextView) login.findViewById(R.id.login_button);
        // After the failure, the button and the e-mail field are enabled again and the button's
        // text is back to "Login".
        assertTrue(button.isEnabled() && login.findViewById(R.id.email).isEnabled());
        assertEquals("Login", button.getText().toString());
        assertNull(nextStarted());
        // A failed login starts no activity and stores no access token.
        assertFalse(prefs().contains("access_token"));
    }

    @Test
    public void signUpChecks() throws Exception {
        account(EMAIL, "Ravi");
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        assertEquals("Username is empty!", errorAfter(register, R.id.register, R.id.name));
        type(register, R.id.name, "Me");
        // "Me" has two characters, below the minimum of four.
        assertEquals("Username should be atleast 4 characters!", errorAfter(register, R.id.register, R.id.name));
        type(register, R.id.name, "Meera");
        assertEquals("Email is empty!", errorAfter(register, R.id.register, R.id.email));
        type(register, R.id.email, "meera.example.com");
        assertEquals("Email is invalid!", errorAfter(register, R.id.register, R.id.email));
        type(register, R.id.email, EMAIL);
        assertEquals("Password is empty!", errorAfter(register, R.id.register, R.id.password));
        type(register, R.id.password, "secret2");
        click(root(register), R.id.register);
        // After the field checks pass, the remaining checks run in turn: gender, then profile
        // picture, then terms, each reported by a toast.
        waitForToast("Select Gender.");
        click(root(register), R.id.female);
        click(root(register), R.id.register);
        waitForToast("Please select a profile picture");
        // takePhoto supplies the profile picture the previous click asked for.
        takePhoto(register);
        click(root(register), R.id.register);
        waitForToast("Please accept terms and conditions");
        ((CheckBox) register.findViewById(R.id.terms_accepted)).setChecked(true);
        click(root(register), R.id.register);
        // The e-mail is taken: the server's message shows and the screen stays.
        dialogButton("Email already registered.", "OK");
        // The screen stays open after the backend's refusal.
        assertFalse(register.isFinishing());
    }

    @Test
    public void verificationChecks() throws Exception {
        VerifyActivity verify = start(VerifyActivity.class, new Intent());
        // "12345" is refused as invalid, while the ten-digit number below passes the check.
        assertEquals("mobile number is empty!", errorAfter(verify, R.id.verify_button, R.id.mobile));
        type(verify, R.id.mobile, "12345");
        assertEquals("mobile number is invalid!", errorAfter(verify, R.id.verify_button, R.id.mobile));
        type(verify, R.id.mobile, "9876543210");
        // Not signed in yet: the server refuses to send a pin.
        sendPin(verify);
        // Before sign-in the backend refuses to send a pin.
        waitForToast("Verification code could not be sent. Try Again.");
        assertTrue(verify.findViewById(R.id.verify_button).isEnabled());
        // The button is enabled again, and the code entry section stays hidden.
        assertEquals(View.GONE, verify.findViewById(R.id.confirmation).getVisibility());
        signIn(EMAIL, "Ravi");
        sendPin(verify);
        // Once signed in, the pin is sent; the toast text is matched exactly as the app shows it.
        waitForToast("Verficaiton code has been sent.");
        assertEquals("code is empty!", errorAfter(verify, R.id.check_button, R.id.code));
        // "00000" is sent as the code and the backend refuses it, even though it has issued a pin,
        // as lastPin shows below.
        type(verify, R.id.code, "00000");
        click(root(verify), R.id.check_button);
        waitForToast("Mobile number could not be verified. Try Again.");
        assertTrue(verify.findViewById(R.id.check_button).isEnabled());
        // A refused code stores no mobile_verified flag.
        assertFalse(prefs().contains("mobile_verified"));
        assertTrue(BackendServer.lastPin(EMAIL) != null);
    }

    @Test
    public void emptyOrRefusedSignInsRestoreScreens() throws Exception {
        // A login reply with no parsed body resets the form.
        start(LoginActivity.class, new Intent()).onResponse(null);
        waitForToast("Login Failed. Try Again.");
        // The backend refuses the Facebook sign-in with no error object: the progress closes, a message shows.
        watchConnections("/api/fb", "{\"result\":\"\",\"error\":null}");
        DrabetroLaunch launch = start(DrabetroLaunch.class, new Intent());
        click(root(launch), R.id.fb);
        waitForToast("Something went wrong, please try again");
        idle();
        // The progress dialog fragment is removed once the refusal is handled.
        assertNull(launch.getSupportFragmentManager().findFragmentByTag("progress_dialog"));
        assertFalse(launch.isFinishing());
    }

    @Test
    public void failedRepliesRestoreScreens() throws Exception {
        PasswordActivity password = start(PasswordActivity.class, new Intent());
        // An e-mail with no account makes the recovery fail.
        type(password, R.id.email, "nobody@example.com");
        click(root(password), R.id.recover_button);
        waitForToast("Password Recovery Failed. Try Again.");
        // The button's text returns to "Recover Password".
        assertEquals("Recover Password", ((TextView) password.findViewById(R.id.recover_button)).getText().toString());
        assertFalse(password.isFinishing());

        // The session ended elsewhere: logout is refused and the app keeps its sign-in.
        String token = signIn(EMAIL, "Ravi");
        MainActivity main = start(MainActivity.class, new Intent());
        // Logging this user out on the backend first makes the app's own logout request fail.
        as(EMAIL, "logout");
        shadowOf(main).clickMenuItem(R.id.action_logout);
        // The logout menu item opens a confirmation dialog, and its Logout button sends the
        // request.
        dialogButton("Logout from drabetro", "Logout");
        waitForToast("Logout Failed. Try Again.");
        assertFalse(main.isFinishing());
        // The stored token is still the one signIn returned.
        assertEquals(token, prefs().getString("access_token", null));
    }
}
