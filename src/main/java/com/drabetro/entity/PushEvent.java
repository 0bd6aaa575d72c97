/*
 * Push payload with request, eventid, userid and alert strings; Serializable so it can travel in
 * an Intent.
 */
package com.drabetro.entity;

import java.io.Serializable;

public class PushEvent  implements Serializable{
    public String request = "";
    public String eventid = "";
    public String userid = "";
    public String alert = "";
}
