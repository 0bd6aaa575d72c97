/*
 * Volley request that decodes a JSON response body with Gson into the caller's class and hands it
 * to the success listener, or turns it into an error. parseNetworkResponse first checks that the
 * value under the success key (default "result") is a JSON object or array. For requests tagged
 * "login", "register" or "fbregister", it also requires the matching entity's result status to be
 * "success". Rejected responses become a GTVolleyError carrying the server's error details when
 * they parse, while malformed bodies or encodings become a ParseError. Headers and form parameters
 * come from the caller's maps and fall back to Volley's defaults when null.
 */
package com.drabetro.misc;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.ParseError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.drabetro.entity.BaseErrorEntity;
import com.drabetro.entity.FbRegister;
import com.drabetro.entity.Login;
import com.drabetro.entity.Register;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes a request and converts response headers and body to desired type.
 */
public class DrabeTroGsonRequest<T> extends Request<T> {
    private final Gson gson = new Gson();
    /**
     * Target type for the final Gson conversion; it is not final so that setClass can replace it
     * after construction.
     */
    private Class<T> clazz;
    /**
     * Name of the top-level JSON field whose value must be an object or array for the response to
     * count as a success; it is changed through setSuccessKey.
     */
    private String key = "result";

    private final Map<String, String> headers;
    private final Map<String, String> params;
    private final Response.Listener<T> listener;


    public DrabeTroGsonRequest(int method, String url, Class<T> clazz,
                                 Map<String, String> headers, Map<String, String> params,
                                 Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.clazz = clazz;
        this.headers = headers;
        this.params = params;
        this.listener = listener;
    }

    /**
     * GET variant without form parameters, so getParams always falls back to Volley's default.
     */
    public DrabeTroGsonRequest(String url, Class<T> clazz,
                                 Map<String, String> headers,
                                 Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);

        this.clazz = clazz;
        this.headers = headers;
        this.params = null;
        this.listener = listener;

    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params != null ? params : super.getParams();
    }

    public void setSuccessKey(String key) {
        this.key = key;
    }

    /**
     * Replaces the type used by the final Gson conversion in parseNetworkResponse.
     */
    public void setClass(Class clz) {
        clazz = clz;
    }

    @Override
    protected void deliverResponse(T response) {
        // With a null listener, the parsed result is simply dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {

        try {
            String json = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            JSONObject obj = new JSONObject(json);

            // obj.get throws JSONException when the key is absent, which ends in a ParseError
            // below; a present but scalar value, such as {"result":"failed"}, takes this error
            // branch instead.
            if (!(obj.get(key) instanceof JSONObject) && !(obj.get(key) instanceof JSONArray)) {
                GTVolleyError gtError = new GTVolleyError(response);
                try {
                    BaseErrorEntity error = gson.fromJson(json,
                            BaseErrorEntity.class);
                    // The error details are optional: if the body does not map to BaseErrorEntity,
                    // the GTVolleyError is still returned without them.
                    if (error != null)
                        gtError.setError(error.error);
                } catch (Exception e) {
                }
                return Response.error(gtError);
            } else {
                // String.valueOf turns a null tag into "null", so untagged requests skip the three
                // status checks and go straight to the generic success at the end.
                if (String.valueOf(getTag()).compareTo("login") == 0) {
                    Login parsed = gson.fromJson(json, Login.class);
                    Log.d("TEXT", "" + parsed);
                    // The body is parsed twice: once into Login to read result.status, then into
                    // clazz for delivery, so any status other than "success" becomes a
                    // GTVolleyError.
                    if (parsed != null && "success".equals(parsed.result.status))
                        return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
                    else {
                        GTVolleyError gtError = new GTVolleyError(response);
                        try {
                            BaseErrorEntity error = gson.fromJson(json, BaseErrorEntity.class);
                            if (error != null) {
                                gtError.setError(error.error);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return Response.error(gtError);
                    }
                } else if (String.valueOf(getTag()).compareTo("register") == 0) {
                    Register parsed = gson.fromJson(json, Register.class);
                    Log.d("TEXT", "" + parsed);
                    // Same check as for login, using the Register entity.
                    if (parsed != null && "success".equals(parsed.result.status))
                        return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
                    else {
                        GTVolleyError gtError = new GTVolleyError(response);
                        try {
                            BaseErrorEntity error = gson.fromJson(json, BaseErrorEntity.class);
                            if (error != null) {
                                gtError.setError(error.error);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return Response.error(gtError);
                    }
                } else if (String.valueOf(getTag()).compareTo("fbregister") == 0) {
                    // fbregister responses also log the raw JSON body before parsing.
                    Log.d("TEXT", json);
                    FbRegister parsed = gson.fromJson(json, FbRegister.class);
                    Log.d("TEXT", "" + parsed);
                    if (parsed != null && "success".equals(parsed.result.status))
                        return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
                    else {
                        GTVolleyError gtError = new GTVolleyError(response);
                        try {
                            BaseErrorEntity error = gson.fromJson(json, BaseErrorEntity.class);
                            if (error != null) {
                                gtError.setError(error.error);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return Response.error(gtError);
                    }
                }
                // Reached for tags other than the three above, where only the object-or-array
                // check has applied.
                return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            // Charset, Gson syntax and org.json failures are each wrapped in a ParseError and
            // delivered to the error listener.
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
