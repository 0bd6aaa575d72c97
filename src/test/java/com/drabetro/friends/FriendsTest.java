/*
 * Covers the friends screens. These are the FriendsFragment list built from friends linked by
 * Facebook id, opening a friend's profile, and the Facebook button's call to the Graph API. They
 * also cover the invite list, read from a contacts provider, whose row click opens a Send dialog.
 * Several tests hold the shared `server` lock while the activity is stopped, so replies land only
 * after the app is left, and check that the screens still behave once it is back. The Contacts
 * provider below is registered under the contacts authority and serves one contact with an e-mail
 * address.
 */
package com.drabetro.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetro.R;
import com.drabetro.profile.ProfileDetailActivity;
import com.drabetro.testing.AppTestBase;
import com.facebook.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.concurrent.Callable;

public class FriendsTest extends AppTestBase {

    @Test
    public void friendsList() throws Exception {
        signIn("me@x.com", "Me Test");
        facebookAccount("ann@x.com", "Ann Lee", "111");
        call("update_friends", "facebook_friends", "111");
        startMain();
        // Drawer section 2 holds the friends screens; fragment(main, ...) looks a fragment up by
        // its class.
        drawerTo(2);
        FriendsFragment friends = fragment(main, FriendsFragment.class);
        ListView list = friends.getListView();
        // The TextView showing the name is mapped to its adapter position. That position is also
        // used as the child index, which holds only while the list is scrolled to its top.
        int row = list.getPositionForView(waitForText(list, "Ann Lee"));
        list.performItemClick(list.getChildAt(row), row, row);
        Intent profile = nextStarted();
        assertEquals(ProfileDetailActivity.class.getName(), profile.getComponent().getClassName());
        // The profile intent carries the friend's e-mail as the user id and the display name.
        assertEquals("ann@x.com", profile.getStringExtra("bundle_user_id"));
        assertEquals("Ann Lee", profile.getStringExtra("bundle_user_name"));

        // The Facebook button opens a session and asks Facebook's Graph API for the friends. That
        // host is out of reach here: the call is noted and refused before it leaves the machine.
        friends.getView().findViewById(R.id.facebook).performClick();
        // The off-site request is recorded in `offsite`, so the wait ends when the first one is
        // noted.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !offsite.isEmpty();
            }
        });
        assertTrue(Session.getActiveSession().isOpened());
        // The first request leaving the app goes to the Graph API's friends of the signed-in user.
        assertEquals(URI.create("https://graph.facebook.com/me/friends"), offsite.get(0));
    }

    @Test
    public void friendsOutliveLeaving() throws Exception {
        signIn("me@x.com", "Me Test");
        facebookAccount("ann@x.com", "Ann Lee", "111");
        call("update_friends", "facebook_friends", "111");
        startMain();
        // The switch to the friends section happens while the lock is held, so its friends request
        // is answered only after the stop.
        synchronized (server) {
            drawerTo(2);
            controller.pause().stop();
        }
        controller.restart().resume();
        // The held reply still fills the list once the activity is back.
        waitForText(fragment(main, FriendsFragment.class).getListView(), "Ann Lee");

        // Shown on its own, the list is left before the backend answers: the answer must not reach it.
        synchronized (server) {
            // The list is shown on its own and then replaced through the drawer before the lock is
            // released, so its reply arrives after it has been left.
            FriendsFragment.show(main.getSupportFragmentManager());
            idle();
            drawerTo(1);
        }
        // Half a second of sleeping and idling lets that reply be handled; the test passes if
        // handling it throws nothing.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void friendDetailKnowsItsUser() throws Exception {
        signIn("me@x.com", "Me Test");
        startMain();
        // FriendDetailFragment replaces the main container, built for ann's e-mail.
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, FriendDetailFragment.newInstance("ann@x.com")).commit();
        idle();
        // The FriendsFragment found after the replace carries the e-mail in its arguments under
        // bundle_user_id.
        assertEquals("ann@x.com", fragment(main, FriendsFragment.class).getArguments().getString("bundle_user_id"));
    }

    @Test
    public void inviteContactByEmail() throws Exception {
        signIn("me@x.com", "Me Test");
        // The provider is created under the system contacts authority, so contact queries made by
        // the invite list reach it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        startMain();
        drawerTo(2);
        // The invite list is also shown in drawer section 2.
        ListView list = fragment(main, InviteFriendsFragment.class).getListView();
        TextView name = waitForText(list, "Ann Lee");
        int row = list.getPositionForView(name);
        assertNotNull(text(list.getChildAt(row), "ann@example.com"));
        // Here the adapter's item id is passed for the click, not the position.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idle();
        // The row click opens a dialog, and its Send button sends the invite.
        dialogButton("Send");
        waitForToast("Invite sent Successfully.");

        // Sent again while the user leaves the app: the backend holds it until the user is back.
        ShadowToast.reset();
        // The toast from the first send was cleared just above, so the wait below sees only the
        // second one.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idle();
        synchronized (server) {
            dialogButton("Send");
            controller.pause().stop();
        }
        controller.restart().resume();
        waitForToast("Invite sent Successfully.");
        // Once the held send completes, no dialog is left open.
        noDialogShown();
    }

    @Test
    public void inviteSurvivesRotation() throws Exception {
        signIn("me@x.com", "Me Test");
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        // A bare FragmentActivity hosts the invite list on its own, without MainActivity.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new InviteFriendsFragment()).commit();
        idle();
        ListView list = fragment(host.get(), InviteFriendsFragment.class).getListView();
        int row = list.getPositionForView(waitForText(list, "Ann Lee"));
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idle();
        // The activity is recreated between opening the dialog and pressing Send, so the Send
        // press goes to the dialog that exists after recreation, and the invite must still be
        // sent.
        host.recreate();
        dialogButton("Send");
        waitForToast("Invite sent Successfully.");
    }

    /** The contacts app: one contact with an e-mail address, served for e-mail data rows. */
    public static class Contacts extends OtherAppProvider {
        /**
         * MatrixCursor is built on the caller's projection, and add(column, value) ignores columns
         * outside it, so callers get only the columns they asked for. A selection that does not
         * mention the e-mail item type gets an empty cursor; a null selection would throw on
         * contains.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (selection.contains(Email.CONTENT_ITEM_TYPE)) {
                cursor.newRow().add(ContactsContract.Data._ID, 1).add(Email.CONTACT_ID, 7)
                        .add(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, "Ann Lee").add(Email.DATA, "ann@example.com");
            }
            return cursor;
        }
    }
}
