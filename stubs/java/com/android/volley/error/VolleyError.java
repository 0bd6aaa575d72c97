/*
 * Small replacement for the request layer the app imports (com.android.volley), written from the
 * app's callers. A failed request: non-2xx answer, I/O failure or parse failure.
 */
package com.android.volley.error;

import com.android.volley.NetworkResponse;

public class VolleyError extends Exception {

    /** The answer, when there was one (non-2xx); null for I/O and parse failures. */
    public final NetworkResponse networkResponse;

    public VolleyError(NetworkResponse response) {
        this.networkResponse = response;
    }
}
