/*
 * A traveller's userid, userName, mobileNumber and confirmed flag, which is false by default.
 */
package com.drabetro.entity;

public class Traveller {
    public String userid = "";
    public String userName = "";
    public boolean confirmed = false;
    public String mobileNumber = "";

}
