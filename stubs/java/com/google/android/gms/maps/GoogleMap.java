// A plain stand-in for the Play services Maps GoogleMap, because Google's map renderer is not
// served here. It draws nothing; it records the camera moves and lines it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    // Type only: callers pass null and the stand-in's camera moves complete at once.
    public interface CancelableCallback {
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<CameraUpdate> cameraUpdates = new ArrayList<CameraUpdate>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        cameraUpdates.add(update);
    }

    public void moveCamera(CameraUpdate update) {
        cameraUpdates.add(update);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }
}
