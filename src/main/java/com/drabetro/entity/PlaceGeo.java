/*
 * A place named by name, address and refrence, with separate to and from coordinate pairs. The
 * constructor sets only the three strings. setToLatLong and setFromLatLong each fill one pair,
 * which otherwise stays as empty strings.
 */
package com.drabetro.entity;

public class PlaceGeo {
    public String name = "";
    public String address = "";
    public String to_latitude = "";
    public String to_longitude = "";
    public String from_latitude = "";
    public String from_longitude = "";

    public String refrence = "";

    public PlaceGeo(String name, String address, String refrence) {
        this.name = name;
        this.address = address;
        this.refrence = refrence;
    }

    public void setToLatLong(String latitude, String longitude) {
        this.to_latitude = latitude;
        this.to_longitude = longitude;
    }

    public void setFromLatLong(String latitude, String longitude) {
        this.from_latitude = latitude;
        this.from_longitude = longitude;
    }

}
