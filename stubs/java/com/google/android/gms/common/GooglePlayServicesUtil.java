// Stand-in for Google Play services (sign-in service, not served): the services are the
// stand-ins in stubs/, always present.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
