/*
 * Small replacement for the request layer the app imports (com.android.volley), written from the
 * app's callers. The parsed outcome of a request, and the two callback interfaces.
 */
package com.android.volley;

import com.android.volley.error.VolleyError;

public class Response<T> {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    final T result;
    /** What to keep in the cache for this response; null keeps nothing. */
    final Cache.Entry cacheEntry;
    /** Null on success. */
    final VolleyError error;

    private Response(T result, Cache.Entry cacheEntry, VolleyError error) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = error;
    }

    public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
        return new Response<T>(result, cacheEntry, null);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response<T>(null, null, error);
    }
}
