// Stand-in for Google Play services (sign-in service, not served): an OAuth scope asked for at
// sign-in.
package com.google.android.gms.common.api;

public class Scope {

    public Scope(String scopeUri) {
    }
}
