/*
 * Drives the feed's three ride lists against the backend: each test seeds accounts and rides,
 * starts MainActivity, then waits for rows and reads their text through the MainTestBase helpers.
 * The all-rides list loads ten rides per page, fetches the next page after a drag to its end, and
 * reloads its first page on pull-to-refresh. The other tests check that paging stops at the last
 * page the backend reported, that it goes on after a failed load or after leaving the app, that a
 * post refreshes the list, and that each list shows the backend's error and its own empty text.
 * leaveDuring runs a step while holding the shared `server` lock and stops the activity before
 * releasing it.
 */
package com.drabetro.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetro.R;
import com.drabetro.misc.AppState;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The feed's three ride lists: all rides (paged), friends' rides and nearby rides. */
public class RideListsTest extends MainTestBase {

    /**
     * The route text a row shows for a ride from MUMBAI to PUNE.
     */
    private static final String MUMBAI_PUNE = "Mumbai, Maharashtra to Pune, Maharashtra";

    /** Twelve rides of ann@x.com, one a day from 10 January 2031: two pages of ten. */
    private static void twelveRides() throws Exception {
        account("ann@x.com", "ann");
        // Days 10 through 21 give twelve rides, so the second page has two rows.
        for (int day = 10; day < 22; day++) {
            ride("ann@x.com", MUMBAI, PUNE, "2031-01-" + day + " 09:00:00");
        }
    }

