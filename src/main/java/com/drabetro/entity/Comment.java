/*
 * One comment on an event: author userid and name, a time string and the text.
 */
package com.drabetro.entity;

public class Comment {
    public String userid = "";
    public String data_time = "";
    public String comment = "";
    public String name = "";

}
