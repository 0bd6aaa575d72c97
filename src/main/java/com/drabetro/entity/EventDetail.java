/*
 * Reply whose result is a list of Event objects, empty by default.
 */
package com.drabetro.entity;

import java.util.ArrayList;

public class EventDetail {

    public ArrayList<Event> result= new ArrayList<Event>();

}
