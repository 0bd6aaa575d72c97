/*
 * Reply with a Status result; get returns null for every key.
 */
package com.drabetro.entity;

public class FbRegister extends BaseEntity {
    public Status result= new Status();


    @Override
    protected Object get(String key) {
        return null;
    }
}
