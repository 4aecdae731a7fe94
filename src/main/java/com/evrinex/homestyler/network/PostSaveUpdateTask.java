/*
 * Issues a GET to args[0] and hands the response text to the listener under the key "Post save
 * update". doInBackground runs performRequest, and onPostExecute forwards its value to
 * publishResult. The body is read into the inherited result field, checked as JSON through
 * checkError, then returned. No request is made without network, and null is returned in that
 * case.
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

public class PostSaveUpdateTask extends ApiTask {

	@Override
	protected String doInBackground(String... args) {
		return performRequest(args);
	}

    @Override
    protected void onPostExecute(String result)
    {
        publishResult(result);
    }

	public PostSaveUpdateTask(ResultListener resultListener, Activity activity) {
		super(resultListener, activity);
	}

	/**
	 * No body is sent: the request method is GET and output is disabled.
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
				// A non-200 response is thrown as an IOException so that the catch block handles
				// it.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					connection.disconnect();
					throw new IOException(connection.getResponseMessage());
				}
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line = "";
				while (null != (line = reader.readLine())) {
					response.append(line);
				}
				// The inherited field is set only after a full read.
				result = response.toString();
			} catch (Exception e) {
				// The failure is shown, but result keeps its previous content.
				showError(ImageConstants.maxIntValue);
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
            try{
                // A null or non-JSON result throws here, and the exception is only logged.
                JSONObject json = new JSONObject(result);
                checkError(json);
            }
             catch(Exception e){
                 AppUtils.printError(activity, e);
             }
            // After a failure this may still hold an earlier result.
            res = result;
		}
		return res;
	}

    protected void publishResult(String result) {
        // The finished flag suppresses delivery.
        if(!finished){
            callback.setResult(result, "Post save update");
        }
    }

}
