/*
 * Tests the events content provider over a real database: rows are written straight into the
 * table, then read back through the ContentResolver. The reads go by the collection uri, by a
 * row's uri and with a caller's selection, both alone and together. It also checks that a path the
 * provider does not know throws UnsupportedOperationException.
 */
package com.drabetro.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.drabetro.entity.Event;
import com.drabetro.entity.Event.EventColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EventsProviderTest {

    @Test
    public void eventsProvider() {
        // Rows are inserted into the database directly, so only the provider's read side is
        // tested.
        SQLiteDatabase db = new DrabeTroDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.insert(Event.TABLE_NAME, null, ride("Chennai", "Bangalore", "3"));
        // The insert's row id is kept to build the single-row uri below.
        long pune = db.insert(Event.TABLE_NAME, null, ride("Pune", "Mumbai", "1"));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals(Uri.parse("content://com.drabetro/events"), Event.CONTENT_URI);

        // Sorting by _ID returns rows in insert order, so from-names read Chennai then Pune.
        Cursor all = resolver.query(Event.CONTENT_URI, null, null, null, EventColumns._ID);
        assertEquals(2, all.getCount());
        assertTrue(Arrays.asList(all.getColumnNames()).containsAll(Arrays.asList(EventColumns._ID,
                EventColumns.FROM_LOCATION_NAME, EventColumns.TO_LOCATION_NAME, EventColumns.SEATS,
                EventColumns.DATE, EventColumns.TRAVELLERS_DETAILS)));
        assertEquals("Chennai Pune", column(all, EventColumns.FROM_LOCATION_NAME));

        String[] to = {EventColumns.TO_LOCATION_NAME};
        assertEquals("Mumbai", column(resolver.query(ContentUris.withAppendedId(Event.CONTENT_URI, pune), to,
                null, null, null), EventColumns.TO_LOCATION_NAME));
        // Seats were stored as the string "3", and the selection argument matches it as text.
        assertEquals("Bangalore", column(resolver.query(Event.CONTENT_URI, to, EventColumns.SEATS + "=?",
                new String[] {"3"}, null), EventColumns.TO_LOCATION_NAME));
        // A row's uri and the caller's selection must both hold.
        assertEquals(0, resolver.query(ContentUris.withAppendedId(Event.CONTENT_URI, pune), to,
                EventColumns.SEATS + "=?", new String[] {"3"}, null).getCount());
        try {
            // "rides" is not one of the provider's paths, so the query must throw rather than
            // return an empty cursor.
            resolver.query(Uri.parse("content://com.drabetro/rides"), null, null, null, null);
            fail("unknown uri answered");
        } catch (UnsupportedOperationException expected) {
        }
    }

    /**
     * Only the three route and seat columns are set; the query above still expects the date and
     * travellers columns to exist.
     */
    private static ContentValues ride(String from, String to, String seats) {
        ContentValues values = new ContentValues();
        values.put(EventColumns.FROM_LOCATION_NAME, from);
        values.put(EventColumns.TO_LOCATION_NAME, to);
        values.put(EventColumns.SEATS, seats);
        return values;
    }

    /** The column's values in row order, joined by spaces. */
    private static String column(Cursor cursor, String name) {
        // Reads from the cursor's current position to its end and closes it, so each cursor can be
        // passed here only once.
        StringBuilder s = new StringBuilder();
        while (cursor.moveToNext()) {
            s.append(s.length() > 0 ? " " : "").append(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return s.toString();
    }
}
