// Stand-in for the Facebook Android SDK (sign-in service, not served): starts the login screen
// (FacebookActivity) for a result, which CallbackManager hands to the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    /** The request code of the login screen; it fits the 16 bits a FragmentActivity allows. */
    public static final int LOGIN_REQUEST_CODE = 0xface;
    public static final String EXTRA_PERMISSIONS = "com.facebook.permissions";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * A manager not made by Factory.create fails this cast with ClassCastException; the SDK throws
     * FacebookException instead.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Callbacks) callbackManager).register(LOGIN_REQUEST_CODE, callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }
}
