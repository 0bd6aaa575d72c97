/*
 * Holds an eventid string and is wrapped by EventResult.
 */
package com.drabetro.entity;

public class Result {
    public String eventid = "";


}
