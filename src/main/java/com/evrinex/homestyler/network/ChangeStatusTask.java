/*
 * Posts a status change: performRequest sends args[1] as a JSON body to the URL in args[0], reads
 * the whole reply as UTF-8 into result and hands the parsed JSON to the inherited checkError.
 * Network and parse failures go to showError, and server error codes may trigger relogin, retry or
 * a report, each of which sets finished. onPostExecute then runs handleResult on the main thread,
 * which gives the raw text to the callback labelled "change status" only while finished is false.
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

public class ChangeStatusTask extends ApiTask {

    public ChangeStatusTask(ResultListener callback, Activity activity) {
        super(callback, activity);
    }

    /**
     * post the status change to the server and return the raw response
     */
    protected String performRequest(String... args) {
        BufferedReader br = null;
        this.args = args;
        // With no network, null is returned before any request and finished stays false, so the
        // callback receives null.
        if (!AppUtils2.isNetworkAvailable(activity)) return null;
        StringBuilder sb = new StringBuilder();
        try {
            url = new URL(args[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // A chunk length of 0 picks the default chunk size, so the body streams without a
            // Content-Length header.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-type", "application/json");
            // attach
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.write(args[1]);
            out.flush();
            out.close();
            // get result
            br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            // readLine drops line breaks, so the reply is joined into one string before JSON
            // parsing.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
            resultJson = new JSONObject(result);
            // check errors
            checkError(resultJson);
        } catch (IOException e) {
            e.printStackTrace();
            // Transport failures are reported with ImageConstants.maxIntValue as the code, which
            // also sets finished.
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
            // The connection is released after every attempt, whatever the outcome.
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
        // call the main thread result processor
        handleResult(result);
    }

    protected void handleProgress(Void... progress) {
        super.onProgressUpdate(progress);
    }

    protected void handleResult(String result) {
        // False only when no error path ran, so errors never reach the callback here.
        if (!finished)
            callback.setResult(result, "change status");
    }

}
