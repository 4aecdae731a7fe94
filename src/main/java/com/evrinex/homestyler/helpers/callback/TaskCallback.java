package com.evrinex.homestyler.helpers.callback;

/**
 * Callback contract run through CallbackAsyncTask.
 */
public interface TaskCallback {

    /**
     * Called before task execution on UI Thread.
     * e.g. can be used to show progress bar
     */
    public void onPreExecute();

    /**
     * Called on a background thread to perform the task
     *
     * @param parameters - the parameters the task was executed with
     * @return - will be passed to onPostExecute
     */
    public Object doInBackground(Object... parameters);

    /**
     * Called on UI thread to complete execution.
     *
     * @param resultObject - result of doInBackground()
     */
    public void onPostExecute(Object resultObject);
}
