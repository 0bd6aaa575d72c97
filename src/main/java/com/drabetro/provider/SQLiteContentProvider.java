/*
 * Wraps every insert, update and delete in a transaction on the writable database and hands the
 * real work to the subclass's matching InTransaction method. After a write that changed something,
 * it calls notifyChange. A query parameter on the URI tells whether the caller is a sync adapter.
 * That flag goes to the InTransaction method, and its negation goes to notifyChange as
 * syncToNetwork.
 */
package com.drabetro.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Provider over one SQLite database. Each write runs in a transaction on the writable database
 * and is followed by notifyChange. Subclasses implement query and getType.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Query parameter a sync adapter adds to its URIs.
     */
    private static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    /**
     * Created on first call to getDatabaseHelper() and reused after that.
     */
    private SQLiteOpenHelper mOpenHelper;
    /**
     * Set to the writable database at the start of each write, so the InTransaction methods can
     * use it inside the open transaction.
     */
    protected SQLiteDatabase mDb;

    /**
     * Builds nothing: the helper is made on first use by getDatabaseHelper(), once the subclass
     * has set up what its getDatabaseHelper(Context) needs.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected SQLiteOpenHelper getDatabaseHelper() {
        if (mOpenHelper == null) {
            mOpenHelper = getDatabaseHelper(getContext());
        }
        return mOpenHelper;
    }

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values, boolean callerIsSyncAdapter);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
                                               String[] selectionArgs, boolean callerIsSyncAdapter);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs,
                                               boolean callerIsSyncAdapter);

    protected abstract void notifyChange(boolean syncToNetwork);

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // With Uri.getBooleanQueryParameter a missing parameter gives the default false, "false"
        // or "0" give false, and any other value gives true.
        boolean callerIsSyncAdapter = uri.getBooleanQueryParameter(CALLER_IS_SYNCADAPTER, false);
        Uri result;
        mDb = getDatabaseHelper().getWritableDatabase();
        // If the InTransaction call throws, setTransactionSuccessful is skipped, endTransaction
        // rolls the work back, and the exception propagates without notifyChange.
        mDb.beginTransaction();
        try {
            result = insertInTransaction(uri, values, callerIsSyncAdapter);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        // A null result means nothing was inserted, so observers are not notified. A change from a
        // sync adapter is notified without syncing back to the network.
        if (result != null) {
            notifyChange(!callerIsSyncAdapter);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        boolean callerIsSyncAdapter = uri.getBooleanQueryParameter(CALLER_IS_SYNCADAPTER, false);
        int count;
        mDb = getDatabaseHelper().getWritableDatabase();
        mDb.beginTransaction();
        try {
            count = updateInTransaction(uri, values, selection, selectionArgs, callerIsSyncAdapter);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        // Zero rows changed means no notification.
        if (count > 0) {
            notifyChange(!callerIsSyncAdapter);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        boolean callerIsSyncAdapter = uri.getBooleanQueryParameter(CALLER_IS_SYNCADAPTER, false);
        int count;
        mDb = getDatabaseHelper().getWritableDatabase();
        mDb.beginTransaction();
        try {
            count = deleteInTransaction(uri, selection, selectionArgs, callerIsSyncAdapter);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        // As in update, only a deletion of at least one row notifies.
        if (count > 0) {
            notifyChange(!callerIsSyncAdapter);
        }
        return count;
    }
}
