// Stand-in for Google Play services auth (sign-in service, not served): makes the intent of the
// sign-in screen (SignInHubActivity) from the client's options and reads its answer back.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(client.getContext(), SignInHubActivity.class);
        GoogleSignInOptions options = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        if (options != null && options.getServerClientId() != null) {
            intent.putExtra(SignInHubActivity.EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
        }
        return intent;
    }

    /** The sign-in screen answers with the account's e-mail; without one the sign-in was cancelled. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(SignInHubActivity.EXTRA_EMAIL) == null) {
            return new GoogleSignInResult(null, new Status(Status.SIGN_IN_CANCELLED));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(SignInHubActivity.EXTRA_SERVER_AUTH_CODE));
        return new GoogleSignInResult(account, new Status(Status.SUCCESS));
    }
}
