// Stand-in for the Facebook Android SDK (sign-in service, not served): the app only declares a
// field of this type and never creates one.
package com.facebook;

public abstract class AccessTokenTracker {

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
