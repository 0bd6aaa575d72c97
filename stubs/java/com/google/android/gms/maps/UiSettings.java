// A plain stand-in for the Play services Maps UiSettings, because Google's map renderer is not
// served here (see GoogleMap). It holds the one setting callers make.
package com.google.android.gms.maps;

public class UiSettings {

    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
