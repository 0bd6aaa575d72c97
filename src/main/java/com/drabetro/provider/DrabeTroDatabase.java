/*
 * Creates the events table of drabetro.db from Event.SQL_CREATE when the database is first opened,
 * and runs the same step when a stored version is below DATABASE_VERSION.
 */
package com.drabetro.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Open helper for drabetro.db, schema version 1.
 */
public class DrabeTroDatabase extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "drabetro.db";
	
	/**
	 * Each type fragment begins with a space, so appending it to a column name gives text such as
	 * "name TEXT".
	 */
	public static final String TYPE_TEXT = " TEXT";
	public static final String TYPE_BOOLEAN = " BOOLEAN";
	public static final String TYPE_INTEGER = " INTEGER";
	public static final String TYPE_DECIMAL = " DECIMAL";
	public static final String COMMA_SEP = ",";
	
	public DrabeTroDatabase (Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(com.drabetro.entity.Event.SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
}
