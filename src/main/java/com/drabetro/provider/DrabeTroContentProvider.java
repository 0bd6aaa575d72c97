/*
 * Serves read-only access to the events table of drabetro.db through content URIs under the
 * com.drabetro authority. onCreate opens the database through DrabeTroDatabase and keeps the
 * helper. query maps events and events/<id> URIs onto a SelectionBuilder and returns a cursor that
 * watches the requested URI for changes.
 */
package com.drabetro.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.drabetro.misc.SelectionBuilder;

/**
 * Content provider over drabetro.db. Only query reads data: insert, update and delete return
 * null or 0 and never touch the database.
 */
public class DrabeTroContentProvider extends SQLiteContentProvider {
    /**
     * Maps incoming URIs to the EVENTS and EVENTS_ID codes; any URI not registered below yields
     * NO_MATCH, which query rejects.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int EVENTS_ID = 0;
    private static final int EVENTS = 1;
    
	/**
	 * Authority is used for accessing data
	 */
	private static final String AUTHORITY = "com.drabetro";
    static {
        // The # wildcard matches only a numeric last segment, so events/abc yields NO_MATCH rather
        // than EVENTS_ID.
        sUriMatcher.addURI(AUTHORITY, "events", EVENTS);
        sUriMatcher.addURI(AUTHORITY, "events/#", EVENTS_ID);
    }
	private Context mContext;
	private ContentResolver mContentResolver;
	private DrabeTroDatabase mDbHelper;

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            default: {
                throw new IllegalArgumentException("Unknown URL " + uri);
            }
        }
    }

	@Override
	protected SQLiteOpenHelper getDatabaseHelper(Context context) {
		return new DrabeTroDatabase(mContext);
	}

	@Override
	protected Uri insertInTransaction(Uri uri, ContentValues values,
			boolean callerIsSyncAdapter) {
		return null;
	}

	@Override
	protected int updateInTransaction(Uri uri, ContentValues values,
			String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
		return 0;
	}

	@Override
	protected int deleteInTransaction(Uri uri, String selection,
			String[] selectionArgs, boolean callerIsSyncAdapter) {
		return 0;
	}
	
	@Override
	public boolean onCreate() {
		super.onCreate();
		// Stays false when initialize throws a RuntimeException, such as a failure opening the
		// database; the error is logged instead of propagated.
		boolean success = false;
		try {
			success = initialize();
		} catch (RuntimeException e) {
			Log.e("DrabeTroContentProvider", "Could not open the database", e);
		}
		return success;
	}
	
	private boolean initialize() {
		mContext = getContext();
		mContentResolver = mContext.getContentResolver();
		mDbHelper = (DrabeTroDatabase) getDatabaseHelper();
		// Opening a writable database here runs DrabeTroDatabase's onCreate or onUpgrade at
		// provider startup rather than on the first query.
		mDb = mDbHelper.getWritableDatabase();
		return true;
	}

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        
        SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        
        Context ctx = getContext();
        switch (match) {
	        // An id URI first restricts to that row, then falls through so the table and the
	        // caller's selection go into the same builder; for events/7 the string "7" is bound to
	        // _id=?.
	        case EVENTS_ID:
                 String id = uri.getLastPathSegment();
                 builder.where("_id=?", id);
                 //$FALL-THROUGH$
            case EVENTS:
                 builder.table("events")
                        .where(selection, selectionArgs);
            Cursor c = builder.query(db, projection, sortOrder);
            // Ties the cursor to the queried URI, so a change notified for that URI through the
            // content resolver marks it for reload.
            c.setNotificationUri(ctx.getContentResolver(), uri);
            return c;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    protected void notifyChange(boolean syncToNetwork) {
    }
}
