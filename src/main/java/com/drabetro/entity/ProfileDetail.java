/*
 * User-profile reply: result holds a status and a Data record of profile, vehicle, place, location
 * and account strings, all empty by default. Every part is Serializable, so the whole reply can be
 * placed in a Bundle or an Intent.
 */
package com.drabetro.entity;

import java.io.Serializable;

public class ProfileDetail extends BaseEntity implements Serializable {
    public Profile result = new Profile();


    /**
     * Returns null for every key; profile values are read from the public fields directly.
     */
    @Override
    protected Object get(String key) {
        return null;
    }

    public static class Profile implements Serializable {
        public String status = "";
        public Data data = new Data();

        /**
         * Every field is a String, including phone_verified and the coordinates current_lat and
         * current_lon, so callers must parse them.
         */
        public static class Data implements Serializable {
            public String name = "";
            public String mobile = "";
            public String gender = "";
            public String date_of_birth = "";
            public String education = "";
            public String profile_description = "";
            public String vehicle_model = "";
            public String vehicle_make = "";
            public String vehicle_number = "";
            public String vehicle_color = "";
            public String licesnse_number = "";
            public String home_place_name = "";
            public String home_place = "";
            public String current_lon = "";
            public String current_lat = "";
            public String work_place_name = "";
            public String work_place = "";
            public String user_token = "";
            public String phone_verified = "";
            public String facebookid = "";
            public String friends = "";
        }
    }
}
