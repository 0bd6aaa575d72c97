/*
 * Small replacement for the request layer the app imports (com.android.volley), written from the
 * app's callers. A request that sends getParams() as multipart/form-data.
 */
package com.android.volley.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public abstract class MultiPartRequest<T> extends Request<T> {

    private final String boundary = "----FormBoundary" + System.currentTimeMillis();

    /** The listener is the subclass's to call from deliverResponse. */
    public MultiPartRequest(int method, String url, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
    }

    @Override
    protected String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /** One text part per param with a non-null value. */
    @Override
    protected byte[] getBody() throws AuthFailureError, UnsupportedEncodingException {
        Map<String, String> params = getParams();
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                body.append("--").append(boundary).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(entry.getKey())
                        .append("\"\r\n\r\n").append(entry.getValue()).append("\r\n");
            }
        }
        body.append("--").append(boundary).append("--\r\n");
        return body.toString().getBytes("UTF-8");
    }
}
