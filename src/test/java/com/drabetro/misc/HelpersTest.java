/*
 * Checks the Utils helpers for server dates, age, email and Indian mobile numbers, along with
 * SelectionBuilder's SQL assembly and AbsListViewDelegate's bottom-of-list test. It runs on the
 * Robolectric runner alone, with no app state, so each case needs only its inputs.
 */
package com.drabetro.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dev.seltadex.libs.actionbarpulltorefresh.AbsListViewDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void serverDatesRoundTripAndShow() throws Exception {
        Calendar c = Calendar.getInstance();
        // Seconds are zeroed but milliseconds keep the current value; the server format has no
        // milliseconds, so the round trip below still matches.
        c.set(2030, Calendar.JANUARY, 2, 18, 30, 0);
        String sent = Utils.getFormattedDateTime(c.getTime());
        assertEquals("2030-01-02 18:30:00", sent);
        assertEquals(sent, Utils.getFormattedDateTime(Utils.getStandardCalendar(sent)));
        assertEquals(new SimpleDateFormat("d MMM yyyy, h:mm a", Locale.getDefault()).format(c.getTime()),
                Utils.getDisplayDateTime(sent));
        // Text that does not parse as a server date is shown unchanged.
        assertEquals("soon", Utils.getDisplayDateTime("soon"));
        assertTrue(Utils.isEventValid(sent));
        assertFalse(Utils.isEventValid("2001-01-02 18:30:00"));
        // A month of 13 and an hour of 99 must not count as valid, even though lenient rolling
        // would carry the date further into the future.
        assertFalse(Utils.isEventValid("2030-13-45 99:00:00"));
    }

    @Test
    public void ageFromDateOfBirth() throws Exception {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // A 1 January birthday has always passed by today, so the age is just the year difference.
        assertEquals((year - 1990) + " years", Utils.getage("1/1/1990"));
        // As the edit screen sends it: M/D/YYYY with a trailing space.
        assertEquals((year - 1990) + " years", Utils.getage("01/01/1990 "));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // A birthday tomorrow, 28 years back, leaves the person 27 today: the age stays one year
        // lower until the birthday comes.
        String dob = (tomorrow.get(Calendar.MONTH) + 1) + "/" + tomorrow.get(Calendar.DAY_OF_MONTH) + "/"
                + (tomorrow.get(Calendar.YEAR) - 28);
        assertEquals("27 years", Utils.getage(dob));
        try {
            // Year-first dates do not match the month/day/year pattern and throw.
            Utils.getage("1990-01-01");
            fail("parsed");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void emailAndIndianMobileChecks() {
        assertTrue(Utils.isValidEmail("ann.lee@example.com"));
        assertFalse(Utils.isValidEmail("ann.lee@"));
        assertFalse(Utils.isValidEmail(""));
        assertTrue(Utils.isValidMobile("98765 43210", "IN"));
        assertTrue(Utils.isValidMobile("+91 9876543210", "IN"));
        // A number with the 022 landline prefix is not a mobile number.
        assertFalse(Utils.isValidMobile("022 2345 6789", "IN"));
        assertFalse(Utils.isValidMobile("98765", "IN"));
        // A well-formed US number still fails, because IN is the region it is checked against.
        assertFalse(Utils.isValidMobile("+1 202 555 0143", "IN"));
        // The national leading 0 and the space are dropped, leaving E.164 form with +91.
        assertEquals("+919876543210", Utils.getFormattedPhoneNumber("098765 43210", "IN"));
        // Input that is not a phone number comes back unchanged.
        assertEquals("call me", Utils.getFormattedPhoneNumber("call me", "IN"));
    }

    @Test
    public void selectionBuilderJoinsClausesAndArguments() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (a TEXT, b TEXT)");
        db.execSQL("INSERT INTO t VALUES ('x', 'y'), ('y', 'x')");
        // The null clause is skipped and the other two are joined with AND, so only the row a='x',
        // b='y' matches.
        Cursor c = new SelectionBuilder().table("t").where("a=?", "x").where(null).where("b=?", "y")
                .query(db, new String[] {"a"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("x", c.getString(0));
        c.close();
        // An empty clause adds no condition, so both rows come back.
        assertEquals(2, new SelectionBuilder().table("t").where("").query(db, null, null).getCount());
        try {
            new SelectionBuilder().where("a=?", "x").query(db, null, null);
            fail("queried without a table");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void listDelegateAtBottomOnlyWithLastRowWhole() {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // Every row is 100 pixels high, so the three rows span 0 to 300.
        list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0, new String[] {"a", "b", "c"}) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View row = new View(getContext());
                row.setLayoutParams(new AbsListView.LayoutParams(100, 100));
                return row;
            }
        });
        // At 250 pixels the third row is cut off at 250 of its 300, so the list is not at its
        // bottom; at 400 all three rows are whole.
        assertFalse(new AbsListViewDelegate().isScrolledToBottom(layout(list, 250)));
        assertTrue(new AbsListViewDelegate().isScrolledToBottom(layout(list, 400)));
    }

    /**
     * Measures at exactly 100 wide and the given height, then lays out, so the rows are placed
     * before the delegate reads them.
     */
    private static ListView layout(ListView list, int height) {
        list.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, height);
        return list;
    }
}
