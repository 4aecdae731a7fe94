/*
 * Runs a TaskCallback through Android's AsyncTask, forwarding the pre-execute, background and
 * post-execute steps to it. The callback is held through a weak reference. Once it has been
 * collected, every step is skipped and the background result is null.
 */
package com.evrinex.homestyler.helpers.task;

import android.os.AsyncTask;

import com.evrinex.homestyler.helpers.callback.TaskCallback;

import java.lang.ref.WeakReference;

public class CallbackAsyncTask extends AsyncTask<Object, Void, Object> {

    /**
     * The task never keeps its callback alive.
     */
    private WeakReference<TaskCallback> callbackRef;

    public CallbackAsyncTask(TaskCallback callback) {
        callbackRef = new WeakReference<TaskCallback>(callback);
    }

    @Override
    public void onPreExecute() {
        TaskCallback callback = callbackRef.get();

        if (callback != null)
            callback.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object... objects) {
        TaskCallback callback = callbackRef.get();

        return callback == null ? null : callback.doInBackground(objects);
    }


    @Override
    public void onPostExecute(Object ret) {

        // Receives the value doInBackground returned, which is null if the callback was already
        // gone.
        TaskCallback callback = callbackRef.get();

        if (callback != null)
            callback.onPostExecute(ret);
    }
}
