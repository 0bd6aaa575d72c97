/*
 * A traveller's userid, mobile and name; Serializable so Event can hold lists of them.
 */
package com.drabetro.entity;

import java.io.Serializable;

public class TravellerDetails implements Serializable{
    public String userid = "";
    public String mobile = "";
    public String name = "";

}
