/*
 * Error reply holding a meta string and a BaseEntity.Error, both non-null by default.
 */
package com.drabetro.entity;

public class BaseErrorEntity  {
    public String meta = "";
    public BaseEntity.Error error = new BaseEntity.Error();
}
