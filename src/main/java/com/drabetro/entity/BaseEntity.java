package com.drabetro.entity;

import java.io.Serializable;

/**
 * Common part of the server's answers: the meta text and, on failure, an error object whose
 * description is shown to the user.
 */
public abstract class BaseEntity implements Serializable {
    public String meta = "";

    /**
     * Value of the column with the given name.
     */
    protected abstract Object get(String key);

    public static class Error implements Serializable {
        public String description = "";
    }
}
