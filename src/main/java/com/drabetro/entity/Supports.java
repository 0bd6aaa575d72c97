/*
 * Support-list reply: result.data holds Support entries, each only a name, plus a count; all
 * Serializable.
 */
package com.drabetro.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class Supports implements Serializable{
    public Data result= new Data();
    public int count = 0;

    public static class Data implements Serializable{
        public ArrayList<Support> data = new ArrayList<Support>();
    }

    public static class Support implements Serializable{
        public String name = "";
    }
}
