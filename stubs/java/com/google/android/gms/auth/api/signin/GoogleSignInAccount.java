// Stand-in for Google Play services auth (sign-in service, not served): the signed-in account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String serverAuthCode;

    public GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    /** "gsa.<e-mail, base64url>.<32 hex nonce>", or null when no server auth code was asked for. */
    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
