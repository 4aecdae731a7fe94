package com.evrinex.homestyler.network;

import android.app.Activity;
import android.graphics.Bitmap;

import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.ServerApiManager;

import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to analyse the photo uploaded by ImageUploadTask (its URL is the snapshot's
 * upload result): a JSON POST of ChangeStatusTask with the photo's size, reporting the analysis
 * under "analyze".
 */
public class ImageOperationTask extends ChangeStatusTask {
    public Bitmap bitmap;

    public ImageOperationTask(ResultListener callback, Activity activity) {
        super(callback, activity);
    }

    public void startOperation(Executor executor, String url) {
        JSONObject json = new JSONObject();
        // The signature's auth fields go in first, then the session, the snapshot URL and the
        // size.
        ServerApiManager.addAuthParams(json, ServerApiManager.createSignature("secret"));
        try {
            json.put("s", AppState.sessionId);
            json.put("url", AppCache.getSnapshot().getTagValue());
            // bitmap must be set before this call; only its size is sent. If a put fails, the POST
            // still goes without the missing fields.
            json.put("w", bitmap.getWidth());
            json.put("h", bitmap.getHeight());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        executeOn(executor, url, json.toString());
    }

    @Override
    protected void handleResult(String result) {
        if (!finished)
            callback.setResult(result, "analyze");
    }
}
