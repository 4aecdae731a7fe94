/*
 * GETs a JSON text from args[0] for one vendor and delivers it under a key built from vendorIndex.
 * doInBackground calls performRequest, and onPostExecute passes the returned string to
 * publishResult. The body is stored in the inherited result field, checked through checkError and
 * returned. Without network, null is returned and nothing is requested.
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

public class VendorFlooringFetchTask extends ApiTask {
	/**
	 * Used only to build the result tag, so several of these tasks can report to one listener and
	 * remain distinguishable.
	 */
	int vendorIndex;

	@Override
	protected String doInBackground(String... args) {
        return performRequest(args);
	}

    @Override
    protected void onPostExecute(String result)
    {
        publishResult(result);
    }

	public VendorFlooringFetchTask(ResultListener resultListener, Activity activity, int vendorIndex) {
		super(resultListener, activity);
		this.vendorIndex = vendorIndex;
	}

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
				// Any status other than 200 is turned into an IOException for the catch below.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					connection.disconnect();
					throw new IOException(connection.getResponseMessage());
				}
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line = "";
				while (null != (line = reader.readLine())) {
					response.append(line);
				}
				// Only a completed read replaces result.
				result = response.toString();
			} catch (Exception e) {
				// The error is shown, but result is left unchanged.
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
                // If result is null or not JSON, the constructor throws, and printError just logs
                // it.
                JSONObject json = new JSONObject(result);
                checkError(json);
            }
             catch(Exception e){
                 AppUtils.printError(activity, e);
             }
            // After a failed request this may still carry an older result rather than null.
            res = result;
		}
		return res;
	}

    protected void publishResult(String result) {
        if(!finished){
            // For example, vendorIndex 2 gives the tag "vendorFlooring_2"; nothing is sent once
            // finished is set.
            callback.setResult(result, "vendorFlooring_"+vendorIndex);
        }
    }

}
