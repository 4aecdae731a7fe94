package com.evrinex.homestyler.network;

import android.app.Activity;

import com.evrinex.homestyler.callbacks.ResultListener;

/**
 * The JSON POST of ChangeStatusTask, reporting the reply under "like".
 */
public class LikeTask extends ChangeStatusTask {

    public LikeTask(ResultListener callback, Activity activity) {
        super(callback, activity);
    }

    @Override
    protected void handleResult(String result) {
        // A reply arriving once the task is marked finished is dropped; the listener is not
        // called.
        if (!finished)
            callback.setResult(result, "like");
    }
}
