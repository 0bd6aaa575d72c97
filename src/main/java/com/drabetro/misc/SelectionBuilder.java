package com.drabetro.misc;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds a query on one table. Each where clause is wrapped in parentheses and joined with AND;
 * its arguments follow the earlier ones in order.
 */
public class SelectionBuilder {
    private String mTable;
    private final StringBuilder mSelection = new StringBuilder();
    private final ArrayList<String> mSelectionArgs = new ArrayList<String>();

    public SelectionBuilder() {
    }

    /**
     * A null or empty selection adds nothing, so a caller's selection can be passed straight on.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            Collections.addAll(mSelectionArgs, selectionArgs);
        }
        return this;
    }

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        if (mTable == null) {
            throw new IllegalStateException("Table not specified");
        }
        String selection = mSelection.length() > 0 ? mSelection.toString() : null;
        String[] args = mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
        return db.query(mTable, columns, selection, args, null, null, orderBy);
    }
}
