/*
 * Status and token strings, used as the result by several replies.
 */
package com.drabetro.entity;

public class Status {
    public String status = "";
    public String token = "";
}
