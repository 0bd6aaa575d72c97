/*
 * Small replacement for the request layer the app imports (com.android.volley), written from the
 * app's callers. A 2xx answer whose body could not be turned into the result.
 */
package com.android.volley.error;

public class ParseError extends VolleyError {

    public ParseError(Throwable cause) {
        super(null);
        initCause(cause);
    }
}
