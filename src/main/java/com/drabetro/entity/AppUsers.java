/*
 * List of users, each a name and id defaulting to empty strings; all Serializable.
 */
package com.drabetro.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class AppUsers implements Serializable{
    public ArrayList<AppUser> data = new ArrayList<AppUser>();


    public static class AppUser implements Serializable{
        public String name = "";
        public String id = "";
    }
}
