/*
 * Sends an edited design meta record as a JSON POST, using args[0] as the URL and args[1] as the
 * body, and reads the reply as UTF-8. The parsed reply goes to the inherited checkError, which may
 * relogin, retry or report, each setting finished. handleResult runs on the main thread and gives
 * the raw reply to the callback labelled "edit design meta" only when finished is false.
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

/**
 * Posts a design meta edit to the server.
 */
public class EditDesignMetaTask extends ApiTask {
    public EditDesignMetaTask(ResultListener callback, Activity activity) {
        super(callback, activity);
    }

    @Override
    protected String performRequest(String... args) {
        BufferedReader br = null;
        this.args = args;
        // Without a network the method returns null, and the callback is then called with null.
        if (!AppUtils2.isNetworkAvailable(activity)) return null;
        StringBuilder sb = new StringBuilder();
        try {
            url = new URL(args[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Chunked mode with length 0 uses the default chunk size and sends no Content-Length.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-type", "application/json");
            // set up data to send
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.write(args[1]);
            out.flush();
            out.close();
            // get result
            br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            // Line breaks are dropped while joining the reply, which JSON parsing does not need.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
            resultJson = new JSONObject(result);
            // check for errors
            checkError(resultJson);
        } catch (IOException e) {
            e.printStackTrace();
            // IO failures are reported with ImageConstants.maxIntValue as the code and set
            // finished.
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
            // Disconnects after each attempt so a retry opens a new connection.
            connection.disconnect();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    protected void handleResult(String result) {
        // Skipped after relogin, retry or a reported error, since those paths hand off or end the
        // request.
        if (!finished)
            callback.setResult(result, "edit design meta");
    }
}
