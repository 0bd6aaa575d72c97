// A plain stand-in for the Play services Maps OnMapReadyCallback, because Google's map renderer is
// not served here (see SupportMapFragment).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
