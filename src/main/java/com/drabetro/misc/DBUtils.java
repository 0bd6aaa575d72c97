package com.drabetro.misc;

import android.net.Uri;

public class DBUtils {
	private DBUtils() {
		/**
		 * This is private constructor provided to avoid instantiation of the
		 * DBUtils class.
		 */
	}

	/**
	 * SQL fragments used when building table definitions.
	 */

	public static final String COMMA_SEP = ",";
	/**
	 * Each type and constraint fragment starts with a space, so it can be appended straight after
	 * a column name when building a definition.
	 */
	public static final String TYPE_TEXT = " TEXT";
	public static final String TYPE_INTEGER = " INTEGER";
	public static final String TYPE_DECIMAL = " DECIMAL";
	public static final String TYPE_BOOLEAN = " BOOLEAN";
	public static final String UNIQUE = " UNIQUE";

	/**
	 * The content authority of the app's content provider.
	 */
	public static final String CONTENT_AUTHORITY = "com.drabetro";

	/**
	 * Base content URI, built from the content scheme and CONTENT_AUTHORITY.
	 */
	public static final Uri BASE_CONTENT_URI = Uri
			.parse("content://" + CONTENT_AUTHORITY);
}
