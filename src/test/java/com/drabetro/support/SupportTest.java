/*
 * Checks what each row of the support section in the main window launches. Before each test, an
 * account is registered on the backend replacement and signed in, the main window is started, and
 * the drawer is moved to position 4. Each click is followed by taking the next started intent from
 * the application shadow, which removes it from the queue, so clicks and reads must stay paired in
 * order. The row and page helpers wrap that click-then-read step, and page also starts the
 * activity to read its web view.
 */
package com.drabetro.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.drabetro.AboutActivity;
import com.drabetro.R;
import com.drabetro.testing.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SupportTest extends AppTestBase {

    private View support;

    @Before
    public void openSupport() throws Exception {
        signIn("me@x.com", "Me Test");
        startMain();
        drawerTo(4);
        // Found by type, searching child fragments too, so the test needs no container id.
        support = fragment(main, SupportFragment.class).getView();
    }

    @Test
    public void supportRowsStartTheirApps() {
        click(support, R.id.callhelpline);
        // The helpline row asks for confirmation first, so the dial intent is read only after the
        // latest alert dialog's positive button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 555 010 0199", dial.getDataString());

        Intent mail = row(R.id.writetous, Intent.ACTION_SEND);
        assertArrayEquals(new String[] {"support@rideshare.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Android app Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        Intent whatsApp = row(R.id.whatsapp, Intent.ACTION_SEND);
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertTrue(whatsApp.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.rideshare.example"));

        Intent invite = row(R.id.email, Intent.ACTION_SEND);
        assertEquals("drabetro - Intercity ride-sharing app.", invite.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.rideshare.example"));

        assertEquals("https://play.google.com/store/apps/details?id=com.drabetro&hl=en",
                row(R.id.rateonapp, Intent.ACTION_VIEW).getDataString());

        // The share row starts a chooser, and the send it offers travels as the chooser's
        // EXTRA_INTENT.
        Intent share = row(R.id.facebooktab, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://rideshare.example", share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(row(R.id.twitter, Intent.ACTION_VIEW).getDataString()
                .startsWith("https://twitter.com/intent/tweet?source=webclient&text=Hey+checkout+"));

        // Without a mail app the user is told so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so the mail row takes its no-app path. This step stays last
        // because every later row would meet the same check.
        click(support, R.id.writetous);
        waitForToast("There are no email applications installed.");
    }

    @Test
    public void termsAndPrivacyPages() {
        assertEquals("http://rideshare.example/terms.html", page(R.id.termsofservices, TermsAndConditions.class, "Terms of Service"));
        assertEquals("http://rideshare.example/privacy.html", page(R.id.privacypolicy, PrivacyPolicy.class, "Privacy Policy"));
    }

    @Test
    public void about() {
        click(support, R.id.aboutus);
        Intent intent = nextStarted();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // Starts the activity with the captured intent and searches only the content view, not the
        // whole window.
        View about = start(AboutActivity.class, intent).findViewById(android.R.id.content);
        assertNotNull(text(about, "drabetro"));
        assertNotNull(text(about, "Version 1.0 (1)"));
    }

    /**
     * Clicks a row, takes the intent it started and checks its action, returning the intent so
     * callers can check extras.
     */
    private Intent row(int id, String action) {
        click(support, id);
        Intent intent = nextStarted();
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** Opens the page a row starts and returns the address its web view loads. */
    private String page(int id, Class<? extends Activity> type, String title) {
        click(support, id);
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity page = start(type, intent);
        assertEquals(title, page.getTitle().toString());
        // A null text matches the first shown WebView whatever it reads, and its shadow reports
        // the last address loaded.
        return shadowOf(view(root(page), WebView.class, null)).getLastLoadedUrl();
    }
}
