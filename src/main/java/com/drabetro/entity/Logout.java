/*
 * Logout reply with a Status result; get always returns null.
 */
package com.drabetro.entity;

public class Logout extends BaseEntity {
    public Status result= new Status();

    @Override
    protected Object get(String key) {
        return null;
    }
}
