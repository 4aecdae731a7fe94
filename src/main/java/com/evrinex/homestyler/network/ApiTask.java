/*
 * Base for the app's background HTTP calls. doInBackground hands the request arguments to
 * performRequest, which the subclasses override to send the call, keep the arguments in args and
 * pass the parsed reply to checkError. checkError routes a server error code to a relogin, a retry
 * or a reported error, and each of those paths sets finished so the subclass's result handler
 * skips its callback. retryOrFinish rebuilds the same subclass by reflection, copies the settings
 * across and runs it again on AppState.executor. attachSession rewrites the session value inside
 * args before that retry.
 */
package com.evrinex.homestyler.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;

import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

import org.json.JSONObject;

import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.callbacks.TextListener;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.ImageConstants;
import com.evrinex.homestyler.util.ServerApiManager;

public class ApiTask extends AsyncTask<String, Void, String> {
    protected Activity activity;
    protected ResultListener callback;
    protected HttpURLConnection connection = null;
    protected JSONObject resultJson;
    /**
     * Picks where attachSession writes the session: true edits the keyName parameter in the URL at
     * args[0], false edits the JSON body at args[argIndex].
     */
    public boolean queryMode;
    protected String[] args;
    protected URL url = null;
    protected String result;
    public boolean notifyUser = true;
    /**
     * Only when true do error codes 16 and 19 start a relogin; otherwise they go through the
     * normal retry-or-report lookup.
     */
    public boolean allowRelogin = true;
    public String sessionTag = "";
    protected final int connectTimeout = 30000;
    protected final int readTimeout = 30000;
    /**
     * Name of the session entry, used both as the URL query parameter and as the JSON body key;
     * with the default argIndex of 1 the body is the args[1] payload the subclasses post.
     */
    public String keyName = "s";
    public int argIndex = 1;
    /**
     * When true, attachSession leaves args untouched and only retries.
     */
    public boolean skipSigning = false;
    public Object tag;
    private TextListener listener;
    /**
     * Number of retries that led to this instance; retryOrFinish stops at 2, so one call is tried
     * at most three times.
     */
    public int retryCount = 0;
    /**
     * Set once a relogin, retry or reported error has taken over; the subclasses' handleResult
     * skips the callback while it is true.
     */
    protected boolean finished = false;

    @Override
    protected String doInBackground(String... args) {
        return performRequest(args);
    }
    
    public ApiTask() {
    	//does nothing
    }

    public ApiTask(ResultListener callback, Activity activity) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * The base version returns null; subclasses must store args here because attachSession and
     * retryOrFinish reuse it.
     */
    protected String performRequest(String... args) {
        return null;
    }

    protected void checkError(JSONObject responseJson) {
        try {
            String responseError = AppUtils2.optString(responseJson, "er");
            // Overwritten on every checked reply, even with null, so it holds the code of the
            // latest one.
            ServerApiManager.lastErrorCode = responseError;
            // A missing code or "-1" counts as success and leaves finished untouched.
            if (responseError != null && !responseError.equals("-1")) {
                if (allowRelogin && ("16".equals(responseError) || "19".equals(responseError))) {
                    finished = true;
                    // The task is stored in AppState.dataRequest before relogin starts, and
                    // finished keeps it from delivering its own result.
                    AppState.getInstance().dataRequest = this;
                    ServerApiManager.getInstance().relogin(6);
                    return;
                }
                boolean found = false;
                // Codes found in ImageConstants.defaultValues are retried; any other code goes to
                // showError.
                for (int i = 0; i < ImageConstants.defaultValues.length; i++) {
                    if (responseError.equals(ImageConstants.defaultValues[i])) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    retryOrFinish(responseError);
                } else {
                    showError(responseError);
                }
            }
        } catch (Exception e) {
            // Exceptions are only printed; if finished is still false, the subclass passes the raw
            // result to its callback.
            e.printStackTrace();
        }
    }

    public void showError(String errorCode) {
        DebugLog.logDebug(new String[]{"General Error", "Error " + errorCode, getClass().toString()});
        ServerApiManager.reportError(errorCode, getListener(), notifyUser);
        finished = true;
    }

    /**
     * Needs args from an earlier performRequest run. After refreshing the session value in those
     * arguments it calls retryOrFinish("16"), so the rewritten arguments go out on a fresh task.
     */
    public void attachSession() {
        try {
            if (!skipSigning) {
                if (queryMode) {
                    URL url = new URL(args[0]);
                    String query = url.getQuery();
                    // With keyName "s" and query "a=1&s=abc&b=2", pos lands on "s=", sub becomes
                    // "abc&b=2" and oldKey "abc", which is then replaced by AppState.sessionId in
                    // args[0].
                    int pos = query.indexOf(keyName + "=");
                    if (pos == -1)
                        ServerApiManager.reportError("16", getListener(), notifyUser);
                    else {
                        String sub = query.substring(pos + keyName.length() + 1);
                        String next = "&";
                        pos = sub.indexOf(next);
                        // Without a following "&" the rest of the query is taken as the old value.
                        String oldKey = pos > -1 ? sub.substring(0, pos) : sub;
                        args[0] = args[0].replace(oldKey, AppState.sessionId);
                    }
                } else {
                    JSONObject obj = new JSONObject(args[argIndex]);
                    // get rid of old data
                    obj.remove(keyName);
                    obj.remove("t");
                    obj.remove("ts");
                    // refresh
                    obj.put(keyName, AppState.sessionId);
                    ServerApiManager.addAuthParams(obj, ServerApiManager.createSignature("secret"));
                    // put it all back
                    args[argIndex] = obj.toString();
                }
            }
            // Also reached after the missing-key report above, so a retry is still attempted.
            retryOrFinish("16");
        } catch (Exception e) {
            ServerApiManager.reportError("16", getListener(), notifyUser);
            e.printStackTrace();
        }
    }

    protected void retryOrFinish(String errorCode) {
        // A first task has retryCount 0, its retry 1 and the next 2; that third attempt reports
        // the error instead of retrying.
        if (retryCount == 2) {
            ServerApiManager.reportError(errorCode, getListener(), notifyUser);
        } else
            try {
                // Needs a public (ResultListener, Activity) constructor on the concrete subclass;
                // if reflection fails, the exception is printed and no retry runs.
                Constructor<? extends ApiTask> cons = getClass().getConstructor(ResultListener.class, Activity.class);
                ApiTask instance = cons.newInstance(callback, activity);
                instance.retryCount = retryCount + 1;
                instance.setListener(getListener());
                instance.notifyUser = notifyUser;
                instance.allowRelogin = allowRelogin;
                instance.sessionTag = sessionTag;
                instance.queryMode = queryMode;
                instance.keyName = keyName;
                instance.argIndex = argIndex;
                instance.skipSigning = skipSigning;
                instance.tag = tag;
                // The new task gets the same args array, including any rewrite made by
                // attachSession.
                instance.executeOn(AppState.executor, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        // Set in both branches, so this task never delivers its own result after a retry or final
        // report.
        finished = true;
    }

    @SuppressLint("NewApi")
    public void executeOn(Executor executor, String... args) {
        // executeOnExecutor needs API level 11, hence the NewApi lint suppression.
        executeOnExecutor(executor, args);
    }

    public TextListener getListener() {
        return listener;
    }

    public void setListener(TextListener listener) {
        this.listener = listener;
    }

}
