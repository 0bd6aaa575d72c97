/*
 * Holds the shared primary-key column name "_id", which EventColumns inherits.
 */
package com.drabetro.entity;

public interface BaseColumns {
    public static final String _ID = "_id";
}
