// Stand-in for Google Play services auth (sign-in service, not served): the sign-in screen. It
// signs in the device's Google account (AccountManager type "com.google"; with none, the default
// account below) at once and returns, when the options asked for one, a server auth code
// "gsa.<e-mail, base64url without padding>.<32 hex nonce>" that the server stand-in accepts.
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.SecureRandom;

public class SignInHubActivity extends Activity {

    public static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.serverClientId";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.email";
    public static final String EXTRA_SERVER_AUTH_CODE = "com.google.android.gms.auth.serverAuthCode";
    public static final String ACCOUNT_TYPE = "com.google";
    public static final String DEFAULT_ACCOUNT = "google.user@example.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the first account without asking; the real sign-in lets the user choose when there
        // are several.
        Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
        String email = accounts.length > 0 ? accounts[0].name : DEFAULT_ACCOUNT;
        Intent data = new Intent().putExtra(EXTRA_EMAIL, email);
        if (getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID) != null) {
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            StringBuilder code = new StringBuilder("gsa.");
            code.append(Base64.encodeToString(email.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)).append('.');
            for (byte b : nonce) {
                code.append(String.format("%02x", b));
            }
            data.putExtra(EXTRA_SERVER_AUTH_CODE, code.toString());
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
