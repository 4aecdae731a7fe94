/*
 * Sends a JSON body with an HTTP PUT through the Apache HttpClient, using the client from
 * SslHttpClients.createSslClient() for https URLs and a DefaultHttpClient otherwise. args[0] is
 * the URL, args[1] the UTF-8 body and args[2] a label kept in resultTag. The reply is read into
 * result and checked by the inherited checkError. handleResult on the main thread passes the raw
 * reply and that label to the callback only if no error path has set finished.
 */
package com.evrinex.homestyler.network;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.ImageConstants;
import com.evrinex.homestyler.util.SslHttpClients;

public class PutJsonTask extends ApiTask {
    /**
     * Label from args[2]; stays null if building the entity throws, and the callback then receives
     * null as its tag.
     */
    private String resultTag = null;

    public PutJsonTask(ResultListener callback, Activity activity) {
        super(callback, activity);
    }

    @Override
    protected String performRequest(String... args) {
        BufferedReader br = null;
        this.args = args;
        // Returns null before any request when there is no network; finished stays false, so the
        // callback gets null.
        if (!AppUtils2.isNetworkAvailable(activity)) return null;
        HttpClient client = null;
        HttpPut httppost = new HttpPut(args[0]);
        httppost.setHeader("Content-type", "application/json");
        StringEntity se = null;
        try {
            se = new StringEntity(args[1], "UTF-8");
            resultTag = args[2];
        } catch (UnsupportedCharsetException e1) {
            e1.printStackTrace();
        }
        httppost.setEntity(se);
        try {
            if (args[0].startsWith("https://"))
                client = SslHttpClients.createSslClient();
            else
                client = new DefaultHttpClient();
            // Any exception from sending, reading or parsing goes to the catch below and is
            // reported with ImageConstants.maxIntValue.
            HttpResponse response = client.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuffer sb = new StringBuffer();
            String line;
            // Lines are joined without separators before JSON parsing.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
            JSONObject responseJson = new JSONObject(result);
            // check errors
            String responseError = AppUtils2.optString(responseJson, "er");
            checkError(responseJson);
        } catch (Exception e) {
            AppUtils.printError(null, e);
            showError(ImageConstants.maxIntValue);
        } finally {
            // any failure still ends with the client shut down and the raw response returned
            client.getConnectionManager().shutdown();
            return result;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    protected void handleResult(String result) {
        // Uses resultTag instead of a fixed label, so callers tell replies apart by args[2].
        if (!finished)
            callback.setResult(result, resultTag);
    }

}
