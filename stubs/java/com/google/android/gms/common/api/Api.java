// Stand-in for Google Play services (sign-in service, not served): names an API that a
// GoogleApiClient is built with, and the type of its options.
package com.google.android.gms.common.api;

public class Api<O> {
}
