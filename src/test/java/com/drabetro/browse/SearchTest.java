/*
 * Exercises the drawer's search section. The from and to places are picked from suggestion fields,
 * a date and a time are set in dialogs, and the search fills SearchFragment's own list, hides the
 * form and retitles the bar. The validation test shows that a place counts only when chosen from
 * the suggestions and still named in its field, and that unmatched text is cleared when the field
 * loses focus. A third test holds the backend while the app is left. Each test calls openSearch
 * before using `screen`, `from` or `to`.
 */
package com.drabetro.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.drabetro.R;
import com.drabetro.SearchFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The drawer's search section: places from the suggestion fields, a date, and the results. */
public class SearchTest extends MainTestBase {

    /**
     * Set by openSearch and null before it runs; they point into the fragment's current view.
     */
    private View screen;
    private AutoCompleteTextView from, to;

    private ListFragment openSearch() {
        startMain();
        drawerTo(1);
        // Drawer section 1 is search, and SearchFragment is itself a ListFragment, so its results
        // are read with waitRows and row.
        ListFragment search = (SearchFragment) fragment(R.id.container);
        screen = search.getView();
        from = (AutoCompleteTextView) screen.findViewById(R.id.from_location);
        to = (AutoCompleteTextView) screen.findViewById(R.id.to_location);
        return search;
    }

    @Test
    public void search() throws Exception {
        signIn("me@x.com", "Me");
        account("ann@x.com", "ann");
        ride("ann@x.com", MUMBAI, PUNE, "2031-01-10 09:00:00");
        ride("ann@x.com", MUMBAI, PUNE, "2031-01-20 09:00:00");
        ride("ann@x.com", NAGPUR, PUNE, "2031-01-20 09:00:00");
        ListFragment search = openSearch();
        pick(from, "Mumbai, Maharashtra");
        pick(to, "Pune, Maharashtra");
        assertEquals("Mumbai, Maharashtra", from.getText().toString());
        click(screen, R.id.when);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so this sets 15 January 2031.
        date.updateDate(2031, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The field shows the picked date in the form "Jan 15, 2031".
        assertTrue(((android.widget.TextView) screen.findViewById(R.id.when)).getText().toString().contains("Jan 15, 2031"));
        click(screen, R.id.at);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hours are 0 to 23, so this is 7:45 in the morning.
        time.updateTime(7, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(((android.widget.TextView) screen.findViewById(R.id.at)).getText().toString().contains("7:45"));

        click(screen, R.id.search);
        // The ride before the 15th and the one from Nagpur (far from Mumbai) are not found.
        waitRows(search, 1);
        // Only the ride from Mumbai on the 20th matches.
        assertEquals("Mumbai, Maharashtra to Pune, Maharashtra", row(search, 0, R.id.route_name));
        assertTrue(row(search, 0, R.id.time).startsWith("20 Jan 2031"));
        // A successful search retitles the bar and hides the form, leaving the results in view.
        assertEquals("Search Results", main.getSupportActionBar().getTitle());
        assertEquals(View.GONE, screen.findViewById(R.id.searchContainer).getVisibility());
    }

    @Test
    public void searchValidation() throws Exception {
        signIn("me@x.com", "Me");
        openSearch();
        // With both fields empty, the from field gets the error first and takes focus.
        click(screen, R.id.search);
        assertEquals("Select from location. Can't be empty", String.valueOf(from.getError()));
        assertTrue(from.hasFocus());

        // Typed text that no suggestion backs is dropped when the field loses focus.
        from.setText("Pun");
        // Moving focus away drops text that no suggestion backs.
        to.requestFocus();
        assertEquals("", from.getText().toString());

        pick(from, "Mumbai, Maharashtra");
        click(screen, R.id.search);
        // Once from is valid its error clears, and the check moves on to the to field.
        assertNull(from.getError());
        assertEquals("Select to location. Can't be empty", String.valueOf(to.getError()));
        assertTrue(to.hasFocus());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.searchContainer).getVisibility());

        // A picked place whose name is then edited away no longer counts.
        pick(to, "Pune, Maharashtra");
        // Setting text over a picked place is treated as editing it away, so the search reports
        // from as empty and the form stays.
        from.setText("Thane, Maharashtra");
        click(screen, R.id.search);
        assertEquals("Select from location. Can't be empty", String.valueOf(from.getError()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.searchContainer).getVisibility());
        to.requestFocus();
        // The edited text is dropped as well when focus leaves the field.
        assertEquals("", from.getText().toString());
    }

    @Test
    public void searchOutlivesLeaving() throws Exception {
        signIn("me@x.com", "Me");
        account("ann@x.com", "ann");
        ride("ann@x.com", MUMBAI, PUNE, "2031-01-10 09:00:00");
        ListFragment search = openSearch();
        pick(from, "Mumbai, Maharashtra");
        pick(to, "Pune, Maharashtra");
        // The backend holds the search while the user leaves the app.
        synchronized (server) {
            // The search is sent while the lock is held, so its reply can arrive only after the
            // stop.
            screen.findViewById(R.id.search).performClick();
            controller.pause().stop();
        }
        controller.restart().resume();
        // The held reply still fills the results after the return and hides the form.
        waitRows(search, 1);
        assertEquals(View.GONE, screen.findViewById(R.id.searchContainer).getVisibility());
    }
}
