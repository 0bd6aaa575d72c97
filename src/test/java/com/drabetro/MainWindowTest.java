/*
 * Checks MainActivity's window for a signed-in user: which fragment each drawer section puts in
 * the main container, and which title and logo the action bar shows. The bar changes between two
 * states as the drawer opens and closes. On the feed it uses list navigation with the small logo
 * and no title; with the drawer open it uses standard navigation with the app name and the full
 * logo. Both tests call signIn before startMain, and the helpers below read from the `main`
 * activity that startMain leaves behind.
 */
package com.drabetro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.drabetro.browse.AllRidesFragment;
import com.drabetro.browse.BrowseRidesFragment;
import com.drabetro.browse.FriendRidesFragment;
import com.drabetro.browse.NearbyRidesFragment;
import com.drabetro.friends.FriendDetailFragment;
import com.drabetro.profile.DetailFragment;
import com.drabetro.support.SupportFragment;
import com.drabetro.testing.AppTestBase;

import org.junit.Test;

/** MainActivity's window: the drawer's five sections and the action bar above them. */
public class MainWindowTest extends AppTestBase {

    /**
     * Returns null when the bar has no title, so the feed's untitled state can be compared with
     * null instead of failing on toString.
     */
    private String title() {
        CharSequence title = main.getSupportActionBar().getTitle();
        return title == null ? null : title.toString();
    }

    private int logo() {
        // The action bar is drawn by appcompat's Toolbar under this id; Robolectric's shadow of
        // its logo drawable gives back the resource the drawable was created from, for comparison
        // with R.drawable ids.
        Toolbar bar = (Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return shadowOf(bar.getLogo()).getCreatedFromResId();
    }

    @Test
    public void drawerSections() throws Exception {
        signIn("me@x.com", "Me");
        startMain();
        assertEquals(BrowseRidesFragment.class, fragment(R.id.container).getClass());
        // Entry i is checked after drawerTo((i + 1) % 5), so entry 0 belongs to section 1
        // (Search). The last step, i = 4, goes to section 0 and expects the feed's
        // BrowseRidesFragment with no title.
        Class<?>[] sections = {SearchFragment.class, FriendDetailFragment.class, DetailFragment.class,
                SupportFragment.class, BrowseRidesFragment.class};
        String[] titles = {"Search", "Friends", "Profile", "Support", null};
        for (int i = 0; i < 5; i++) {
            drawerTo((i + 1) % 5);
            assertEquals(sections[i], fragment(R.id.container).getClass());
            assertEquals(titles[i], title());
        }
    }

    @Test
    public void actionBarAndFeedListNavigation() throws Exception {
        signIn("me@x.com", "Me");
        startMain();
        ActionBar bar = main.getSupportActionBar();
        assertEquals(null, title());
        assertEquals(R.drawable.ic_logo, logo());
        // The feed offers its three ride lists through the bar's list navigation.
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        assertEquals(3, bar.getNavigationItemCount());

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // Opening the drawer switches the bar to the app name, the full logo and standard
        // navigation; closing it brings back the feed's small logo and list navigation.
        settle(drawer);
        assertEquals("drabetro", title());
        assertEquals(R.drawable.logo_full, logo());
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, bar.getNavigationMode());
        drawer.closeDrawer(GravityCompat.START);
        settle(drawer);
        assertEquals(R.drawable.ic_logo, logo());
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());

        Class<?>[] lists = {FriendRidesFragment.class, NearbyRidesFragment.class, AllRidesFragment.class};
        for (int i = 0; i < 3; i++) {
            // The same offset as the drawer loop: items 1, 2 and 0 are expected to show the
            // friends, nearby and all-rides lists in the feed's inner container_browse.
            bar.setSelectedNavigationItem((i + 1) % 3);
            assertEquals(lists[i], fragment(R.id.container_browse).getClass());
        }
        // Leaving the feed for another drawer section drops the list navigation.
        drawerTo(1);
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, bar.getNavigationMode());
    }
}
