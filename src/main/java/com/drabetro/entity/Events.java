/*
 * Event-list reply read by NearbyRidesFragment: result.data holds the events, with a count;
 * Serializable for saved state.
 */
package com.drabetro.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class Events implements Serializable{
    public Data result= new Data();
    public int count = 0;

    public static class Data implements Serializable{
        public ArrayList<Event> data = new ArrayList<Event>();
    }
}
