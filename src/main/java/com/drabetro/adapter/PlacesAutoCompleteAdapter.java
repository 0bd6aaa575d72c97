/*
 * Turns typed text into place suggestions for an auto-complete field. The filter's
 * performFiltering calls fetch, which sends the trimmed text, plus the position when one was
 * given, to the places service and parses the predictions into Places. publishResults then swaps
 * that list into mResults, which getCount, getItem and getView read instead of the ArrayAdapter's
 * own list. Blank input or a failed request leaves the list empty.
 */
package com.drabetro.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.drabetro.R;
import com.drabetro.entity.Place;
import com.drabetro.misc.GTGLogger;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Place suggestions for the typed text from the places service, nearest first when a position is
 * known. Each item is a Place with its name and coordinates set.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<Place> implements Filterable {

    private final int mTextViewResourceId;
    private final LatLng mLocation;
    /**
     * Only replaced whole, in publishResults on the UI thread, never changed in place.
     */
    private List<Place> mResults = new ArrayList<Place>();
    private final Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the filter's worker thread, so the service is called directly.
            FilterResults results = new FilterResults();
            // Text that is blank after trimming skips the service and leaves count 0, which clears
            // the list in publishResults.
            if (constraint != null && constraint.toString().trim().length() > 0) {
                List<Place> places = fetch(constraint.toString().trim());
                results.values = places;
                results.count = places.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Zero results, from blank input or from a failed or empty fetch, empty the list and
            // mark the data invalid rather than merely changed.
            if (results != null && results.count > 0) {
                mResults = (List<Place>) results.values;
                notifyDataSetChanged();
            } else {
                mResults = new ArrayList<Place>();
                notifyDataSetInvalidated();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Puts the place's name, not its toString, into the text field when a suggestion is
            // picked.
            return resultValue instanceof Place ? ((Place) resultValue).name : super.convertResultToString(resultValue);
        }
    };

    /**
     * @param location the position suggestions are biased to, or null
     */
    public PlacesAutoCompleteAdapter(Context context, int resource, int textViewResourceId, LatLng location) {
        // No object list is passed, so the superclass's own list stays empty; getCount and getItem
        // are overridden to read mResults instead.
        super(context, resource, textViewResourceId);
        mTextViewResourceId = textViewResourceId;
        mLocation = location;
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public Place getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates the row layout and finds the text view by id; its text is then
        // replaced with the place name.
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(mTextViewResourceId)).setText(getItem(position).name);
        return view;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private List<Place> fetch(String input) {
        List<Place> places = new ArrayList<Place>();
        // appendQueryParameter encodes the text, e.g. "main st" is sent as input=main%20st.
        Uri.Builder uri = Uri.parse(getContext().getString(R.string.url_places)).buildUpon()
                .appendQueryParameter("input", input);
        if (mLocation != null) {
            uri.appendQueryParameter("lat", String.valueOf(mLocation.latitude))
                    .appendQueryParameter("lng", String.valueOf(mLocation.longitude));
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            JSONArray predictions = new JSONObject(body.toString("UTF-8")).getJSONArray("predictions");
            for (int i = 0; i < predictions.length(); i++) {
                JSONObject prediction = predictions.getJSONObject(i);
                // Each prediction must have name, lat and lng; a missing one throws JSONException,
                // which ends the loop and keeps the places parsed so far.
                Place place = new Place(prediction.getString("name"), "");
                place.setLatLong(String.valueOf(prediction.getDouble("lat")),
                        String.valueOf(prediction.getDouble("lng")));
                places.add(place);
            }
        } catch (IOException e) {
            // Errors are only logged, so the field just shows fewer or no suggestions.
            GTGLogger.logInfo("places", e.toString());
        } catch (JSONException e) {
            GTGLogger.logInfo("places", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return places;
    }
}
