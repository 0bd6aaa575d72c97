/*
 * Small replacement for the request layer the app imports (com.android.volley), written from the
 * app's callers. May be thrown by Request.getHeaders()/getParams(); delivered as the request's error.
 */
package com.android.volley.error;

import com.android.volley.NetworkResponse;

public class AuthFailureError extends VolleyError {

    public AuthFailureError(NetworkResponse response) {
        super(response);
    }
}
