/*
 * Tests for the ride screens over a stub backend. Each test posts a ride and registers accounts
 * through backend calls, signs the app in by writing prefs, and opens RideDetailActivity with the
 * ride, as a list would hand it over. It then drives the tabs, menus and dialogs, and checks the
 * result either on screen or by fetching the ride again as a given viewer. Lifecycle tests pause,
 * stop or recreate screens while requests are pending and expect each request to be settled on
 * return. Helpers at the end build accounts, read views and reach into private fields by
 * reflection.
 */
package com.drabetro.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.drabetro.MainActivity;
import com.drabetro.R;
import com.drabetro.entity.Event;
import com.drabetro.entity.EventDetail;
import com.drabetro.fragment.AddCommentDialogFragment;
import com.drabetro.misc.Utils;
import com.drabetro.testing.AppTestBase;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

/**
 * Ride detail with its three tabs (details and map, travellers, messages), posting, editing,
 * deleting and sharing a ride, and the rules they rest on. Other apps (dialer, share chooser) are
 * played by reading the intent the app started.
 */
public class RideTest extends AppTestBase {

    /**
     * The owner's id is also used by ownerIsMatchedExactly, where a viewer's id is the same text
     * without its last letter.
     */
    private static final String OWNER = "olga@example.com", RIDER = "ravi@example.com";
    private static final String[] MUMBAI = {"Mumbai", "19.076", "72.8777"}, PUNE = {"Pune", "18.5204", "73.8567"};

