/*
 * Number, color, make and model of an Event's vehicle; the fields have no defaults and stay null
 * unless set.
 */
package com.drabetro.entity;

import java.io.Serializable;

public class VehiclesDetails implements Serializable {
    public String vehicle_number;
    public String color;
    public String make;
    public String model;


}
