/*
 * Vehicle catalogue: each inner Vehicle has a make and a list of model strings.
 */
package com.drabetro.entity;

import java.util.ArrayList;

public class Vehicles {

    public ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();

    public class Vehicle {

        public String make = "";
        public ArrayList<String> model = new ArrayList<String>();
    }


}
