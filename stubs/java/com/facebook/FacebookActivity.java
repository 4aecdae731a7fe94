// Stand-in for the Facebook Android SDK (sign-in service, not served): the login screen. It signs
// in the device's Facebook account (AccountManager type "com.facebook.auth.login"; with none, the
// default account below) at once and returns its access token,
// "fb.<e-mail, base64url without padding>.<32 hex nonce>", which the server stand-in accepts.
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.SecureRandom;

public class FacebookActivity extends Activity {

    public static final String EXTRA_TOKEN = "com.facebook.access_token";
    public static final String ACCOUNT_TYPE = "com.facebook.auth.login";
    public static final String DEFAULT_ACCOUNT = "facebook.user@example.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permissions LoginManager passes are never read here; the SDK's login asks the user
        // to grant them.
        Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
        String email = accounts.length > 0 ? accounts[0].name : DEFAULT_ACCOUNT;
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, makeToken(email)));
        finish();
    }

    /** "fb." + base64url(e-mail) + "." + 32 random hex digits. */
    private static String makeToken(String email) {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        StringBuilder hex = new StringBuilder();
        for (byte b : nonce) {
            hex.append(String.format("%02x", b));
        }
        String id = Base64.encodeToString(email.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return "fb." + id + "." + hex;
    }
}
