/*
 * Volley error that keeps the failed network response and, once setError is called, the server's
 * parsed error details.
 */
package com.drabetro.misc;

import com.android.volley.NetworkResponse;
import com.android.volley.error.VolleyError;
import com.drabetro.entity.BaseEntity;

public class GTVolleyError extends VolleyError {
	public BaseEntity.Error error;

	public GTVolleyError(NetworkResponse networkResponse) {
		super(networkResponse);
	}

	public void setError(BaseEntity.Error error){
		this.error =error;
	}
}
