package com.evrinex.homestyler.network;

import android.app.Activity;

import com.evrinex.homestyler.callbacks.ResultListener;

/**
 * The JSON POST of ChangeStatusTask for a new account, reporting under "register". When the
 * e-mail already has an account the server answers USER_EXISTS, and "GoToSignIn" is reported
 * instead, so the caller signs in with the same credentials.
 */
public class RegisterTask extends ChangeStatusTask {
    public static final String USER_EXISTS = "23";
    private boolean userExists = false;

    public RegisterTask(ResultListener callback, Activity activity) {
        super(callback, activity);
    }

    @Override
    public void showError(String errorCode) {
        // USER_EXISTS shows no error but is remembered, so handleResult can report "GoToSignIn"
        // instead.
        if (USER_EXISTS.equals(errorCode))
            userExists = true;
        else
            super.showError(errorCode);
    }

    @Override
    protected void handleResult(String result) {
        // Checked ahead of finished, so "GoToSignIn" is reported whatever that flag holds.
        if (userExists)
            callback.setResult("GoToSignIn", "register");
        else if (!finished)
            callback.setResult(result, "register");
    }
}
