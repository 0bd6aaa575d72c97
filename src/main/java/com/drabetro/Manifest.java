/*
 * Holds custom permission name strings as constants in a nested permission class.
 */
package com.drabetro;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.drabetro.permission.C2D_MESSAGE";
		public static final String UA_DATA = "com.drabetro.permission.UA_DATA";
	}
}
