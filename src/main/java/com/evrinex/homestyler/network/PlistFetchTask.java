/*
 * GETs the text at args[0] and hands it to the listener under the key "plist". doInBackground
 * calls performRequest, and onPostExecute sends the returned string to publishResult. The body is
 * held in the local res, so a failed or skipped request yields null. The body is still passed to
 * checkError after being parsed as JSON.
 */
package com.evrinex.homestyler.network;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.ImageConstants;

public class PlistFetchTask extends ApiTask {

	@Override
	protected String doInBackground(String... args) {
		return performRequest(args);
	}

    @Override
    protected void onPostExecute(String result)
    {
        publishResult(result);
    }
	public PlistFetchTask(ResultListener resultListener, Activity activity) {
		super(resultListener, activity);
	}

	/**
	 * Without network the empty branch is taken and null is returned.
	 */
	@Override
	protected String performRequest(String... args) {
		BufferedReader reader = null;
		StringBuilder response = new StringBuilder();
		String res = null;
		this.args = args;
		if (AppUtils2.isNetworkAvailable(activity) == false) {
			
		} else {
			try { 				
				connection = (HttpURLConnection)(new URL(args[0]).openConnection());
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.setDoInput(true);
				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(readTimeout);
				// A status other than 200 is thrown as an IOException, so it is handled like a
				// transport error.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					connection.disconnect();
					throw new IOException(connection.getResponseMessage());
				}
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line = "";
				while (null != (line = reader.readLine())) {
					response.append(line);
				}
				// readLine strips line breaks, so the stored text has none.
				res = response.toString();
			} catch (Exception e) {
				showError(ImageConstants.maxIntValue);
				// Resetting res ensures the listener receives null after any failure.
				res = null;
			} finally {
				if (null != reader) {
					try {
						reader.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				connection.disconnect();
			}
			// A null or non-JSON body makes the JSONObject constructor throw; printError logs the
			// exception, and res is returned unchanged.
			try{
                JSONObject json = new JSONObject(res);
                checkError(json);
            }
             catch(Exception e){
                 AppUtils.printError(activity, e);
             }
		}
		return res;
	}

    protected void publishResult(String result) {
        // Skipped once finished is set; otherwise the listener gets the text tagged "plist".
        if(!finished){
            callback.setResult(result, "plist");
        }
    }

}
