/*
 * Asks the directions service for the route between two points and draws it on the given map.
 * drawRoute builds a GET URL from the points and the language and queues it on the application's
 * shared request queue. The response listener parses the points, adds a polyline and, when asked,
 * animates the camera to the route's bounds. Failures of the request or of parsing are only
 * logged, leaving the map as it was.
 */
package com.drabetro.misc;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.drabetro.DrabeTroApplication;
import com.drabetro.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the driving route between two points on a map. The path comes from the directions
 * service, fetched through the request queue off the main thread.
 */
public class RouteManager {

    /**
     * Value for the service's language parameter.
     */
    public static final String LANGUAGE_ENGLISH = "en";

    private final Context mContext;
    private final GoogleMap mMap;
    private final String mLanguage;

    public RouteManager(Context context, GoogleMap map, String language) {
        mContext = context;
        mMap = map;
        mLanguage = language;
    }

    /**
     * Fetches the route and draws it as a line. With zoomToRoute the camera then moves to show the
     * whole route; without it the camera is left as it is.
     */
    public void drawRoute(LatLng from, LatLng to, final boolean zoomToRoute) {
        // Points are sent as "lat,lng", e.g. origin 12.97,77.59.
        String url = Uri.parse(mContext.getString(R.string.url_directions)).buildUpon()
                .appendQueryParameter("origin", from.latitude + "," + from.longitude)
                .appendQueryParameter("destination", to.latitude + "," + to.longitude)
                .appendQueryParameter("language", mLanguage)
                .build().toString();
        DrabeTroStringRequest request = new DrabeTroStringRequest(Request.Method.GET, url, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Expects a JSON object whose "points" array holds [latitude,
                            // longitude] pairs; the bounds grow with each point so the camera can
                            // later frame the whole path.
                            JSONArray points = new JSONObject(response).getJSONArray("points");
                            List<LatLng> path = new ArrayList<LatLng>();
                            LatLngBounds.Builder bounds = LatLngBounds.builder();
                            for (int i = 0; i < points.length(); i++) {
                                JSONArray point = points.getJSONArray(i);
                                LatLng latLng = new LatLng(point.getDouble(0), point.getDouble(1));
                                path.add(latLng);
                                bounds.include(latLng);
                            }
                            // A line needs at least two points; this check also keeps
                            // bounds.build() from being called with no points, which would throw.
                            if (path.size() < 2) {
                                return;
                            }
                            mMap.addPolyline(new PolylineOptions().addAll(path).width(8f).color(Color.rgb(33, 150, 243)));
                            if (zoomToRoute) {
                                // 80 pixels of padding keep the route's ends off the map edges;
                                // with a null callback nothing runs when the animation ends.
                                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 80), null);
                            }
                        } catch (JSONException e) {
                            GTGLogger.logInfo("route", e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        GTGLogger.logInfo("route", String.valueOf(error));
                    }
                });
        // The tag groups route requests in the queue so they can be cancelled together.
        request.setTag("route");
        RequestQueue rq = DrabeTroApplication.getInstance().getRequestQueue();
        rq.add(request);
        rq.start();
    }
}
