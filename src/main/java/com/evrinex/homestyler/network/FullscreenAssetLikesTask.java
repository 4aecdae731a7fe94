package com.evrinex.homestyler.network;

import android.app.Activity;

import com.evrinex.homestyler.callbacks.ResultListener;

/**
 * The JSON POST of ChangeStatusTask, reporting the reply under "fullscreen asset likes".
 */
public class FullscreenAssetLikesTask extends ChangeStatusTask {

    public FullscreenAssetLikesTask(ResultListener callback, Activity activity) {
        super(callback, activity);
    }

    @Override
    protected void handleResult(String result) {
        // Once the task is marked finished the reply is dropped, and the listener is never called
        // for it.
        if (!finished)
            callback.setResult(result, "fullscreen asset likes");
    }
}
