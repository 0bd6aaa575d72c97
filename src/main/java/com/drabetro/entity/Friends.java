/*
 * Friend-list reply: result.data holds Friend entries, each a name and user_id, plus a count. All
 * parts are Serializable and default to empty.
 */
package com.drabetro.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class Friends implements Serializable{
    public Data result= new Data();
    public int count = 0;

    public static class Data implements Serializable{
        public ArrayList<Friend> data = new ArrayList<Friend>();
    }

    public static class Friend implements Serializable {
        public String name = "";
        public String user_id = "";
    }
}
