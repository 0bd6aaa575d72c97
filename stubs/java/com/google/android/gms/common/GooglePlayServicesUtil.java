// A plain stand-in for Play services' GooglePlayServicesUtil, because Google's services are not
// served here. It answers that the services are missing.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    // 1 is ConnectionResult.SERVICE_MISSING.
    public static int isGooglePlayServicesAvailable(Context context) {
        return 1;
    }
}
