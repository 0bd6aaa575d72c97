/*
 * Multipart Volley request whose response body is delivered to the listener as a plain string.
 * When an auth value is given, it is sent as the Authorization header; form parameters come from
 * the caller's map, and both fall back to Volley's defaults when absent. The short constructor
 * always uses POST with no parameters and turns off response caching. The other constructor takes
 * the method and parameters and leaves caching as the base class sets it.
 */
package com.drabetro.misc;

import android.net.Uri;
import android.support.v4.util.ArrayMap;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.MultiPartRequest;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class DrabeTroMultipartRequest extends MultiPartRequest<String> {

	private Map<String, String> headers;

	public static final int TIMEOUT_MS = 30000;
	private final Response.Listener<String> mListener;
	private final String auth;

	private final Map<String, String> params;

	public DrabeTroMultipartRequest(String url, String auth,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, listener, errorListener);
		params = null;

		mListener = listener;
		this.auth = auth;
		setShouldCache(false);

		// init must run after auth is assigned, because it reads that field to decide whether to
		// build the header map.
		init();
	}

	public DrabeTroMultipartRequest(int method, String url, String auth,
			Map<String, String> params, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
		this.params = params;

		mListener = listener;
		this.auth = auth;

		init();
	}

	private void init() {
		// With a null auth the map stays null, and getHeaders returns the base class headers
		// instead.
		if (auth != null) {
			headers = new HashMap<String, String>();
			headers.put("Authorization", auth);
		}
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers != null ? headers : super.getHeaders();
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return params != null ? params : super.getParams();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			// Decoding never fails the request: if the declared charset is unsupported, the bytes
			// are decoded with the platform default instead, and parsing always returns a success.
			parsed = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));

		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}
		return Response.success(parsed,
				HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}

	@Override
	public void deliverError(VolleyError error) {
		// Same handling as DrabeTroBaseRequest: the listener is notified first, then details are
		// gathered with exceptions swallowed.
		super.deliverError(error);
		if (error != null) {
			try {
				if (error.networkResponse != null) {

					ArrayMap<String, String> errorDetails = new ArrayMap<String, String>();
					errorDetails.put("Request_url", this.getUrl());
					errorDetails.put("Request_params", getEncodedUrlParams());
					String label = getMethodName(this.getMethod());

					Uri uri = Uri.parse(this.getUrl());

					// As in DrabeTroBaseRequest, only the third path segment is added to the
					// label, and only when the path has at least three segments.
					if (uri != null && uri.getPathSegments().size() >= 3) {

						label += " " + uri.getPathSegments().get(2);
					}


					label += " : " + error.networkResponse.statusCode;

				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same mapping as DrabeTroBaseRequest.getMethodName; HEAD and unknown methods give "".
	 */
	public static String getMethodName(int method) {
		String methodName = "";
		switch (method) {
		case Method.GET:
			methodName = "GET";
			break;
		case Method.POST:
			methodName = "POST";
			break;
		case Method.PUT:
			methodName = "PUT";
			break;
		case Method.DELETE:
			methodName = "DELETE";
			break;
		case Method.PATCH:
			methodName = "PATCH";
			break;
		case Method.HEAD:
		case Method.DEPRECATED_GET_OR_POST:
		default:
			break;
		}

		return methodName;
	}

}
