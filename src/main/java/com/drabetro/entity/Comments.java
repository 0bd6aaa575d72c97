/*
 * Comment-list reply: result holds a status and, in data, the event_id with its comments; both
 * inner classes are non-static.
 */
package com.drabetro.entity;

import java.util.ArrayList;

public class Comments {
    public Result result = new Result();


    public class Result {
        public String status = "";
        public Data data = new Data();
        public class Data {
            public String event_id = "";
            public ArrayList<Comment> comments = new ArrayList<Comment>();
        }
    }
}
