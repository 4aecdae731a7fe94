package com.evrinex.homestyler.network;

import android.app.Activity;

import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.util.AppState;

/**
 * The JSON POST of ChangeStatusTask for a social login. The session "s" of the reply is kept in
 * AppState before the reply is reported under "google login", whose handler checks and saves it.
 */
public class GoogleLoginTask extends ChangeStatusTask {

    public GoogleLoginTask(ResultListener callback, Activity activity) {
        super(callback, activity);
    }

    @Override
    protected void handleResult(String result) {
        if (!finished) {
            // The session is stored before the callback runs, so its handler finds it in AppState.
            // A reply without "s" clears it to null.
            if (resultJson != null)
                AppState.sessionId = resultJson.optString("s", null);
            callback.setResult(result, "google login");
        }
    }
}
