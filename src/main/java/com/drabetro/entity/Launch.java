/*
 * Reply with a Status result; get returns null for any key.
 */
package com.drabetro.entity;

public class Launch extends BaseEntity {
    public Status result = new Status();


    @Override
    protected Object get(String key) {
        return null;
    }
}
