package com.evrinex.homestyler.network;

import android.app.Activity;

import com.evrinex.homestyler.callbacks.ResultListener;

/**
 * The JSON POST of ChangeStatusTask, reporting the reply under "logout".
 */
public class LogoutTask extends ChangeStatusTask {

    public LogoutTask(ResultListener callback, Activity activity) {
        super(callback, activity);
    }

    @Override
    protected void handleResult(String result) {
        // Once the task is marked finished the reply is dropped and the listener is not called.
        if (!finished)
            callback.setResult(result, "logout");
    }
}
