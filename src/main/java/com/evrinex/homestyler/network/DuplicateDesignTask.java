/*
 * Posts a request to duplicate a design, using args[0] as the URL and args[1] as the JSON body.
 * The reply is read as UTF-8 into result, parsed and passed to the inherited checkError, whose
 * relogin, retry and report paths set finished. Read or parse failures are reported through
 * showError with ImageConstants.maxIntValue. On the main thread handleResult forwards the raw
 * reply to the callback under the label "duplicate design" unless finished is set.
 */
package com.evrinex.homestyler.network;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.ImageConstants;

public class DuplicateDesignTask extends ApiTask {

    public DuplicateDesignTask(ResultListener callback, Activity activity) {
        super(callback, activity);
    }

    /**
     * post the duplicate design request to the server and return the raw response
     */
    protected String performRequest(String... args) {
        BufferedReader br = null;
        this.args = args;
        // Returns null early without a network; the callback then gets null because finished is
        // still false.
        if (!AppUtils2.isNetworkAvailable(activity)) return null;
        StringBuilder sb = new StringBuilder();
        try {
            url = new URL(args[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Chunk length 0 means default-sized chunks, so the body length need not be known in
            // advance.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-type", "application/json");
            // attach
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            // The body is written and the stream closed before the reply is read, as the server
            // answers only after the full request.
            out.write(args[1]);
            out.flush();
            out.close();
            // get result
            br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            // Lines are appended without separators, giving one string for the JSON parser.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
            resultJson = new JSONObject(result);
            // check errors
            checkError(resultJson);
        } catch (IOException e) {
            e.printStackTrace();
            showError(ImageConstants.maxIntValue);
        } catch (JSONException e) {
            AppUtils.printError(null, e);
            showError(ImageConstants.maxIntValue);
        } finally {
            if (br != null) try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            // Runs after success and failure alike, so each attempt frees its connection.
            connection.disconnect();
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Void... progress) {
        handleProgress(progress);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    protected void handleProgress(Void... progress) {
        super.onProgressUpdate(progress);
    }

    protected void handleResult(String result) {
        // A retried task skips this, and the retry delivers the result instead.
        if (!finished)
            callback.setResult(result, "duplicate design");
    }

}
