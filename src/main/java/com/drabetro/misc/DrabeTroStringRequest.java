/*
 * Volley request that sends an optional map as form parameters and hands the response body, as
 * text, to the listener; parsing is left to the caller.
 */
package com.drabetro.misc;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Sends its map as form fields and delivers the body as text; callers parse it themselves.
 */
public class DrabeTroStringRequest extends DrabeTroBaseRequest<String> {

    private final Map<String, String> params;
    private final Response.Listener<String> listener;

    public DrabeTroStringRequest(int method, String url, Map<String, String> params,
                                 Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // A null map falls back to the superclass's parameters.
        return params != null ? params : super.getParams();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Decodes with the charset named in the response's Content-Type header; a name the
            // platform does not support falls back to its default charset.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // A null listener is allowed; the response is then dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
