// Stand-in for Google Play services (sign-in service, not served): the status of a call.
package com.google.android.gms.common.api;

public class Status {

    public static final int SUCCESS = 0;
    /** The user left the sign-in screen without signing in. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }
}