    /** A finger dragging the list up by twenty rows' worth. */
    private static void scrollToEnd(ListFragment list) {
        // Needs at least one laid-out row: the step height comes from getChildAt(0), which is null
        // on an empty list.
        ListView view = list.getListView();
        long t = SystemClock.uptimeMillis();
        // The drag starts mid-width, ten pixels above the bottom edge, and each move raises the
        // finger by one row's height.
        int x = view.getWidth() / 2, y = view.getHeight() - 10, step = view.getChildAt(0).getHeight();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            // Moves are 100 ms apart; after 20 of them the finger is 20 rows higher, which can be
            // above the view's top, and the events are still dispatched.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y - step * i, 0));
        }
        // The finger lifts 100 ms after the last move, at t + 2100, without moving further.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2100, MotionEvent.ACTION_UP, x, y - step * 20, 0));
    }

    /** The pull gesture ends in the layout's refresh listener; Robolectric draws no frames to run it. */
    private static void pullToRefresh(ListFragment list) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list.getView().findViewById(R.id.swiperefresh);
        // The support library keeps the listener in a private field, read here by reflection; if
        // the field is renamed, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The layout is set refreshing before the listener runs, matching the state after a real
        // pull, so allRides can check that the reload clears it.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Leaves the app while the backend holds what the step asked for, then comes back. */
    private void leaveDuring(Runnable step) {
        // The stop happens while the lock is held, so a request the step sent cannot complete
        // before the activity has stopped; restart and resume happen after the lock is released.
        synchronized (server) {
            step.run();
            // Queued main-thread work from the step runs first, so whatever the step started is
            // under way before the stop.
            idle();
            controller.pause().stop();
        }
        controller.restart().resume();
    }

    @Test
    public void allRides() throws Exception {
        signIn("me@x.com", "Me");
        twelveRides();
        startMain();
        ListFragment all = (ListFragment) fragment(R.id.container_browse);
        // Only the first page of ten of the twelve rides.
        waitRows(all, 10);
        assertEquals(MUMBAI_PUNE, row(all, 0, R.id.route_name));
        assertEquals("ann", row(all, 0, R.id.name));
        scrollToEnd(all);
        waitRows(all, 12);
        // Row 11 is the last ride, on the 21st: the second page's rows come after the first
        // page's, in date order.
        assertTrue(row(all, 11, R.id.time).startsWith("21 Jan 2031"));

        // A ride on the 5th is earlier than all the others; after the refresh it must be row 0,
        // and the list is back to one page of ten rows.
        ride("ann@x.com", THANE, PUNE, "2031-01-05 09:00:00");
        pullToRefresh(all);
        waitRows(all, 10);
        assertEquals("Thane, Maharashtra to Pune, Maharashtra", row(all, 0, R.id.route_name));
        // The reload's reply turns the refresh indicator off.
        assertFalse(((SwipeRefreshLayout) all.getView().findViewById(R.id.swiperefresh)).isRefreshing());
    }

    @Test
    public void pagingStopsAtLastPage() throws Exception {
        signIn("me@x.com", "Me");
        twelveRides();
        startMain();
        ListFragment all = (ListFragment) fragment(R.id.container_browse);
        waitRows(all, 10);
        scrollToEnd(all);
        waitRows(all, 12);
        // The backend now has a third page, but the list was told total_pages 2.
        for (int day = 22; day < 32; day++) {
            // Days 22 to 31 add ten rides, 22 in all, which is enough for a third page.
            ride("ann@x.com", MUMBAI, PUNE, "2031-01-" + day + " 09:00:00");
        }
        scrollToEnd(all);
        // Nothing may arrive: give a request that should not be sent time to come back.
        for (int i = 0; i < 25; i++) {
            // 25 rounds, each of 20 ms real sleep and 20 ms of looper time, about half a second in
            // all, in which a wrongly sent page request would have had time to come back and add
            // rows.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(12, all.getListAdapter().getCount());
    }

    @Test
    public void pagingGoesOnAfterFailureOrLeaving() throws Exception {
        signIn("me@x.com", "Me");
        twelveRides();
        startMain();
        final ListFragment all = (ListFragment) fragment(R.id.container_browse);
        waitRows(all, 10);
        // A token the backend rejects makes the page-two request fail.
        prefs().edit().putString("access_token", "expired").commit();
        scrollToEnd(all);
        // The failure shows the backend's message as a toast.
        waitForToast("Please log in again.");
        // The signed-in token is put back from `tokens` under the user's e-mail, so the next page
        // request succeeds.
        prefs().edit().putString("access_token", tokens.get("me@x.com")).commit();
        // Back to the top, then to the end again while the user leaves the app.
        all.getListView().setSelection(0);
        // Scrolling back to row 0 and advancing the looper 100 ms means the next drag reaches the
        // list end again and asks a second time for page two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        leaveDuring(() -> scrollToEnd(all));
        // Page two arrives after the return: neither the failed load nor leaving the app stopped
        // paging.
        waitRows(all, 12);
    }

    @Test
    public void listsLoadAfterLeaving() throws Exception {
        signIn("me@x.com", "Me");
        account("ann@x.com", "ann");
        ride("ann@x.com", THANE, PUNE, "2031-01-10 09:00:00");
        // A recorded search that starts in Mumbai gives the nearby list a place to measure from.
        call("event_search", "from_latitude", MUMBAI[1],
                "from_longitude", MUMBAI[2], "to_latitude", PUNE[1], "to_longitude", PUNE[2], "date", "2031-01-01 00:00:00");
        // The feed starts while the backend holds its first request, and its first list must still
        // fill after the return.
        leaveDuring(this::startMain);
        waitRows((ListFragment) fragment(R.id.container_browse), 1);
        for (final int item : new int[] {1, 2}) {
            leaveDuring(() -> main.getSupportActionBar().setSelectedNavigationItem(item));
            // item - 1 rows: the friends list (item 1) expects none, since no friends were set up;
            // the nearby list (item 2) expects the Thane ride.
            waitRows((ListFragment) fragment(R.id.container_browse), item - 1);
        }
    }

    @Test
    public void refreshAfterPost() throws Exception {
        signIn("me@x.com", "Me");
        // What the own profile stores once loaded; BrowseRidesFragment only lets such users post.
        prefs().edit().putString("vehicle_make", "Maruti").putString("mobile_verified", "true").commit();
        // The stored vehicle make and verified mobile set up just above let the feed show the
        // add-ride action.
        startMain();
        ListFragment all = (ListFragment) fragment(R.id.container_browse);
        waitRows(all, 0);
        // The click starts AddRideActivity for a result; Robolectric only records the intent, so
        // the test delivers the result itself.
        click(fragment(R.id.container).getView(), R.id.add_ride);
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.drabetro.ride.AddRideActivity", add.intent.getComponent().getClassName());

        // AddRideActivity's part on a successful post (AddRideFragment.onResponse and its dialog).
        controller.pause().stop();
        ride("me@x.com", MUMBAI, PUNE, "2031-03-01 07:30:00");
        // The post is made on the backend and the refresh flag is set in AppState while the feed
        // is stopped; the result is then delivered with no data, and the resumed feed must show
        // the new ride as its only row.
        AppState.getInstance().setRefreshAllRides(true);
        shadowOf(main).receiveResult(add.intent, Activity.RESULT_FIRST_USER, null);
        controller.restart().resume();
        waitRows(all, 1);
        assertEquals(MUMBAI_PUNE, row(all, 0, R.id.route_name));
    }

    @Test
    public void friendRides() throws Exception {
        signIn("me@x.com", "Me");
        // Ann is linked to Facebook id "200" and is then named in update_friends; Bob has no such
        // link, so only Ann's ride belongs in the friends list.
        facebookAccount("ann@x.com", "Ann", "200");
        account("bob@x.com", "bob");
        // What MainActivity.updateFriends sends after the Facebook friends call.
        call("update_friends", "facebook_friends", "200");
        ride("ann@x.com", MUMBAI, PUNE, "2031-01-10 09:00:00");
        ride("bob@x.com", THANE, PUNE, "2031-01-10 09:00:00");
        startMain();
        // Item 1 of the feed's navigation is the friends list, expected with one row.
        ListFragment friends = browse(1, 1);
        assertTrue(friends instanceof FriendRidesFragment);
        assertEquals(MUMBAI_PUNE, row(friends, 0, R.id.route_name));
        // The row shows the display name given to facebookAccount.
        assertEquals("Ann", row(friends, 0, R.id.name));
    }

    @Test
    public void nearbyRides() throws Exception {
        signIn("me@x.com", "Me");
        account("ann@x.com", "ann");
        ride("ann@x.com", THANE, PUNE, "2031-01-10 09:00:00");
        ride("ann@x.com", PUNE, MUMBAI, "2031-01-11 09:00:00");
        // My last search started in Mumbai: Thane is about 25 km away, Pune about 120 km.
        call("event_search", "from_latitude", MUMBAI[1],
                "from_longitude", MUMBAI[2], "to_latitude", PUNE[1], "to_longitude", PUNE[2], "date", "2031-01-01 00:00:00");
        startMain();
        // Item 2 is the nearby list, and only the Thane ride is close enough to the search's
        // starting point to count.
        ListFragment near = browse(2, 1);
        assertTrue(near instanceof NearbyRidesFragment);
        assertEquals("Thane, Maharashtra to Pune, Maharashtra", row(near, 0, R.id.route_name));
    }

    @Test
    public void listsShowServerErrors() throws Exception {
        signIn("me@x.com", "Me");
        // With an expired token, each list's load fails on the backend.
        prefs().edit().putString("access_token", "expired").commit();
        startMain();
        String[] empty = {"Sharing rides is fun :) Common lets try it.",
                "Your friends are waiting for u. Lets share our ride.", "No Rides near you :( Lets share our ride."};
        for (int item = 0; item < 3; item++) {
            if (item > 0) {
                // Clearing earlier toasts makes the wait below see only the toast for this list.
                ShadowToast.reset();
                main.getSupportActionBar().setSelectedNavigationItem(item);
            }
            final View list = fragment(R.id.container_browse).getView();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // The list container becomes visible once loading ends, and a toast must also
                    // have been shown.
                    return list.findViewById(R.id.listContainer).getVisibility() == View.VISIBLE
                            && ShadowToast.shownToastCount() > 0;
                }
            });
            // The backend's error.description, not the generic text.
            assertEquals("Please log in again.", ShadowToast.getTextOfLatestToast());
            // Each list has its own empty text; the array follows the navigation order all,
            // friends, nearby.
            assertEquals(empty[item], ((TextView) list.findViewById(android.R.id.empty)).getText().toString());
        }
    }
}