    @Test
    public void rideDetails() throws Exception {
        // ride creates the owner with a Maruti Swift and a verified phone, then posts a Mumbai to
        // Pune ride for tomorrow.
        long id = ride(OWNER);
        account(RIDER, "Ravi", "+919800000002");
        final Activity a = openRide(id, RIDER, false);
        assertEquals("Mumbai to Pune", ((ActionBarActivity) a).getSupportActionBar().getTitle().toString());
        assertEquals("Olga", value(a, R.id.user_name));
        assertEquals("3", value(a, R.id.ride_seat_count));
        assertEquals("180", value(a, R.id.ride_seat_cost));
        assertEquals("Maruti Swift", value(a, R.id.vehicle_details));
        // The route comes from /directions and is drawn on the map as one line.
        final Object map = field(fragment(a, RideMapFragment.class), "mMap");
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((List<?>) field(map, "polylines")).size() == 1;
            }
        });
        // Requesting needs a verified phone.
        a.findViewById(R.id.request_ride).performClick();
        assertEquals("Please verify your phone in profile, before requesting ride.", ShadowToast.getTextOfLatestToast());
        // Capitalised "True" is stored here, and the next tap is expected to get past the phone
        // check.
        prefs().edit().putString("mobile_verified", "True").commit();
        a.findViewById(R.id.request_ride).performClick();
        dialogButton("Request now");
        waitForToast("Ride Requested Successfully.");
        // The backend is asked again as the owner, to prove the request was recorded and not only
        // shown.
        assertTrue(event(id, OWNER).requested_users.contains(RIDER));
        // The button changes only once the reply arrives, so the test waits for both the new label
        // and the disabled state.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Request Sent".equals(value(a, R.id.request_ride)) && !a.findViewById(R.id.request_ride).isEnabled();
            }
        });
    }

    @Test
    public void rideTravellers() throws Exception {
        long id = ride(OWNER);
        account(RIDER, "Ravi", "+919800000002");
        // The rider requests a seat directly on the backend, so the owner opens a ride that
        // already has a pending request.
        as(RIDER, "book_seat", "event_id", "" + id, "seats_count", "1");
        Activity a = openRide(id, OWNER, true);
        final ListView list = fragment(a, RideTravellerFragment.class).getListView();
        // The owner's own row never offers a confirm button.
        assertEquals(View.GONE, row(list, "Olga").findViewById(R.id.confirm_ride).getVisibility());
        row(list, "Ravi").findViewById(R.id.confirm_ride).performClick();
        dialogButton("Confirm Now");
        waitForToast("Ride Confirmed Successfully.");
        Event e = event(id, OWNER);
        assertTrue(e.travellers_list.contains(RIDER));
        // Confirming one traveller lowers the free seats from 3 to 2.
        assertEquals("2", e.seats);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(list, "Ravi").findViewById(R.id.confirm_ride).getVisibility() == View.GONE;
            }
        });
        // Once confirmed, the owner can call the traveller's verified number.
        a = openRide(id, OWNER, true);
        row(fragment(a, RideTravellerFragment.class).getListView(), "Ravi").findViewById(R.id.call).performClick();
        assertCall("+919800000002");
    }

    @Test
    public void rideMessages() throws Exception {
        long id = ride(OWNER);
        as(OWNER, "add_comment", "event_id", "" + id, "comment", "Leaving at nine", "date_time", "2030-01-01 08:00:00");
        account(RIDER, "Ravi", "+919800000002");
        Activity a = openRide(id, RIDER, true);
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        final RideCommentFragment c = fragment(a, RideCommentFragment.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The list starts with only the owner's message, posted through the backend before
                // the screen opened.
                return c.getListAdapter() != null && c.getListView().getChildCount() == 1;
            }
        });
        assertEquals("Olga", ((TextView) row(c.getListView(), "Leaving at nine").findViewById(R.id.name)).getText().toString());
        TextView input = (TextView) c.getView().findViewById(R.id.commentText);
        input.setText("Room for a bag?");
        c.getView().findViewById(R.id.sendComment).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return c.getListView().getChildCount() == 2;
            }
        });
        assertEquals("Ravi", ((TextView) row(c.getListView(), "Room for a bag?").findViewById(R.id.name)).getText().toString());
        // The input is cleared after a send, and the backend then holds the new message.
        assertEquals("", input.getText().toString());
        assertTrue(as(OWNER, "get_comments", "event_id", "" + id).contains("Room for a bag?"));
    }

    @Test
    public void postRide() throws Exception {
        account(OWNER, "Olga", "+919800000001");
        // A vehicle make and a verified phone are the two prefs the add-ride button checks before
        // it opens the form.
        signedIn(OWNER, "Maruti", "true");
        Activity main = start(MainActivity.class, new Intent());
        click(root(main), R.id.add_ride);
        Intent next = nextStarted();
        assertEquals(AddRideActivity.class.getName(), next.getComponent().getClassName());
        Activity add = start(AddRideActivity.class, next);
        // Places closer than 50 km are refused and cleared.
        pick(add.<AutoCompleteTextView>findViewById(R.id.from_location), "Mumbai, Maharashtra");
        pick(add.<AutoCompleteTextView>findViewById(R.id.to_location), "Thane, Maharashtra");
        assertEquals(add.getString(R.string.alert_add_rides), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        dialogButton("Ok");
        assertEquals("", value(add, R.id.from_location) + value(add, R.id.to_location));
        pick(add.<AutoCompleteTextView>findViewById(R.id.from_location), "Mumbai, Maharashtra");
        pick(add.<AutoCompleteTextView>findViewById(R.id.to_location), "Pune, Maharashtra");
        // The cost is filled in once both places are picked; for Mumbai to Pune it is 180.
        assertEquals("180", value(add, R.id.cost));
        Calendar day = Calendar.getInstance();
        // A date ten days ahead is used so the chosen day is in the future.
        day.add(Calendar.DAY_OF_MONTH, 10);
        add.findViewById(R.id.when).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        add.findViewById(R.id.at).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        seats(add, "3");
        shadowOf(add).clickMenuItem(R.id.action_post);
        // Confirm sends the ride; the dialog that follows is dismissed with Cancel before the
        // toast is checked.
        dialogButton("Confirm");
        dialogButton("Cancel");
        assertEquals("Ride posted successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(add).getResultCode());
        // A new backend gives the first posted ride id 1.
        Event e = event(1, OWNER);
        assertEquals("Mumbai, Maharashtra>Pune, Maharashtra 3 180", e.from_location_name + ">" + e.to_location_name
                + " " + e.seats + " " + e.seat_price);
        // Only the date and the hour and minute are fixed; the seconds of the stored time are not
        // checked.
        assertTrue(e.date_time, e.date_time.startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + " 07:30:"));
    }

    @Test
    public void editRide() throws Exception {
        long id = ride(OWNER);
        Activity a = openRide(id, OWNER, true);
        shadowOf(a).clickMenuItem(R.id.action_edit_ride);
        Intent edit = nextStarted();
        Activity form = start(AddRideActivity.class, edit);
        // The edit form is filled from the ride: from, to, cost and seats.
        assertEquals("Mumbai Pune 180 3", value(form, R.id.from_location) + " " + value(form, R.id.to_location) + " "
                + value(form, R.id.cost) + " " + value(form, R.id.count));
        seats(form, "2");
        shadowOf(form).clickMenuItem(R.id.action_post);
        dialogButton("Edit Ride");
        dialogButton("Cancel");
        assertEquals("Ride updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("2", event(id, OWNER).seats);
        // Back on the detail screen the ride is loaded again.
        shadowOf(a).receiveResult(edit, Activity.RESULT_FIRST_USER, null);
        final Activity detail = a;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "2".equals(value(detail, R.id.ride_seat_count));
            }
        });
    }

    @Test
    public void deleteRide() throws Exception {
        long id = ride(OWNER);
        Activity a = openRide(id, OWNER, true);
        shadowOf(a).clickMenuItem(R.id.action_delete_ride);
        dialogButton("Delete");
        waitForToast("Ride Deleted Successfully.");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
        // After deletion the backend answers the detail request with "Ride not found.".
        assertTrue(as(OWNER, "event_detail", "event_id", "" + id).contains("Ride not found."));
    }

    @Test
    public void shareRide() throws Exception {
        long id = ride(OWNER);
        account(RIDER, "Ravi", "+919800000002");
        shadowOf(openRide(id, RIDER, true)).clickMenuItem(R.id.action_user_share);
        // A rider shares through one menu item with one text; the owner shares through another
        // item with a different text.
        assertShared("Hey, there is a ride from Mumbai to Pune on www.drabetro.mobi. Check it out!");
        shadowOf(openRide(id, OWNER, true)).clickMenuItem(R.id.action_share);
        assertShared("Hey, I'm travelling from Mumbai to Pune. Catch me on drabetro if you are looking for a ride. http://www.drabetro.mobi");
    }

    @Test
    public void postingGatesAndValidation() throws Exception {
        account(OWNER, "Olga", "+919800000001");
        // An empty vehicle make fails the first gate; a "false" phone flag fails the second, and
        // neither case starts another screen.
        signedIn(OWNER, "", "true");
        click(root(start(MainActivity.class, new Intent())), R.id.add_ride);
        assertEquals("Add your vehicle details in your profile, to post a ride.", ShadowToast.getTextOfLatestToast());
        signedIn(OWNER, "Maruti", "false");
        click(root(start(MainActivity.class, new Intent())), R.id.add_ride);
        assertEquals("Please verify your phone in profile, before posting a ride.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextStarted());
        // The form needs both places picked from the suggestions.
        Activity add = start(AddRideActivity.class, new Intent());
        shadowOf(add).clickMenuItem(R.id.action_post);
        // With no place picked, the error is put on the from field before anything else is
        // checked.
        assertEquals("Select from location. Can't be empty", ((TextView) add.findViewById(R.id.from_location)).getError().toString());
        pick(add.<AutoCompleteTextView>findViewById(R.id.from_location), "Mumbai, Maharashtra");
        shadowOf(add).clickMenuItem(R.id.action_post);
        assertEquals("Select to location. Can't be empty", ((TextView) add.findViewById(R.id.to_location)).getError().toString());
        // No dialog is shown, so a failed check stops the post before its confirmation.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void onlyOwnerEditsAndDeletes() throws Exception {
        long id = ride(OWNER);
        account(RIDER, "Ravi", "+919800000002");
        Activity owner = openRide(id, OWNER, true);
        Activity other = openRide(id, RIDER, true);
        assertTrue(menu(owner).findItem(R.id.action_edit_ride) != null && menu(owner).findItem(R.id.action_delete_ride) != null);
        // A rider's menu has share but neither edit nor delete.
        Menu m = menu(other);
        assertTrue(m.findItem(R.id.action_edit_ride) == null && m.findItem(R.id.action_delete_ride) == null
                && m.findItem(R.id.action_user_share) != null);
        // Requests made for someone else's ride are refused by the server, and the screens say so.
        Activity form = start(AddRideActivity.class, new Intent().putExtra("bundle_event", event(id, RIDER)));
        seats(form, "1");
        shadowOf(form).clickMenuItem(R.id.action_post);
        dialogButton("Edit Ride");
        waitForToast("Edit Failed. Try Again");
        // The delete item is absent from the rider's menu; clicking it by id still sends the
        // request, which the server refuses.
        shadowOf(other).clickMenuItem(R.id.action_delete_ride);
        dialogButton("Delete");
        waitForToast("Ride Deletion Failed. Try Again.");
        assertFalse(other.isFinishing());
        // Neither refused request changed the ride: it still has 3 seats.
        assertEquals("3", event(id, OWNER).seats);
    }

    @Test
    public void requestThenConfirmMakesTraveller() throws Exception {
        long id = ride(OWNER);
        account(RIDER, "Ravi", "+919800000002");
        as(RIDER, "book_seat", "event_id", "" + id, "seats_count", "1");
        Activity a = openRide(id, RIDER, true);
        // While a request is pending, the button reads Request Sent and the owner's number cannot
        // be called.
        assertEquals("Request Sent", value(a, R.id.request_ride));
        assertEquals(View.GONE, a.findViewById(R.id.call_mobile).getVisibility());
        as(OWNER, "confirm_seat", "event_id", "" + id, "friend_id", RIDER, "seats_count", "1");
        a = openRide(id, RIDER, true);
        // Once the rider is confirmed, the request button is gone and the owner's number can be
        // called.
        assertEquals(View.GONE, a.findViewById(R.id.request_ride).getVisibility());
        a.findViewById(R.id.call_mobile).performClick();
        assertCall("+919800000001");
        ListView list = fragment(a, RideTravellerFragment.class).getListView();
        // In the travellers list a viewer has no call button on their own row, and only the owner
        // could confirm.
        assertEquals(View.GONE, row(list, "Ravi").findViewById(R.id.call).getVisibility());
        assertEquals(View.GONE, row(list, "Olga").findViewById(R.id.confirm_ride).getVisibility());
        row(list, "Olga").findViewById(R.id.call).performClick();
        assertCall("+919800000001");
        // A tapped avatar opens that traveller's profile.
        row(list, "Olga").findViewById(R.id.image).performClick();
        Intent profile = nextStarted();
        // The profile intent carries the owner's id and the name "olga" as sent.
        assertEquals(OWNER + " olga", profile.getStringExtra("bundle_user_id") + " " + profile.getStringExtra("bundle_user_name"));
        // A recycled row loses the call button of the row it showed before.
        View recycled = list.getAdapter().getView(1, row(list, "Olga"), list);
        assertEquals("Ravi", ((TextView) recycled.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, recycled.findViewById(R.id.call).getVisibility());
    }

    @Test
    public void ownerIsMatchedExactly() throws Exception {
        long id = ride(OWNER);
        // This overload registers the account only, with no vehicle or phone.
        account(RIDER, "Ravi");
        as(RIDER, "book_seat", "event_id", "" + id, "seats_count", "1");
        // A viewer whose id is the start of the owner's is not the owner: no edit, a request button, no pending requests.
        account("olga@example.co", "Ola");
        Activity a = openRide(id, "olga@example.co", true);
        assertTrue(menu(a).findItem(R.id.action_edit_ride) == null && menu(a).findItem(R.id.action_user_share) != null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.request_ride).getVisibility());
        ListView list = fragment(a, RideTravellerFragment.class).getListView();
        // The viewer is not the owner, so the rider's pending request is left out and only the
        // owner's row shows.
        assertEquals(1, list.getChildCount());
        assertEquals(View.GONE, row(list, "Olga").findViewById(R.id.confirm_ride).getVisibility());
    }

    /** The travellers tab made by its factory knows its ride, so the owner's confirmation goes through. */
    @Test
    public void travellersMadeByFactoryConfirm() throws Exception {
        long id = ride(OWNER);
        account(RIDER, "Ravi");
        as(RIDER, "book_seat", "event_id", "" + id, "seats_count", "1");
        ActivityController<RideDetailActivity> c = rideScreen(id, OWNER, true);
        FragmentManager fm = c.get().getSupportFragmentManager();
        // The fragment is built by its factory and put in place of the tab's own, so the
        // confirmation depends on the ride id given to newInstance.
        fm.beginTransaction().replace(R.id.container, RideTravellerFragment.newInstance("" + id)).commit();
        fm.executePendingTransactions();
        idle();
        row(fragment(c.get(), RideTravellerFragment.class).getListView(), "Ravi").findViewById(R.id.confirm_ride).performClick();
        idle();
        // Leaving the screen while the confirmation is pending: it is sent again on return.
        clickNow("Confirm Now");
        c.pause().stop().start().resume();
        waitForToast("Ride Confirmed Successfully.");
        // The request is sent again on return and no dialog is left showing.
        noDialogShown();
        assertTrue(event(id, OWNER).travellers_list.contains(RIDER));
    }

    /** Details fetched after the map is ready still draw the route, also when a pause cancelled the first request. */
    @Test
    public void fetchedDetailsDrawRoute() throws Exception {
        long id = ride(OWNER);
        signedIn(OWNER, "Maruti", "true");
        // MapHost holds no event, so the fragment, made with only an id, has to fetch the ride
        // itself.
        final ActivityController<MapHost> c = Robolectric.buildActivity(MapHost.class).setup();
        final RideMapFragment f = RideMapFragment.newInstance("" + id, null);
        FragmentManager fm = c.get().getSupportFragmentManager();
        fm.beginTransaction().add(R.id.container, f).commit();
        fm.executePendingTransactions();
        // Pausing at once cancels the first fetch; the route and seat count must still appear
        // after resume.
        c.pause().stop().start().resume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "3".equals(value(c.get(), R.id.ride_seat_count)) && ((List<?>) field(field(f, "mMap"), "polylines")).size() == 1;
            }
        });
    }

    /** A host without an event of its own, so the details tab fetches the ride. */
    public static class MapHost extends ActionBarActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_ride_detail);
        }
    }

    /** A ride fetched by id is shown even when it arrives after the screen saved its state; a failed fetch says why. */
    @Test
    public void fetchedRideArrivingLateOrFailing() throws Exception {
        long id = ride(OWNER);
        signedIn(OWNER, "Maruti", "true");
        final ActivityController<RideDetailActivity> c = Robolectric.buildActivity(RideDetailActivity.class,
                new Intent().putExtra("bundle_event_id", "" + id)).create().start().resume();
        c.pause().saveInstanceState(new Bundle()).stop();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getEvent becomes non-null once the ride lands, even though state was already
                // saved.
                return c.get().getEvent() != null;
            }
        });
        c.start().resume().visible();
        waitForText(root(c.get()), "Olga");
        // id + 1 is not a ride, so the fetch fails and the toast names the reason.
        start(RideDetailActivity.class, new Intent().putExtra("bundle_event_id", "" + (id + 1)));
        waitForToast("Ride not found.");
    }

    /** A seat request or a message still pending when the screen is left is settled on return. */
    @Test
    public void pendingRequestsResumeAfterLeaving() throws Exception {
        long id = ride(OWNER);
        account(RIDER, "Ravi", "+919800000002");
        final ActivityController<RideDetailActivity> c = rideScreen(id, RIDER, true);
        // The event object is kept so that after the request a freshly loaded event, a different
        // object, can be detected.
        final Event first = c.get().getEvent();
        c.get().findViewById(R.id.request_ride).performClick();
        idle();
        clickNow("Request now");
        c.pause().stop().start().resume();
        waitForToast("Ride Requested Successfully.");
        assertTrue(event(id, OWNER).requested_users.contains(RIDER));
        noDialogShown();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return c.get().getEvent() != first;
            }
        });
        // A message being sent when the screen is left.
        ((ViewPager) c.get().findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        final RideCommentFragment m = fragment(c.get(), RideCommentFragment.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return m.getListAdapter() != null;
            }
        });
        // The adapter is replaced when the messages are loaded again, so a change of identity
        // shows that the pending send was settled.
        final Object shown = m.getListAdapter();
        ((TextView) m.getView().findViewById(R.id.commentText)).setText("Room for a bag?");
        m.getView().findViewById(R.id.sendComment).performClick();
        c.pause().stop().start().resume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return m.getListAdapter() != shown;
            }
        });
        noDialogShown();
    }

    /** Clicks the latest dialog's button without letting replies in. */
    private static void clickNow(String label) {
        // Finds the button by its label in the dialog's window and clicks it without idling, so
        // the request stays unsent.
        view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, label).performClick();
    }

    @Test
    public void addCommentDialog() {
        CommentHost host = Robolectric.buildActivity(CommentHost.class).setup().get();
        // On send, the dialog hands the comment to its host through the picker listener under
        // "bundle_comment", then closes.
        new AddCommentDialogFragment().show(host.getSupportFragmentManager(), "comment");
        idle();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((TextView) root.findViewById(R.id.commentText)).setText("See you at the gate");
        root.findViewById(R.id.sendComment).performClick();
        idle();
        assertEquals("See you at the gate", host.handed.getString("bundle_comment"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A screen that hosts the add-comment dialog. */
    public static class CommentHost extends FragmentActivity implements Utils.OnPickerInteractionListener {
        Bundle handed;

        @Override
        public void onPickerInteraction(Bundle bundle) {
            handed = bundle;
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Registers a user with a vehicle and a verified phone on the backend. */
    private static void account(String email, String name, String mobile) throws Exception {
        // The steps must run in this order: the PIN exists only after send_pin, and verify_user
        // reads it from the stub server.
        account(email, name);
        as(email, "add_vehicle", "make", "Maruti", "model", "Swift");
        as(email, "send_pin", "mobile_number", mobile);
        as(email, "verify_user", "pin", BackendServer.lastPin(email));
    }

    /** A ride from Mumbai to Pune tomorrow, posted by a new account. */
    private static long ride(String owner) throws Exception {
        account(owner, "Olga", "+919800000001");
        // 86400000 ms is 24 hours, so the ride is dated one day from now in the app's date-time
        // format.
        return ride(owner, MUMBAI, PUNE, Utils.getFormattedDateTime(new Date(System.currentTimeMillis() + 86400000L)));
    }

    private static Event event(long id, String viewer) throws Exception {
        // The detail reply is parsed as JSON; the ride is the first entry of its result list, as
        // this viewer sees it.
        return new Gson().fromJson(as(viewer, "event_detail", "event_id", "" + id), EventDetail.class).result.get(0);
    }

    /** Signs the app in as the viewer (with or without a verified phone) and opens the ride as a list would. */
    private static Activity openRide(long id, String viewer, boolean verified) throws Exception {
        return rideScreen(id, viewer, verified).get();
    }

    /** As openRide, handing back the screen's controller to pause and resume it. */
    private static ActivityController<RideDetailActivity> rideScreen(long id, String viewer, boolean verified) throws Exception {
        // The ride is fetched as the viewer and put in the intent with its id, the way the rides
        // list opens it.
        Event event = event(id, viewer);
        // An unverified viewer gets an empty flag rather than "false".
        signedIn(viewer, "Maruti", verified ? "true" : "");
        Intent intent = new Intent().putExtra("bundle_event_id", "" + id).putExtra("bundle_event", event);
        ActivityController<RideDetailActivity> c = Robolectric.buildActivity(RideDetailActivity.class, intent).setup();
        idle();
        return c;
    }

    /** Signs the app in as the user, with the prefs the own profile would have stored. */
    private static void signedIn(String user, String vehicleMake, String verified) {
        signedIn(user).putString("vehicle_make", vehicleMake).putString("vehicle_model", "Swift")
                .putString("mobile_verified", verified).commit();
    }

    /** Opens the seats picker and keys in the number. */
    private static void seats(Activity a, String digit) {
        // The seats field opens a picker dialog; the digit's button is pressed, then OK, and the
        // field must then show it.
        a.findViewById(R.id.count).performClick();
        dialogButton(digit);
        dialogButton("OK");
        assertEquals(digit, value(a, R.id.count));
    }

    private static Menu menu(Activity a) {
        // A PopupMenu only supplies an empty Menu; the activity's onCreateOptionsMenu fills it
        // with the items it gives this viewer.
        Menu menu = new PopupMenu(a, root(a)).getMenu();
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    private static void assertCall(String number) {
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
    }

    private static void assertShared(String text) {
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes through a chooser that wraps the plain-text SEND intent holding the
        // message.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The list row showing this text. */
    private static View row(ListView list, String label) {
        // Only rows currently laid out as children are searched; a missing row fails the test with
        // AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), label) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static Object field(Object o, String name) throws Exception {
        // Walks from the object's class up through its superclasses; the loop ends either by
        // returning the value or by rethrowing at the top of the chain.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private static String value(Activity a, int id) {
        // The view must be a TextView; the cast fails otherwise.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
