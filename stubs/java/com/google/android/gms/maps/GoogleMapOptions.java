// A plain stand-in for the Play services Maps GoogleMapOptions, because Google's map renderer is
// not served here (see SupportMapFragment). The plain map view has no option to apply.
package com.google.android.gms.maps;

public class GoogleMapOptions {

    public GoogleMapOptions() {
    }

    public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycleInFragment) {
        return this;
    }
}
