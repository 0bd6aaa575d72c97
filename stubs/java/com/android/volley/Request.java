/*
 * Small replacement for the request layer the app imports (com.android.volley), written from the
 * app's callers. A request: method, URL, tag, params sent form-encoded, and its two callbacks.
 */
package com.android.volley;

import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

public abstract class Request<T> {

    /** HTTP methods; distinct compile-time constants, as the callers switch on them. */
    public interface Method {
        int DEPRECATED_GET_OR_POST = -1;
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
        int HEAD = 4;
        int PATCH = 5;
    }

    private final int method;
    private final String url;
    private final Response.ErrorListener errorListener;
    private Object tag;
    private boolean shouldCache = true;
    /** Set by RequestQueue.cancelAll; a cancelled request delivers nothing. */
    volatile boolean canceled;

    public Request(int method, String url, Response.ErrorListener listener) {
        this.method = method;
        this.url = url;
        this.errorListener = listener;
    }

    public Request<?> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    public String getUrl() {
        return url;
    }

    public int getMethod() {
        return method;
    }

    public final void setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    final boolean shouldCache() {
        return shouldCache;
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        return Collections.emptyMap();
    }

    protected Map<String, String> getParams() throws AuthFailureError {
        return null;
    }

    /**
     * getParams() as k1=v1&k2=v2, UTF-8 URL-encoded; entries with a null value are left out.
     * Null when there are no params.
     */
    public String getEncodedUrlParams() throws AuthFailureError, UnsupportedEncodingException {
        Map<String, String> params = getParams();
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (encoded.length() > 0) {
                encoded.append('&');
            }
            encoded.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return encoded.toString();
    }

    /** Body of a POST, PUT or PATCH; null sends none. */
    protected byte[] getBody() throws AuthFailureError, UnsupportedEncodingException {
        String encoded = getEncodedUrlParams();
        return encoded == null ? null : encoded.getBytes("UTF-8");
    }

    protected String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    protected abstract void deliverResponse(T response);

    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);
}
