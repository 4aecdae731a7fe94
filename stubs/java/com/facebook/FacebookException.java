// Stand-in for the Facebook Android SDK (sign-in service, not served): the error a login reports.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
