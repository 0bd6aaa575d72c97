/*
 * Reply wrapping a Result, which carries one eventid string.
 */
package com.drabetro.entity;

public class EventResult {
    public Result result= new Result();


}
