/*
 * Paged event list: result.data holds the events and result.total_pages the page count, empty and
 * zero by default.
 */
package com.drabetro.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class AllEvents implements Serializable{
    public Data result= new Data();

    public static class Data implements Serializable{
        public ArrayList<Event> data = new ArrayList<Event>();
        public int total_pages=0;
    }
}
