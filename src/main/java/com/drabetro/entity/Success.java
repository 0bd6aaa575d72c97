/*
 * Reply carrying only a status string, empty by default.
 */
package com.drabetro.entity;

public class Success {
    public String status = "";


}
