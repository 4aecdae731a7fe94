// Stand-in for the Facebook Android SDK (sign-in service, not served): the access token a login
// hands back. Its text is made by FacebookActivity: "fb.<e-mail, base64url>.<32 hex nonce>".
package com.facebook;

public class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
