package com.drabetro.browse;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Map of nearby rides. Its host is told about interactions through OnFragmentInteractionListener.
 */
public class NearbyMapFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Bundle bundle);
    }
}
