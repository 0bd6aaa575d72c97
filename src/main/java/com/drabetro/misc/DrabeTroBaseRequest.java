/*
 * Base for the app's Volley requests that turns off response caching for every subclass. On a
 * failure that carries an HTTP response, it first notifies the error listener, then gathers the
 * URL, the encoded parameters and a label built from the method and path, ignoring any exception
 * raised while doing so.
 */
package com.drabetro.misc;

import android.net.Uri;
import android.support.v4.util.ArrayMap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;

public abstract class DrabeTroBaseRequest<T> extends Request<T> {

	public DrabeTroBaseRequest(int method, String url,
			Response.ErrorListener listener) {
		super(method, url, listener);
		setShouldCache(false);
	}

	@Override
	public void deliverError(VolleyError error) {
		super.deliverError(error);
		if (error != null) {
			try {
				if (error.networkResponse != null) {

					ArrayMap<String, String> errorDetails = new ArrayMap<String, String>();
					errorDetails.put("Request_url", this.getUrl());
					errorDetails.put("Request_params", getEncodedUrlParams());
					String label = getMethodName(this.getMethod());

					Uri uri = Uri.parse(this.getUrl());

					// The third path segment is added only when present; for example, a POST to
					// /api/v1/rides that fails with 500 gives "POST rides : 500".
					if (uri != null && uri.getPathSegments().size() >= 3) {

						label += " " + uri.getPathSegments().get(2);
					}


					label += " : " + error.networkResponse.statusCode;

				}

			} catch (Exception e) {
			}
		}
	}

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
