/*
 * A place whose name and address are set at construction. Latitude and longitude stay empty until
 * setLatLong fills both together.
 */
package com.drabetro.entity;

public class Place {
    public String name = "";
    public String address = "";
    public String latitude = "";
    public String longitude = "";

    public Place(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public void setLatLong(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

}
