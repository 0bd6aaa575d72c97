package com.drabetro.browse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabetro.MainActivity;
import com.drabetro.R;
import com.drabetro.testing.AppTestBase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.time.Duration;
import java.util.concurrent.Callable;

/** MainActivity with its drawer, feed and lists, and rides set up on the backend. */
public abstract class MainTestBase extends AppTestBase {

    protected static final String[] MUMBAI = {"Mumbai, Maharashtra", "19.0760", "72.8777"},
            THANE = {"Thane, Maharashtra", "19.2183", "72.9781"}, PUNE = {"Pune, Maharashtra", "18.5204", "73.8567"},
            NAGPUR = {"Nagpur, Maharashtra", "21.1458", "79.0882"};

    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    /** An account on the backend, named after its e-mail; returns its token. */
    protected static String user(String email) throws Exception {
        post("register", "email", email, "name", email.substring(0, email.indexOf('@')), "password", "secret1");
        return token(post("login", "userid", email, "password", "secret1"));
    }

    protected static String token(String body) {
        return body.replaceAll(".*\"token\":\"([0-9a-f]+)\".*", "$1");
    }

    protected static void ride(String email, String token, String[] from, String[] to, String date) throws Exception {
        post("create_event", "userid", email, "access_token", token, "from_location_name", from[0],
                "fromlatitude", from[1], "fromlongitude", from[2], "to_location_name", to[0], "tolatitude", to[1],
                "tolongitude", to[2], "seats", "3", "price", "150", "date", date);
    }

    protected MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().windowFocusChanged(true);
        idle();
        return main = controller.get();
    }

    protected Fragment fragment(int container) {
        idle();
        return main.getSupportFragmentManager().findFragmentById(container);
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

    /** Picks a list in the feed's action bar navigation and waits for its rows. */
    protected ListFragment browse(int item, int rows) {
        main.getSupportActionBar().setSelectedNavigationItem(item);
        ListFragment list = (ListFragment) fragment(R.id.container_browse);
        waitRows(list, rows);
        return list;
    }

    protected static void waitRows(final ListFragment list, final int rows) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getListAdapter() != null && list.getListAdapter().getCount() == rows
                        && list.getView().findViewById(R.id.progressContainer).getVisibility() != View.VISIBLE;
            }
        });
    }

    /** The text a list row shows in one of its views. */
    protected static String row(ListFragment list, int row, int view) {
        View shown = list.getListAdapter().getView(row, null, list.getListView());
        return ((TextView) shown.findViewById(view)).getText().toString();
    }

    /** Types into a place field and picks the first suggestion the backend's /places offers. */
    protected static void pick(final AutoCompleteTextView field, String typed) {
        field.requestFocus();
        field.setText(typed);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return field.getAdapter().getCount() > 0;
            }
        });
        // Robolectric reports the window as gone, so the widget does not open its own drop-down.
        field.showDropDown();
        ListView shown = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        shown.performItemClick(shown.getAdapter().getView(0, null, shown), 0, 0);
        idle();
    }
}
